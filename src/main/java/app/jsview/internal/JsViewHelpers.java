/*
 * Static helpers for a JS view app, grouped around local installation of mini-app bundles. install
 * is the main path: it resolves the app's base address with parentBaseUrl and reads the jsv-info
 * metadata, fetched or cached. It then either switches to a ready local version or downloads the
 * engine and dist archive through downloadToFile into a staging directory while a background
 * thread prepares the core, and finally commits. The other helpers cover version override files, a
 * bounded free list of PoolEntry objects guarded by the class monitor, a cached APK version
 * record, and file utilities for directories, chmod, moves, recursive deletion, synced text writes
 * and Sentry-wrapped streams.
 */
package app.jsview.internal;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import app.jsview.core.CoreVersionInfo;

import com.pelravo.js_view_app.CoreLoadTask;
import com.pelravo.js_view_app.bean.MiniAppParams;
import com.pelravo.js_view_app.localization.BundleUnzipper;
import com.pelravo.js_view_app.localization.CoreDownloadWaiter;
import com.pelravo.js_view_app.localization.CoreLoadResult;
import com.pelravo.js_view_app.localization.InstallState;
import com.pelravo.js_view_app.localization.LocalBundleRepository;
import com.pelravo.js_view_app.localization.VersionEntry;
import com.pelravo.js_view_app.localization.VersionIndex;
import com.pelravo.js_view_app.localization.VersionMismatchException;
import com.pelravo.js_view_app.util.http.HttpConnection;
import com.pelravo.js_view_app.util.http.JSViewHttpRequester;


import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.SSLPeerUnverifiedException;

import org.json.JSONException;
import org.json.JSONObject;

import util.StringUtils;

/**
 * Holds only static helpers plus one abstract method, verifyPeerChain, so the helpers are called
 * on the class and never need an instance.
 */
public abstract class JsViewHelpers {

    /**
     * Head of a singly linked free list of pooled entries, linked through next; it is read and
     * written only inside synchronized (JsViewHelpers.class) blocks.
     */
    public static PoolEntry poolHead;
    /**
     * Pool size in bytes, counted as 8192 per pooled entry and capped at 65536, so at most eight
     * entries are ever held.
     */
    public static long poolBytes;
    /**
     * Cache for getApkVersionInfo, filled on the first call and then returned unchanged.
     */
    public static CoreVersionInfo apkVersionInfo;
    /** 标准 Base64 字母表（A-Z a-z 0-9 + /）。 */
    public static final byte[] BASE64_ALPHABET = {65, 66, 67, 68, 69, 70, 71, 72, 73, 74, 75, 76, 77, 78, 79, 80, 81, 82, 83, 84,
            85, 86, 87, 88, 89, 90, 97, 98, 99, 100, 101, 102, 103, 104, 105, 106, 107, 108, 109, 110, 111, 112, 113,
            114, 115, 116, 117, 118, 119, 120, 121, 122, 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 43, 47};

    /** 读取覆盖文件第一行的数字；文件不存在、为空或读/解析失败时返回 null。 */
    public static Long readOverrideVersion(File f) {
        if (!f.isFile()) return null;
        BufferedReader r = null;
        try {
            // Reads through Sentry's instrumented file reader, so the file access is recorded by
            // Sentry.
            r = new BufferedReader(new io.sentry.instrumentation.file.SentryFileReader(f));
            String line = r.readLine();
            if (line == null) {
                Log.w("PluginIdleCleanup", "empty override file: " + f.getAbsolutePath());
                return null;
            }
            // Only the first line counts and it is trimmed, so " 42 " gives 42; text such as "abc"
            // throws NumberFormatException, which the catch below turns into null.
            return Long.parseLong(line.trim());
        } catch (Exception ex) {
            Log.w("PluginIdleCleanup", "failed to read override file: " + f.getAbsolutePath() + ", " + ex);
            return null; // 读/解析失败视为没有覆盖
        } finally {
            // Close errors are ignored because the value has already been decided.
            if (r != null) try { r.close(); } catch (java.io.IOException ignored) {}
        }
    }

