/*
 * Sets up error reporting, the JSView app and network monitoring, then shows a JSViewParent whose
 * root item logs core loading and enables the account-pay bridge on each mini app it creates. It
 * then parses the start URL and opens the app in that item, and queues a TagRunnable of kind 2 to
 * run once the network is connected. runCheckVersion is the static entry into checkVersion, which
 * asks JSLocalizationUtil to refresh the start app's local copy and reopens the app when an update
 * arrives. mStartParams links the two parts: checkVersion does nothing until a parse has
 * succeeded.
 */
package com.pelravo.chmarket;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.pelravo.js_view_app.JSViewApp;
import com.pelravo.js_view_app.JSViewCoreManager;
import com.pelravo.js_view_app.MiniApp;
import com.pelravo.js_view_app.bean.MiniAppParams;
import com.pelravo.js_view_app.localization.JSLocalizationUtil;
import com.pelravo.js_view_app.localization.VersionEntry;
import com.pelravo.js_view_app.util.NetworkHelper;
import com.pelravo.js_view_app.view.JSViewItem;
import com.pelravo.js_view_app.view.JSViewParent;
import com.solvetra.jsview.JsView;
import com.solvetra.jsview.TagRunnable;

/**
 * Launcher: runs the app of BuildConfig.DEFAULT_MINIAPP_URL in a JSViewItem and, once the network
 * is up, refreshes its offline copy.
 */
public class MainActivity extends Activity {
    private static final String TAG = "MainActivity";

    private JSViewParent mParent;
    private MiniAppParams mStartParams;
    private JSLocalizationUtil mLocalization;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        com.solvetra.sentry.SentryAndroidQCast.init(this);
        JSViewApp.getInstance().init(this);
        NetworkHelper.getInstance().start(this);

        mParent = new JSViewParent(this);
        setContentView(mParent);
        // Both listeners are set on the root item before openStartApp, so the first load's events
        // reach them.
        mParent.getRootItem().mCoreLoadingStateListener = new JSViewCoreManager.CoreLoadingStateListener() {
            @Override
            public void onCoreStartLoad(String core) {
                Log.i(TAG, "core " + core + " requested");
            }

            @Override
            public void onProgress(String core, int downloaded, int total, int index, int currentIndex, String url) {
                Log.i(TAG, "core " + core + " progress " + downloaded + " " + total + " " + index + " " + currentIndex);
            }

            @Override
            public void onCoreReady(String core, int readyType, int suggestLoad) {
                Log.i(TAG, "core " + core + " ready " + readyType + " " + suggestLoad);
            }

            @Override
            public void onCoreFail(String core, String info) {
                Log.e(TAG, "core " + core + " failed: " + info);
            }
        };
        mParent.getRootItem().mItemLoadListener = new JSViewItem.ItemLoadListener() {
            @Override
            public void onMiniAppCreated(JSViewItem item, MiniApp miniApp) {
                AccountPayBridge.enableBridge(miniApp, getApplication(), MainActivity.this);
            }

            @Override
            public void onPageLoaded(JSViewItem item) {
                Log.i(TAG, "start app loaded: " + item.mCurrentParams);
            }

            @Override
            public void onLoadFail(JSViewItem item) {
                Log.e(TAG, "start app failed to load: " + item.mCurrentParams);
            }
        };

        // mStartParams is set only inside the parse callback; until that callback has run with a
        // result, checkVersion returns early.
        openStartApp();

        NetworkHelper.getInstance().runWhenNetConnected(this, new TagRunnable(2, this));
    }

    /** Parses BuildConfig.DEFAULT_MINIAPP_URL and opens it in the root item. */
    private void openStartApp() {
        JSViewApp.getInstance().getMiniAppParamsParser().parseUrl(Uri.parse(BuildConfig.DEFAULT_MINIAPP_URL), null,
                (params, baseUrl) -> {
                    // A null result leaves the earlier mStartParams and the app already open in
                    // place, and nothing is retried.
                    if (params == null) {
                        Log.e(TAG, "cannot resolve " + BuildConfig.DEFAULT_MINIAPP_URL);
                        return;
                    }
                    // baseUrl is stored on params before they are kept, so the copy made in
                    // checkVersion carries it too.
                    params.setBaseUrl(baseUrl);
                    mStartParams = params;
                    mParent.openMiniApp(params);
                });
    }

    @Override
    protected void onDestroy() {
        // Stops the network monitoring started in onCreate.
        NetworkHelper.getInstance().stop(this);
        // The items' apps end with the activity.
        for (int i = 0; i < mParent.getChildCount(); i++) {
            JsView jsView = ((JSViewItem) mParent.getChildAt(i)).getJsView();
            if (jsView != null) {
                jsView.closeView();
            }
        }
        super.onDestroy();
    }

    public static void runCheckVersion(MainActivity activity) {
        activity.checkVersion();
    }

    /** The version check refreshes the start app's offline copy. */
    private void checkVersion() {
        if (mStartParams == null) {
            Log.w(TAG, "checkVersion: no start params");
            return;
        }
        // Created on first use and reused by every later check.
        if (mLocalization == null) {
            mLocalization = new JSLocalizationUtil();
        }
        String name = Uri.parse(BuildConfig.DEFAULT_MINIAPP_URL).getAuthority();
        // The copy's ENGINE/COREVERSIONRANGE are the old jsv-info's: the remote jsv-info decides anew.
        MiniAppParams params = new MiniAppParams();
        // A copy is changed, so mStartParams, which the running app was opened with, keeps its
        // engine URL and core range.
        params.replace(mStartParams);
        params.setEngineUrl(null);
        params.setCoreVersionRange(null);
        mLocalization.localize(this, params, name, new JSLocalizationUtil.LocalizationCallback() {
            @Override
            public void onJSNothingToUpdate() {
                Log.i(TAG, "checkVersion: " + name + " is up to date");
            }

            @Override
            public void onJSError(int code, Exception e) {
                Log.e(TAG, "checkVersion: " + name + " failed, code " + code, e);
            }

            @Override
            public void onJSUpdated(VersionEntry entry) {
                Log.i(TAG, "checkVersion: " + name + " updated to " + entry.version);
                // The start app opens again from its refreshed copy (its core range, engine and url).
                openStartApp();
            }
        });
    }
}
