package com.solvetra.jsview.loader.coreupdater;

/**
 * Pairs a download callback with the core version it reports for.
 */
public final class CallbackHolder {
    public final String coreVersion;
    public final CoreUpdater.CoreDownloadCallback callback;

    public CallbackHolder(CoreUpdater.CoreDownloadCallback callback, String coreVersion) {
        this.callback = callback;
        this.coreVersion = coreVersion;
    }
}
