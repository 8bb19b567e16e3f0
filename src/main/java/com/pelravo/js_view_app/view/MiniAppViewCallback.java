/*
 * Turns a backup request from the host's current MiniApp into a DispatchTask of kind 13 that
 * carries that app's backup list, posted to the main thread.
 */
package com.pelravo.js_view_app.view;

import android.os.Handler;
import android.os.Looper;

import app.dispatch.DispatchTask;

import com.pelravo.js_view_app.MiniApp;
import com.pelravo.js_view_app.util.PageStatusListener;

/**
 * Page status of a MiniAppView's app: a backup request loads the next backup params.
 */
public final class MiniAppViewCallback extends PageStatusListener {
    public final MiniAppView miniAppView;

    public MiniAppViewCallback(MiniAppView miniAppView) {
        this.miniAppView = miniAppView;
    }

    @Override
    public void tryNextBackupIntent() {
        MiniApp app = miniAppView.host.getMiniApp();
        // Without a MiniApp or its params there is no list to pass, so the request is dropped.
        if (app != null && app.getParams() != null) {
            new Handler(Looper.getMainLooper()).post(new DispatchTask(this, app.getParams().getBackupList(), 13));
        }
    }
}
