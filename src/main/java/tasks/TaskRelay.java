/*
 * Forwards one task's outcome into another. onSuccess, onFailure and onCanceled copy a result,
 * exception or cancellation onto the held task, while onComplete posts a DispatchRunnable carrying
 * the completed task to the executor.
 */
package tasks;

import java.util.concurrent.Executor;

import dispatch.DispatchRunnable;

public final class TaskRelay implements TaskCompletionListener, SuccessListener, FailureListener, CancelListener {
    public final int kind;
    public final Executor executor;
    public final TaskContinuation source;
    public final TaskImpl task;

    public TaskRelay(Executor executor, TaskContinuation source, TaskImpl task, int kind) {
        this.kind = kind;
        this.executor = executor;
        this.source = source;
        this.task = task;
    }

    @Override
    public void onCanceled() {
        task.cancel();
    }

    @Override
    public void onFailure(final Exception exception) {
        task.setException(exception);
    }

    @Override
    public final void onComplete(final BaseTask completed) {
        // Kind 0 posts mode 10 and any other kind mode 11. Either way the work runs on the
        // executor, not on the thread that completed the task.
        switch(this.kind) {
            case 0: {
                this.executor.execute(new DispatchRunnable(this, completed, 10, false));
                return;
            }
            default: {
                this.executor.execute(new DispatchRunnable(this, completed, 11, false));
                return;
            }
        }
    }

    @Override
    public void onSuccess(final Object o) {
        task.setResult(o);
    }
}
