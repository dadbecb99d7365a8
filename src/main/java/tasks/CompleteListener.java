/*
 * Told of a task's completion, whatever the outcome.
 */
package tasks;

public interface CompleteListener {
    void onComplete(BaseTask task);
}
