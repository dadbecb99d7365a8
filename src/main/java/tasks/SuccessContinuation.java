/*
 * Callback that takes a value and returns the TaskImpl to continue with.
 */
package tasks;

public interface SuccessContinuation {
    TaskImpl then(Object result);
}
