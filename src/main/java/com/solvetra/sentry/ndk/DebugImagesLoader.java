/*
 * Gives Sentry the list of native modules loaded in the process. The list is fetched once from
 * NativeModuleListLoader and kept in a static field shared by all instances, guarded by one lock.
 * Clearing drops the list, so the next load fetches it again.
 */
package com.solvetra.sentry.ndk;

import io.sentry.SentryLevel;
import io.sentry.android.core.IDebugImagesLoader;
import io.sentry.android.core.SentryAndroidOptions;
import io.sentry.protocol.DebugImage;

import java.util.Arrays;
import java.util.List;

/** Loads the native debug images once and caches them until cleared. */
public final class DebugImagesLoader implements IDebugImagesLoader {
    private static final Object LOCK = new Object();
    /**
     * Stays null until a load succeeds; a failed or null fetch leaves it null, so the next call
     * tries again.
     */
    private static List<DebugImage> debugImages;

    private final SentryAndroidOptions options;
    private final NativeModuleListLoader moduleListLoader;

    public DebugImagesLoader(SentryAndroidOptions options, NativeModuleListLoader moduleListLoader) {
        this.options = options;
        this.moduleListLoader = moduleListLoader;
    }

    @Override
    public List<DebugImage> loadDebugImages() {
        synchronized (LOCK) {
            if (debugImages == null) {
                try {
                    DebugImage[] images = moduleListLoader.loadModuleList();
                    if (images != null) {
                        debugImages = Arrays.asList(images);
                        options.getLogger().log(SentryLevel.DEBUG, "Debug images loaded: %d", debugImages.size());
                    }
                } catch (Throwable e) {
                    options.getLogger().log(SentryLevel.ERROR, e, "Failed to load debug images.");
                }
            }
        }
        // Null when the native list could not be loaded.
        return debugImages;
    }

    @Override
    public void clearDebugImages() {
        synchronized (LOCK) {
            try {
                moduleListLoader.clearModuleList();
                options.getLogger().log(SentryLevel.INFO, "Debug images cleared.");
            } catch (Throwable e) {
                options.getLogger().log(SentryLevel.ERROR, e, "Failed to clear debug images.");
            }
            // Reset even when the native clear throws, so a cached list is never kept past a
            // clear.
            debugImages = null;
        }
    }
}
