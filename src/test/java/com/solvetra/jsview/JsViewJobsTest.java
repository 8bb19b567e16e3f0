/*
 * Exercises the JsView API against a recording JsViewCore. Each test loads a core of a new
 * revision through loadCore and attaches a view to a Robolectric activity. It then idles the main
 * looper so queued work reaches the core, and compares core.calls, the list of core methods
 * invoked, with the expected sequence. Calls that return a value fall back to defaults until the
 * core view exists, while calls that return nothing are held and replayed once it does. Callback,
 * listener and runtime exception reports are gathered in events so their order can be asserted as
 * well.
 */
package com.solvetra.jsview;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;

import com.pelravo.js_view_app.util.MacAddressUtils;
import com.solvetra.jsi.JSIDevTools.JSIDevToolsProxy;
import com.solvetra.jsi.JSIPlugin.JSIPlugin;
import com.solvetra.jsview.common_tools.NetConnectionHelper;
import com.solvetra.jsview.core.JsViewCore;
import com.solvetra.jsview.core.JsViewStaticSetting;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The view jobs of a JsView on the engine stand-in, each from its public start. */
@RunWith(RobolectricTestRunner.class)
public class JsViewJobsTest {
    /** An extension kind the host knows before the core loads (app code defines these constants). */
    static final JsViewPlugin.Type PAY = new JsViewPlugin.Type(77, "Pay");
    /**
     * Each loadCore takes the next value, so successive loads get distinct revisions such as
     * 200_v, then 201_v.
     */
    static int nextRev = 200;

    /**
     * Records outcomes in the order they happened; assertions compare the whole list as one
     * string.
     */
    final List<String> events = new ArrayList<>();
    /**
     * Tags each runtime report with its kind and the bundle's m value, so the order of fatal,
     * module and js reports can be checked.
     */
    final JsView.JsViewOnRuntimeException onRuntime = new JsView.JsViewOnRuntimeException() {
        public void onCoreFatalException(Bundle b) { events.add("fatal " + b.getString("m")); }
        public void onJsModuleLoadFailed(Bundle b) { events.add("module " + b.getString("m")); }
        public void onJsException(Bundle b) { events.add("js " + b.getString("m")); }
    };
    Application app;
    Activity activity;
    String rev;
    JsView view;
    JsViewCore core;

    /**
     * Reached from the core through callJs; jsInterop registers it under jA and jB.
     */
    public static class Bridge {
        @JavascriptInterface
        public String hello(String who) { return "hello " + who; }
    }

    /**
     * Runs the tasks already due on the main looper; delayed tasks stay queued.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A core of a fresh revision, specified and loaded (from another thread: its load waits on the main
     * looper); the servers point at a closed local port. */
    static String loadCore(Application app, boolean fromOtherThread) throws Exception {
        String closed;
        // Binding port 0 on loopback picks a free port, and closing the socket at once leaves a
        // port with no listener, so server calls fail fast instead of going out to the network.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closed = "http://127.0.0.1:" + s.getLocalPort();
        }
        JsView.changeCoreUpdateUrl(closed);
        JsView.changeAuthorityServer(closed);
        // Makes devToolsAndPlugins see JsViewDevToolsProxy.isConnected() as true.
        JSIDevToolsProxy.connected = true;
        String rev = (nextRev++) + "_v";
        File root = new File(app.getFilesDir(), "given/" + rev);
        JsView.specificJsViewCoreInfo(rev, null, new File(root, "odex").getPath(),
                new File(root, "forge").getPath(), new File(root, "v8").getPath(), new File(root, "js").getPath());
        // No callback is given; readiness is reached by idling or by the join below.
        Runnable request = () -> JsView.requestSdk(app, rev, 0, null);
        // From another thread, join waits up to 5 s and the load's main-looper work stays pending,
        // which the early-call test relies on. On the main thread, idle runs that work at once.
        if (fromOtherThread) {
            Thread t = new Thread(request);
            t.start();
            t.join(5000);
        } else {
            request.run();
            idle();
        }
        return rev;
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // setup() takes the activity to resumed, so a content view set later gets attached to a
        // window.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * After idling, the core view is the JsView's first child.
     */
    void attachLoadedView() throws Exception {
        rev = loadCore(app, false);
        view = new JsView(activity, rev, onRuntime);
        activity.setContentView(view);
        idle();
        core = (JsViewCore) view.getChildAt(0);
    }

