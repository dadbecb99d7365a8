/*
 * Static entry point that routes view bounds and alpha changes to a helper chosen once by SDK
 * level.
 */
package transition;

import android.graphics.Rect;
import android.os.Build;
import android.view.View;

public abstract class ViewUtils {
    public static final ViewHelper impl;
    public static final ViewProperty translationAlphaProperty;

    static {
        // ViewHelperApi29 is used on API 29 and later, and ViewHelper otherwise; the choice is
        // fixed for the life of the process.
        impl = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? new ViewHelperApi29() : new ViewHelper();
        translationAlphaProperty = new ViewProperty(Float.class, "translationAlpha", 5);
        new ViewProperty(Rect.class, "clipBounds", 6);
    }

    public static void setBounds(final View view, final int left, final int top, final int right, final int bottom) {
        ViewUtils.impl.setBounds(view, left, top, right, bottom);
    }

    public static void setAlpha(final View view, final int value) {
        ViewUtils.impl.setAlpha(view, value);
    }
}
