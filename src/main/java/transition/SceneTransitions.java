/*
 * Starts delayed scene transitions. beginDelayedTransition marks a view group as pending, pauses
 * whatever transitions are running on it, and captures its current values on a copy of the given
 * or default transition. It then hands that copy to a SceneRootListener hooked to the root's
 * attach-state and pre-draw events. Running transitions are kept per thread in a weakly held map
 * keyed by root. pendingSceneRoots is shared static state, and a root already in it is skipped.
 */
package transition;

import android.view.ViewGroup;

import androidx.collection.ArrayMap;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

import util.Helpers;

public abstract class SceneTransitions {
    public static final TransitionGroup defaultTransition;
    public static final ThreadLocal runningTransitions;
    public static final ArrayList pendingSceneRoots;

    static {
        // The default group holds ModeTransition(2), BasicTransition and ModeTransition(1) in that
        // order, played in sequence.
        TransitionGroup transitionSet = new TransitionGroup();
        transitionSet.playTogether = false;
        transitionSet.addTransition(new ModeTransition(2));
        transitionSet.addTransition(new BasicTransition());
        transitionSet.addTransition(new ModeTransition(1));
        defaultTransition = transitionSet;
        runningTransitions = new ThreadLocal();
        pendingSceneRoots = new ArrayList();
    }

    // Starts a transition on the next frame unless one is already pending for this scene root.
    public static void beginDelayedTransition(final ViewGroup viewGroup, BaseTransition transition) {
        // A root that has not been laid out is ignored, since it has no layout to capture values
        // from.
        if(SceneTransitions.pendingSceneRoots.contains(viewGroup) || !viewGroup.isLaidOut()) {
            return;
        }
        SceneTransitions.pendingSceneRoots.add(viewGroup);
        if(transition == null) {
            transition = SceneTransitions.defaultTransition;
        }
        // Works on a clone so the values captured below go onto the copy, not onto the caller's
        // instance or the shared default.
        transition = transition.clone();
        Object running = SceneTransitions.getRunningTransitions().getOrDefault(viewGroup, null);
        if(running != null && ((ArrayList)running).size() > 0) {
            Iterator iterator = ((ArrayList)running).iterator();
            while(iterator.hasNext()) {
                ((BaseTransition)iterator.next()).pause(viewGroup);
            }
        }
        // Captures now, before the caller changes the hierarchy, so the recorded values describe
        // the layout as it stands at this call.
        transition.captureValues(viewGroup, true);
        Helpers.checkTag(viewGroup.getTag(2131296701));
        viewGroup.setTag(2131296701, null);
        SceneRootListener listener = new SceneRootListener();
        listener.transition = transition;
        listener.sceneRoot = viewGroup;
        viewGroup.addOnAttachStateChangeListener(listener);
        viewGroup.getViewTreeObserver().addOnPreDrawListener(listener);
    }

    /**
     * The map is held only through a WeakReference, so once nothing else holds it, it can be
     * collected and the next call returns a new empty map.
     */
    public static ArrayMap<Object, Object> getRunningTransitions() {
        ThreadLocal local = SceneTransitions.runningTransitions;
        Reference reference = (WeakReference)local.get();
        if(reference != null) {
            ArrayMap<Object, Object> map = (ArrayMap<Object, Object>)reference.get();
            if(map != null) {
                return map;
            }
        }
        ArrayMap<Object, Object> map = new ArrayMap<>();
        local.set(new WeakReference(map));
        return map;
    }
}
