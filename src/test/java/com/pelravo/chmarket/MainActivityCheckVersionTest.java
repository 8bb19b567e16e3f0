package com.pelravo.chmarket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelravo.js_view_app.localization.LocalBundleRepository;
import com.solvetra.jsview.TagRunnable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 5: runCheckVersion (TagRunnable kind 2) refreshes the start app's offline copy. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityCheckVersionTest extends AppRig {
    @Test
    public void checkVersionTakesANewVersionThenFindsNothingToUpdate() throws Exception {
        MainActivity activity = launch(); // the launch queues the first check: copy 1.0.0
        until(() -> log("MainActivity").contains("updated to 1.0.0") && engine(appUrl) != null);

        host.publish(APP, "1.0.1", "1234", KEY, "index.html", "<p>home 2</p>");
        new TagRunnable(2, activity).run();
        until(() -> log("MainActivity").contains("updated to 1.0.1"));
        new TagRunnable(2, activity).run();
        until(() -> log("MainActivity").contains("is up to date"));

        String log = log("MainActivity");
        assertTrue(log, log.contains("checkVersion: " + APP + " updated to 1.0.1"));
        assertTrue(log, log.contains("checkVersion: " + APP + " is up to date"));
        assertEquals("1.0.1", new LocalBundleRepository(app, APP).index.currentVersion);
    }
}
