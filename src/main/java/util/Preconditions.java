package util;

/** Argument checks. */
public final class Preconditions {
    private Preconditions() {
    }

    /** obj, or a NullPointerException with message when it is null. */
    public static <T> T requireNonNull(T obj, String message) {
        if (obj == null) {
            throw new NullPointerException(message);
        }
        return obj;
    }
}
