/*
 * Moves and resizes each view whose bounds changed from where it was to where it is now, through
 * ViewUtils.setBounds.
 */
package transition;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.graphics.Rect;
import android.view.View;

public final class BasicTransition extends BaseTransition {
    @Override
    protected void capture(TransitionValues values) {
        View view = values.view;
        values.values.put("bounds", new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom()));
    }

    @Override
    protected Animator createAnimator(TransitionValues start, TransitionValues end) {
        if(start == null || end == null || start.values.get("bounds").equals(end.values.get("bounds"))) {
            return null;
        }
        final View view = end.view;
        final Rect from = (Rect)start.values.get("bounds");
        final Rect to = (Rect)end.values.get("bounds");
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.addUpdateListener(animation -> {
            float f = animation.getAnimatedFraction();
            ViewUtils.setBounds(view, between(from.left, to.left, f), between(from.top, to.top, f),
                    between(from.right, to.right, f), between(from.bottom, to.bottom, f));
        });
        ViewUtils.setBounds(view, from.left, from.top, from.right, from.bottom);
        return animator;
    }

    private static int between(int from, int to, float fraction) {
        return Math.round(from + (to - from) * fraction);
    }
}
