/*
 * Runnable that calls one static MainActivity action chosen by kind, so a single class can be
 * posted for several jobs.
 */
package net.calnenia.app;

public final class MainActivityRunnable implements Runnable {
    public final int kind;
    public final MainActivity activity;

    public MainActivityRunnable(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Kinds 0 to 3 map to the resume check, splash hiding, app opening and an immediate
        // notification check; any other kind runs the notification poll.
        switch(this.kind) {
            case 2: {
                MainActivity.openApp(this.activity);
                return;
            }
            case 3: {
                MainActivity.checkAndNotifyNow(this.activity);
                return;
            }
            default: {
                MainActivity.pollNotifications(this.activity);
                return;
            }
            case 1: {
                MainActivity.hideSplashOverlay(this.activity);
                return;
            }
            case 0: {
                MainActivity.checkNotificationsOnResume(this.activity);
                return;
            }
        }
    }
}
