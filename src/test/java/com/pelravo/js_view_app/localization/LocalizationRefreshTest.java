/*
 * Runs JSLocalizationUtil and SyncJSLocalizationUtil against the BundleInstallTest host and
 * records each callback as a string in told, so one list shows the order of outcomes. Five steps
 * share the repository for loc.app: a first install, a repeat with nothing new, a background
 * refresh that reports nothing, a blocking sync, and then two failures. Each step waits for the
 * callback count or the index to change before the next one starts.
 */
package com.pelravo.js_view_app.localization;

import static com.pelravo.js_view_app.localization.BundleInstallTest.KEY;
import static com.pelravo.js_view_app.localization.BundleInstallTest.dat;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.pelravo.js_view_app.JSViewApp;
import com.pelravo.js_view_app.bean.MiniAppParams;
import com.solvetra.jsview.JsView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** JSLocalizationUtil / SyncJSLocalizationUtil refresh an offline copy from a mini-app host and tell the outcome. */
@RunWith(RobolectricTestRunner.class)
public class LocalizationRefreshTest {
    final List<String> told = new CopyOnWriteArrayList<>();
    BundleInstallTest.Host host;

    /**
     * One object serves both callback types, and the two onJSUpdated overloads are told apart as
     * "updated" and "synced".
     */
    final class Told implements JSLocalizationUtil.LocalizationCallback, ILocalizationCallback {
        public void onJSNothingToUpdate() { told.add("nothing"); }
        public void onJSError(int code, Exception e) { told.add("error " + code + " " + e.getClass().getSimpleName()); }
        public void onJSUpdated(VersionEntry entry) { told.add("updated " + entry.version); }
        public void onJSUpdated(String version) { told.add("synced " + version); }
    }

    /**
     * Bounded at 500 rounds of 50 ms looper time and a 20 ms sleep; it returns silently if the
     * condition never holds.
     */
    static void until(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }

    MiniAppParams params(String url) {
        MiniAppParams p = new MiniAppParams();
        p.setUrl(url);
        return p;
    }

    @After
    public void tearDown() {
        host.server.stop(0);
    }

    @Test
    public void refreshesAppliesAndReportsEachOutcome() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        host = new BundleInstallTest.Host();
        JsView.setBiServer(null);
        // The host serves no /core path, and none of these versions names a core.
        JsView.changeCoreUpdateUrl(host.base() + "/core");
        JsView.changeAuthorityServer(host.base() + "/auth");
        JSViewApp.getInstance().putConfig("localizationKey", KEY);
        JSLocalizationUtil util = new JSLocalizationUtil();
        Told cb = new Told();

        String v1 = host.publish("loc.app", "1", "", dat(KEY, "lang/en.json", "{\"hi\":\"Hello\"}"));
        util.localize(app, params(v1), "loc.app", cb);
        until(() -> told.size() == 1);
        // Same URL again: version 1 is already current, so the callback reports nothing to update.
        util.localize(app, params(v1), "loc.app", cb);
        until(() -> told.size() == 2);

        host.publish("loc.app", "2", "", dat(KEY, "lang/en.json", "{\"hi\":\"Hi\"}"));
        util.refreshRemoteLanguageData("loc.app", app);
        // refreshRemoteLanguageData takes no callback, so the test waits for the persisted index
        // to read 2.
        until(() -> "2".equals(new LocalBundleRepository(app, "loc.app").index.currentVersion));

        host.publish("loc.app", "3", "", dat(KEY, "lang/en.json", "{\"hi\":\"Hey\"}"));
        SyncJSLocalizationUtil sync = new SyncJSLocalizationUtil(app, "loc.app");
        // refreshSync blocks, so it runs on a worker thread while the looper is idled.
        BundleInstallTest.offMain(() -> { sync.refreshSync(cb); return null; });
        until(() -> told.size() == 3);

        // The page belongs to loc.other while loc.app is asked for, which gives error 1 with
        // VersionMismatchException.
        util.localize(app, params(host.publish("loc.other", "1", "", dat(KEY, "a.js", "x"))), "loc.app", cb);
        until(() -> told.size() == 4);
        // Version 4's dat uses the wrong key, which gives error 3 with ZipException, and version 3
        // stays current.
        util.localize(app, params(host.publish("loc.app", "4", "", dat("wrong-key", "a.js", "x"))), "loc.app", cb);
        until(() -> told.size() == 5);

        assertEquals("[updated 1, nothing, synced 3, error 1 VersionMismatchException, error 3 ZipException]",
                told.toString());
        LocalBundleRepository repo = new LocalBundleRepository(app, "loc.app");
        assertEquals("3", repo.index.currentVersion);
        assertEquals("{\"hi\":\"Hey\"}", LocalBundleRepository.readText(
                new java.io.File(repo.getVersionDir("3"), "dist/lang/en.json")));
        // the engine named by the remote jsv-info of 3, not the one recorded with the copy of 2
        assertEquals("engine 3", LocalBundleRepository.readText(new java.io.File(repo.getVersionDir("3"), "engine.js")));
    }
}