    /**
     * Returns only the calls recorded after from, so the attach calls do not clutter the
     * assertions; the result is a view of the live list.
     */
    List<String> callsSince(int from) {
        return core.calls.subList(from, core.calls.size());
    }

    @Test
    public void newViewBuildsAndAttachesTheCoreView() throws Exception {
        attachLoadedView();
        assertSame(activity, core.activity);
        assertSame(onRuntime, core.exceptionHandler);
        assertTrue(core.interfaces.get("jDeviceInfo") instanceof app.jsview.rules.DeviceIdBridge);
        // Attaching makes three calls in order: the activity status, the jDeviceInfo bridge, and
        // the current net status.
        assertEquals(Arrays.asList("attachToActivityStatus", "addJavascriptInterface jDeviceInfo",
                "updateNetStatus " + NetConnectionHelper.getLinkTypeName() + " " + NetConnectionHelper.isConnected()),
                core.calls);
        // A revision that was never requested is rejected in the constructor, with a message
        // naming it.
        try {
            new JsView(activity, "999_none", onRuntime);
            fail();
        } catch (RuntimeException e) {
            assertEquals("Need request SDK before new JsView() of core=999_none", e.getMessage());
        }
    }

    @Test
    public void callsMadeBeforeTheCoreViewIsAttachedWaitForIt() throws Exception {
        // Loaded from another thread, so the core view does not exist until the looper is idled.
        String rev = loadCore(app, true);
        JsView early = new JsView(activity, rev, onRuntime);
        early.loadUrl("http://127.0.0.1/early.html");
        Typeface emoji = Typeface.create("sans-serif", Typeface.ITALIC);
        early.addFont("EarlyFont", Typeface.SANS_SERIF);
        early.applyEmojiFont(emoji);
        // sync slots need the core view: dropped, with the fallbacks
        assertEquals(0L, early.getV8ContextHandle());
        assertNull(early.getRecordedConsole());
        assertEquals(0, early.getCoreVersionInt());
        // Idling attaches the core view and replays the held calls.
        idle();
        JsViewCore c = (JsViewCore) early.getChildAt(0);
        // The attach calls come first; the held loadUrl is at index 3, after the entry at index 2.
        assertEquals(Arrays.asList("attachToActivityStatus", "addJavascriptInterface jDeviceInfo"), c.calls.subList(0, 2));
        assertEquals("loadUrl http://127.0.0.1/early.html", c.calls.get(3));
        assertNotEquals(0L, early.getV8ContextHandle());
        // Font settings made before attachment still reach the static settings once it happens.
        assertSame(Typeface.SANS_SERIF, JsViewStaticSetting.fonts.get("EarlyFont"));
        assertSame(emoji, JsViewStaticSetting.emojiFont);
    }

    @Test
    public void loadingContent() throws Exception {
        attachLoadedView();
        int from = core.calls.size();
        Runnable done = () -> events.add("done");
        view.warmUp("http://e/warm.html", null);
        view.warmLoad("jsvappid://w#home");
        view.warmLoad("jsvappid://w#list");
        view.warmLoad();
        view.loadUrl("http://a/one.html", done);
        view.loadUrl("http://a/two.html");
        view.loadUrl2("http://e/engine.html", "jsvappid://app", done);
        view.loadBasicJs();
        view.fulfillUrl("http://a/full.html", done);
        view.setUrlParameter("a=1");
        view.setUrlParameter("?a=2");
        Thread other = new Thread(view::reload); // posted to the main thread (DispatchTask kind 4)
        other.start();
        other.join(5000);
        idle();
        view.closeView();
        assertEquals(Arrays.asList("warmUp http://e/warm.html", "setAppUrl jsvappid://w#home", "warmLoad null",
                "warmLoad #list", "warmLoad null", "loadUrl http://a/one.html", "loadUrl http://a/two.html",
                "setAppUrl jsvappid://app", "loadUrl http://e/engine.html", "loadBasicJs", "fulfillUrl http://a/full.html",
                "setUrlParameter ?a=2", "reload http://a/full.html", "closeView"), callsSince(from));
        // Three entries, one for each call that was given done.
        assertEquals("[done, done, done]", events.toString());
        // The app URL is the one from loadUrl2, not the earlier warm app.
        assertEquals("jsvappid://app", view.getAppUrl());
        assertEquals("http://e/engine.html", view.getEngineUrl());
    }

