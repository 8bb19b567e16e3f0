/*
 * Keeps per-revision core directories under the app's files dir, and a static memo of which
 * revisions are complete that every instance shares. Static queries use LocalSdkCacheDirs to find
 * completion markers and fill the memo. Instances build one revision's tree, either by linking
 * dex, odex, forge and v8 to other stores or by writing into them. The marker should come last,
 * because hasRevision reports a revision complete as soon as a non-empty done or done_standalone
 * file exists. Unlike the engine cache, hasRevision here does not check the APK first;
 * removeForApkChanged does that on request.
 */
package com.solvetra.jsview.common_tools;

import android.content.Context;

import app.jsview.internal.JsViewHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The app-side cache of core revisions: files/<root>/<version>/ holds the done marker and the
 * dex, odex, forge and v8 dirs (links into the loader's store, or real dirs for an embedded core).
 */
public final class LocalCoreDirs extends LocalSdkCacheDirs {
    private static final String ROOT_DIR_NAME = "jsview-core-cache";
    /**
     * Maps a revision name to its CachedRevision, and every access in this class holds
     * synchronized(memo). A hit counts as complete without looking at disk, so anything that
     * deletes a revision directory must also drop its entry here.
     */
    private static final Map<String, CachedRevision> memo = new HashMap<>();

    private final String versionDir;
    private final String version;

    public LocalCoreDirs(Context context, String version) {
        this.version = version;
        // For example, version "r7" gives <filesDir>/jsview-core-cache/r7; nothing is created on
        // disk yet.
        this.versionDir = rootOf(context) + "/" + version;
    }

    private static String rootOf(Context context) {
        return new File(context.getFilesDir(), ROOT_DIR_NAME).getAbsolutePath();
    }

    public static String getRootDirName() {
        return ROOT_DIR_NAME;
    }

    public static void removeForApkChanged(Context context) {
        // The cleaner is handed to rebuildExpiredCache, which uses it only when the AppVer_ marker
        // for the installed build is missing.
        rebuildExpiredCache(context, rootOf(context), new VersionedCacheCleaner(context, 0));
    }

    public static boolean hasRevision(Context context, String version) {
        synchronized (memo) {
            return hasCompletedVersion(rootOf(context), version, memo);
        }
    }

    /** Cached revisions, or null when there is none. */
    public static ArrayList<String> listRevisions(Context context) {
        return listVersions(context, rootOf(context), new VersionedCacheCleaner(context, 1));
    }

    public static long getAccessTime(Context context, String version) {
        synchronized (memo) {
            if (!hasCompletedVersion(rootOf(context), version, memo)) {
                return 0;
            }
            // The entry is present at this point because hasCompletedVersion returned true, which
            // means either an earlier memo hit or that it just put one.
            return memo.get(version).lastUsed;
        }
    }

    /** Mtime of the AppVer_* marker, 0 when there is none. */
    public static long getApkUpdateTimeStampTime(Context context) {
        File[] markers = new File(rootOf(context)).listFiles(new CacheFileFilter(1));
        if (markers == null || markers.length == 0) {
            return 0;
        }
        // listFiles has no defined order, so if several markers exist the one read is whichever is
        // listed first.
        return markers[0].lastModified();
    }

    public static void cleanExpireCache(Context context, String version) {
        // Deleting the directory is not enough, because hasRevision would keep answering true from
        // the memo until the entry is removed below.
        JsViewHelpers.deleteRecursively(rootOf(context) + "/" + version);
        synchronized (memo) {
            memo.remove(version);
        }
    }

    public void linkDirs(String dexDir, String odexDir, String forgeDir) {
        // Each link is preceded by creating its parent, the version dir, and after the first call
        // the others find it already there. A source that is neither a directory nor a symlink is
        // only logged; the remaining links still go ahead.
        ensureParentDir(getDexDir());
        linkDirectory(dexDir, getDexDir());
        ensureParentDir(getOdexDir());
        linkDirectory(odexDir, getOdexDir());
        ensureParentDir(getForgeLibsDir());
        linkDirectory(forgeDir, getForgeLibsDir());
    }

    public void linkV8CacheDir(LocalJscEngineDirs jscDirs) {
        // Points v8 at the libs dir of the given engine revision, so the engine files live in that
        // cache's tree rather than in this one.
        linkDirectory(jscDirs.getDir(), getV8LibsDir());
    }

    public void createDoneFile(boolean standalone) {
        JsViewHelpers.ensureDirectory(versionDir);
        // The marker holds the version string; once it is written, hasRevision reports this
        // revision complete.
        writeDoneMarker(versionDir, version, standalone);
    }

    public String getDexDir() {
        return versionDir + "/dex";
    }

    public String getOdexDir() {
        return versionDir + "/odex";
    }

    public String getForgeLibsDir() {
        return versionDir + "/forge";
    }

    public String getV8LibsDir() {
        return versionDir + "/v8";
    }

    /** The reply has no js dir: js is the sibling of the (linked) dex dir. */
    public String getJsDir() {
        return getDexDir() + "/../js/jsviewcore/";
    }

    public void updateAccessTime() {
        synchronized (memo) {
            // The parent of versionDir is the cache root. markVersionUsed ignores a revision
            // without a marker; otherwise it rewrites the marker, which moves its mtime to now,
            // and stamps lastUsed in the memo.
            markVersionUsed(new File(versionDir).getParent(), version, memo);
        }
    }

    /** Revision entries: everything but the AppVer_* markers. */
    public static boolean isRevisionEntry(File dir, String name) {
        return !name.startsWith("AppVer_");
    }

    public static boolean isAppVerMarker(File dir, String name) {
        return name.startsWith("AppVer_");
    }

    /** After an APK change: drop every cached revision. */
    public static void removeAllRevisions(Context context) {
        String root = rootOf(context);
        String[] names = new File(root).list(new CacheFileFilter(0));
        if (names != null) {
            for (String name : names) {
                JsViewHelpers.deleteRecursively(root + "/" + name);
            }
        }
        synchronized (memo) {
            memo.clear();
        }
    }

    public static boolean hasVersion(Context own, Context context, String name) {
        // Only own decides which cache root is read.
        return hasRevision(own, name);
    }
}
