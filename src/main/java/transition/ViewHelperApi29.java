/*
 * ViewHelper for API 29 and later, where the bounds and the transition alpha have public setters.
 */
package transition;

import android.view.View;

public final class ViewHelperApi29 extends ViewHelper {
    @Override
    public void setBounds(View view, int left, int top, int right, int bottom) {
        view.setLeftTopRightBottom(left, top, right, bottom);
    }

    @Override
    public void setAlpha(View view, int value) {
        view.setTransitionAlpha(value / 255f);
    }
}
