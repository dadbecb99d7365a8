/*
 * Listener of a BaseTransition, told when it starts and when it ends; both do nothing here.
 */
package transition;

public abstract class TransitionListenerBase {
    public void onTransitionStart(BaseTransition transition) {
    }

    public void onTransitionEnd(BaseTransition transition) {
    }
}
