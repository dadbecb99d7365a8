/*
 * Told when a task is canceled.
 */
package tasks;

public interface CancelListener {
    void onCanceled();
}
