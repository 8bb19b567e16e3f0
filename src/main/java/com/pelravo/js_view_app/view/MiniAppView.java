package com.pelravo.js_view_app.view;

import android.util.Log;

import com.pelravo.js_view_app.MiniApp;
import com.pelravo.js_view_app.bean.MiniAppParams;
import com.solvetra.jsview.ArgRunnable;
import com.solvetra.jsview.loader.client.SwitchedCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * Drives its host's MiniApp: loads params after their core is ready, reloads and tries backups.
 */
public class MiniAppView {
    public final JSViewParent host;

    public MiniAppView(JSViewParent host) {
        this.host = host;
    }

    /** Loads params in the host's MiniApp once their core is ready. */
    public void load(MiniAppParams params) {
        MiniApp miniApp = host.getMiniApp();
        if (miniApp == null) {
            Log.e("MiniAppView", "no MiniApp to load " + params);
            return;
        }
        miniApp.setReloadAble(new SwitchedCallback(this, params, 0));
        miniApp.setPageStatusListener(new MiniAppViewCallback(this));
        host.ensureCoreThenRun(params.getCoreVersionRangeWithDefault(), params,
                new ArgRunnable(host, params, miniApp, 8), miniApp, params);
    }

    /** Loads the first backup; the rest become its backups. */
    public void loadBackUpParams(List list) {
        if (list == null || list.isEmpty()) {
            Log.w("MiniAppView", "no backup left");
            return;
        }
        MiniAppParams first = (MiniAppParams) list.get(0);
        first.setBackupList(new ArrayList<MiniAppParams>(list.subList(1, list.size())));
        load(first);
    }

    /** Loads params again in its MiniApp. */
    public void reload(MiniAppParams params) {
        JSViewParent.runLoadMiniApp(host, params, host.getMiniApp());
    }
}
