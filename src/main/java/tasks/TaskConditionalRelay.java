/*
 * Relays a task's completion to one listener on a given executor, filtering by outcome according
 * to kind: cancellation, any completion, failure, or success, while kind 4 always posts a
 * continuation. The filter runs on the completing thread; the listener call itself is wrapped in a
 * runnable and run on the executor. The direct onSuccess, onFailure and onCanceled methods treat
 * the listener as a TaskImpl and forward the outcome to it.
 */
package tasks;

import callbacks.CallbackRunnable;

import dispatch.DispatchRunnable;

import executors.ModeExecutor;

import java.util.concurrent.Executor;

/**
 * The kind picks which listener is notified: 0 canceled, 1 complete, 2 failure, 3 success,
 * 4 success continuation.
 */
public final class TaskConditionalRelay implements TaskCompletionListener, SuccessListener, FailureListener, CancelListener {
    public final int kind;
    /**
     * Serves as the monitor for reading listener, except in kind 4, where it holds the
     * SuccessContinuation.
     */
    public final Object lock;
    public final Executor executor;
    public final Object listener;

    public TaskConditionalRelay(ModeExecutor executor, CancelListener listener) {
        this.kind = 0;
        this.lock = new Object();
        this.executor = executor;
        this.listener = listener;
    }

    @Override
    public void onCanceled() {
        ((TaskImpl)this.listener).cancel();
    }

    @Override
    public void onFailure(final Exception exception) {
        ((TaskImpl)this.listener).setException(exception);
    }

    @Override
    public final void onComplete(final BaseTask completed) {
        switch(this.kind) {
            case 0: {
                // Only a canceled task is passed on; any other outcome is dropped.
                if(((TaskImpl)completed).canceled) {
                    synchronized(this.lock) {
                        // A relay built with a null listener posts nothing.
                        if(this.listener == null) {
                            return;
                        }
                    }
                    this.executor.execute(new CallbackRunnable(23, this));
                }
                return;
            }
            case 1: {
                synchronized(this.lock) {
                    if(this.listener == null) {
                        return;
                    }
                }
                // Every completion is posted, whatever its outcome.
                this.executor.execute(new DispatchRunnable(this, completed, 12, false));
                return;
            }
            case 2: {
                // A failure here means neither successful nor canceled, so a cancellation never
                // reaches a FailureListener.
                if(!completed.isSuccessful() && !((TaskImpl)completed).canceled) {
                    synchronized(this.lock) {
                        if(this.listener == null) {
                            return;
                        }
                    }
                    this.executor.execute(new DispatchRunnable(this, completed, 13, false));
                }
                return;
            }
            case 3: {
                // Only successful completions reach the SuccessListener.
                if(completed.isSuccessful()) {
                    synchronized(this.lock) {
                        if(this.listener == null) {
                            return;
                        }
                    }
                    this.executor.execute(new DispatchRunnable(this, completed, 14, false));
                }
                return;
            }
            default: {
                // Kind 4 posts for every outcome, success or not, and has no null check on
                // listener.
                this.executor.execute(new DispatchRunnable(this, completed, 15, false));
                return;
            }
        }
    }

    @Override
    public void onSuccess(final Object o) {
        ((TaskImpl)this.listener).setResult(o);
    }

    public TaskConditionalRelay(ModeExecutor executor, FailureListener listener) {
        this.kind = 2;
        this.lock = new Object();
        this.executor = executor;
        this.listener = listener;
    }

    public TaskConditionalRelay(Executor executor, CompleteListener listener) {
        this.kind = 1;
        this.lock = new Object();
        this.executor = executor;
        this.listener = listener;
    }

    public TaskConditionalRelay(Executor executor, SuccessListener listener) {
        this.kind = 3;
        this.lock = new Object();
        this.executor = executor;
        this.listener = listener;
    }

    // Kind 4 keeps the continuation in the lock field and the target task as listener.
    public TaskConditionalRelay(Executor executor, SuccessContinuation continuation, TaskImpl task) {
        this.kind = 4;
        this.executor = executor;
        this.lock = continuation;
        this.listener = task;
    }
}
