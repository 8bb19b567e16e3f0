/*
 * Shared file-system helpers for the app-side version caches: symlinking a revision's dirs,
 * writing and reading completion markers, and keeping a caller-supplied memo in step with them. A
 * revision is complete when its directory holds a non-empty done or done_standalone file.
 * hasCompletedVersion and hasStandaloneVersion read these files once and then answer from the
 * memo. rebuildExpiredCache ties a cache root to the installed APK build through an AppVer_ marker
 * file, and deletes the cached entries when that marker is missing.
 */
package com.solvetra.jsview.common_tools;

import android.content.Context;
import android.util.Log;

import app.jsview.core.CoreVersionInfo;
import app.jsview.internal.JsViewHelpers;
import util.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

public abstract class LocalSdkCacheDirs {
    public interface FolderClean {
        void doClean();
    }

    public interface VersionValidChecker {
        boolean hasVersion(Context context, String version);
    }

    public static void linkDirectory(String dir, String link) {
        File file = new File(dir);
        if (file.isDirectory() || FileUtils.isSymlink(file)) {
            FileUtils.ln(dir, link);
        }
        else {
            // Anything else is only logged: no link is made and the caller is not told.
            Log.e("LocalSdkCacheDirs", "Error: Link target should be type of directory. dir=" + dir);
        }
    }

    public static void ensureParentDir(String path) {
        File file = new File(path);
        File parent = new File(file.getParent());
        if (!parent.exists()) {
            JsViewHelpers.ensureDirectory(file.getParent());
        }
    }

    public static void writeDoneMarker(String dir, String version, boolean standalone) {
        if (standalone) {
            JsViewHelpers.writeStringToFile(dir + "/done_standalone", version);
        }
        else {
            JsViewHelpers.writeStringToFile(dir + "/done", version);
        }
    }

    /**
     * A null revision is never complete, and a memo hit wins before any disk read. Otherwise the
     * standalone marker is tried first, then done, and only a non-empty regular file counts, so a
     * zero-byte done is treated as missing.
     */
    public static boolean hasCompletedVersion(String cacheDir, String revision, Map<String, CachedRevision> cache) {
        if (revision == null) {
            return false;
        }
        if (cache.containsKey(revision)) {
            return true;
        }
        File revDir = new File(StringUtils.concat(cacheDir, "/", revision));
        File doneFlag = new File(revDir, "done");
        // On a memo miss, this call also records a standalone revision in the memo.
        if (hasStandaloneVersion(cacheDir, revision, cache)) {
            return true;
        }
        else if (doneFlag.exists() && doneFlag.isFile() && doneFlag.length() != 0) {
            // The entry takes the marker's mtime and is flagged as not standalone.
            cache.put(revision, new CachedRevision(doneFlag.lastModified(), false));
            return true;
        }
        else {
            return false;
        }
    }

    public static boolean hasStandaloneVersion(String cacheDir, String revision, Map<String, CachedRevision> cache) {
        // With an entry present, the answer is that entry's flag, not whether a done_standalone
        // file exists. There is no null check here; hasCompletedVersion screens null before
        // calling.
        if (cache.containsKey(revision)) {
            return cache.get(revision).standalone;
        }
        File revDir = new File(StringUtils.concat(cacheDir, "/", revision));
        File doneFlag = new File(revDir, "done_standalone");
        if (doneFlag.exists() && doneFlag.isFile() && doneFlag.length() != 0) {
            cache.put(revision, new CachedRevision(doneFlag.lastModified(), true));
            return true;
        }
        else {
            return false;
        }
    }

    public static void markVersionUsed(String cacheDir, String revision, Map<String, CachedRevision> cache) {
        // Unknown revisions are ignored, and after this check the memo holds an entry, so the get
        // below is non-null.
        if (!hasCompletedVersion(cacheDir, revision, cache)) {
            return;
        }
        // Rewrites the same kind of marker it found, which updates that file's mtime on disk.
        writeDoneMarker(StringUtils.concat(cacheDir, "/", revision), revision, hasStandaloneVersion(cacheDir, revision, cache));
        cache.get(revision).lastUsed = System.currentTimeMillis();
    }

    public static void rebuildExpiredCache(Context context, String path, VersionedCacheCleaner checker) {
        try {
            CoreVersionInfo version = JsViewHelpers.getApkVersionInfo(context);
            // The marker name ties the cache to the installed build. For example, versionCode 12
            // with update time 5000 gives AppVer_12_5000; an APK update changes the name, so the
            // old marker no longer matches.
            File file = new File(path, "AppVer_" + version.version + "_" + version.apkUpdateTime);
            if (file.exists() && file.isFile() && file.length() != 0L) {
                return;
            }
            Log.d("LocalSdkCacheDirs", "Removing expired Core cache:" + path);
            // Old entries go before the new marker is written, so a failure in between leaves no
            // marker and the next call cleans again.
            FileUtils.deleteFileWithChecker(path, new CacheNameFilter(0));
            checker.doClean();
            JsViewHelpers.ensureDirectory(path);
            // The content is never empty, which the existence check above requires.
            JsViewHelpers.writeStringToFile(file.getAbsolutePath(), version.version + "_" + version.apkUpdateTime);
        }
        catch (Exception ex) {
            // Any failure, including reading the APK info, is only logged, and the call returns
            // normally.
            Log.e("LocalSdkCacheDirs", "Error: rebuildExpiredCache check failed,", ex);
        }
    }

    public static ArrayList<String> listVersions(Context context, String cacheDir, VersionedCacheCleaner checker) {
        try {
            File file = new File(cacheDir);
            if (file.exists() && file.isDirectory()) {
                String[] listing = file.list();
                if (listing != null) {
                    ArrayList<String> revisions = new ArrayList();
                    for (final String entry : listing) {
                        // Every name in the root, markers included, is put to the checker, and
                        // only names it accepts are returned.
                        if (checker.hasVersion(context, entry)) {
                            revisions.add(entry);
                        }
                    }
                    // An empty result is reported as null, as is a missing root or an error, so
                    // callers test for null rather than size.
                    return (revisions.size() > 0) ? revisions : null;
                }
            }
            return null;
        }
        catch (Exception ex) {
            Log.e("LocalSdkCacheDirs", "Error: listRevisions failed,", ex);
            return null;
        }
    }

}
