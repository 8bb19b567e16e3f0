package compat;

/** Process-wide SDK level limit that HttpClient sets and reads for its compatibility paths. */
public final class Preconditions {
    public static int compatSdkLimit;

    private Preconditions() {
    }
}
