/*
 * A task's state under its lock. setResult, setException and cancel complete it once, throwing
 * IllegalStateException when it is already complete, and then flush its listeners outside the lock.
 */
package tasks;

import com.google.android.gms.common.internal.Preconditions;

import java.util.ArrayDeque;

public final class TaskImpl extends BaseTask {
    public final Object lock = new Object();
    public final ListenerQueue listeners = new ListenerQueue(this);
    public boolean complete;
    public boolean canceled;
    public Object result;
    public Exception exception;

    @Override
    public boolean isSuccessful() {
        synchronized(lock) {
            return complete && !canceled && exception == null;
        }
    }

    public void setResult(Object result) {
        synchronized(lock) {
            checkNotComplete();
            complete = true;
            this.result = result;
        }
        listeners.flush(this);
    }

    public void setException(Exception exception) {
        Preconditions.checkNotNull(exception, "Exception must not be null");
        synchronized(lock) {
            checkNotComplete();
            complete = true;
            this.exception = exception;
        }
        listeners.flush(this);
    }

    public void cancel() {
        synchronized(lock) {
            checkNotComplete();
            complete = true;
            canceled = true;
        }
        listeners.flush(this);
    }

    private void checkNotComplete() {
        if(complete) {
            throw new IllegalStateException("Task is already complete");
        }
    }

    /**
     * The listeners waiting for the task. add queues one while the task is running and calls it at
     * once when the task is complete; flush calls each queued listener once.
     */
    public static final class ListenerQueue {
        private final TaskImpl task;
        private final ArrayDeque<TaskCompletionListener> queue = new ArrayDeque<>();

        ListenerQueue(TaskImpl task) {
            this.task = task;
        }

        public void add(TaskCompletionListener listener) {
            synchronized(task.lock) {
                if(!task.complete) {
                    queue.add(listener);
                    return;
                }
            }
            listener.onComplete(task);
        }

        public void flush(BaseTask completed) {
            while(true) {
                TaskCompletionListener listener;
                synchronized(task.lock) {
                    listener = queue.poll();
                }
                if(listener == null) {
                    return;
                }
                listener.onComplete(completed);
            }
        }
    }
}
