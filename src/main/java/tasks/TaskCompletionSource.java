/*
 * Owns one TaskImpl and completes it from outside. The try methods set the outcome under the
 * task's lock and then flush its listeners.
 */
package tasks;

import com.google.android.gms.common.internal.Preconditions;

public final class TaskCompletionSource {
    public final TaskImpl task = new TaskImpl();

    public final void setResult(Object result) {
        task.setResult(result);
    }

    /**
     * Completes the task with the given exception unless it is already complete.
     *
     * @return false if the task was already complete
     */
    public final boolean trySetException(Exception taskException) {
        // A null exception throws before the lock is taken, leaving the task untouched.
        Preconditions.checkNotNull(taskException, "Exception must not be null");
        synchronized(task.lock) {
            if(task.complete) {
                return false;
            }
            task.complete = true;
            task.exception = taskException;
        }
        // The flush runs after the lock is released, so listeners never run while it is held; only
        // the call that completed the task reaches it.
        task.listeners.flush(task);
        return true;
    }

    /**
     * Completes the task with the given result unless it is already complete.
     */
    public final void trySetResult(Object result) {
        synchronized(task.lock) {
            if(task.complete) {
                return;
            }
            task.complete = true;
            task.result = result;
        }
        task.listeners.flush(task);
    }
}
