/*
 * Keeps several unpacked bundle versions of one deployment under the app's files directory,
 * tracked by a JSON index with each version's core, size, use sequence and ready state. A new
 * version is built in the staging directory from createStaging. commitStaging then validates it,
 * moves it to packages/<version> and writes a READY marker. It also makes that version current and
 * evicts the oldest ready versions beyond maxVersions. markUsed promotes an existing version, and
 * persistIndex saves the in-memory VersionIndex through a temporary file.
 */
package com.pelravo.js_view_app.localization;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import app.jsview.internal.JsViewHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * v2 多版本仓库：packages/{version}/({app.cfg,dist,READY})；原子替换 + 多版本淘汰。
 */
public  final class LocalBundleRepository {
    public  final Context appContext;
    public  final String appName;
    public  final String packageKey;
    /**
     * clearAll replaces this index and commitStaging and markUsed change it; only persistIndex
     * writes it to disk.
     */
    public  VersionIndex index;

    public LocalBundleRepository(Context context, String deploymentName) {
        this.appContext = context.getApplicationContext();
        this.appName = deploymentName;
        // Slashes become dots so the name forms one directory level; for example, team/app becomes
        // team.app. A null name gives an empty key.
        this.packageKey = deploymentName == null ? "" : deploymentName.replace("/", ".");
        File idxFile = new File(getRootDir(), "index.json");
        if (!idxFile.exists()) {
            this.index = new VersionIndex(deploymentName);
        } else {
            try {
                // An unreadable or unparsable index is logged and replaced by an empty one in
                // memory. The file is overwritten on the next persistIndex.
                this.index = VersionIndex.fromJson(deploymentName, new JSONObject(readText(idxFile)));
            } catch (Exception e) {
                Log.w("JsLocalization", "bad index, recreate", e);
                this.index = new VersionIndex(deploymentName);
            }
        }
        Log.d("JsLocalization","repo open app=" + this.appName
                + " current=" + (String) this.index.currentVersion
                + " entries=" + ((Map) this.index.entries).size()
                + " nextSeq=" + this.index.nextSeq
                + " root=" + getRootDir().getAbsolutePath());
    }

    public File getRootDir() {
        return new File(new File(appContext.getFilesDir(), "jsv_localization_v2"), packageKey);
    }

    public  void clearAll() {
        String app = this.appName;
        Log.i("JsLocalization", "repo clearAll app=" + app + " root=" + getRootDir());
        // Deletes every version, the staging directory and the index file for this deployment. The
        // fresh index exists only in memory until persistIndex runs.
        deleteRecursive(getRootDir());
        this.index = new VersionIndex(app);
    }

