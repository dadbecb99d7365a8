/*
 * Small helpers of the transition package.
 */
package util;

public final class Helpers {
    private Helpers() {
    }

    /** Runs the exit action that a scene root's current-scene tag holds, if it holds one. */
    public static void checkTag(Object tag) {
        if(tag instanceof Runnable) {
            ((Runnable)tag).run();
        }
    }
}
