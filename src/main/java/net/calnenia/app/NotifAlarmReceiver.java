/*
 * Broadcast receiver that keeps a one-minute notification check going. Every receipt re-arms an
 * alarm for itself 60 seconds later, and on boot or package replacement it also reschedules the
 * periodic worker. The check runs on a new thread while goAsync keeps the broadcast open, and
 * runCheckAndFinish always ends it with finish().
 */
package net.calnenia.app;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import java.util.Objects;

import background.BackgroundRunnable;

public final class NotifAlarmReceiver extends BroadcastReceiver {

    public static final Companion Companion = new Companion();
    private static final String ACTION_CHECK_NOTIFS = "net.calnenia.app.ACTION_CHECK_NOTIFS";
    private static final long INTERVAL_MS = 60000L;
    private static final int REQUEST_CODE = 4401;

    public static void schedule(final Context context) {
        Companion.schedule(context);
    }

    public static void receiveAsync(
            final Context context,
            final PendingResult pendingResult
    ) {
        runCheckAndFinish(context, pendingResult);
    }

    private static final void runCheckAndFinish(
            final Context context,
            final PendingResult pendingResult
    ) {
        // Any exception from the check, including a null context, is swallowed, and finish() runs
        // in finally, so the broadcast is always released.
        try {
            Objects.requireNonNull(context);
            NotifWorker.Companion.checkAndNotify(context);
        } catch(Exception ignored) {
        } finally {
            try {
                pendingResult.finish();
            } catch(Exception ignored) {
            }
        }
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        Context applicationContext = context.getApplicationContext();

        // reschedule the periodic work after boot or an app update

        final String action = (intent != null) ? intent.getAction() : null;
        // Objects.equals is null-safe, so a null intent or action matches neither case and only
        // the one-minute alarm is set.
        if(Objects.equals(action, Intent.ACTION_BOOT_COMPLETED) || Objects.equals(action, Intent.ACTION_MY_PACKAGE_REPLACED)) {
            NotifWorker.Companion.schedulePeriodic(applicationContext);
        }

        // setAndAllowWhileIdle alarms fire once, so re-arming on every receipt is what keeps the
        // check repeating.
        Companion.schedule(applicationContext);

        // perform the notification check

        final PendingResult pendingResult = this.goAsync();
        new Thread(new BackgroundRunnable(
                applicationContext,
                13,
                pendingResult)).start();
    }

    public static final class Companion {
        private Companion() {
        }

        public final void schedule(final Context context) {
            Context applicationContext = context.getApplicationContext();
            final Object service = applicationContext.getSystemService(Context.ALARM_SERVICE);
            AlarmManager alarmManager = null;
            if(service instanceof AlarmManager) {
                alarmManager = (AlarmManager)service;
            }

            // Without an AlarmManager nothing is scheduled, and the repeating chain ends quietly.
            if(alarmManager == null) {
                return;
            }
            Intent intent = new Intent(applicationContext, NotifAlarmReceiver.class);
            intent.setAction(ACTION_CHECK_NOTIFS);

            // The same request code and intent each time yield the same PendingIntent, so a new
            // alarm replaces the pending one instead of adding another.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(
                    applicationContext,
                    NotifAlarmReceiver.REQUEST_CODE,
                    intent,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
            );

            // Elapsed realtime ignores wall-clock changes; at 500000 ms since boot the alarm
            // targets 560000.
            final long triggerAt = SystemClock.elapsedRealtime() + INTERVAL_MS;

            try {
                alarmManager.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAt, pendingIntent);
            } catch(Exception ignored) {
            }
        }
    }
}
