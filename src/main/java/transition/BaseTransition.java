/*
 * A transition of a scene root's views. captureValues records one TransitionValues per view under
 * the root, once for the start and once for the end, and with the end values makes an animator from
 * each view's pair; runAnimators starts the transition and its animators and ends it when the last
 * one ends (at once when there is none). Subclasses choose what to record and what to animate.
 */
package transition;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;

public class BaseTransition implements Cloneable {
    public LinkedHashMap<View, TransitionValues> startValues = new LinkedHashMap<>();
    public LinkedHashMap<View, TransitionValues> endValues = new LinkedHashMap<>();
    public ArrayList<TransitionListenerBase> listeners = new ArrayList<>();
    public ArrayList<Animator> running = new ArrayList<>();
    public ViewGroup sceneRoot;

    /** Records what this transition animates into values. */
    protected void capture(TransitionValues values) {
    }

    /** The animator for one view, from its start and end values (either may be null), or null. */
    protected Animator createAnimator(TransitionValues start, TransitionValues end) {
        return null;
    }

    public void captureValues(ViewGroup root, boolean start) {
        sceneRoot = root;
        LinkedHashMap<View, TransitionValues> values = start ? startValues : endValues;
        values.clear();
        captureChildren(root, values);
        if(!start) {
            LinkedHashSet<View> views = new LinkedHashSet<>(startValues.keySet());
            views.addAll(endValues.keySet());
            for(View view : views) {
                Animator animator = createAnimator(startValues.get(view), endValues.get(view));
                if(animator != null) {
                    running.add(animator);
                }
            }
        }
    }

    private void captureChildren(ViewGroup group, LinkedHashMap<View, TransitionValues> values) {
        for(int i = 0; i < group.getChildCount(); i++) {
            View view = group.getChildAt(i);
            TransitionValues viewValues = new TransitionValues(view);
            capture(viewValues);
            values.put(view, viewValues);
            if(view instanceof ViewGroup) {
                captureChildren((ViewGroup)view, values);
            }
        }
    }

    public void runAnimators() {
        start();
        if(running.isEmpty()) {
            end();
            return;
        }
        for(Animator animator : new ArrayList<>(running)) {
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator ended) {
                    running.remove(ended);
                    if(running.isEmpty()) {
                        end();
                    }
                }
            });
            animator.start();
        }
    }

    public void pause(ViewGroup root) {
        for(Animator animator : running) {
            animator.pause();
        }
    }

    public void start() {
        for(TransitionListenerBase listener : new ArrayList<>(listeners)) {
            listener.onTransitionStart(this);
        }
    }

    public void end() {
        for(TransitionListenerBase listener : new ArrayList<>(listeners)) {
            listener.onTransitionEnd(this);
        }
    }

    public BaseTransition addListener(TransitionListenerBase listener) {
        listeners.add(listener);
        return this;
    }

    public BaseTransition removeListener(TransitionListenerBase listener) {
        listeners.remove(listener);
        return this;
    }

    /** A copy with the same listeners and no values or animators of its own yet. */
    @Override
    public BaseTransition clone() {
        try {
            BaseTransition copy = (BaseTransition)super.clone();
            copy.startValues = new LinkedHashMap<>();
            copy.endValues = new LinkedHashMap<>();
            copy.listeners = new ArrayList<>(listeners);
            copy.running = new ArrayList<>();
            return copy;
        } catch(CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
