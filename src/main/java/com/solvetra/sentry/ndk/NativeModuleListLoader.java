package com.solvetra.sentry.ndk;

import io.sentry.protocol.DebugImage;

/** The native module list of the fork's library (libsentry-android-qcast). */
final class NativeModuleListLoader {
    DebugImage[] loadModuleList() {
        return nativeLoadModuleList();
    }

    void clearModuleList() {
        nativeClearModuleList();
    }

    public static native DebugImage[] nativeLoadModuleList();

    public static native void nativeClearModuleList();
}
