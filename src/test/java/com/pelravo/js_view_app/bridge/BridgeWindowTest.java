package com.pelravo.js_view_app.bridge;
import static com.pelravo.js_view_app.bridge.BridgeRig.core;
import static com.pelravo.js_view_app.bridge.BridgeRig.until;
import static org.junit.Assert.*;
import com.pelravo.js_view_app.JSViewApp;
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

    /**
     * True only once the item has a mini app in STATE_LOADED whose params carry exactly this URL;
     * it serves as the wait condition after each open.
     */
    static boolean loaded(JSViewItem item, String url) {
        MiniApp m = item.getMiniApp();
        return m != null && m.getState() == MiniApp.STATE_LOADED && url.equals(m.getParams().getUrl());
    }

    @Test
    public void openedAppsWriteTheirResultBackToTheOpener() throws Exception {
        BridgeRig rig = new BridgeRig("301_w");
        JSViewItem root = rig.open(APPS + "a/index.html", null);
        BridgeRig.Rec win = new BridgeRig.Rec(), tab = new BridgeRig.Rec(), mini = new BridgeRig.Rec();

        // openWindow: the id's page opens over its opener, on the opener's core; the opener lives on and gets the result
        MiniApp opener = root.getMiniApp();
        JSViewApp.getInstance().putConfig("jsvappid.win_app", APPS + "b/index.html");
        core(root).callJs(B, "openWindow", "jsvappid://win_app", "{}", win.promise());
        // Waits until the parent holds two items and the current one has loaded the configured
        // page.
        until(() -> rig.parent.getChildCount() == 2 && loaded(rig.parent.getCurrentItem(), APPS + "b/index.html"));
        JSViewItem window = rig.parent.getCurrentItem();
        assertTrue(loaded(window, APPS + "b/index.html"));
        // The new window inherits the opener's core version range, and its base URL is the apps
        // root above b/.
        assertEquals("301_w", window.getMiniApp().getParams().getCoreVersionRange());
        assertEquals(APPS, window.getMiniApp().getParams().getBaseUrl());
        // setResult returns true here because the window has an opener waiting, and the JSON text
        // reaches the opener's promise as given.
        assertEquals(true, core(window).callJs(B, "setResult", "{\"picked\":7}"));
        until(() -> !win.settled.isEmpty());
        assertEquals("[resolve {\"picked\":7}]", win.settled.toString());
        core(window).callJs(B, "closeWindow");
        until(() -> rig.parent.getChildCount() == 1);
        // The opener's MiniApp is the same instance as before, so the window did not reload it.
        assertSame(opener, root.getMiniApp());
        assertTrue(loaded(root, APPS + "a/index.html"));

        // startUrlInNewTab: the url through the parser, on the opener's core; a second item, gone when closed
        JSViewApp.getInstance().putConfig("jsvappid.tab_app", APPS + "c/index.html");
        core(root).callJs(B, "startUrlInNewTab", "jsvappid://tab_app", "{}", tab.promise());
        until(() -> rig.parent.getChildCount() == 2 && loaded(rig.parent.getCurrentItem(), APPS + "c/index.html"));
        JSViewItem tabItem = rig.parent.getCurrentItem();
        assertEquals("301_w", tabItem.getMiniApp().getParams().getCoreVersionRange());
        core(tabItem).callJs(B, "setResult", "tab done");
        until(() -> !tab.settled.isEmpty());
        assertEquals("[resolve tab done]", tab.settled.toString());
        core(tabItem).callJs(B, "closeWindow");
        until(() -> rig.parent.getChildCount() == 1);

        // openMiniApp: resolves once the open started
        JSViewApp.getInstance().putConfig("jsvappid.mini_app", APPS + "d/index.html");
        core(root).callJs(B, "openMiniApp", "jsvappid://mini_app", "{}", mini.promise());
        until(() -> loaded(root, APPS + "d/index.html"));
        assertTrue(loaded(root, APPS + "d/index.html"));
        // openMiniApp loads into the root item rather than adding a new one, and resolves with
        // result 1 and an empty message.
        assertEquals("[resolve {\"result\":1,\"resultMsg\":\"\"}]", mini.settled.toString());
    }

    @Test
    public void aUrlThatDoesNotParseRejectsWithCode3() throws Exception {
        BridgeRig rig = new BridgeRig("302_w");
        JSViewItem root = rig.open(APPS + "a/index.html", null);
        JsViewCore core = core(root);
        BridgeRig.Rec win = new BridgeRig.Rec(), mini = new BridgeRig.Rec(), tab = new BridgeRig.Rec();
        core.callJs(B, "openWindow", "ftp://127.0.0.1/x/y", "{}", win.promise());
        core.callJs(B, "openMiniApp", "jsvappid://no_such_app", "not json", mini.promise());
        core.callJs(B, "startUrlInNewTab", "jsvappid://no_such_app", "{}", tab.promise());
        // Each of the three failures comes from a different bad input: an ftp URL, an unknown id
        // with params that are not JSON, and an unknown id alone.
        until(() -> win.settled.size() + mini.settled.size() + tab.settled.size() == 3);
        assertEquals("[reject {\"result\":3,\"resultMsg\":\"parse failed\"}]", win.settled.toString());
        assertEquals("[reject {\"result\":3,\"resultMsg\":\"parse failed\"}]", mini.settled.toString());
        assertEquals("[reject {\"result\":3,\"resultMsg\":\"parse failed\"}]", tab.settled.toString());
        assertEquals(1, rig.parent.getChildCount());
        // The root has no opener, so setResult returns false, and the root's own page URL is
        // untouched.
        assertEquals(false, core.callJs(B, "setResult", "x"));
        assertEquals(APPS + "a/index.html", root.getMiniApp().getParams().getUrl());
    }
}
