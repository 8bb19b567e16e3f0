/*
 * Downloads a plugin's zip over HttpURLConnection into a directory for each package and version
 * under StoragePaths.basePath. It reports progress, completion or failure to the Listener through
 * a DownloadCallbackAdapter. checkAndRequestAsset queues a DispatchTask on a single-thread
 * executor, so requests run one at a time, in the order they were submitted, off the caller's
 * thread. The constructor initialises StoragePaths, whose basePath downloadPlugin needs to build
 * its path.
 */
package app.dispatch;

import android.content.Context;
import android.util.Log;

import http.HttpClient;
import plugin.PluginInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Gets plugin zips: from the app's assets when their MD5 matches, else from the plugin server
 * (DispatchTask kind 0), stored under <basePath><appPkg>/plugins_dir/<pkg>/<verCode>/<pkg>.zip.
 */
public class PluginManager {
    private static final String TAG = "PluginManager";
    public static HttpClient httpClient = new HttpClient();

    /** The asker's view of a plugin request. */
    public interface Listener {
        void onProgress(String url, long current, long total, boolean silent);

        void onComplete(String url, long total, String dir, String fileName, boolean silent);

        void onFailure(String url, Throwable error, String packageName, boolean silent, int code);
    }

    public final Context context;
    public final Listener listener;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public PluginManager(Context context, Listener listener) {
        this.context = context.getApplicationContext();
        this.listener = listener;
        // downloadPlugin builds its path from basePath, which init sets only on its first call in
        // the process.
        StoragePaths.init(this.context);
    }

    /** Starts the request for info off the main thread. */
    public void checkAndRequestAsset(PluginInfo info) {
        executor.execute(new DispatchTask(this, info, 0));
    }

    /** Fetches info.downloadUrl to the plugin's zip path (not checked against info.md5, which holds the URL's MD5 here). */
    public void downloadPlugin(PluginInfo info) {
        DownloadCallbackAdapter callback = new DownloadCallbackAdapter(this);
        // Example: packageName "a.b" with versionCode 3 gives
        // <basePath><appPkg>/plugins_dir/a.b/3/a.b.zip.
        String dir = StoragePaths.basePath + context.getPackageName() + File.separator + "plugins_dir"
                + File.separator + info.packageName + File.separator + info.versionCode;
        String fileName = info.packageName + ".zip";
        File file = new File(dir, fileName);
        HttpURLConnection conn = null;
        try {
            // The result of mkdirs is ignored; if the directory is missing, the FileOutputStream
            // below throws and the failure path runs.
            file.getParentFile().mkdirs();
            conn = (HttpURLConnection) new URL(info.downloadUrl).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            int code = conn.getResponseCode();
            // Any status other than 200 becomes an IOException and so ends as a failure with code
            // -3.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " for " + info.downloadUrl);
            }
            // This is -1 when the server sends no length, so listeners may then see a total of -1
            // in every progress event.
            long total = conn.getContentLengthLong();
            long done = 0;
            try (InputStream in = conn.getInputStream(); FileOutputStream out = new FileOutputStream(file)) {
                byte[] buf = new byte[8192];
                int n;
                // Progress fires once for each chunk of up to 8192 bytes, with done as the running
                // byte count.
                while ((n = in.read(buf)) >= 0) {
                    out.write(buf, 0, n);
                    done += n;
                    callback.onProgress(info.downloadUrl, done, total, info.silent);
                }
            }
            Log.d(TAG, "downloadPlugin done " + file);
            // done, not total, is reported, so the count is right even when no length came.
            callback.onComplete(info.downloadUrl, done, dir, fileName, info.silent);
        } catch (IOException e) {
            Log.e(TAG, "downloadPlugin failed " + info.downloadUrl, e);
            // The partial file is removed, so a later run does not find a truncated zip.
            file.delete();
            callback.onFailure(info.downloadUrl, e, info.packageName, info.silent, -3);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
