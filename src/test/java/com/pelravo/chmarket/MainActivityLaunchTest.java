package com.pelravo.chmarket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import app.jsview.rules.JsViewRuntime;

import com.pelravo.js_view_app.view.JSViewItem;
import com.solvetra.jsview.core.JsViewCore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The launch opens the default mini app (jsvappid://) in a JsView on the core it needs. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityLaunchTest extends AppRig {
    @Test
    public void launchOpensTheDefaultMiniAppOnItsCore() throws Exception {
        launch();
        until(() -> engine(appUrl) != null);

        JsViewCore core = engine(appUrl);
        assertNotNull("engine never got " + appUrl, core);
        assertEquals(host.base() + "/" + APP + "/engine.js", core.url);
        // no core range is known before the app's jsv-info.json is read: the default core is asked
        // and fails; the range read by the version check then loads core 1234 from the update server
        String log = log("MainActivity");
        assertTrue(log, log.contains("core null failed: No SetVersion & No DefaultCore"));
        assertTrue(log, log.contains("core 1234 requested") && log.contains("core 1234 ready"));
        assertTrue(cores.requests.toString(), cores.requests.toString().contains("GET /core/1234_release_build.zip"));
        JSViewItem item = parent().getRootItem();
        assertTrue(item.mLoaded);
        assertEquals("1234", item.mCurrentParams.getCoreVersionRange());
        assertTrue(core.interfaces.containsKey("jAccountPayBridge"));
        assertTrue(core.interfaces.containsKey("jJsvRuntimeBridge"));
        // the licence check is armed for the attached view, as for a user
        assertTrue(JsViewRuntime.INSTANCE.ruleManager.ready);
        assertEquals(1, JsViewRuntime.INSTANCE.ruleManager.overlays.size());
    }
}
