/*
 * Listener with two modes. Kind 0 runs its target transition's animators when the observed
 * transition ends. Kind 1 tracks a TransitionGroup's children, starting the group on the first
 * child start and ending it when the last child ends.
 */
package transition;

// Kind 0 runs the target's animators once a transition ends; kind 1 counts down a group's running children.
public final class SceneListener extends TransitionListenerBase {
    public final int kind;
    public BaseTransition target;

    public SceneListener() {
        this.kind = 1;
    }

    @Override
    public final void onTransitionEnd(BaseTransition transition) {
        switch(this.kind) {
            case 0: {
                this.target.runAnimators();
                transition.removeListener(this);
                return;
            }
            default: {
                TransitionGroup group = (TransitionGroup)this.target;
                // pendingCount must equal the number of children beforehand. With 3, successive
                // ends take it to 2, 1 and 0, and only the third ends the group and clears
                // started.
                --group.pendingCount;
                if(group.pendingCount == 0) {
                    group.started = false;
                    group.end();
                }
                transition.removeListener(this);
                return;
            }
        }
    }

    @Override
    public void onTransitionStart(BaseTransition transition) {
        switch(this.kind) {
            case 0: {
                return;
            }
            default: {
                TransitionGroup group = (TransitionGroup)this.target;
                // The started flag means only the first child start calls group.start().
                if(!group.started) {
                    group.start();
                    group.started = true;
                }
                return;
            }
        }
    }

    public SceneListener(BaseTransition target) {
        this.kind = 0;
        this.target = target;
    }
}
