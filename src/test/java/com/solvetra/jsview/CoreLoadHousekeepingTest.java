/*
 * Checks the cache housekeeping that runs around a core request. A revision directory whose done
 * marker was last touched ten days ago, inside a cache dated twenty days back, must be removed
 * once another revision is requested and loaded, and that load must be stamped into shared
 * preferences as a JSON array entry holding CV and T. A changed APK update time then makes the
 * cached revision count as not downloaded and removes its directory.
 */
package com.solvetra.jsview;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import app.jsview.internal.JsViewHelpers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class CoreLoadHousekeepingTest extends CoreLoadRig {
    @Test
    public void useIsStampedOldRevisionsExpireAndAnApkChangeWipes() throws Exception {
        long now = System.currentTimeMillis();
        serve("1600");
        assertFalse(JsView.isVersionDownloaded(app, "1601"));
        // a cache made 20 days ago with a revision last used 10 days ago
        File cache = new File(app.getFilesDir(), "jsview-core-cache");
        cache.listFiles()[0].setLastModified(now - 20 * DAY);
        File old = new File(cache, "1601"), done = new File(old, "done");
        old.mkdirs();
        Files.write(done.toPath(), bytes("1601"));
        done.setLastModified(now - 10 * DAY);
        assertTrue(JsView.isVersionDownloaded(app, "1601"));

        assertEquals("[ready 1600 3 0]", request("1600").events.toString());
        // Both the removal and the timestamp write may finish after the ready callback, so the
        // test waits for both before asserting.
        until(() -> !old.exists() && !prefs().isEmpty());

        assertFalse(old.exists());
        assertTrue(JsView.isVersionDownloaded(app, "1600"));
        org.json.JSONObject used = new org.json.JSONArray(prefs()).getJSONObject(0);
        // T must be at least the time read before the request, which shows the stamp was written
        // by this run.
        assertTrue(used.get("CV").equals("1600_release_build") && used.getLong("T") >= now);

        // a new APK, read afresh by its new process
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).lastUpdateTime = now;
        // Clearing the cached APK info makes the next query read the package info again, as a new
        // process would.
        JsViewHelpers.apkVersionInfo = null;
        assertFalse(JsView.isVersionDownloaded(app, "1600"));
        assertFalse(new File(cache, "1600").exists());
    }

    /**
     * Returns the empty string when no list was stored yet, which is what the wait above tests
     * against.
     */
    String prefs() {
        return app.getSharedPreferences("CoreUseTimeStampInfo", 0).getString("list", "");
    }
}
