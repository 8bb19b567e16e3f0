package app.jsview.item;

import android.os.Bundle;
import android.util.Log;

import com.solvetra.jsview.JsView;
import com.pelravo.js_view_app.MiniApp;
import com.pelravo.js_view_app.view.JSViewItem;

/**
 * Forwards JsView runtime exceptions to the owning JSViewItem's listener.
 */
public final class RuntimeExceptionForwarder implements JsView.JsViewOnRuntimeException {
    public final JSViewItem item;

    public RuntimeExceptionForwarder(JSViewItem item) {
        this.item = item;
    }

    @Override
    public final void onCoreFatalException(Bundle bundle) {
        JSViewItem item = this.item;
        // The listener is optional. Without one, the event is dropped.
        if (item.mOnJSViewRuntimeException != null) {
            item.mOnJSViewRuntimeException.onCoreFatalException(item, bundle);
        }
    }

    @Override
    public final void onJsException(Bundle bundle) {
        JSViewItem item = this.item;
        if (item.mOnJSViewRuntimeException != null) {
            item.mOnJSViewRuntimeException.onJsException(item, bundle);
        }
    }

    @Override
    public final void onJsModuleLoadFailed(Bundle bundle) {
        Log.w("JSViewItem", "onJsModuleLoadFailed");
        JSViewItem item = this.item;
        if (item.mOnJSViewRuntimeException != null) {
            item.mOnJSViewRuntimeException.onJsModuleLoadFailed(item, bundle);
        }
        // Unless the state is STATE_LOADED, the load timeout is removed and the backup params are tried. This
        // happens whether or not a listener was called.
        if (item.mMiniApp.getState() != MiniApp.STATE_LOADED) {
            item.mMainHandler.removeCallbacks(item.mTimeoutRunnable);
            item.loadBackUpParams(item.mMiniApp.getParams().getBackupList());
        }
    }
}
