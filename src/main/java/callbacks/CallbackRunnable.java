/*
 * Runnable posted by a cancellation relay: kind 23 (and any other kind) tells the relay's
 * CancelListener that the task was canceled.
 */
package callbacks;

import tasks.CancelListener;
import tasks.TaskConditionalRelay;

public final class CallbackRunnable implements Runnable {
    public final int kind;
    public final TaskConditionalRelay relay;

    public CallbackRunnable(int kind, TaskConditionalRelay relay) {
        this.kind = kind;
        this.relay = relay;
    }

    @Override
    public final void run() {
        switch(this.kind) {
            default: {
                CancelListener listener;
                synchronized(relay.lock) {
                    listener = (CancelListener)relay.listener;
                }
                listener.onCanceled();
                return;
            }
        }
    }
}
