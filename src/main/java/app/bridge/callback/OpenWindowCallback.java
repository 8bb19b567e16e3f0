/*
 * After a start-up hook for an open-window request, a result of 1 sends the URL from the start
 * params to the app's mini-app params parser. It passes an ObjectPair that holds this callback and
 * the params, tagged as an open-window request. Any other result settles the promise with that
 * result code.
 */
package app.bridge.callback;

import android.net.Uri;
import android.util.Log;

import com.solvetra.jsview.JsPromise;
import com.pelravo.js_view_app.JSViewApp;
import com.pelravo.js_view_app.bean.MiniAppParams;
import com.pelravo.js_view_app.bridge.JsViewRuntimeBridge;
import com.pelravo.js_view_app.util.Common;

import app.jsview.internal.ObjectPair;

public final class OpenWindowCallback implements Common.CommonResultCallback {
    public final JsViewRuntimeBridge bridge;
    public final String url;
    public final JsPromise promise;

    public OpenWindowCallback(JsViewRuntimeBridge bridge, String url, JsPromise promise) {
        this.bridge = bridge;
        this.url = url;
        this.promise = promise;
    }

    @Override
    public void onResult(int result, Object obj) {
        // The cast happens before the result check, and the params are only read on the success
        // path.
        MiniAppParams startParams = (MiniAppParams) obj;
        if (result == 1) {
            // The parse result is handled by a callback that holds this callback and the start params.
            JSViewApp.getInstance().getMiniAppParamsParser()
                    .parseUrl(Uri.parse(startParams.getUrl()), null, new ObjectPair(this, startParams, ObjectPair.KIND_OPEN_WINDOW));
        } else {
            // For example, a hook result of 0 gives the promise code 0 and the message
            // "StartUpHook error".
            Log.w("JsViewRuntimeBridge", "openWindow StartUpHook: " + result);
            this.bridge.promiseCallback(true, this.promise, result, "StartUpHook error");
        }
    }
}
