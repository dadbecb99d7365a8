/*
 * A transition made of others, run together or in sequence. In sequence, a SceneListener of kind 0
 * on each child runs the next child's animators when it ends. A SceneListener of kind 1 on every
 * child starts the group on the first child's start and ends it when the last child ends.
 */
package transition;

import android.view.ViewGroup;

import java.util.ArrayList;

public final class TransitionGroup extends BaseTransition {
    public ArrayList transitions = new ArrayList();
    public boolean playTogether = true;
    public boolean started;
    /** Children that have not ended yet while the group runs. */
    public int pendingCount;

    public TransitionGroup addTransition(BaseTransition transition) {
        transitions.add(transition);
        return this;
    }

    private BaseTransition child(int index) {
        return (BaseTransition)transitions.get(index);
    }

    @Override
    public void captureValues(ViewGroup root, boolean start) {
        for(Object transition : transitions) {
            ((BaseTransition)transition).captureValues(root, start);
        }
    }

    @Override
    public void runAnimators() {
        if(transitions.isEmpty()) {
            start();
            end();
            return;
        }
        SceneListener counter = new SceneListener();
        counter.target = this;
        for(Object transition : transitions) {
            ((BaseTransition)transition).addListener(counter);
        }
        pendingCount = transitions.size();
        if(playTogether) {
            for(Object transition : transitions) {
                ((BaseTransition)transition).runAnimators();
            }
            return;
        }
        for(int i = 1; i < transitions.size(); i++) {
            child(i - 1).addListener(new SceneListener(child(i)));
        }
        child(0).runAnimators();
    }

    @Override
    public void pause(ViewGroup root) {
        for(Object transition : transitions) {
            ((BaseTransition)transition).pause(root);
        }
    }

    @Override
    public BaseTransition clone() {
        TransitionGroup copy = (TransitionGroup)super.clone();
        copy.transitions = new ArrayList();
        for(Object transition : transitions) {
            copy.transitions.add(((BaseTransition)transition).clone());
        }
        return copy;
    }
}
