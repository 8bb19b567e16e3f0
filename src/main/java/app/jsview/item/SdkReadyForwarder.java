package app.jsview.item;

import com.solvetra.jsview.JsView;
import com.solvetra.pluginbase.PluginBaseInterface;

/**
 * Forwards JsView readiness events to a plugin callback, if one is set.
 */
public final class SdkReadyForwarder extends JsView.JsViewReadyCallback {
    /**
     * May be null. Each forwarding method checks it and does nothing when it is absent.
     */
    public final PluginBaseInterface.SdkReadyCallback callback;

    public SdkReadyForwarder(PluginBaseInterface.SdkReadyCallback callback) {
        this.callback = callback;
    }

    @Override
    public final void onDownloadProgress(String str, int i, int i2, int i3, int i4, String str2){
        PluginBaseInterface.SdkReadyCallback callback = this.callback;
        if (callback != null){
            // All progress arguments are passed through unchanged and in the same order.
            callback.onDownloadProgress(str, i, i2, i3, i4, str2);
        }
    }

    @Override
    public final void onVersionFailed(String str, String str2){
        PluginBaseInterface.SdkReadyCallback callback = this.callback;
        if (callback != null){
            callback.onVersionFailed(str, str2);
        }
    }

    @Override
    public final void onVersionReady(String str, int i, int i2){
        PluginBaseInterface.SdkReadyCallback callback = this.callback;
        if (callback != null){
            callback.onVersionReady(str, i, i2);
        }
    }
}
