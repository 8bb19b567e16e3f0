/*
 * Holds the context of one download step (syncer, state, index, name, hash and callback) until a
 * service connection arrives, then passes it all with the connection to
 * JsViewCoreSyncer.onDownloadConnected.
 */
package com.solvetra.jsview;

public final class DownloadResultListener implements JsViewCoreSyncer.ConnectCallback {
    public final JsViewCoreSyncer syncer;
    public final JsViewCoreSyncer.ConnectState state;
    public final int index;
    public final String name;
    public final String hash;
    public final JsViewCoreSyncer.SyncCallback callback;

    /**
     * Accepts the syncer's invoker SyncCallback and stores it as such.
     */
    public DownloadResultListener(final JsViewCoreSyncer syncer, final JsViewCoreSyncer.ConnectState state, final int index, final String name, final String hash, final JsViewCoreSyncer.SyncCallback callback) {
        this.syncer = syncer;
        this.state = state;
        this.index = index;
        this.name = name;
        this.hash = hash;
        this.callback = callback;
    }

    @Override
    public final void onConnected(final JsViewCoreSyncer.SyncServiceConnection status) {
        // Only the connection comes from the caller; the other six arguments are the values fixed
        // at construction.
        JsViewCoreSyncer.onDownloadConnected(this.syncer, this.state, this.index, this.name, this.hash, this.callback, status);
    }
}
