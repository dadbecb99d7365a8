/*
 * Runnable carrying a MainActivity and a string. Kind 0 passes the string to the save-success
 * handler, and any other kind passes it to the failed-URL reload handler.
 */
package net.calnenia.app;

public final class ActivityStringRunnable implements Runnable {
    public final int kind;
    public final MainActivity activity;
    public final String str;

    public ActivityStringRunnable(MainActivity activity, String str, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.str = str;
    }

    @Override
    public final void run() {
        switch(this.kind) {
            case 0: {
                MainActivity.showSaveSuccess(this.activity, this.str);
                return;
            }
            default: {
                MainActivity.reloadFailedUrl(this.activity, this.str);
                return;
            }
        }
    }
}
