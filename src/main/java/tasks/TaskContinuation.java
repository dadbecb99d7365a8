/*
 * Work to run on a completed task; what it returns (or throws) goes on to the next task.
 */
package tasks;

public interface TaskContinuation {
    Object then(BaseTask task) throws Exception;
}
