/*
 * Hands each finished JsView screenshot (width, height and pixel IntBuffer) to a plugin callback;
 * when the callback is null, the result is dropped.
 */
package app.jsview.item;

import com.solvetra.jsview.JsView;
import com.solvetra.pluginbase.PluginBaseInterface;

import java.nio.IntBuffer;

/**
 * Forwards JsView screenshots to a plugin callback, if one is set.
 */
public final class ScreenShotForwarder implements JsView.ScreenShotCallback {
    public final PluginBaseInterface.ScreenShotCallback callback;

    public ScreenShotForwarder(PluginBaseInterface.ScreenShotCallback callback) {
        this.callback = callback;
    }

    @Override
    public final void onScreenShotDone(int w, int h, IntBuffer bitmapBuffer){
        // The callback is fixed at construction and null-checked on every call rather than
        // rejected up front.
        PluginBaseInterface.ScreenShotCallback callback = this.callback;
        if (callback != null){
            callback.onScreenShotDone(w, h, bitmapBuffer);
        }
    }
}
