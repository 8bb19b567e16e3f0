package com.pelravo.js_view_app.bridge;
import static com.pelravo.js_view_app.bridge.BridgeRig.core;
import static com.pelravo.js_view_app.bridge.BridgeRig.until;
import static org.junit.Assert.*;
import com.pelravo.js_view_app.MiniApp;
import com.pelravo.js_view_app.view.JSViewItem;
import com.solvetra.jsview.core.JsViewCore;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** JsViewRuntimeBridge as a page calls it: openWindow, startUrlInNewTab, openMiniApp and their failures. */
@RunWith(RobolectricTestRunner.class)
public class BridgeWindowTest {
    static final String APPS = "http://127.0.0.1:9/apps/";
    static final String B = JsViewRuntimeBridge.JS_NAME;

    static boolean loaded(JSViewItem item, String url) {
        MiniApp m = item.getMiniApp();
        return m != null && m.getState() == MiniApp.STATE_LOADED && url.equals(m.getParams().getUrl());
    }

    @Test
    public void openedAppsWriteTheirResultBackToTheOpener() throws Exception {
        BridgeRig rig = new BridgeRig("301_w");
        JSViewItem root = rig.open(APPS + "a/index.html", null);
        BridgeRig.Rec win = new BridgeRig.Rec(), tab = new BridgeRig.Rec(), mini = new BridgeRig.Rec();

        // openWindow: opens in the item with the opener's core; its result resolves the promise
        core(root).callJs(B, "openWindow", APPS + "b/index.html", "{}", win.promise());
        until(() -> loaded(root, APPS + "b/index.html"));
        MiniApp opened = root.getMiniApp();
        assertEquals("301_w", opened.getParams().getCoreVersionRange());
        assertEquals(APPS, opened.getParams().getBaseUrl());
        assertEquals(true, core(root).callJs(B, "setResult", "{\"picked\":7}"));
        until(() -> !win.settled.isEmpty());
        assertEquals("[resolve {\"picked\":7}]", win.settled.toString());

        // startUrlInNewTab: a second item over the first, gone when closed
        core(root).callJs(B, "startUrlInNewTab", APPS + "c/index.html", "{\"coreVersionRange\":\"301_w\"}", tab.promise());
        until(() -> rig.parent.getChildCount() == 2 && loaded(rig.parent.getCurrentItem(), APPS + "c/index.html"));
        JSViewItem tabItem = rig.parent.getCurrentItem();
        core(tabItem).callJs(B, "setResult", "tab done");
        until(() -> !tab.settled.isEmpty());
        assertEquals("[resolve tab done]", tab.settled.toString());
        core(tabItem).callJs(B, "closeWindow");
        until(() -> rig.parent.getChildCount() == 1);

        // openMiniApp: resolves once the open started
        core(root).callJs(B, "openMiniApp", APPS + "d/index.html", "{}", mini.promise());
        until(() -> loaded(root, APPS + "d/index.html"));
        assertEquals("[resolve {\"result\":1,\"resultMsg\":\"\"}]", mini.settled.toString());
    }

    @Test
    public void aUrlThatDoesNotParseRejectsWithCode3() throws Exception {
        BridgeRig rig = new BridgeRig("302_w");
        JSViewItem root = rig.open(APPS + "a/index.html", null);
        JsViewCore core = core(root);
        BridgeRig.Rec win = new BridgeRig.Rec(), mini = new BridgeRig.Rec();
        core.callJs(B, "openWindow", "ftp://127.0.0.1/x/y", "{}", win.promise());
        core.callJs(B, "openMiniApp", "jsvappid://no_such_app", "not json", mini.promise());
        until(() -> win.settled.size() + mini.settled.size() == 2);
        assertEquals("[reject {\"result\":3,\"resultMsg\":\"parse failed\"}]", win.settled.toString());
        assertEquals("[reject {\"result\":3,\"resultMsg\":\"parse failed\"}]", mini.settled.toString());
        assertEquals(false, core.callJs(B, "setResult", "x"));
        assertEquals(APPS + "a/index.html", root.getMiniApp().getParams().getUrl());
    }
}
