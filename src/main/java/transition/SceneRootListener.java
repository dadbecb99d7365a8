/*
 * Waits for the scene root's next pre-draw, when the caller's changes are laid out: then it removes
 * itself, takes the root out of pendingSceneRoots, adds the transition to the root's running
 * transitions, captures the end values and plays the transition, which leaves the running list when
 * it ends. A root detached first (the transition not yet running) is let go and its transition ends.
 */
package transition;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import androidx.collection.ArrayMap;

import java.util.ArrayList;

public final class SceneRootListener extends TransitionListenerBase
        implements View.OnAttachStateChangeListener, ViewTreeObserver.OnPreDrawListener {
    public BaseTransition transition;
    public ViewGroup sceneRoot;

    private void removeListeners() {
        sceneRoot.getViewTreeObserver().removeOnPreDrawListener(this);
        sceneRoot.removeOnAttachStateChangeListener(this);
    }

    @Override
    public boolean onPreDraw() {
        removeListeners();
        if(!SceneTransitions.pendingSceneRoots.remove(sceneRoot)) {
            return true;
        }
        ArrayMap<Object, Object> map = SceneTransitions.getRunningTransitions();
        ArrayList running = (ArrayList)map.get(sceneRoot);
        if(running == null) {
            running = new ArrayList();
            map.put(sceneRoot, running);
        }
        running.add(transition);
        transition.addListener(this);
        transition.captureValues(sceneRoot, false);
        transition.runAnimators();
        return true;
    }

    @Override
    public void onTransitionEnd(BaseTransition ended) {
        ArrayList running = (ArrayList)SceneTransitions.getRunningTransitions().get(sceneRoot);
        if(running != null) {
            running.remove(ended);
        }
        ended.removeListener(this);
    }

    @Override
    public void onViewAttachedToWindow(View view) {
    }

    @Override
    public void onViewDetachedFromWindow(View view) {
        removeListeners();
        SceneTransitions.pendingSceneRoots.remove(sceneRoot);
        transition.end();
    }
}