    @Test
    public void jsInterop() throws Exception {
        attachLoadedView();
        int from = core.calls.size();
        view.evaluateJavascript("go()");
        view.addJavascriptInterface(new Bridge(), "jA");
        view.addDynamicJavascriptInterface(new Bridge(), "jB");
        view.confirmRegisterApi();
        view.registerPluginInstance("plug", new Bridge());
        view.emitEvent("ev", new EventPack().put("n", 1).put("sub", new EventPack().put("s", "x")));
        AckEventListener ack = view.listenerToAckEvent(1, 2, "focus", m -> events.add("ack " + m.getString("m")));
        view.setJsExceptionListener(b -> events.add("listener " + b.getString("m")));
        idle();
        // The nested EventPack is serialized as a JSON object inside the outer one.
        assertEquals(Arrays.asList("evaluateJavascript go()", "addJavascriptInterface jA", "addDynamicJavascriptInterface jB",
                "confirmRegisterApi", "registerPluginInstance plug", "emitEvent ev {\"n\":1,\"sub\":{\"s\":\"x\"}} 1.0",
                "addAckEventListener 1 2 focus", "setJsExceptionListener"), callsSince(from));
        // callJs reaches the Bridge registered dynamically as jB.
        assertEquals("hello js", core.callJs("jB", "hello", "js"));
        Bundle msg = new Bundle();
        msg.putString("m", "m1");
        // The ack returns 1 while a listener matches the key 1, 2, focus.
        assertEquals(1, core.sendAckEvent(1, 2, "focus", msg));
        ack.recycle();
        // The removal takes effect only after idling, after which the same ack returns 0.
        idle();
        assertEquals(0, core.sendAckEvent(1, 2, "focus", msg));
        // A JS exception goes to the listener set by setJsExceptionListener; runtime reports are
        // routed by method name to the three methods of onRuntime.
        core.reportJsException(msg);
        core.reportRuntimeException("onCoreFatalException", msg);
        core.reportRuntimeException("onJsModuleLoadFailed", msg);
        core.reportRuntimeException("onJsException", msg);
        assertEquals("[ack m1, listener m1, fatal m1, module m1, js m1]", events.toString());
    }

    @Test
    public void appConfig() throws Exception {
        attachLoadedView();
        view.loadUrl2("http://e/engine.html", "jsvappid://shop?version=3");
        // The loaded config takes AppName from the URL's host part, so it reports other.
        view.loadAppConfigFromUrl("jsvappid://other?version=1", c -> events.add("config " + c.getString("AppName")));
        view.prepareAppConfig(() -> events.add("prepared"));
        idle();
        Bundle config = new Bundle();
        view.getAppConfig(config);
        assertEquals("[config other, prepared]", events.toString());
        // getAppConfig reports the app from loadUrl2: AppName shop from the host and AppVersion 3
        // from version=3.
        assertEquals("shop", config.getString("AppName"));
        assertEquals("3", config.getString("AppVersion"));
        assertNotNull(config.getStringArrayList("Signature"));
    }

    @Test
    public void renderingAndInput() throws Exception {
        attachLoadedView();
        int from = core.calls.size();
        // The callback must get the core's width, or 1 when that is 0, and a pixel buffer with w ×
        // h entries remaining.
        view.screenShot((w, h, px) -> events.add("shot " + (w == Math.max(core.getWidth(), 1)) + " " + (px.remaining() == w * h)));
        view.enableFpsDisplay(true);
        view.enableAntiAliasing(false);
        view.setUiFixedSize(1280, 720);
        view.setCanvasViewMode("album");
        view.toggleViewVisible(View.INVISIBLE);
        view.addKeysMapping("{\"4\":27}");
        view.changeKeyEventSyncAction(true);
        view.focusView();
        idle();
        // Sent after idling, straight to the core; it is recorded by key code, 21 for DPAD_LEFT.
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        assertEquals(Arrays.asList("screenShot", "enableFpsDisplay true", "enableAntiAliasing false", "setUiFixedSize 1280 720",
                "setCanvasViewMode album", "toggleViewVisible 4", "addKeysMapping {\"4\":27}", "changeKeyEventSyncAction true",
                "focusView", "dispatchKeyEvent 21"), callsSince(from));
        assertEquals("[shot true true]", events.toString());
        assertEquals(View.INVISIBLE, core.getVisibility());
    }

