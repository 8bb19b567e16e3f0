/*
 * Tests offline bundle installation end to end against a local HTTP host and a core update server.
 * Each install runs JsViewHelpers.install on a worker thread while the main looper is idled. It
 * fetches jsv-info.json, then dist.dat and the named engine.js, unpacks dist.dat with the
 * localizationKey put in the app config, and records the version in a LocalBundleRepository whose
 * index a fresh repository object reads back. The tests cover a first install, switching to a
 * version already on disk, eviction of old versions, failures that must leave no staging folder,
 * and BundleUnzipper's unpacking of a nested dist.dat.
 */
package com.pelravo.js_view_app.localization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import app.jsview.internal.JsViewHelpers;

import com.pelravo.js_view_app.JSViewApp;
import com.pelravo.js_view_app.bean.MiniAppParams;
import com.solvetra.jsview.JsView;
import com.sun.net.httpserver.HttpServer;

import app.jsview.internal.ObjectPair;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.FutureTask;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import standin.CoreUpdateServer;
import standin.LoaderHost;

/** Offline bundle install (JsViewHelpers.install) and the nested dist.dat unpack, on bundles built here. */
@RunWith(RobolectricTestRunner.class)
public class BundleInstallTest {
    /**
     * Password for every dist.dat built here. setUp puts it in the app config as localizationKey,
     * and the wrong-key cases rely on their passwords differing from it.
     */
    static final String KEY = "bundle-test-key";

    /** The mini-app host: serves /<name>/jsv-info.json and /<name>/dist.dat from a map; logs each path. */
    static final class Host {
        final Map<String, byte[]> files = new ConcurrentHashMap<>();
        /**
         * Appended from server threads, so each write holds its lock; tests clear and read it only
         * between installs.
         */
        final List<String> hits = new ArrayList<>();
        final HttpServer server;

