/*
 * Two callback shapes a plugin hands to the host: a finished screen capture with its pixels, and
 * the download progress and final state of a core version.
 */
package com.solvetra.pluginbase;

import java.nio.IntBuffer;

/** Callback types a plugin hands to the host. */
public interface PluginBaseInterface {
    interface ScreenShotCallback {
        void onScreenShotDone(int width, int height, IntBuffer pixels);
    }

    interface SdkReadyCallback {
        void onDownloadProgress(String coreVersion, int state, int current, int total, int speedKbps, String msg);

        void onVersionFailed(String coreVersion, String msg);

        void onVersionReady(String coreVersion, int readyType, int suggestLoad);
    }
}
