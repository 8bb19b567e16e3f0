/*
 * Copies the app config from the mini app's JsView into a fresh Bundle and stores it on the item
 * only if none is stored yet. It then builds a MiniAppInfo from that Bundle, copies in the
 * signature lists and sets the info back on the mini app. When the core version from the current
 * params reaches a minimum, it posts a follow-up to the main handler.
 */
package app.jsview.item;

import android.os.Bundle;
import android.util.Log;

import com.pelravo.js_view_app.JSViewCoreManager;
import com.pelravo.js_view_app.bean.MiniAppInfo;
import com.pelravo.js_view_app.view.JSViewItem;

/**
 * Reads the app config of the owning JSViewItem once it is ready.
 */
public final class AppConfigReadyTask implements Runnable {
    public final JSViewItem item;

    public AppConfigReadyTask(JSViewItem item) {
        this.item = item;
    }

    @Override
    public final void run(){
        Log.d("JSViewItem", "App config is ready");
        final Bundle tmpAppConfig = new Bundle();
        JSViewItem item = this.item;
        item.mMiniApp.getJsView().getAppConfig(tmpAppConfig);
        Log.d("JSViewItem", tmpAppConfig.toString());
        // On a second run the first config is kept, and the task returns before MiniAppInfo is
        // rebuilt or any follow-up is posted.
        if (item.mAppConfig != null) {
            Log.w("JSViewItem", "App config is exist");
            return;
        }
        item.mAppConfig = tmpAppConfig;
        final MiniAppInfo miniAppInfo = MiniAppInfo.bundleToMiniAppInfo(tmpAppConfig);
        if (tmpAppConfig.containsKey("SignatureMd5")) {
            miniAppInfo.setAppSignatureMd5(tmpAppConfig.getStringArrayList("SignatureMd5"));
            // The loop has no break, so it checks every entry; one match sets mIsSystemTvMiniAPP,
            // and nothing here ever resets it.
            for (int i = 0; i < miniAppInfo.getAppSignatureMd5().size(); i++) {
                if ("617a4e5ebebcb031206b8885c723290b".equals(miniAppInfo.getAppSignatureMd5().get(i))) {
                    item.mIsSystemTvMiniAPP = true;
                }
            }
        }
        if (tmpAppConfig.containsKey("Signature")) {
            miniAppInfo.setAppSignature(tmpAppConfig.getStringArrayList("Signature"));
        }
        item.mMiniApp.setAppInfo(miniAppInfo);
        // Compares the integer form of the params' core version range with a fixed minimum; below
        // it, no follow-up of kind 8 is posted.
        if (JSViewCoreManager.getIntCoreVersion(item.mCurrentParams.getCoreVersionRangeWithDefault()) >= 811136) {
            item.mMainHandler.post(new ItemFollowUp(8, this));
        }
    }
}
