/*
 * The face of a task that its listeners see: whether it completed successfully.
 */
package tasks;

public abstract class BaseTask {
    /** True once the task is complete, not canceled and without an exception. */
    public abstract boolean isSuccessful();
}
