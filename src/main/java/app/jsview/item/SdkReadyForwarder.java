/*
 * Adapts JsView readiness events to a plugin SdkReadyCallback, passing download progress, version
 * failure and version ready events through with their arguments unchanged. The callback is fixed
 * at construction, and a null one turns every event into a no-op.
 */
package app.jsview.item;

import com.solvetra.jsview.JsView;
import com.solvetra.pluginbase.PluginBaseInterface;

/**
 * Forwards JsView readiness events to a plugin callback, if one is set.
 */
public final class SdkReadyForwarder extends JsView.JsViewReadyCallback {
    public final PluginBaseInterface.SdkReadyCallback callback;

    public SdkReadyForwarder(PluginBaseInterface.SdkReadyCallback callback) {
        this.callback = callback;
    }

    @Override
    public final void onDownloadProgress(String coreVersion, int stepMax, int stepNow, int downTotal, int downNow, String info){
        // Each of the three overrides repeats this local read and null check before forwarding.
        PluginBaseInterface.SdkReadyCallback callback = this.callback;
        if (callback != null){
            callback.onDownloadProgress(coreVersion, stepMax, stepNow, downTotal, downNow, info);
        }
    }

    @Override
    public final void onVersionFailed(String coreVersion, String msg){
        PluginBaseInterface.SdkReadyCallback callback = this.callback;
        if (callback != null){
            callback.onVersionFailed(coreVersion, msg);
        }
    }

    @Override
    public final void onVersionReady(String coreVersion, int readyType, int suggestLoad){
        // readyType and suggestLoad are passed through as they are; this class gives them no
        // meaning of its own.
        PluginBaseInterface.SdkReadyCallback callback = this.callback;
        if (callback != null){
            callback.onVersionReady(coreVersion, readyType, suggestLoad);
        }
    }
}