        Host() throws Exception {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", ex -> {
                String path = ex.getRequestURI().getPath();
                synchronized (hits) { hits.add(path); }
                byte[] body = files.get(path);
                // A length of -1 tells HttpServer there is no body, so a path that was never
                // published gets an empty 404.
                ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
                if (body != null) ex.getResponseBody().write(body);
                ex.close();
            });
            server.start();
        }

        String base() { return "http://127.0.0.1:" + server.getAddress().getPort(); }

        /** Publishes version of app name (with an engine.js of its own); its page URL is returned. */
        String publish(String name, String version, String core, byte[] dat) {
            String engine = "/" + name + "/engine-" + version + ".js";
            files.put(engine, ("engine " + version).getBytes(StandardCharsets.UTF_8));
            // The info names the app, its version, the core revision (empty when none is needed)
            // and an absolute engine URL on this host.
            String info = "{\"version\":{\"AppName\":\"" + name + "\",\"AppVersion\":\"" + version
                    + "\",\"Core\":\"" + core + "\",\"EngineJsUrl\":\"" + base() + engine + "\"}}";
            files.put("/" + name + "/jsv-info.json", info.getBytes(StandardCharsets.UTF_8));
            // Passing null removes dist.dat, so that version can only be installed from a copy
            // already on disk; a fetch would get a 404.
            if (dat == null) files.remove("/" + name + "/dist.dat"); else files.put("/" + name + "/dist.dat", dat);
            // For example, name app.new with version 1.0 gives
            // base/app.new/1.0/index.html?from=test.
            return base() + "/" + name + "/" + version + "/index.html?from=test";
        }
    }

    /** A zip4j AES zip of path/content pairs under password. */
    static byte[] dat(String password, String... pathAndText) throws Exception {
        return standin.MiniAppHost.encryptedZip(password, pathAndText);
    }

    /** Runs work off the main thread (install blocks) while the main looper is idled; bounded. */
    static <T> T offMain(Callable<T> work) throws Exception {
        FutureTask<T> task = new FutureTask<>(work);
        new Thread(task, "test-install").start();
        // Runs up to 500 rounds of 50 ms looper time and a 20 ms sleep while the worker runs, so
        // work it posts to the main thread can complete.
        for (int i = 0; i < 500 && !task.isDone(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        try {
            // If the task is still running after the loop, the 1 ms get throws TimeoutException. A
            // failure inside the task is rethrown as its own exception.
            return task.get(1, java.util.concurrent.TimeUnit.MILLISECONDS);
        } catch (java.util.concurrent.ExecutionException e) {
            throw (Exception) e.getCause();
        }
    }

    Application app;
    Host host;
    CoreUpdateServer cores;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        host = new Host();
        cores = new CoreUpdateServer();
        // Offers one core on the update server. The first test's jsv-info names revision 1234 and
        // checks that the server was asked for it.
        cores.addCore("1234_release_build", 77, "dex".getBytes(), "so".getBytes(), "js".getBytes());
        LoaderHost.install(app);
        JsView.setExternalClassLoader(app.getClassLoader());
        JsView.setBiServer(null);
        JsView.changeCoreUpdateUrl(cores.updateUrl());
        JsView.changeAuthorityServer(host.base() + "/auth");
        JSViewApp.getInstance().putConfig("localizationKey", KEY);
    }

    @After
    public void tearDown() {
        // Stops both servers with no delay; the next test's setUp starts new ones.
        host.server.stop(0);
        cores.stop();
    }

    ObjectPair install(LocalBundleRepository repo, String url) throws Exception {
        MiniAppParams params = new MiniAppParams();
        params.setUrl(url);
        return offMain(() -> JsViewHelpers.install(app, repo, params, null));
    }

    String text(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void newVersionIsUnpackedMarkedReadyAndMadeCurrent() throws Exception {
        LocalBundleRepository repo = new LocalBundleRepository(app, "app.new");
        ObjectPair r = install(repo, host.publish("app.new", "1.0", "1234", dat(KEY, "index.html", "<p>one</p>")));

        // DOWNLOADED and the VersionEntry come back as the pair's first and second values.
        assertEquals(InstallState.DOWNLOADED, r.first);
        File dir = repo.getVersionDir("1.0");
        assertEquals("<p>one</p>", text(new File(dir, "dist/index.html")));
        assertEquals("engine 1.0", text(new File(dir, "engine.js")));
        // READY marks a complete version, and the staging folder used while unpacking is gone
        // afterwards.
        assertTrue(new File(dir, "READY").isFile());
        assertFalse(new File(repo.getRootDir(), "staging").exists());
        // A new repository object reads the index from disk, which shows the current version was
        // persisted.
        assertEquals("1.0", new LocalBundleRepository(app, "app.new").index.currentVersion);
        assertEquals("1234", ((VersionEntry) r.second).core);
        assertTrue(cores.requests.toString(), cores.requests.toString().contains("1234"));
    }

    @Test
    public void presentVersionIsSwitchedToWithoutFetchingAgain() throws Exception {
        LocalBundleRepository repo = new LocalBundleRepository(app, "app.present");
        install(repo, host.publish("app.present", "1.0", "", dat(KEY, "a.js", "1")));
        install(repo, host.publish("app.present", "2.0", "", dat(KEY, "a.js", "2")));
        host.hits.clear();

        // Version 1.0 is already ready on disk, so publishing it with no dat still installs. The
        // first call switches back to it (DOWNLOADED), and the second finds it already current
        // (NOTHING_TO_UPDATE).
        ObjectPair back = install(repo, host.publish("app.present", "1.0", "", null));
        ObjectPair again = install(repo, host.publish("app.present", "1.0", "", null));

        assertEquals(InstallState.DOWNLOADED, back.first);
        assertEquals(InstallState.NOTHING_TO_UPDATE, again.first);
        assertEquals("1.0", new LocalBundleRepository(app, "app.present").index.currentVersion);
        // Each call fetched only jsv-info.json, never dist.dat or engine.js.
        assertEquals("[/app.present/jsv-info.json, /app.present/jsv-info.json]", host.hits.toString());
    }

    @Test
    public void oldestReadyNonCurrentVersionsAreEvictedPastTheMaximum() throws Exception {
        LocalBundleRepository repo = new LocalBundleRepository(app, "app.evict");
        for (String v : new String[] {"1", "2", "3"}) {
            install(repo, host.publish("app.evict", v, "", dat(KEY, "a.js", v)));
        }
        // Worked case: after 1, 2 and 3 are installed, making 1 current again leaves 2 as the
        // least recently used. Installing 4 then evicts 2 and keeps 1, 3 and 4.
        install(repo, host.publish("app.evict", "1", "", null)); // 1 used again: now 2 is the oldest
        install(repo, host.publish("app.evict", "4", "", dat(KEY, "a.js", "4")));

        LocalBundleRepository reopened = new LocalBundleRepository(app, "app.evict");
        assertEquals("4", reopened.index.currentVersion);
        assertEquals("[1, 3, 4]", new java.util.TreeSet<>(((Map<?, ?>) reopened.index.entries).keySet()).toString());
        assertFalse(repo.getVersionDir("2").exists());
        assertTrue(repo.isComplete("1"));
    }

    @Test
    public void wrongPasswordBrokenZipAndMissingCoreFailAndCleanStaging() throws Exception {
        LocalBundleRepository repo = new LocalBundleRepository(app, "app.fail");
        // Three failure cases: a dat encrypted with another password, bytes that are not a zip,
        // and a core revision 999 that the update server does not offer.
        Object[][] failures = {
                {"1", "", dat("not-the-key", "a.js", "x")},
                {"2", "", "PK not a zip".getBytes(StandardCharsets.UTF_8)},
                {"3", "999", dat(KEY, "a.js", "x")},
        };
        List<String> errors = new ArrayList<>();
        for (Object[] f : failures) {
            try {
                install(repo, host.publish("app.fail", (String) f[0], (String) f[1], (byte[]) f[2]));
                fail("installed " + f[0]);
            } catch (Exception e) {
                errors.add(e.getClass().getSimpleName() + ": " + e.getMessage());
            }
            // Each failure must remove the staging folder before the next case runs.
            assertFalse(new File(repo.getRootDir(), "staging").exists());
        }
        assertTrue(errors.get(0), errors.get(0).matches("ZipException: .*Wrong Password"));
        assertTrue(errors.get(1), errors.get(1).matches("ZipException: .*Probably not a zip file.*"));
        assertEquals("Exception: SyncRemoteFail", errors.get(2));
        // No failed version becomes current, and the packages folder is never created.
        assertNull(new LocalBundleRepository(app, "app.fail").index.currentVersion);
        assertFalse(new File(repo.getRootDir(), "packages").exists());
    }

    @Test
    public void bundleStreamWithNestedDistDatEndsUnpackedInDist() throws Exception {
        ByteArrayOutputStream bundle = new ByteArrayOutputStream();
        // An ordinary zip holding jsv-info.json and an encrypted dist.dat, which is the shape of a
        // downloaded bundle.
        try (java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(bundle)) {
            zip.putNextEntry(new ZipEntry("jsv-info.json"));
            zip.write("{\"version\":{\"AppName\":\"b\",\"AppVersion\":\"1\"}}".getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("dist.dat"));
            zip.write(dat(KEY, "index.html", "<p>nested</p>", "js/main.js", "main()"));
        }
        File out = new File(app.getFilesDir(), "bundle-out");

        try (ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(bundle.toByteArray()))) {
            // The nested dist.dat comes out unpacked under dist/ with its inner paths kept, and is
            // not left behind as a file of its own.
            BundleUnzipper.extractZipEntries(out, zis);
        }

        assertEquals("<p>nested</p>", text(new File(out, "dist/index.html")));
        assertEquals("main()", text(new File(out, "dist/js/main.js")));
        assertTrue(new File(out, "jsv-info.json").isFile());
        assertFalse(new File(out, "dist.dat").exists());
    }
}