    /**
     * 内部存储优先，外部存储兜底：
     *   1) files/{name}                      —— Context.getFilesDir()
     *   2) external-files/{name}             —— Context.getExternalFilesDir(null)
     * 两处都没有返回 null。
     */
    public static Long readVersionOverride(Context context, String fileName) {
        // A file in the internal directory that is missing, empty or unparsable gives null here
        // and falls through to the external location.
        Long v = readOverrideVersion(new File(context.getFilesDir(), fileName));
        if (v != null) return v;
        // getExternalFilesDir returns null when shared storage is unavailable, and that case is
        // treated the same as a missing file.
        File externalDir = context.getExternalFilesDir(null);
        if (externalDir != null) {
            return readOverrideVersion(new File(externalDir, fileName));
        }
        return null;
    }

    /**
     * Returns an entry to the shared pool; pos and limit are reset so the next obtainPooled caller
     * gets an empty entry.
     */
    public static void releasePooled(PoolEntry s) {
        // Precondition: the entry must already be unlinked, with next and prev both null, or
        // IllegalArgumentException is thrown.
        if (s.next != null || s.prev != null) {
            throw new IllegalArgumentException();
        }
        // Shared entries are never pooled and are just dropped.
        if (s.shared) {
            return;
        }
        synchronized (JsViewHelpers.class) {
            // Once the pool holds 65536 bytes (eight entries at 8192 each), further released
            // entries are discarded instead of linked in.
            if (poolBytes + 8192L > 65536L) {
                return;
            }
            poolBytes += 8192L;
            // Pushes onto the front of the list, so the most recently released entry is reused
            // first.
            s.next = poolHead;
            s.limit = 0;
            s.pos = 0;
            poolHead = s;
        }
    }

    /**
     * Pops the head of the free list if there is one, otherwise allocates a fresh PoolEntry; the
     * byte count drops by the same 8192 that releasePooled added.
     */
    public static PoolEntry obtainPooled() {
        synchronized (JsViewHelpers.class) {
            PoolEntry poolEntry = poolHead;
            if (poolEntry != null) {
                poolHead = poolEntry.next;
                // The popped entry is unlinked so it meets releasePooled's precondition when it is
                // handed back.
                poolEntry.next = null;
                poolBytes -= 8192L;
                return poolEntry;
            }
            return new PoolEntry();
        }
    }

    /**
     * Null gives the caller's default; any other value is valid only when it is a number in the
     * closed range 0 to 1, so 1.0 gives true and 1.5 or NaN give false.
     */
    public static boolean validRatioOrDefault(Double ratio, boolean defaultValue) {
        if (ratio == null) {
            return defaultValue;
        }
        return !ratio.isNaN() && ratio >= 0.0 && ratio <= 1.0;
    }

    /**
     * Get the class name.
     *
     * <p>If the class has a canonical name, that canonical name will be returned. If not, the
     * simple name of the type will be returned.
     *
     * @param object the object.
     * @return the canonical name, the simple name, or null if object is null.
     */
    public static String getClassName(final Object object) {
        if (object == null) {
            return null;
        }
        // Local and anonymous classes, and arrays of them, have no canonical name, so they fall
        // back to the simple name.
        final String canonicalName = object.getClass().getCanonicalName();
        if (canonicalName != null) {
            return canonicalName;
        } else {
            return object.getClass().getSimpleName();
        }
    }



    /**
     * Wraps a status code and a result bundle under the keys ack_status and ack_data; a null
     * result is stored as a null bundle entry.
     */
    public static Bundle createAckBundle(int status, Bundle result) {
        Bundle bundle = new Bundle();
        bundle.putInt("ack_status", status);
        bundle.putBundle("ack_data", result);
        return bundle;
    }

