package com.solvetra.jsview.loader.coreupdater;

/**
 * Pairs a download callback with the download event it reports ("downJSC" or "downForge").
 */
public final class CallbackHolder {
    public final String event;
    public final CoreUpdater.CoreDownloadCallback callback;

    public CallbackHolder(CoreUpdater.CoreDownloadCallback callback, String event) {
        this.callback = callback;
        this.event = event;
    }
}