    public  VersionEntry commitStaging(String version, String core) {
        try {
            Log.i("JsLocalization", "repo commitStaging begin ver=" + version + " core=" + core);
            File staging = new File(getRootDir(), "staging");
            // Staging must hold app.cfg and a dist directory that passes isValidDist. Otherwise
            // IOException is thrown before anything under packages changes.
            if (!new File(staging, "app.cfg").exists()
                    || !new File(staging, "dist").isDirectory()) {
                throw new IOException("staging incomplete");
            }
            if (!isValidDist(new File(staging, "dist"))) {
                throw new IOException("staging dist invalid");
            }
            File versionDir = getVersionDir(version);
            // Committing a version that already exists replaces its whole directory; its index
            // entry is overwritten below with a new seq.
            if (versionDir.exists()) {
                Log.i("JsLocalization", "repo commit replace existing dir " + versionDir.getAbsolutePath());
                deleteRecursive(versionDir);
            }
            File parent = versionDir.getParentFile();
            if (parent != null && !parent.exists() && !parent.mkdirs()) {
                throw new IOException("mkdir packages failed");
            }
            // Rename is tried first because it moves the tree in one step. If it fails, the tree
            // is copied and staging is removed.
            if (!staging.renameTo(versionDir)) {
                Log.w("JsLocalization", "repo rename staging failed, fallback copy");
                copyRecursive(staging, versionDir);
                deleteRecursive(staging);
            }
            // READY is written only after the tree is in place, so isComplete treats a directory
            // without it as unfinished.
            writeText(new File(versionDir, "READY"), "1");
            long bytes = sizeOf(versionDir);
            VersionEntry entry = new VersionEntry();
            entry.version = version;
            entry.core = core != null ? core : "";
            entry.bytes = bytes;
            // Each commit takes the next sequence number, and a higher seq means more recently
            // committed or used.
            entry.seq = this.index.nextSeq++;
            entry.ready = true;
            ((Map) this.index.entries).put(version, entry);
            this.index.currentVersion = version;

            Log.i("JsLocalization", "repo commit index ver=" + version + " seq=" + entry.seq
                    + " bytes=" + bytes + " readyCount=" + this.index.countReady());

            // 淘汰
            VersionIndex idx = this.index;
            ArrayList arrayList = new ArrayList();
            // Candidates are ready entries other than the new current version, so the version just
            // committed is never evicted.
            for (VersionEntry entry3 : ((Map<String, VersionEntry>) idx.entries).values()) {
                if (entry3.ready ) {
                     String version2 = entry3.version;
                    if (version2 == null || !version2.equals((String) idx.currentVersion)) {
                        arrayList.add(entry3);
                    }
                }
            }
            // Order 0 sorts by ascending seq, so the oldest versions are evicted first.
            Collections.sort(arrayList, new SortOrderComparator(0));
            int i = 0;
            // Stops once the ready count is within maxVersions or the candidates run out. Example:
            // with maxVersions 3, ready seqs 1, 2 and 4, and new current seq 5, the count is 4, so
            // only seq 1 is deleted.
            while (this.index.countReady() > this.index.maxVersions && i < arrayList.size()) {
                VersionEntry victim = (VersionEntry) arrayList.get(i);
                Log.i("JsLocalization", "repo evict ver=" + victim.version + " seq=" + victim.seq
                        + " keepMax=" + this.index.maxVersions + " readyCount=" + this.index.countReady());
                deleteRecursive(getVersionDir(victim.version));
                ((Map) this.index.entries).remove(victim.version);
                i++;
            }
            // The index is written once, after the new entry and all evictions.
            persistIndex();
            Log.i("JsLocalization", "repo commitStaging done ver=" + version);
            return entry;
        } catch (Throwable t) {
            // Any failure is rethrown unchecked, including the IOExceptions above. Index changes
            // made before the failure stay in memory but are not saved.
            throw sneakyThrow(t);
        }
    }

    /**
     * A version is complete only with the READY marker, app.cfg and a dist that passes
     * isValidDist.
     */
    public  boolean isComplete(String version) {
        File dir = getVersionDir(version);
        if (!new File(dir, "READY").exists()
                || !new File(dir, "app.cfg").exists()
                || !new File(dir, "dist").isDirectory()) {
            return  false;
        }
        return  isValidDist(new File(dir, "dist"));
    }

    public  void markUsed(String version) {
        VersionEntry entry = this.index.find(version);
        if (entry == null || !entry.ready) {
            Log.w("JsLocalization", "repo markUsed skip ver=" + version);
            return;
        }
        // The current version keeps its seq and nothing is written.
        if (version.equals((String) this.index.currentVersion)) {
            Log.d("JsLocalization","repo markUsed already current ver=" + version + " seq=" + entry.seq);
            return;
        }
        long oldSeq = entry.seq;
        // A new top seq moves this version to the end of the eviction order, and the change is
        // saved at once.
        entry.seq = this.index.nextSeq++;
        this.index.currentVersion = version;
        persistIndex();
        Log.i("JsLocalization", "repo markUsed promote ver=" + version
                + " seq " + oldSeq + " -> " + entry.seq);
    }

    public File getVersionDir(String version) {
        return new File(new File(getRootDir(), "packages"), version);
    }

    /**
     * Writes index.json.tmp first, then deletes the old index and renames the temp file. If rename
     * fails, the temp file is copied over. Errors are only logged, so callers keep working with
     * the in-memory index.
     */
    public void persistIndex() {
        try {
            File rootDir = getRootDir();
            if (!rootDir.exists() && !rootDir.mkdirs()) {
                throw new IOException("mkdir app root failed");
            }
            File file = new File(rootDir, "index.json");
            File file2 = new File(rootDir, "index.json.tmp");
            writeText(file2, this.index.toJson().toString());
            if (file.exists() && !file.delete()) {
                Log.w("JsLocalization", "cannot replace index");
            }
            if (!file2.renameTo(file)) {
                copyRecursive(file2, file);
                file2.delete();
            }
        } catch (Exception e) {
            Log.e("JsLocalization", "persist index failed", e);
        }
    }

    // ---------- 文件 ----------

    public  File createStaging() throws IOException {
        // Any leftover staging directory is deleted first, so each new bundle starts from an empty
        // directory.
        File staging = new File(getRootDir(), "staging");
        deleteRecursive(staging);
        if (!staging.mkdirs()) {
            throw  new IOException("cannot create staging: " + staging);
        }
        return staging;
    }


