package com.pelravo.js_view_app.bridge;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;

import app.bridge.callback.NewTabCallback;
import app.bridge.callback.OpenWindowCallback;
import app.bridge.callback.OpenMiniAppCallback;

import com.pelravo.js_view_app.JSViewApp;
import com.pelravo.js_view_app.MiniApp;
import com.pelravo.js_view_app.bean.MiniAppInfo;
import com.pelravo.js_view_app.bean.MiniAppParams;
import com.pelravo.js_view_app.localization.LocalBundleRepository;
import com.pelravo.js_view_app.util.SubWindowObserver;
import com.pelravo.js_view_app.view.JSViewItem;
import com.pelravo.js_view_app.view.JSViewParent;
import com.solvetra.jsview.EventPack;
import com.solvetra.jsview.JsPromise;
import com.solvetra.jsview.JsView;
import com.solvetra.tvvoicehelp.PendingTask;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The runtime bridge a JSViewItem registers on its MiniApp (JS name {@link #JS_NAME}).
 */
public class JsViewRuntimeBridge {
    private static final String TAG = "JsViewRuntimeBridge";
    public static final String JS_NAME = "jJsvRuntimeBridge";

    public final JSViewItem mJsViewItem;
    public SubWindowObserver mSubWindowDataObserver;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    public JsViewRuntimeBridge(JSViewItem item) {
        this.mJsViewItem = item;
    }

    /** Opens url in the current item; the promise settles with the sub-window's result. */
    @JavascriptInterface
    public void openWindow(String url, String argsJson, JsPromise promise) {
        MiniApp app = mJsViewItem.getMiniApp();
        MiniAppInfo appInfo = app != null ? app.getAppInfo() : null;
        mMainHandler.post(new PendingTask(this, toMap(argsJson), promise, url, appInfo));
    }

    /** Opens url over the current item; the promise settles with the sub-window's result. */
    @JavascriptInterface
    public void startUrlInNewTab(String url, String argsJson, JsPromise promise) {
        // The parser's params, with the args' entries over them (the parsed url stays).
        final MiniAppParams extra = buildParams(null, toMap(argsJson));
        JSViewApp.getInstance().getMiniAppParamsParser().parseUrl(Uri.parse(url), null, (params, baseUrl) -> mMainHandler.post(() -> {
            if (params == null) {
                promiseCallback(true, promise, 3, "parse failed");
                return;
            }
            params.setBaseUrl(baseUrl);
            params.replace(extra);
            // Fill in missing engine settings from the current mini app
            MiniAppParams opener = mJsViewItem.getMiniApp().getParams();
            if (TextUtils.isEmpty(params.getEngineUrl())) {
                params.setEngineUrl(opener.getEngineUrl());
            }
            if (TextUtils.isEmpty(params.getCoreVersionRange())) {
                params.setCoreVersionRange(opener.getCoreVersionRangeWithDefault());
            }
            new NewTabCallback(this, promise).onResult(1, params);
        }));
    }

    /** Opens url in the current item; the promise settles when the open started. */
    @JavascriptInterface
    public void openMiniApp(String url, String argsJson, JsPromise promise) {
        final MiniAppParams params = buildParams(url, toMap(argsJson));
        mMainHandler.post(() -> new OpenMiniAppCallback(this, promise).onResult(1, params));
    }

    /** The app asks to be loaded again. */
    @JavascriptInterface
    public void reload() {
        mMainHandler.post(() -> {
            MiniApp app = mJsViewItem.getMiniApp();
            if (app != null) {
                app.requestReload();
            }
        });
    }

    /** The app asks for its next backup. */
    @JavascriptInterface
    public void tryNextBackup() {
        mMainHandler.post(() -> {
            MiniApp app = mJsViewItem.getMiniApp();
            if (app != null) {
                app.requestNextBackup();
            }
        });
    }

    /** The app closes: a tab item leaves its parent. */
    @JavascriptInterface
    public void closeWindow() {
        mMainHandler.post(() -> {
            if (mJsViewItem.getParent() instanceof JSViewParent) {
                ((JSViewParent) mJsViewItem.getParent()).closeItem(mJsViewItem);
            }
        });
    }

    /**
     * A sub-window app hands its result to its opener: one write of "JSViewSDK://" + result to
     * the file named by its params' key (read by the opener's SubWindowObserver).
     */
    @JavascriptInterface
    public boolean setResult(String result) {
        MiniApp app = mJsViewItem.getMiniApp();
        String key = app != null && app.getParams() != null ? app.getParams().getKey() : null;
        if (key == null || key.isEmpty()) {
            Log.w(TAG, "setResult: not opened as a sub-window");
            return false;
        }
        try {
            LocalBundleRepository.writeText(new File(key), "JSViewSDK://" + result);
            return true;
        } catch (IOException e) {
            Log.e(TAG, "setResult failed", e);
            return false;
        }
    }

    /**
     * Watches a fresh empty file (a FileObserver only watches an existing file) and returns its
     * path, the key the sub-window writes its result to.
     */
    public String initSubWindowObserver(JsPromise promise) {
        if (mSubWindowDataObserver != null) {
            mSubWindowDataObserver.stopWatching();
            mSubWindowDataObserver.release();
            mSubWindowDataObserver = null;
        }
        File dir = new File(mJsViewItem.getContext().getFilesDir(), "jsv_subwindow");
        File file = new File(dir, "result_" + System.nanoTime());
        try {
            if (!dir.exists() && !dir.mkdirs()) {
                throw new IOException("mkdir " + dir);
            }
            file.createNewFile();
        } catch (IOException e) {
            Log.e(TAG, "create sub-window file failed", e);
        }
        String path = file.getAbsolutePath();
        mSubWindowDataObserver = new SubWindowObserver(path, promise);
        mSubWindowDataObserver.startWatching();
        return path;
    }

    /** Settles the promise with {"result":code,"resultMsg":msg}. */
    public void promiseCallback(boolean isReject, JsPromise promise, int code, String msg) {
        if (promise == null) {
            return;
        }
        JSONObject result = new JSONObject();
        try {
            result.put("result", code);
            result.put("resultMsg", msg);
        } catch (JSONException e) {
            Log.e(TAG, "build result failed", e);
        }
        if (isReject) {
            promise.reject(result.toString());
        } else {
            promise.resolve(result.toString());
        }
    }

    /** Trampoline of PendingTask type 1. */
    public static void openWindowInternal(JsViewRuntimeBridge bridge, HashMap args, JsPromise promise, String url, MiniAppInfo appInfo) {
        bridge.openWindowInternal(args, promise, url, appInfo);
    }

    private void openWindowInternal(HashMap args, JsPromise promise, String url, MiniAppInfo appInfo) {
        Log.d(TAG, "openWindow " + url + " from " + (appInfo != null ? appInfo.appName : null));
        // No start-up hook is installed: it passes at once.
        new OpenWindowCallback(this, url, promise).onResult(1, buildParams(url, args));
    }

    private static HashMap<String, Object> toMap(String json) {
        HashMap<String, Object> map = new HashMap<>();
        if (json == null || json.isEmpty()) {
            return map;
        }
        try {
            JSONObject obj = new JSONObject(json);
            for (Iterator<String> it = obj.keys(); it.hasNext(); ) {
                String key = it.next();
                map.put(key, obj.opt(key));
            }
        } catch (JSONException e) {
            Log.w(TAG, "bad args " + json, e);
        }
        return map;
    }

    /** Start params: the URL plus the known entries of args. */
    private static MiniAppParams buildParams(String url, HashMap args) {
        MiniAppParams params = new MiniAppParams();
        params.setUrl(url);
        if (args != null) {
            Object v;
            if ((v = args.get("engineUrl")) instanceof String) params.setEngineUrl((String) v);
            if ((v = args.get("coreVersionRange")) instanceof String) params.setCoreVersionRange((String) v);
            if ((v = args.get("startupImage")) instanceof String) params.setStartupImage((String) v);
            if ((v = args.get("startupVideo")) instanceof String) params.setStartupVideo((String) v);
            if ((v = args.get("addToHistory")) instanceof Boolean) params.setAddToHistory((Boolean) v);
            if ((v = args.get("startupDuration")) instanceof Number) params.setStartupDuration(((Number) v).intValue());
        }
        return params;
    }

    public void onStart() { emit("onStart", new EventPack()); }
    public void onResume() { emit("onResume", new EventPack()); }
    public void onPause() { emit("onPause", new EventPack()); }
    public void onStop() { emit("onStop", new EventPack()); }

    public void netStateChange(boolean connected) {
        emit("netStateChange", new EventPack().put("connected", connected));
    }

    private void emit(String name, EventPack pack) {
        JsView jsView = mJsViewItem.getJsView();
        if (jsView != null) {
            jsView.emitEvent(name, pack);
        }
    }
}
