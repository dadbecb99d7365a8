/*
 * Argument checks.
 */
package common;

public final class Checks {
    private Checks() {
    }

    /** Throws NullPointerException with the message when value is null; returns it otherwise. */
    public static <T> T checkNotNull(T value, String message) {
        if(value == null) {
            throw new NullPointerException(message);
        }
        return value;
    }
}
