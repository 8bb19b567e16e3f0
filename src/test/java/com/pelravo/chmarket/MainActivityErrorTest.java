/*
 * Covers the ways the start can fail. An unresolvable URL for the app id stops the start before
 * any server is asked. Asking for core 4321, which the update server lacks, or for a range with no
 * revision, logs both the core failure and the load failure; the second case opens no engine. A
 * timeout while the window is hidden is held until the window shows again and then moves to the
 * backup entry. When the page asks for a further backup and none is left, the load fails.
 */
package com.pelravo.chmarket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.pelravo.js_view_app.JSViewApp;
import com.pelravo.js_view_app.bean.MiniAppParams;
import com.pelravo.js_view_app.bridge.JsViewRuntimeBridge;
import com.pelravo.js_view_app.view.JSViewItem;
import com.solvetra.jsview.core.JsViewCore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;

/** The error paths of the start: unreadable url, core that fails, timeout and backups. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityErrorTest extends AppRig {
    @Test
    public void unreadableUrlOpensNothing() throws Exception {
        // The ftp address cannot be resolved by the start, so nothing is opened.
        JSViewApp.getInstance().putConfig("jsvappid." + APP, "ftp://127.0.0.1/app");
        launch();
        // A condition that never holds turns until into a fixed wait of 10 rounds.
        until(() -> false, 10);
        assertTrue(log("MainActivity").contains("cannot resolve jsvappid://" + APP));
        assertNull(parent().getRootItem().getMiniApp());
        // Both request logs are empty, so the failure came before any core or host request.
        assertTrue(cores.requests.isEmpty() && host.requests.isEmpty());
    }

    @Test
    public void coreThatFailsIsToldAndTheLoadFails() throws Exception {
        launch();
        until(() -> engine(appUrl) != null);
        MiniAppParams params = new MiniAppParams();
        params.setUrl(appUrl + "?c=4321");
        // No core 4321 was added to the update server, so this load must fail at the core step.
        params.setCoreVersionRange("4321");
        parent().openMiniApp(params);
        // Waits until JSViewItem has logged the ?c=4321 load.
        until(() -> log("JSViewItem").contains("c=4321"));
        assertTrue(log("MainActivity"), log("MainActivity").contains("core 4321 failed"));
        assertTrue(log("MainActivity").contains("start app failed to load: MiniAppParams{url=" + appUrl + "?c=4321"));

        // a range with no revision in it fails; it does not load the default core
        MiniAppParams latest = new MiniAppParams();
        latest.setUrl(appUrl + "?c=latest");
        latest.setCoreVersionRange("latest-please");
        parent().openMiniApp(latest);
        until(() -> log("MainActivity").contains("failed to load: MiniAppParams{url=" + appUrl + "?c=latest"));
        assertTrue(log("MainActivity").contains("core latest-please failed: no core revision for latest-please"));
        // No engine got this URL: the failed range did not fall back to another core.
        assertNull(engine(appUrl + "?c=latest"));
    }

    @Test
    public void timeoutWhileHiddenWaitsThenTheBackupLoads() throws Exception {
        launch();
        until(() -> engine(appUrl) != null);
        JSViewItem item = parent().getRootItem();
        MiniAppParams backup = new MiniAppParams();
        backup.setUrl(appUrl + "?backup=1");
        backup.setCoreVersionRange("1234");
        // The backup list is set on the live params so the timeout path finds an entry to move to.
        item.getMiniApp().getParams().setBackupList(new ArrayList<>(Collections.singletonList(backup)));
        View decor = controller.get().getWindow().getDecorView();

        decor.getViewRootImpl().dispatchAppVisibility(false); // the window manager hides the window
        // At most 5 rounds, only long enough for the visibility change to reach the item.
        until(() -> item.getWindowVisibility() != View.VISIBLE, 5);
        // Running the timeout by hand while hidden must only set mNeedCallFail, with no switch
        // yet.
        item.mTimeoutRunnable.run();
        assertTrue(item.mNeedCallFail);

        decor.getViewRootImpl().dispatchAppVisibility(true); // shown again: the deferred failure runs
        // Compared by identity: the item must hold the very backup object set above.
        until(() -> item.mCurrentParams == backup && item.mLoaded);
        assertFalse(item.mNeedCallFail);
        assertEquals(backup, item.mCurrentParams);

        // the page asks for its next backup: none left, the load fails
        ((JsViewCore) item.getJsView().getChildAt(0)).callJs(JsViewRuntimeBridge.JS_NAME, "tryNextBackup");
        String failed = "load failed MiniAppParams{url=" + appUrl + "?backup=1";
        until(() -> log("JSViewItem").contains(failed), 10);
        assertTrue(log("JSViewItem").contains(failed));
    }
}
