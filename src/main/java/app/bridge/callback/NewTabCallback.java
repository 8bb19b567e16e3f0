/*
 * Decides what happens after a start-up hook runs for a request to open a mini app in a new tab,
 * and settles the given promise on failure. When the hook returns 1, it registers a sub-window
 * observer for the promise, stores the returned key in the params, and asks the view controller to
 * open the tab. If there is no controller or the open fails, the bridge's observer is stopped,
 * released and cleared, and the promise gets code 3 with a message.
 */
package app.bridge.callback;

import android.util.Log;

import com.solvetra.jsview.JsPromise;
import com.pelravo.js_view_app.bean.MiniAppParams;
import com.pelravo.js_view_app.bridge.JsViewRuntimeBridge;
import com.pelravo.js_view_app.util.Common;

public final class NewTabCallback implements Common.CommonResultCallback {
    public final JsViewRuntimeBridge bridge;
    public final JsPromise promise;

    public NewTabCallback(JsViewRuntimeBridge bridge, JsPromise promise) {
        this.bridge = bridge;
        this.promise = promise;
    }

    @Override
    public void onResult(int result, Object obj) {
        boolean status = false;
        MiniAppParams params = (MiniAppParams) obj;
        if (result == 1) {
            String key = this.bridge.initSubWindowObserver(this.promise);
            // The key is set before the open call so the params handed to the controller carry it.
            params.setKey(key);

            String errMsg = null;
            if (this.bridge.mJsViewItem.getJsViewController() != null) {
                status = this.bridge.mJsViewItem.getJsViewController().openMiniAppInNewTab(params);
                if (!status) {
                    errMsg = "openMiniAppInNewTab reject";
                }
            } else {
                status = false;
                errMsg = "Inability openMiniAppInNewTab, controller is null";
            }

            if (!status) {
                Log.d("JsViewRuntimeBridge", "startUrlInNewTab:" + status);
                // The bridge field is checked for null before it is torn down and cleared.
                if (this.bridge.mSubWindowDataObserver != null) {
                    this.bridge.mSubWindowDataObserver.stopWatching();
                    this.bridge.mSubWindowDataObserver.release();
                    this.bridge.mSubWindowDataObserver = null;
                }
                this.bridge.promiseCallback(true, this.promise, 3, errMsg);
            }
        } else {
            // Any result other than 1 is passed through as the promise code, with a fixed message.
            Log.w("JsViewRuntimeBridge", "startUrlInNewTab StartUpHook: " + result);
            this.bridge.promiseCallback(true, this.promise, result, "StartUpHook error");
        }
    }
}
