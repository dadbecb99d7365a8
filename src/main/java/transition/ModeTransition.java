/*
 * Fades views through ViewUtils.translationAlphaProperty. Mode 1 fades in the views that appear
 * (shown at the end, not at the start); mode 2 fades out the views that disappear (shown at the
 * start, not at the end). A view taken out of the hierarchy fades in the scene root's overlay.
 */
package transition;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.util.Property;
import android.view.View;

public final class ModeTransition extends BaseTransition {
    public final int mode;

    public ModeTransition(int mode) {
        this.mode = mode;
    }

    @Override
    protected void capture(TransitionValues values) {
        values.values.put("visibility", values.view.getVisibility());
        values.values.put("parent", values.view.getParent());
    }

    private static boolean shown(TransitionValues values) {
        return values != null && values.values.get("parent") != null
                && (Integer)values.values.get("visibility") == View.VISIBLE;
    }

    @Override
    protected Animator createAnimator(TransitionValues start, TransitionValues end) {
        Property<View, Float> alpha = (Property)ViewUtils.translationAlphaProperty;
        if(mode == 1 && !shown(start) && shown(end)) {
            alpha.set(end.view, 0f);
            return ObjectAnimator.ofFloat(end.view, alpha, 0f, 1f);
        }
        if(mode == 2 && shown(start) && !shown(end)) {
            final View view = start.view;
            final boolean removed = view.getParent() == null;
            if(removed) {
                sceneRoot.getOverlay().add(view);
            }
            Animator animator = ObjectAnimator.ofFloat(view, alpha, 1f, 0f);
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    alpha.set(view, 1f);
                    if(removed) {
                        sceneRoot.getOverlay().remove(view);
                    }
                }
            });
            return animator;
        }
        return null;
    }
}
