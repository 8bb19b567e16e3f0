/*
 * Defers one of several static calls behind a plain Runnable. The constructor stores a receiver,
 * an argument, an extra value and a kind code. run() later casts them to the types the chosen
 * static method takes and calls it. JsViewCoreProxy.loadAppConfig, for example, builds one with
 * kind 1 and hands it to runOnCore.
 */
package com.solvetra.jsview;

import android.content.Context;
import android.graphics.Typeface;

import com.pelravo.js_view_app.MiniApp;
import com.pelravo.js_view_app.bean.MiniAppParams;
import com.pelravo.js_view_app.localization.ILocalizationCallback;
import com.pelravo.js_view_app.localization.JSLocalizationUtil;
import com.pelravo.js_view_app.localization.SyncJSLocalizationUtil;
import com.pelravo.js_view_app.view.JSViewParent;

import java.io.File;

public final class ArgRunnable implements Runnable {
    /**
     * Selects the case in run(); target, arg and extra must match that case's casts or run()
     * throws ClassCastException.
     */
    public final int kind;
    public final Object target;
    public final Object arg;
    public final Object extra;

    public ArgRunnable(final Object target, final Object arg, final Object extra, final int kind) {
        this.kind = kind;
        this.target = target;
        this.arg = arg;
        this.extra = extra;
    }

    @Override
    public final void run() {
        // Kind codes 0 through 7 each map to one method; every other value, negative ones
        // included, falls through to JSViewParent.runLoadMiniApp.
        switch (kind) {
            case 0:
                JsView.runAddFont((JsView)target, (String)arg, (Typeface)extra);
                break;
            case 1:
                JsViewCoreProxy.callLoadAppConfigFromUrl((JsViewCoreProxy)target, (String)arg, (JsView.RemoteAppConfigCallback)extra);
                break;
            case 2:
                JsViewCoreSyncer.extractDebugCoreFor((JsViewCoreSyncer)target, (File)arg, (JsViewCoreSyncer.SyncCallback)extra);
                break;
            case 3:
                JsViewCoreSyncer.trackRevisionUseFor((JsViewCoreSyncer)target, (String)arg, (JsViewCoreSyncer.SyncServiceConnection)extra);
                break;
            case 4:
                JsViewCoreSyncer.handleBindTimeoutFor((JsViewCoreSyncer)target, (JsViewCoreSyncer.ConnectState)arg, (JsViewCoreSyncer.SyncCallback)extra);
                break;
            case 5:
                JSLocalizationUtil.runRefreshRemoteLanguageData((JSLocalizationUtil)target, (String)arg, (Context)extra);
                break;
            case 6:
                SyncJSLocalizationUtil.runRefreshSync((SyncJSLocalizationUtil)target, (String)arg, (ILocalizationCallback)extra);
                break;
            case 7:
                SyncJSLocalizationUtil.runForceRefresh((SyncJSLocalizationUtil)target, (MiniAppParams)arg, (ILocalizationCallback)extra);
                break;
            default:
                JSViewParent.runLoadMiniApp((JSViewParent)target, (MiniAppParams)arg, (MiniApp)extra);
        }
    }
}
