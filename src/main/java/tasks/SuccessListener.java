/*
 * Told of a task's result when it succeeds.
 */
package tasks;

public interface SuccessListener {
    void onSuccess(Object result);
}
