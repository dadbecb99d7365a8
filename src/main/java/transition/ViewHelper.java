/*
 * Sets a view's bounds and transition alpha through the setters every API level has.
 */
package transition;

import android.view.View;

public class ViewHelper {
    public void setBounds(View view, int left, int top, int right, int bottom) {
        view.setLeft(left);
        view.setTop(top);
        view.setRight(right);
        view.setBottom(bottom);
    }

    /** value: 0 (transparent) to 255 (opaque). */
    public void setAlpha(View view, int value) {
        view.setAlpha(value / 255f);
    }
}
