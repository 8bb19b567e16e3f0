package com.pelravo.chmarket;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.pelravo.js_view_app.JSViewApp;
import com.pelravo.js_view_app.view.JSViewParent;
import com.solvetra.jsview.JsView;
import com.solvetra.jsview.core.JsViewCore;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import standin.AuthorityServer;
import standin.CoreUpdateServer;
import standin.LoaderHost;
import standin.MiniAppHost;

/** Shared host part of the app tests: stand-ins up, settings pointed at them, MainActivity launched. */
public abstract class AppRig {
    /**
     * APP names the app both on the host and in the jsvappid. config key. KEY goes to both publish
     * and the config, so the two match.
     */
    public static final String APP = "APPID_hmxmb_sf_514", KEY = "rig-key";
    public final Application app = RuntimeEnvironment.getApplication();
    public CoreUpdateServer cores;
    public MiniAppHost host;
    public AuthorityServer authority;
    public String appUrl;
    public ActivityController<MainActivity> controller;

    @Before
    public void startHosts() throws Exception {
        cores = new CoreUpdateServer();
        // Revision 1234_release_build matches the "1234" range the published app declares.
        cores.addCore("1234_release_build", 77, b("dex"), b("forge"), b("js"));
        host = new MiniAppHost();
        // publish returns the URL that the config maps the app id to.
        appUrl = host.publish(APP, "1.0.0", "1234", KEY, "index.html", "<p>home</p>");
        LoaderHost.install(app);
        JsView.setExternalClassLoader(app.getClassLoader());
        JsView.changeCoreUpdateUrl(cores.updateUrl());
        authority = new AuthorityServer();
        JsView.changeAuthorityServer(authority.url());
        JsView.setBiServer(null);
        JSViewApp.getInstance().putConfig("jsvappid." + APP, appUrl);
        JSViewApp.getInstance().putConfig("localizationKey", KEY);
    }

    @After
    public void stopHosts() {
        // The isDestroyed guard keeps teardown from driving the lifecycle again after a test has
        // already destroyed the activity.
        if (controller != null && !controller.get().isDestroyed()) controller.pause().stop().destroy();
        cores.stop();
        host.stop();
        authority.stop();
    }

    public MainActivity launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // the window manager's part: the window is shown
        controller.get().getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
        return controller.get();
    }

    public JSViewParent parent() {
        // Takes the parent as the first child of the content frame; the cast throws if the layout
        // differs.
        return (JSViewParent) ((android.view.ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
    }

    /** The engine view that got the app url, or null. */
    public JsViewCore engine(String url) {
        // A view counts only once its url is set, so one that has the app URL but no loaded url is
        // skipped.
        for (JsViewCore c : JsViewCore.views) if (url.equals(c.appUrl) && c.url != null) return c;
        return null;
    }

    /** Log lines of a tag, joined. */
    public static String log(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(l -> l.msg).collect(Collectors.joining("\n"));
    }

    /** Idles the main looper while the SDK's threads work, until cond holds (at most ~10 s). */
    public static void until(BooleanSupplier cond) throws InterruptedException {
        // 400 rounds of 25 ms sleep come to about 10 s of real time and 40 s of looper time.
        until(cond, 400);
    }

    public static void until(BooleanSupplier cond, int rounds) throws InterruptedException {
        // Unlike AuthorityRig.await, this does not assert; callers check afterward, and until(()
        // -> false, n) serves as a plain wait of n rounds.
        for (int i = 0; i < rounds && !cond.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(25);
        }
    }

    static byte[] b(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }
}
