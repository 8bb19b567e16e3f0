/*
 * Loads the native libraries once, when the class is first used, and hooks the native Sentry SDK
 * into a set of Android options. init starts the native side, then registers an observer that
 * feeds scope changes to it and a loader for native debug images. close shuts the native side
 * down.
 */
package com.solvetra.sentry.ndk;

import io.sentry.android.core.SentryAndroidOptions;
import io.sentry.SentryIntegrationPackageStorage;


import org.jetbrains.annotations.ApiStatus;

@ApiStatus.Internal
public final class SentryNdk {
    static {
        // A library that cannot be found throws UnsatisfiedLinkError here, the first time the
        // class is touched.
        System.loadLibrary("log");
        System.loadLibrary("sentry");
        System.loadLibrary("sentry-android-qcast");
    }

    private SentryNdk() {
    }

    public static final int DEFAULT_FLAGS = 0;

    /**
     * Initialize sentry framework.
     *
     * @param options SentryAndroidOptions to setup the SDK
     */
    public static void init(SentryAndroidOptions options) {
        // The package entry is added only when the options carry an SDK version.
        if (options.getSdkVersion() != null) {
            SentryIntegrationPackageStorage.getInstance().addPackage("maven:com.solvetra.sentry:sentry-android-ndk", "1.0");
        }
        // Native setup runs before the observer and loader are attached to the same options.
        initSentryNative(options);
        options.addScopeObserver(new NdkScopeObserver(options));
        options.setDebugImagesLoader(new DebugImagesLoader(options, new NativeModuleListLoader()));
    }

    public static void close() {
        shutdown();
    }

    private static native void shutdown();

    private static native void initSentryNative(SentryAndroidOptions options);

    public static native void testNativeCrash();

}