    /**
     * Given a hostname and a certificate chain, returns a list or throws
     * SSLPeerUnverifiedException; each subclass supplies the implementation.
     */
    public abstract List verifyPeerChain(String hostname, List chain) throws SSLPeerUnverifiedException;
    



    // ========================= APK 版本信息 =========================

    public static CoreVersionInfo getApkVersionInfo(Context context) {
        // Returns the cached record, so package data is read at most once per process.
        if (apkVersionInfo != null) {
            return apkVersionInfo;
        }
        // The record is cached before the lookup, so if the lookup throws, the partly filled
        // object stays cached and later calls do not retry.
        apkVersionInfo = new CoreVersionInfo();
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            apkVersionInfo.apkUpdateTime = packageInfo.lastUpdateTime;
            apkVersionInfo.version = packageInfo.versionCode;

            // Parses the installed APK file at sourceDir; when that works, its versionCode
            // replaces the one from getPackageInfo.
            PackageInfo packageArchiveInfo = packageManager.getPackageArchiveInfo(context.getApplicationInfo().sourceDir, 0);
            if (packageArchiveInfo != null) {
                apkVersionInfo.version = packageArchiveInfo.versionCode;
            }
        } catch (Exception e) {
            android.util.Log.e("JsViewCoreUpdater", "FATAL: getApkVersionInfo failed ", e);
        }
        return apkVersionInfo;
    }

    // ========================= 版本号拼 cpuAbi 后缀 =========================
    public static String versionWithCpuAbi(String version, String cpuAbi) {
        if (cpuAbi == null) {
            return version;
        }
        if ("arm64-v8a".equals(cpuAbi)) {
            return StringUtils.concat(version, "_a64");
        }
        android.util.Log.e("JsViewCoreUpdater", "versionWithCpuAbi(): unknown cpuAbi=".concat(cpuAbi));
        return version;
    }

    // ========================= 小工具 =========================
    public static String buildErrorJson(String from, Exception ex) {
        JSONObject ret = new JSONObject();
        try {
            ret.put("from", from);
            StringWriter sw = new StringWriter();
            ex.printStackTrace(new PrintWriter(sw));
            ret.put("exception", sw.toString());
            return ret.toString();
        } catch (JSONException ignore) {
            return "{}";
        }
    }

    /**
     * Applies a recursive chmod to path by running the external chmod command and waiting for it
     * to finish.
     */
    public static void chmod(int mode, String path) {
        // ensureDirectory runs first, so a missing path is created as a directory before the mode
        // is applied; if that fails, nothing runs.
        if (!ensureDirectory(path)) return;
        int result = -1;
        try {
            // The mode is written as decimal digits after a leading zero, so a caller passing 755
            // runs "chmod -R 0755 path".
            result = Runtime.getRuntime().exec(new String[]{"chmod", "-R", "0" + mode, path}).waitFor();
        } catch (Exception e) {
            android.util.Log.e("JsViewCoreUpdater", "FileUtils.chmod() failed", e);
        }
        // result stays -1 when exec or waitFor throws, so that case is logged here as well as in
        // the catch.
        if (result != 0) {
            android.util.Log.w("JsViewCoreUpdater", "FileUtils.chmod() failed, path=" + path + " mode=" + mode);
        }
    }

    /**
     * Returns true when the path is a directory, or exists as anything at all, or could be created
     * together with its missing parents.
     */
    public static boolean ensureDirectory(String path) {
        boolean result;
        File dir = new File(path);
        if (dir.isDirectory()) {
            result = true;
        } else {
            // An existing non-directory, such as a regular file, also counts as success and is not
            // replaced.
            result = dir.exists();
            if (!result) {
                result = dir.mkdirs();
            }
            if (!result) {
                android.util.Log.w("JsViewCoreUpdater", "FileUtils.mkdir() failed, path=" + path);
            }
        }
        return result;
    }

    /**
     * Moves a file or directory by rename, and returns false when the source is missing or the
     * rename fails.
     */
    public static boolean moveFile(String from, String to) {
        File srcFile = new File(from);
        File dstFile = new File(to);
        if (!srcFile.exists()) {
            android.util.Log.w("JsViewCoreUpdater", "FileUtils.mv() failed to move "
                    + from + " ==> " + to + ". src not exist.");
            return false;
        }
        // The destination is cleared first so the rename targets an empty path; the result of that
        // delete is not checked.
        deleteRecursively(to);
        boolean result = srcFile.renameTo(dstFile);
        if (!result) {
            android.util.Log.w("JsViewCoreUpdater", "FileUtils.mv() failed to move "
                    + from + " ==> " + to);
        }
        return result;
    }

    /**
     * Deletes a path and, unless it is a symbolic link, everything under it depth first, and
     * returns whether the path is gone afterwards.
     */
    public static boolean deleteRecursively(String path) {
        boolean result;
        if (path == null) {
            android.util.Log.i("JsViewCoreUpdater", "AppUtils.rm(): parameter is null");
            return false;
        }
        File file = new File(path);
        // 出错时以最后一次删除子项的结果为准
        boolean lastChildRemoved = false;
        try {
            boolean isSymlink = false;
            try {
                // Resolves only the parent canonically and keeps the last name as is; if the full
                // canonical path differs from that, the last component is a link.
                File canonicalFile = file.getParent() == null ? file : new File(file.getParentFile().getCanonicalFile(), file.getName());
                isSymlink = !canonicalFile.getCanonicalFile().equals(canonicalFile.getAbsoluteFile());
            } catch (IOException e) {
                android.util.Log.e("JsViewCoreUpdater", "FileUtils.isSymlink() failed", e);
            }
            // For a link, only the link itself is removed and the contents of its target are left
            // alone.
            if (!isSymlink && file.isDirectory()) {
                String[] fileList = file.list();
                for (int i = 0; i < fileList.length; i++) {
                    lastChildRemoved = deleteRecursively(path + "/" + fileList[i]);
                    // Stops at the first child that could not be removed; the later delete of this
                    // directory then fails, and the method reports false.
                    if (!lastChildRemoved) {
                        break;
                    }
                }
            }
            file.delete();
            // The result comes from whether the file still exists, not from the return value of
            // delete.
            result = !file.exists();
        } catch (Exception e2) {
            android.util.Log.e("JsViewCoreUpdater", "FileUtils.rm() failed", e2);
            result = lastChildRemoved;
        }
        if (!result) {
            android.util.Log.w("JsViewCoreUpdater", "FileUtils.rm() failed, path=" + path);
        }
        return result;
    }

    /**
     * Writes content as UTF-8, replacing any existing file, and returns true only after the data
     * has been flushed and synced to disk; null path or content returns false with nothing
     * written.
     */
    public static boolean writeStringToFile(String path, String content) {
        boolean success = false;
        if (path == null || content == null) {
            return success;
        }
        FileOutputStream fileOutputStream = null;
        OutputStreamWriter outputStreamWriter = null;
        BufferedWriter bufferedWriter = null;
        try {
            try {
                fileOutputStream = new FileOutputStream(path);
                outputStreamWriter = new OutputStreamWriter(fileOutputStream, "UTF-8");
                bufferedWriter = new BufferedWriter(outputStreamWriter);
                bufferedWriter.write(content);
                bufferedWriter.flush();
                // Syncing the descriptor forces the bytes onto the storage device before success
                // is reported.
                fileOutputStream.getFD().sync();
                success = true;
                // Once the data is synced, a failure while closing is only logged and the method
                // still returns true.
                try {
                    bufferedWriter.close();
                    outputStreamWriter.close();
                } catch (Exception e) {
                    android.util.Log.e("JsViewCoreUpdater", "Unable to close file writer.", e);
                }
            } catch (IOException e) {
                try {
                    if (bufferedWriter != null) {
                        bufferedWriter.close();
                    }
                    if (outputStreamWriter != null) {
                        outputStreamWriter.close();
                    }
                    return false;
                } catch (Exception e3) {
                    android.util.Log.e("JsViewCoreUpdater", "Unable to close file writer.", e3);
                    return false;
                }
            }
            return success;
        } catch (Throwable th) {
            try {
                if (bufferedWriter != null) {
                    bufferedWriter.close();
                }
                if (outputStreamWriter != null) {
                    outputStreamWriter.close();
                }
            } catch (Exception e4) {
                android.util.Log.e("JsViewCoreUpdater", "Unable to close file writer.", e4);
            }
            throw th;
        }
    }

    /**
     * Returns the given loader, or the system class loader when it is null.
     */
    public static ClassLoader orSystemClassLoader(ClassLoader classLoader) {
        if (classLoader == null) {
            return ClassLoader.getSystemClassLoader();
        }
        return classLoader;
    }

    /**
     * Wraps an existing input stream with Sentry's file instrumentation so reads of the file are
     * recorded.
     */
    public static FileInputStream wrapReadStreamWithFile(FileInputStream inputStream, File file) throws FileNotFoundException {
        return io.sentry.instrumentation.file.SentryFileInputStream.Factory.create(inputStream, file);
    }

    /**
     * Same wrapping as above, but keyed by a file descriptor instead of a File.
     */
    public static FileInputStream wrapReadDescriptor(FileInputStream inputStream, FileDescriptor fd) {
        return io.sentry.instrumentation.file.SentryFileInputStream.Factory.create(inputStream, fd);
    }

    /**
     * A null path is passed on as a null File rather than rejected.
     */
    public static FileInputStream wrapReadPath(FileInputStream inputStream, String path) throws FileNotFoundException {
        File file = null;
        if (path != null) {
            file = new File(path);
        }
        return io.sentry.instrumentation.file.SentryFileInputStream.Factory.create(inputStream, file);
    }

    /**
     * Wraps an output stream with Sentry's file instrumentation; downloadToFile writes through
     * this.
     */
    public static FileOutputStream wrapWriteStream(FileOutputStream outputStream, File file)
            throws FileNotFoundException {
        return io.sentry.instrumentation.file.SentryFileOutputStream.Factory.create(outputStream, file);
    }

    /**
     * Path-based form of wrapWriteStream; a null path becomes a null File.
     */
    public static FileOutputStream wrapWritePath(FileOutputStream outputStream, String path)
            throws FileNotFoundException {
        File file = null;
        if (path != null) {
            file = new File(path);
        }
        return io.sentry.instrumentation.file.SentryFileOutputStream.Factory.create(outputStream, file);
    }

    /**
     * Checks the permission for this process's own pid and uid; a null context throws
     * NullPointerException with the given message.
     */
    public static boolean hasPermission(Context context, String permission) {
        Objects.requireNonNull(context, "The application context is required.");
        return context.checkPermission(permission, android.os.Process.myPid(), android.os.Process.myUid())
                == PackageManager.PERMISSION_GRANTED;
    }

    /** 去掉 query 后再去掉最后两级路径，得到应用的基础地址。 */
    public static String parentBaseUrl(String url) {
        // Removes the query, then strips the last two path segments: "a/b/c/index.html?x=1"
        // becomes "a/b/c/index.html", then "a/b/c", then "a/b".
        String noQuery = Uri.parse(url).buildUpon().clearQuery().build().toString();
        String dir = noQuery.substring(0, noQuery.lastIndexOf('/'));
        // Precondition: the query-free URL needs at least two '/' characters, otherwise
        // lastIndexOf returns -1 and substring throws.
        return dir.substring(0, dir.lastIndexOf('/'));
    }

    // ========================= 核心下载工具 =========================
    public static void downloadToFile(File file, String url) throws IOException {
        // Streams an HTTP GET response into file, creating missing parent directories first.
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            if (!parent.mkdirs()) {
                throw new IOException("mkdir " + parent);
            }
        }
        HttpConnection connection = null;
        InputStream in = null;
        FileOutputStream rawOut = null;
        BufferedOutputStream out = null;
        long start = System.currentTimeMillis();
        try {
            connection = JSViewHttpRequester.getHttpConnection(url);
            // A read that stalls for 15 seconds fails with an exception instead of hanging.
            connection.setReadTimeout(15000);
            int code = connection.getResponseCode();
            // Any status other than 200 is an IOException naming the code and URL, and nothing is
            // written.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " for " + url);
            } else {
                in = connection.getInputStream();
                // The file is opened only after the 200 check, so a failed status leaves any
                // existing file untouched.
                rawOut = wrapWriteStream(new FileOutputStream(file), file);
                out = new BufferedOutputStream(rawOut, 65536);
                // Copies in 64 KB chunks until read returns -1; total counts the bytes only for
                // the log line.
                byte[] buf = new byte[65536];
                long total = 0;
                int len;
                while ((len = in.read(buf)) >= 0) {
                    out.write(buf, 0, len);
                    total += len;
                }
                out.flush();
                // Syncs to disk before the streams are closed, so a completed download is durable
                // before install unpacks it.
                rawOut.getFD().sync();
                // 正常结束时自行关闭，不再交给 finally
                BufferedOutputStream doneOut = out;
                InputStream doneIn = in;
                // The references are cleared before closing so the finally block does not close
                // the same streams a second time.
                out = null;
                rawOut = null;
                in = null;
                doneOut.close();
                doneIn.close();
                android.util.Log.d("JsLocalization", "download done bytes=" + total + " costMs=" + (System.currentTimeMillis() - start) + " -> " + file.getName());
            }
        } finally {
            // On failure, closing the buffered stream also closes the file stream beneath it, so
            // the file stream is closed directly only when no buffer was made.
            if (out != null) {
                out.close();
            } else if (rawOut != null) {
                rawOut.close();
            }
            if (in != null) {
                in.close();
            }
        }
    }

    // ========================= 安装本地化包 =========================
    public static ObjectPair install(Context context, LocalBundleRepository repository, MiniAppParams params, String cachedInfo)
            throws Exception {
        // Installs or switches to the bundle version described by the jsv-info metadata next to
        // the app URL, and returns a pair of the resulting state and the version entry.
        String parentUrl = parentBaseUrl(params.getUrl());
        Log.i("JsLocalization", "install start app=" + repository.appName + " parentUrl=" + parentUrl);
        String infoText;
        // A non-empty cachedInfo is used as is and skips the network fetch.
        if (TextUtils.isEmpty(cachedInfo)) {
            String infoUrl = StringUtils.concat(parentUrl, "/jsv-info.json");
            Log.i("JsLocalization", "install fetch jsv-info " + infoUrl);
            infoText = JSViewHttpRequester.getText(infoUrl);
            Log.i("JsLocalization", "install jsv-info ok len=" + infoText.length());
        } else {
            Log.i("JsLocalization", "install use cached jsv-info len=" + cachedInfo.length());
            infoText = cachedInfo;
        }
        JSONObject versionInfo = new JSONObject(infoText).getJSONObject("version");
        String remoteAppName = versionInfo.getString("AppName");
        // The metadata must belong to this repository's app; otherwise VersionMismatchException
        // carries the remote name.
        if (!repository.appName.equals(remoteAppName)) {
            Log.e("JsLocalization",
                    "install appName mismatch local=" + repository.appName + " remote=" + remoteAppName);
            throw new VersionMismatchException(remoteAppName);
        }
        String appVersion = versionInfo.getString("AppVersion");
        String engineUrl;
        // Engine URL and core range come from params when set there, and from the metadata
        // otherwise, with an empty string when both are missing.
        if (TextUtils.isEmpty(params.getEngineUrl())) {
            engineUrl = versionInfo.optString("EngineJsUrl", "");
        } else {
            engineUrl = params.getEngineUrl();
        }
        String coreRange;
        if (TextUtils.isEmpty(params.getCoreVersionRange())) {
            coreRange = versionInfo.optString("Core", "");
        } else {
            coreRange = params.getCoreVersionRange();
        }
        Log.i("JsLocalization",
                "install meta ver=" + appVersion + " core=" + coreRange + " engine=" + engineUrl + " indexCurrent="
                + repository.index.currentVersion);
        VersionEntry entry = repository.index.find(appVersion);
        InstallState downloaded = InstallState.DOWNLOADED;
        // Fast path: the version is already indexed, marked ready and complete on disk, so no
        // bundle download is needed and only the core has to be available.
        if (entry != null && entry.ready && repository.isComplete(appVersion)) {
            Log.i("JsLocalization",
                    StringUtils.newBuilder("install local hit ver=", appVersion, " seq=").append(entry.seq).toString());
            Log.i("JsLocalization", "install ensure core " + coreRange);
            // awaitCore returns an error string or null; any error aborts the install.
            String coreError = CoreDownloadWaiter.awaitCore(context, coreRange, null);
            if (coreError != null) {
                Log.e("JsLocalization", "install core failed: ".concat(coreError));
                throw new Exception(coreError);
            }
            // Already the current version, so the index is left unchanged and NOTHING_TO_UPDATE is
            // returned.
            if (appVersion.equals(repository.index.currentVersion)) {
                Log.i("JsLocalization", "install nothingToUpdate ver=".concat(appVersion));
                return new ObjectPair(InstallState.NOTHING_TO_UPDATE, entry, ObjectPair.KIND_INSTALL_RESULT);
            }
            Log.i("JsLocalization", "install switch to existing ver=".concat(appVersion));
            VersionEntry existing = repository.index.find(appVersion);
            // The entry is checked again before it is promoted; if it no longer qualifies, only a
            // warning is logged and DOWNLOADED is still returned.
            if (existing != null && existing.ready && repository.isComplete(appVersion)) {
                long oldSeq = existing.seq;
                VersionIndex index = repository.index;
                // Promotes the entry with a fresh sequence number: with nextSeq at 7, the entry
                // gets seq 7 and nextSeq becomes 8; the index is then persisted.
                existing.seq = index.nextSeq++;
                index.currentVersion = appVersion;
                repository.persistIndex();
                Log.i("JsLocalization", "repo setCurrent ver=" + appVersion + " seq " + oldSeq + " -> " + existing.seq);
            } else {
                Log.w("JsLocalization", "repo setCurrent failed ver=".concat(appVersion));
            }
            return new ObjectPair(downloaded, repository.index.find(appVersion), ObjectPair.KIND_INSTALL_RESULT);
        }
        Log.i("JsLocalization",
                StringUtils.newBuilder("install need fetch ver=", appVersion, " reason=")
                        .append(entry == null ? "notInIndex" : !entry.ready ? "notReady" : "diskIncomplete").toString());
        CoreLoadResult coreResult = new CoreLoadResult();
        // Cancel flag shared with the core worker; the finally block always sets it.
        AtomicBoolean cancelled = new AtomicBoolean(false);
        // 内核在后台线程准备，与包下载并行
        Thread coreWorker = new Thread(new CoreLoadTask(coreRange, context, cancelled, coreResult), "js-loc-core");
        coreWorker.start();
        // All downloads go into a fresh staging directory, which is committed on success and
        // deleted on failure, so a partial install never becomes a version.
        File staging = repository.createStaging();
        Log.i("JsLocalization", "install staging ready " + staging.getAbsolutePath());
        try {
            // The engine is downloaded only for http(s) URLs that do not end in "embedded";
            // otherwise no engine.js is placed in staging.
            if (!TextUtils.isEmpty(engineUrl) && engineUrl.startsWith("http") && !engineUrl.endsWith("embedded")) {
                File engineFile = new File(staging, "engine.js");
                Log.i("JsLocalization", "install download engine ".concat(engineUrl));
                downloadToFile(engineFile, engineUrl);
                Log.i("JsLocalization", "install engine ok size=" + engineFile.length());
            } else {
                Log.i("JsLocalization", "install skip engine url=" + engineUrl);
            }
            File distFile = new File(staging, "dist.dat");
            String distUrl = parentUrl + "/dist.dat";
            Log.i("JsLocalization", "install download dist.dat " + distUrl);
            downloadToFile(distFile, distUrl);
            Log.i("JsLocalization", "install dist.dat ok size=" + distFile.length());
            Log.i("JsLocalization", "install unzip dist.dat");
            // The archive is unpacked into staging/dist and the archive file is then deleted, so
            // only the unpacked form is committed.
            BundleUnzipper.unpackDat(distFile, new File(staging, "dist").getPath());
            distFile.delete();
            Log.i("JsLocalization", "install unzip dist ok");
            JSONObject config = new JSONObject();
            config.put("APP_NAME", repository.appName);
            config.put("COREVERSIONRANGE", coreRange);
            config.put("ENGINE", engineUrl);
            // DIST_BASE keeps a trailing slash, and URL is the app URL without its query.
            config.put("DIST_BASE", parentUrl + "/");
            config.put("URL", Uri.parse(params.getUrl()).buildUpon().clearQuery().build().toString());
            // Startup image, video and duration are written only when set, so an empty string or a
            // zero duration leaves the key out.
            if (!TextUtils.isEmpty(params.getStartupImage())) {
                config.put("STARTIMG", params.getStartupImage());
            }
            config.put("ADDHISTORY", params.isAddToHistory());
            if (!TextUtils.isEmpty(params.getStartupVideo())) {
                config.put("STARTVIDEO", params.getStartupVideo());
            }
            if (params.getStartupDuration() != 0) {
                config.put("STARTDURATION", params.getStartupDuration());
            }
            LocalBundleRepository.writeText(new File(staging, "app.cfg"), config.toString());
            Log.i("JsLocalization", "install write app.cfg ok");
            Log.i("JsLocalization", "install wait coreWorker");
            // Waits for the core worker before committing, so a version is committed only when its
            // core has loaded without an error.
            coreWorker.join();
            if (coreResult.error != null) {
                throw new Exception(coreResult.error);
            }
            Log.i("JsLocalization", "install core ready, commitStaging ver=" + appVersion);
            // commitStaging turns the staging directory into the stored version and returns its
            // entry with seq and size.
            VersionEntry committed = repository.commitStaging(appVersion, coreRange);
            Log.i("JsLocalization",
                    "install committed ver=" + committed.version + " seq=" + committed.seq + " bytes=" + committed.bytes);
            return new ObjectPair(downloaded, committed, ObjectPair.KIND_INSTALL_RESULT);
        } catch (Exception e) {
            Log.e("JsLocalization", "install failed, cleanup staging", e);
            // Any failure after staging was created removes the staging directory before the
            // exception is rethrown.
            LocalBundleRepository.deleteRecursive(staging);
            throw e;
        } finally {
            // Always signals cancellation; after a successful join the worker has already
            // finished, so this matters only on failure paths.
            cancelled.set(true);
            if (coreWorker.isAlive()) {
                try {
                    // Waits up to 30 seconds for a still-running worker; if it is still alive
                    // afterwards, it is only logged and left running.
                    coreWorker.join(30000L);
                } catch (InterruptedException interrupted) {
                    // Restores the interrupt flag so callers further up can still see the
                    // interruption.
                    Thread.currentThread().interrupt();
                    Log.w("JsLocalization", "install coreWorker join interrupted");
                }
                if (coreWorker.isAlive()) {
                    Log.w("JsLocalization", "install coreWorker still alive after cancel join");
                }
            }
        }
    }

}
