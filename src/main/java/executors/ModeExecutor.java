/*
 * Executor chosen by mode: 1 runs commands on a shared pool of background threads, any other mode
 * runs them at once on the calling thread.
 */
package executors;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ModeExecutor implements Executor {
    private static final ExecutorService background = Executors.newCachedThreadPool();

    public final int mode;

    public ModeExecutor(int mode) {
        this.mode = mode;
    }

    @Override
    public void execute(Runnable command) {
        switch(this.mode) {
            case 1: {
                background.execute(command);
                return;
            }
            default: {
                command.run();
                return;
            }
        }
    }
}
