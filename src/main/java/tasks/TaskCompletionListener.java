/*
 * Called once when the task it is attached to completes, whatever the outcome.
 */
package tasks;

public interface TaskCompletionListener {
    void onComplete(BaseTask task);
}
