/*
 * Runnable that a relay posts to its executor with the completed task; the mode picks the call.
 * 10 and 11 are TaskRelay's continuations, 12 to 14 tell a TaskConditionalRelay's complete, failure
 * or success listener, and 15 (any other mode) runs its success continuation. Continuations that
 * return a task (11 and 15) pass that task's outcome on through the relay's own onSuccess, onFailure
 * and onCanceled.
 */
package dispatch;

import executors.ModeExecutor;

import tasks.BaseTask;
import tasks.CancelListener;
import tasks.CompleteListener;
import tasks.FailureListener;
import tasks.SuccessContinuation;
import tasks.SuccessListener;
import tasks.TaskConditionalRelay;
import tasks.TaskImpl;
import tasks.TaskRelay;

public final class DispatchRunnable implements Runnable {
    public final Object relay;
    public final BaseTask completed;
    public final int mode;
    public final boolean flag;

    public DispatchRunnable(Object relay, BaseTask completed, int mode, boolean flag) {
        this.relay = relay;
        this.completed = completed;
        this.mode = mode;
        this.flag = flag;
    }

    @Override
    public final void run() {
        TaskImpl task = (TaskImpl)this.completed;
        switch(this.mode) {
            case 10: {
                TaskRelay taskRelay = (TaskRelay)this.relay;
                try {
                    taskRelay.task.setResult(taskRelay.source.then(task));
                } catch(Exception e) {
                    taskRelay.onFailure(e);
                }
                return;
            }
            case 11: {
                TaskRelay taskRelay = (TaskRelay)this.relay;
                try {
                    passOutcome((TaskImpl)taskRelay.source.then(task), taskRelay);
                } catch(Exception e) {
                    taskRelay.onFailure(e);
                }
                return;
            }
            case 12: {
                ((CompleteListener)listener()).onComplete(task);
                return;
            }
            case 13: {
                ((FailureListener)listener()).onFailure(task.exception);
                return;
            }
            case 14: {
                ((SuccessListener)listener()).onSuccess(task.result);
                return;
            }
            default: {
                TaskConditionalRelay conditional = (TaskConditionalRelay)this.relay;
                if(task.canceled) {
                    conditional.onCanceled();
                } else if(!task.isSuccessful()) {
                    conditional.onFailure(task.exception);
                } else {
                    try {
                        passOutcome(((SuccessContinuation)conditional.lock).then(task.result), conditional);
                    } catch(Exception e) {
                        conditional.onFailure(e);
                    }
                }
                return;
            }
        }
    }

    private Object listener() {
        TaskConditionalRelay conditional = (TaskConditionalRelay)this.relay;
        synchronized(conditional.lock) {
            return conditional.listener;
        }
    }

    /** Hands the outcome of the task a continuation returned to the relay; a null task fails it. */
    private static <T extends SuccessListener & FailureListener & CancelListener> void passOutcome(TaskImpl next, T relay) {
        if(next == null) {
            relay.onFailure(new NullPointerException("Continuation returned null"));
            return;
        }
        ModeExecutor direct = new ModeExecutor(0);
        next.listeners.add(new TaskConditionalRelay(direct, (SuccessListener)relay));
        next.listeners.add(new TaskConditionalRelay(direct, (FailureListener)relay));
        next.listeners.add(new TaskConditionalRelay(direct, (CancelListener)relay));
    }
}