    @Test
    public void fontsReachTheCoreStaticSettings() throws Exception {
        attachLoadedView();
        Typeface emoji = Typeface.create("serif", Typeface.BOLD);
        // The font name includes rev, so it cannot clash with fonts added in other tests.
        view.addFont("font-" + rev, Typeface.MONOSPACE);
        view.applyEmojiFont(emoji);
        idle();
        assertSame(Typeface.MONOSPACE, JsViewStaticSetting.fonts.get("font-" + rev));
        assertSame(emoji, JsViewStaticSetting.emojiFont);
    }

    @Test
    public void consoleRecordAndCoreInfo() throws Exception {
        attachLoadedView();
        // Enabling and disabling pass through the queue, so each is followed by an idle before
        // logging.
        view.enableConsoleRecord(100);
        idle();
        core.log("line 1");
        File saved = new File(app.getFilesDir(), "console.txt");
        view.saveRecordedConsole(saved.getPath());
        view.disableConsoleRecord();
        idle();
        core.log("line 2");
        assertEquals("line 1\n", view.getRecordedConsole());
        assertEquals("line 1\n", new String(Files.readAllBytes(saved.toPath()), "UTF-8"));
        // The context handle equals the core's identity hash.
        assertEquals(System.identityHashCode(core), view.getV8ContextHandle());
        assertEquals(CoreSlot.parseMajorVersion(rev), view.getCoreVersionInt());
        // Both run at once on a ready core, since they are asserted without idling.
        view.runOnCoreSynced(() -> events.add("synced"));
        JsViewCore.postOnViewReady(() -> events.add("view ready"));
        assertEquals("[synced, view ready]", events.toString());
    }

    @Test
    public void deviceInfoBridge() throws Exception {
        attachLoadedView();
        // the bridge reads the moved key through Settings.System, which a device redirects to Secure
        Settings.System.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        // These values depend on the host's interfaces and may be null or empty; getMac falls back
        // to the Wi-Fi address when the wired one is null or empty.
        String wire = MacAddressUtils.ifaceMac("eth0"), wifi = MacAddressUtils.ifaceMac("wlan0");
        assertEquals("a1b2c3", core.callJs("jDeviceInfo", "getAndroidId"));
        assertEquals(wire, core.callJs("jDeviceInfo", "getWireMac"));
        assertEquals(wifi, core.callJs("jDeviceInfo", "getWifiMac"));
        assertEquals(wire == null || wire.isEmpty() ? wifi : wire, core.callJs("jDeviceInfo", "getMac"));
    }

    @Test
    public void devToolsAndPlugins() throws Exception {
        attachLoadedView();
        // True because loadCore marked the dev tools as connected.
        assertTrue(JsViewDevToolsProxy.isConnected());
        JSIDevToolsProxy.events.clear();
        JsViewDevToolsProxy.Network net = JsViewDevToolsProxy.Network.Create(view, true);
        net.requestWillBeSent("1", "http://a/x.js", new JSONObject());
        net.responseReceived("1", 200, "text/javascript", new JSONObject(), "Script");
        net.dataReceived(12);
        net.loadingFinished(12.0);
        net.loadingFailed("2", "http://a/y", true);
        assertEquals("Script", net.jsvGetType("x.js", "Other"));
        assertEquals("request", net.jsvHttpDataName(true));
        // The network proxy is bound to this view's context handle.
        assertEquals(view.getV8ContextHandle(), ((JSIDevToolsProxy.Network) net.target).handle);
        assertEquals(Arrays.asList("requestWillBeSent 1 http://a/x.js {}", "responseReceived 1 200 text/javascript Script",
                "dataReceived 12", "loadingFinished 12.0", "loadingFailed 2 http://a/y true"), JSIDevToolsProxy.events);
        // SaveDataToCache returns the count of bytes saved, 3 here; SymLinkDataToCache returns 0
        // and records the link target.
        assertEquals(3, JsViewDevToolsProxy.SaveDataToCache("k", new byte[3]));
        assertEquals(0, JsViewDevToolsProxy.SymLinkDataToCache("k2", "/p"));
        assertEquals("/p", JSIDevToolsProxy.links.get("k2"));

        // PAY existed before the core loaded, so it is accepted, and creating extension 77 passes
        // the type, shown as Pay(77).
        assertTrue(JsViewPlugin.registerCreator(PAY, t -> "ext " + t));
        assertEquals("ext Pay(77)", JSIPlugin.newExtension(77));
        // A type made only now, with an id no other test uses, is refused.
        assertFalse(JsViewPlugin.registerCreator(new JsViewPlugin.Type(1000 + nextRev, "Late"), t -> "late"));
    }
}
