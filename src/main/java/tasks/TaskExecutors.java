/*
 * Holds two shared executors created at class load: a MainExecutor and a ModeExecutor in mode 1.
 */
package tasks;

import executors.ModeExecutor;
import threads.MainExecutor;

public abstract class TaskExecutors {

    public static final MainExecutor mainExecutor = new MainExecutor();

    public static final ModeExecutor backgroundExecutor = new ModeExecutor(1);

}
