/*
 * Runs the version check twice after launch. The first run follows the publishing of 1.0.1 tied to
 * a newly added core 1235, and must update the stored copy and reload the root item on range 1235.
 * The second run must find the copy up to date. Results are read from MainActivity's log and the
 * local bundle index.
 */
package com.pelravo.chmarket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelravo.js_view_app.localization.LocalBundleRepository;
import com.solvetra.jsview.TagRunnable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** MainActivity.runCheckVersion (TagRunnable kind 2) refreshes the start app's offline copy. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityCheckVersionTest extends AppRig {
    @Test
    public void checkVersionTakesANewVersionThenFindsNothingToUpdate() throws Exception {
        MainActivity activity = launch(); // the launch queues the first check: copy 1.0.0
        // Waiting for both the stored 1.0.0 and the opened app keeps the first check from
        // overlapping the next one.
        until(() -> log("MainActivity").contains("updated to 1.0.0") && engine(appUrl) != null);

        // 1.0.1 comes with another core: the copy's old range does not hold it back
        cores.addCore("1235_release_build", 77, b("dex 2"), b("forge 2"), b("js 2"));
        host.publish(APP, "1.0.1", "1235", KEY, "index.html", "<p>home 2</p>");
        new TagRunnable(2, activity).run();
        until(() -> log("MainActivity").contains("updated to 1.0.1"));
        // Waits until the root item has reloaded on the new core's range, not just until the copy
        // was saved.
        until(() -> parent().getRootItem().mLoaded && "1235".equals(parent().getRootItem().mCurrentParams.getCoreVersionRange()));
        assertEquals("1235", parent().getRootItem().mCurrentParams.getCoreVersionRange());
        // The host still has 1.0.1, so this run finds nothing newer.
        new TagRunnable(2, activity).run();
        until(() -> log("MainActivity").contains("is up to date"));

        String log = log("MainActivity");
        assertTrue(log, log.contains("checkVersion: " + APP + " updated to 1.0.1"));
        assertTrue(log, log.contains("checkVersion: " + APP + " is up to date"));
        // The stored index must agree with the log about the current version.
        assertEquals("1.0.1", new LocalBundleRepository(app, APP).index.currentVersion);
    }
}
