/*
 * Shared base for the core-load tests. Before each test it creates a fresh update server and
 * installs the loader service. It then points JsView at that server with the app class loader and
 * no BI server. After each test it stops the server. Subclasses publish revisions with serve,
 * issue requests with request, and wait with until, which pumps the main looper so callbacks
 * posted there can run.
 */
package com.solvetra.jsview;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.solvetra.jsview.loader.LoaderService;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import standin.CoreUpdateServer;
import standin.LoaderHost;

/** Shared setup: the loader service host and the update-server stand-in. */
public abstract class CoreLoadRig {
    /**
     * One day in milliseconds: 24 × 3600 × 1000 = 86,400,000.
     */
    static final long DAY = 24L * 3600 * 1000;
    final Application app = RuntimeEnvironment.getApplication();
    CoreUpdateServer server;
    LoaderService service;

    @Before
    public void startHosts() throws Exception {
        server = new CoreUpdateServer();
        service = LoaderHost.install(app);
        JsView.setExternalClassLoader(app.getClassLoader());
        JsView.setBiServer(null);
        JsView.changeCoreUpdateUrl(server.updateUrl());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    void serve(String rev) throws Exception {
        // Publishes the revision as rev_release_build, with three payloads whose text carries the
        // revision, so a downloaded file can be matched to it.
        server.addCore(rev + "_release_build", 77, bytes("dex " + rev), bytes("forge " + rev), bytes("js " + rev));
    }

    static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    /** Idles the main looper while the loader's threads work, until cond (bounded). */
    static void until(BooleanSupplier cond) throws InterruptedException {
        // At most 400 rounds, each giving 100 ms of looper time and 25 ms of real sleep, so about
        // 10 s of wall time. On timeout it returns quietly, so callers must assert the condition
        // themselves.
        for (int i = 0; i < 400 && !cond.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(25);
        }
    }

    Rec request(String rev) throws InterruptedException {
        Rec cb = new Rec();
        JsView.requestSdk(app, rev, 0, cb);
        // Returns at the first ready or failed event; progress callbacks alone do not end the
        // wait.
        until(() -> !cb.events.isEmpty());
        return cb;
    }

    static final class Rec extends JsView.JsViewReadyCallback {
        /**
         * Filled from loader threads and read on the test thread, hence the copy-on-write list and
         * the volatile counter.
         */
        final List<String> events = new CopyOnWriteArrayList<>();
        volatile int progress;

        public void onDownloadProgress(String v, int state, int current, int total, int speed, String msg) {
            progress++;
        }

        public void onVersionReady(String revision, int state, int suggest) {
            events.add("ready " + revision + " " + state + " " + suggest);
        }

        public void onVersionFailed(String revision, String info) {
            events.add("failed " + revision + " " + info);
        }
    }
}
