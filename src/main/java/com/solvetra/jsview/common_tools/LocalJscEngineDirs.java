/*
 * Manages per-revision JS engine library directories under the app's files dir, using
 * LocalSdkCacheDirs for markers and a static completion memo kept apart from the core cache's. A
 * revision's libs dir is either a link into another store, made by linkDirs, or a real directory
 * filled here, made by createDirs. createDoneFile then marks the revision complete. Each
 * hasRevision call first checks that the cache belongs to the installed APK build before looking
 * the revision up.
 */
package com.solvetra.jsview.common_tools;

import android.content.Context;

import app.jsview.internal.JsViewHelpers;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/** The app-side cache of JS engine (v8) libs: files/<root>/<version>/ with the marker and libs/. */
public final class LocalJscEngineDirs extends LocalSdkCacheDirs {
    private static final String ROOT_DIR_NAME = "jsview-jsc-cache";
    /**
     * A separate map from the core cache memo, so clearing one leaves the other intact.
     */
    private static final Map<String, CachedRevision> memo = new HashMap<>();

    private final String versionDir;
    private final String version;

    public LocalJscEngineDirs(Context context, String version) {
        this.version = version;
        this.versionDir = rootOf(context) + "/" + version;
    }

    private static String rootOf(Context context) {
        return new File(context.getFilesDir(), ROOT_DIR_NAME).getAbsolutePath();
    }

    public static String getRootDirName() {
        return ROOT_DIR_NAME;
    }

    /** Wipes this cache after an APK change, then looks the revision up. */
    public static boolean hasRevision(Context context, String version) {
        // Runs on every call, before the memo lock is taken; when the AppVer_ marker for the
        // installed build is present it returns at once.
        rebuildExpiredCache(context, rootOf(context), new VersionedCacheCleaner(context, 2));
        synchronized (memo) {
            return hasCompletedVersion(rootOf(context), version, memo);
        }
    }

    public void linkDirs(String libsDir) {
        ensureParentDir(getDir());
        linkDirectory(libsDir, getDir());
    }

    /** Makes libs/ as a real dir, emptied first when clean. */
    public void createDirs(boolean clean) {
        if (clean) {
            // Without clean, files already in libs/ stay, and ensureDirectory only makes sure the
            // dir exists.
            JsViewHelpers.deleteRecursively(getDir());
        }
        JsViewHelpers.ensureDirectory(getDir());
    }

    public String getDir() {
        return versionDir + "/libs";
    }

    public void createDoneFile(boolean standalone) {
        JsViewHelpers.ensureDirectory(versionDir);
        writeDoneMarker(versionDir, version, standalone);
    }

    /** After an APK change: drop every cached engine revision. */
    public static void removeAllRevisions(Context context) {
        String root = rootOf(context);
        String[] names = new File(root).list(new CacheFileFilter(0));
        if (names != null) {
            for (String name : names) {
                JsViewHelpers.deleteRecursively(root + "/" + name);
            }
        }
        synchronized (memo) {
            // Cleared after the deletion so that later lookups go back to disk and find nothing.
            memo.clear();
        }
    }

    public static boolean hasVersion(Context own, Context context, String name) {
        synchronized (memo) {
            return hasCompletedVersion(rootOf(own), name, memo);
        }
    }
}
