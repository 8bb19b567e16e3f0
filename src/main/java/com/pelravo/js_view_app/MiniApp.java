package com.pelravo.js_view_app;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.pelravo.js_view_app.bean.MiniAppInfo;
import com.pelravo.js_view_app.bean.MiniAppParams;
import com.pelravo.js_view_app.util.PageStatusListener;
import com.solvetra.jsview.JsView;

/**
 * One JsView running one mini app. The core slot of the revision must exist (request the core
 * first), or the JsView constructor throws.
 */
public class MiniApp {
    private static final String TAG = "MiniApp";

    public static final int STATE_CREATED = 0;
    public static final int STATE_LOADING = 1;
    public static final int STATE_LOADED = 2;

    /** Set by the owner; called when the app asks to reload. */
    public interface ReloadAble {
        void reload(MiniApp miniApp);
    }

    private final JsView jsView;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private MiniAppParams params;
    private MiniAppInfo appInfo;
    private volatile int state = STATE_CREATED;
    private PageStatusListener pageStatusListener;
    private ReloadAble reloadAble;

    public MiniApp(Context context, String revision, JsView.JsViewOnRuntimeException callback) {
        this.jsView = new JsView(context, revision, callback);
    }

    public void addJavascriptInterface(Object instance, String name) {
        jsView.addJavascriptInterface(instance, name);
    }

    public JsView getJsView() { return jsView; }
    public MiniAppParams getParams() { return params; }
    public void setParams(MiniAppParams params) { this.params = params; }
    public MiniAppInfo getAppInfo() { return appInfo; }
    public void setAppInfo(MiniAppInfo appInfo) { this.appInfo = appInfo; }
    public int getState() { return state; }
    public void setPageStatusListener(PageStatusListener listener) { this.pageStatusListener = listener; }
    public void setReloadAble(ReloadAble reloadAble) { this.reloadAble = reloadAble; }

    /** The app asked to reload: hand it to the owner. */
    public void requestReload() {
        if (reloadAble != null) {
            reloadAble.reload(this);
        } else {
            Log.w(TAG, "reload asked, no owner");
        }
    }

    /** The app asked for its next backup: hand it to the page-status listener. */
    public void requestNextBackup() {
        if (pageStatusListener != null) {
            pageStatusListener.tryNextBackupIntent();
        }
    }

    /** The app's window shows: hand it to the page-status listener. */
    public void notifyVisibleReady() {
        if (pageStatusListener != null) {
            pageStatusListener.notifyVisibleReady();
        }
    }

    /** Loads the params' engine and app URL; the page-loaded hook fires when the load is done. */
    public void loadUrl() {
        if (params == null) {
            Log.e(TAG, "loadUrl without params");
            return;
        }
        state = STATE_LOADING;
        Log.d(TAG, "loadUrl engine=" + params.getEngineUrl() + " url=" + params.getUrl());
        jsView.loadUrl2(params.getEngineUrl(), params.getUrl(), () -> mainHandler.post(() -> {
            state = STATE_LOADED;
            if (pageStatusListener != null) {
                pageStatusListener.notifyPageLoaded();
            }
        }));
    }
}
