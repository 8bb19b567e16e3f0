/*
 * Passes each download event, unchanged, to the listener of the PluginManager given at
 * construction, and drops the event when that listener is null. PluginManager.downloadPlugin makes
 * one adapter for each download.
 */
package app.dispatch;

/** Hands plugin download events to its PluginManager. */
public final class DownloadCallbackAdapter {
    public final PluginManager pluginManager;

    public DownloadCallbackAdapter(PluginManager pluginManager) {
        this.pluginManager = pluginManager;
    }

    public void onProgress(String url, long current, long total, boolean silent) {
        PluginManager.Listener l = pluginManager.listener;
        if (l != null) {
            l.onProgress(url, current, total, silent);
        }
    }

    public void onComplete(String url, long total, String dir, String fileName, boolean silent) {
        PluginManager.Listener l = pluginManager.listener;
        if (l != null) {
            l.onComplete(url, total, dir, fileName, silent);
        }
    }

    /** code -2: empty download URL; -3: server code, error or failed download. */
    public void onFailure(String url, Throwable error, String packageName, boolean silent, int code) {
        // PluginManager.downloadPlugin passes -3 for every IOException, a non-200 status included.
        PluginManager.Listener l = pluginManager.listener;
        if (l != null) {
            l.onFailure(url, error, packageName, silent, code);
        }
    }
}
