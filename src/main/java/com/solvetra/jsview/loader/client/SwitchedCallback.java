package com.solvetra.jsview.loader.client;

import android.os.Bundle;

import com.pelravo.js_view_app.MiniApp;
import com.pelravo.js_view_app.bean.MiniAppParams;
import com.pelravo.js_view_app.view.MiniAppView;

import app.dispatch.DispatchTask;


import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.concurrent.atomic.AtomicInteger;

// Simply switch a N-to-1 callback function.
public final class SwitchedCallback
        implements LoaderClient.EventListener,
        MiniApp.ReloadAble {

    /**
     * The role this instance was made for. The methods cast first and second to the types they
     * expect, so a mismatched pair throws ClassCastException.
     */
    public final int kind;
    public final Object first;
    public final Object second;

    public SwitchedCallback(Object first, Object second, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public void onEventFire(String event, Bundle details) {
        DebugCallApi.dispatchEvent((String) first, (String) second, event, details);
    }

    /**
     * first must be a MiniAppView and second a MiniAppParams. The same params object is passed in
     * three argument positions.
     */
    @Override
    public void reload(MiniApp miniApp) {
        MiniAppView miniAppView = (MiniAppView) first;
        MiniAppParams miniAppParams = (MiniAppParams) second;
        miniAppView.host.ensureCoreThenRun(
                miniAppParams.getCoreVersionRangeWithDefault(),
                miniAppParams,
                new DispatchTask(miniAppView, miniAppParams, 14),
                miniAppView.host.getMiniApp(),
                miniAppParams
        );
    }

}
