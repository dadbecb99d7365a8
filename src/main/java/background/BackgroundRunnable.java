/*
 * Runnable carrying a Context and a broadcast's PendingResult, run on a background thread. Kind 13
 * (and any other kind) runs NotifAlarmReceiver's notification check, which finishes the broadcast.
 */
package background;

import android.content.BroadcastReceiver.PendingResult;
import android.content.Context;

import net.calnenia.app.NotifAlarmReceiver;

public final class BackgroundRunnable implements Runnable {
    public final int kind;
    public final Context context;
    public final PendingResult pendingResult;

    public BackgroundRunnable(Context context, int kind, PendingResult pendingResult) {
        this.kind = kind;
        this.context = context;
        this.pendingResult = pendingResult;
    }

    @Override
    public final void run() {
        switch(this.kind) {
            default: {
                NotifAlarmReceiver.receiveAsync(this.context, this.pendingResult);
                return;
            }
        }
    }
}
