/*
 * Told of a task's exception when it fails.
 */
package tasks;

public interface FailureListener {
    void onFailure(Exception exception);
}
