/*
 * Tests PluginManager.checkAndRequestAsset against a local PluginServer set up as the proxy. Each
 * install reports through the listener into a queue, and next() takes one line at a time. The
 * first test covers a downloaded plugin and a bundled one; the second covers server replies that
 * end in a failure code.
 */
package app.dispatch;
import static org.junit.Assert.*;
import android.content.*;
import android.content.res.AssetManager;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.ConscryptMode;
import java.io.*;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.concurrent.*;
import java.util.zip.*;
import plugin.PluginInfo;
import standin.PluginServer;
import util.Md5Utils;

/** Plugin install (DispatchTask kind 0): a bundled zip is copied, else the plugin server is asked. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // the JDK's own TLS for the plugin stand-in
public class PluginInstallTest {
    /**
     * Downloaded and copied files are compared with these bytes, and the length appears in the
     * complete line.
     */
    static final byte[] ZIP = "PK plugin zip".getBytes();
    final Context app = RuntimeEnvironment.getApplication();
    /**
     * Listener lines in arrival order. Complete lines hold the url, size and full file path;
     * failure lines hold the package and the code.
     */
    final BlockingQueue<String> told = new LinkedBlockingQueue<>();
    final PluginManager.Listener listener = new PluginManager.Listener() {
        public void onProgress(String url, long cur, long total, boolean silent) { }
        public void onComplete(String url, long total, String dir, String name, boolean silent) {
            told.add("complete " + url + " " + total + " " + dir + "/" + name);
        }
        public void onFailure(String url, Throwable err, String pkg, boolean silent, int code) {
            told.add("failure " + pkg + " " + code);
        }
    };
    PluginServer server;

    @Before
    public void startServer() throws Exception { server = new PluginServer(); server.zip = ZIP; server.useAsProxy(); }

    @After
    public void stopServer() { server.stop(); }

    static PluginInfo info(String pkg, String md5) {
        PluginInfo i = new PluginInfo();
        i.packageName = pkg; i.versionName = "1.2"; i.versionCode = 12; i.platform = "tv"; i.md5 = md5;
        return i;
    }

    /**
     * Waits up to ten seconds because installs report asynchronously; a null result makes the
     * following assertEquals fail.
     */
    String next() throws InterruptedException { return told.poll(10, TimeUnit.SECONDS); }

    String zipDir(String pkg) {
        // Install folder: base path, app package, plugins_dir, package name, then the versionCode
        // 12 set by info().
        return StoragePaths.basePath + app.getPackageName() + "/plugins_dir/" + pkg + "/12";
    }

    @Test
    public void serverPluginIsDownloadedAndBundledOneCopied() throws Exception {
        new PluginManager(app, listener).checkAndRequestAsset(info("com.p.remote", null));
        String url = server.base() + "/zip/com.p.remote.zip";
        assertEquals("complete " + url + " " + ZIP.length + " " + zipDir("com.p.remote") + "/com.p.remote.zip", next());
        assertArrayEquals(ZIP, Files.readAllBytes(new File(zipDir("com.p.remote"), "com.p.remote.zip").toPath()));
        // The first recorded request is the version query, carrying the four PluginInfo fields as
        // query parameters.
        assertEquals("https://plugin-server.example/plugin/version?packageName=com.p.remote&versionName=1.2&versionCode=12&platform=tv",
                server.requests.get(0));

        // bundled: an asset zip with the asked MD5
        File apk = new File(app.getCacheDir(), "plugins.apk");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(apk))) {
            // The entry path is jsviewPlugin, then package, versionName and versionCode, matching
            // the fields info() sets for com.p.local.
            out.putNextEntry(new ZipEntry("assets/jsviewPlugin/com.p.local/1.2/12/local.zip"));
            out.write(ZIP);
        }
        // The AssetManager is built and given the zip through reflection, so getAssets sees the
        // entry.
        AssetManager assets = AssetManager.class.getConstructor().newInstance();
        AssetManager.class.getMethod("addAssetPath", String.class).invoke(assets, apk.getPath());
        Context withAssets = new ContextWrapper(app) {
            @Override public AssetManager getAssets() { return assets; }
            @Override public Context getApplicationContext() { return this; }
        };
        String md5 = Md5Utils.toHexString(MessageDigest.getInstance("MD5").digest(ZIP));
        new PluginManager(withAssets, listener).checkAndRequestAsset(info("com.p.local", md5));
        // A bundled copy reports a null url and a total of 100 instead of the byte count.
        assertEquals("complete null 100 " + zipDir("com.p.local") + "/com.p.local.zip", next());
        assertArrayEquals(ZIP, Files.readAllBytes(new File(zipDir("com.p.local"), "com.p.local.zip").toPath()));
        // Both requests come from the first install (query and download); the bundled install
        // asked nothing.
        assertEquals(2, server.requests.size()); // no new ask
    }

    @Test
    public void serverRepliesThatGiveNoPluginTellTheFailure() throws Exception {
        PluginManager manager = new PluginManager(app, listener);
        // Each pair is a version reply and the code it should give. A non-zero code, truncated
        // JSON, or a url whose download fails gives -3; an empty url gives -2.
        String[][] cases = {{"{\"code\":5,\"data\":{}}", "-3"}, {"{\"code\":0,\"data\":{\"url\":\"\"}}", "-2"},
                {"{\"code\":0,", "-3"}, {"{\"code\":0,\"data\":{\"url\":\"" + server.base() + "/none.zip\"}}", "-3"}};
        for (String[] c : cases) {
            server.versionReply = c[0];
            manager.checkAndRequestAsset(info("com.p.bad", ""));
            // The reply text is the assertion message, so a failure names its case.
            assertEquals(c[0], "failure com.p.bad " + c[1], next());
        }
        server.versionStatus = 500; // a non-200 reply
        manager.checkAndRequestAsset(info("com.p.bad", ""));
        assertEquals("failure com.p.bad -3", next());
        server.versionStatus = 200;
        // A JSON array instead of an object also ends in -3.
        server.versionReply = "[]";
        manager.checkAndRequestAsset(info("com.p.next", ""));
        assertEquals("failure com.p.next -3", next());
        // No extra listener line: each request was reported exactly once.
        assertNull(told.poll());
    }
}
