package com.solvetra.jsview;

import android.os.Bundle;
import android.util.Log;

import asyncapi.AsyncApiManager;

import com.solvetra.jsview.loader.coreupdater.CoreUpdater;

/**
 * Forwards a remote request's progress to the bound clients. Kind 11: core download progress,
 * sent as the "CoreDownload" event.
 */
public final class RequestAckListener implements CoreUpdater.CoreDownloadCallback {
    private static final String TAG = "RequestAckListener";

    public final int kind;
    public final AsyncApiManager mgr;

    public RequestAckListener(int kind, AsyncApiManager mgr) {
        this.kind = kind;
        this.mgr = mgr;
    }

    /**
     * Every caller passes (stepMax, stepNow, total bytes, done bytes, info), whatever the
     * interface's parameter names say. Clients read the byte counts as ints.
     */
    @Override
    public void onProgress(int stepMax, int stepNow, long total, long done, String info) {
        switch (kind) {
            case 11: {
                Bundle bundle = new Bundle();
                bundle.putInt("FormatRev", 1);
                bundle.putInt("StepMax", stepMax);
                bundle.putInt("StepNow", stepNow);
                bundle.putInt("DownTotal", (int) total);
                bundle.putInt("DownNow", (int) done);
                bundle.putString("Info", info);
                mgr.messengerManager.sendEvent(bundle, "CoreDownload");
                break;
            }
            default:
                Log.w(TAG, "Unknown kind " + kind + ", progress dropped");
        }
    }
}
