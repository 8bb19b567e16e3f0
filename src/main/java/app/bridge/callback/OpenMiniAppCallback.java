/*
 * Receives the start-up hook's verdict for a JS openMiniApp call. On 1 it passes the params' URL
 * to the mini-app params parser, with an ObjectPair of kind 8 as the callback, so the open goes on
 * in ObjectPair.onParsed. On any other result it logs the result and settles the promise with it.
 */
package app.bridge.callback;

import android.net.Uri;
import android.util.Log;

import com.pelravo.js_view_app.JSViewApp;
import com.pelravo.js_view_app.bean.MiniAppParams;
import com.pelravo.js_view_app.bridge.JsViewRuntimeBridge;
import com.pelravo.js_view_app.util.Common;
import com.solvetra.jsview.JsPromise;

import app.jsview.internal.ObjectPair;

/**
 * Start-up hook result of the JS openMiniApp: 1 -> parse the URL and open (PendingTask type 3).
 */
public final class OpenMiniAppCallback implements Common.CommonResultCallback {
    public final JsViewRuntimeBridge bridge;
    public final JsPromise promise;

    public OpenMiniAppCallback(JsViewRuntimeBridge bridge, JsPromise promise) {
        this.bridge = bridge;
        this.promise = promise;
    }

    @Override
    public void onResult(int result, Object obj) {
        // The cast runs for every result, so obj must be a MiniAppParams or null even when the
        // hook fails.
        MiniAppParams params = (MiniAppParams) obj;
        if (result == 1) {
            JSViewApp.getInstance().getMiniAppParamsParser()
                    .parseUrl(Uri.parse(params.getUrl()), null, new ObjectPair(this, params, ObjectPair.KIND_OPEN_MINI_APP));
        } else {
            Log.w("JsViewRuntimeBridge", "openMiniApp StartUpHook: " + result);
            bridge.promiseCallback(true, promise, result, "StartUpHook error");
        }
    }
}