    public static boolean isValidDist(File dist) {
        // An unlistable or empty directory is invalid.
        File[] files = dist.listFiles();
        if (files == null || files.length == 0) {
            return  false;
        }
        File list = new File(dist, "jsv-list.json");
        // Without jsv-list.json, any non-empty directory passes.
        if (!list.exists()) {
            return  true;
        }
        try {
            JSONArray arr = new JSONArray(readText(list));
            for (int i = 0; i < arr.length(); i++) {
                // Each listed relative path must name a file larger than zero bytes. Null or blank
                // items are skipped, and a parse failure makes the dist invalid.
                String rel = arr.optString(i, null);
                if (TextUtils.isEmpty(rel)) {
                    continue;
                }
                File f = new File(dist, rel);
                if (!f.isFile() || f.length() <= 0) {
                    return  false;
                }
            }
            return  true;
        } catch (Exception e) {
            return  false;
        }
    }

    /**
     * Sums file lengths recursively; a null or missing path counts as 0.
     */
    public static long sizeOf(File f) {
        if (f == null || !f.exists()) {
            return 0;
        }
        if (f.isFile()) {
            return f.length();
        }
        long s = 0;
        File[] items = f.listFiles();
        if (items != null) {
            for (File c : items) {
                s += sizeOf(c);
            }
        }
        return s;
    }

    public static void deleteRecursive(File f) {
        if (f == null || !f.exists()) {
            return;
        }
        // Children are deleted first because File.delete fails on a non-empty directory. Delete
        // results are ignored.
        if (f.isDirectory()) {
            File[] items = f.listFiles();
            if (items != null) {
                for (File c : items) {
                    deleteRecursive(c);
                }
            }
        }
        f.delete();
    }

    /**
     * Copies files and directories recursively, creating parent directories as needed and syncing
     * each copied file.
     */
    public static void copyRecursive(File from, File to) throws IOException {
        if (from.isDirectory()) {
            if (!to.exists() && !to.mkdirs()) {
                throw new IOException("mkdir " + to);
            }
            File[] kids = from.listFiles();
            if (kids == null) {
                return;
            }
            for (File k : kids) {
                copyRecursive(k, new File(to, k.getName()));
            }
        } else {
            File parent = to.getParentFile();
            if (parent != null && !parent.exists() && !parent.mkdirs()) {
                throw new IOException("mkdir " + parent);
            }
            java.io.FileInputStream in  = JsViewHelpers.wrapReadStreamWithFile(new java.io.FileInputStream(from), from);
            java.io.FileOutputStream out = null;
            try {
                out = JsViewHelpers.wrapWriteStream(new java.io.FileOutputStream(to), to);
                byte[] b = new byte[8192];
                int r;
                while ((r = in.read(b)) >= 0) {
                    out.write(b, 0, r);
                }
                out.flush();
                out.getFD().sync();
            } finally {
                try {
                    in.close();
                } finally {
                    if (out != null) {
                        out.close();
                    }
                }
            }
        }
    }

    public static String readText(File f) throws IOException {
        java.io.FileInputStream  in     = JsViewHelpers.wrapReadStreamWithFile(new java.io.FileInputStream(f), f);
        try {
            // Reads up to the file's length as measured at open time and stops early at end of
            // stream. Only the bytes actually read are decoded, as UTF-8.
            int len = (int) f.length();
            byte[] buf = new byte[len];
            int off;
            int r;
            for (off = 0; off < len; off += r) {
                r = in.read(buf, off, len - off);
                if (r < 0) {
                    break;
                }
            }
            return new String(buf, 0, off, Charset.forName("UTF-8"));
        } finally {
            in.close();
        }
    }

    /**
     * Creates missing parent directories, then overwrites the file with UTF-8 bytes and syncs it.
     */
    public static void writeText(File f, String text) throws IOException {
        File parent = f.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            throw new IOException("mkdir " + parent);
        }
        java.io.FileOutputStream out = JsViewHelpers.wrapWriteStream(new java.io.FileOutputStream(f), f);
        try {
            out.write(text.getBytes("UTF-8"));
            out.flush();
            out.getFD().sync();
        } finally {
            out.close();
        }
    }

    // 不声明受检异常地重新抛出
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Same unchecked rethrow as in BundleUnzipper: the original throwable escapes unchanged.
        throw (T) thrown;
    }
}
