/*
 * A View property chosen by kind: 5 the transition alpha (as a Float from 0 to 1, set through
 * ViewUtils.setAlpha), 6 the clip bounds (a Rect).
 */
package transition;

import android.graphics.Rect;
import android.util.Property;
import android.view.View;

public final class ViewProperty extends Property<View, Object> {
    public final int kind;

    public ViewProperty(Class type, String name, int kind) {
        super(type, name);
        this.kind = kind;
    }

    @Override
    public Object get(View view) {
        switch(this.kind) {
            case 5: {
                return view.getTransitionAlpha();
            }
            default: {
                return view.getClipBounds();
            }
        }
    }

    @Override
    public void set(View view, Object value) {
        switch(this.kind) {
            case 5: {
                ViewUtils.setAlpha(view, Math.round((Float)value * 255));
                return;
            }
            default: {
                view.setClipBounds((Rect)value);
                return;
            }
        }
    }
}
