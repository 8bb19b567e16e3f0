/*
 * Checks that an embedded core becomes the default revision and loads with no request to the
 * update server, and that a failed extraction fails only that one request.
 */
package com.solvetra.jsview;

import static org.junit.Assert.*;

import com.solvetra.jsview.CoreEmbedded.EmbeddedSdk;
import com.solvetra.jsview.common_tools.LocalCoreDirs;
import com.solvetra.jsview.core.JsViewCore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class CoreLoadEmbeddedTest extends CoreLoadRig {

    @Test
    public void embeddedCoreIsTheDefaultAndLoadsWithoutServer() throws Exception {
        EmbeddedSdk.embed("1700", 79);
        // an extraction that fails (a file stands where the core's folder goes) fails the request,
        // and the next one goes on
        JsView.listValidRevisions(app);
        // A plain file where the revision's folder goes makes extraction fail; deleting it lets
        // the next request succeed.
        File blocked = new File(app.getFilesDir(), LocalCoreDirs.getRootDirName() + "/1700");
        blocked.createNewFile();
        assertEquals("[failed 1700 LoadEmbeddedFailed]", request(null).events.toString());
        blocked.delete();

        assertEquals("[ready 1700 3 0]", request(null).events.toString());

        assertEquals("1700 1700 true", JsViewCore.getCoreVersion() + " " + JsView.getDefaultRevision() + " "
                + JsView.listValidRevisions(app).contains("1700"));
        // The core update server never received a request.
        assertTrue(JsView.isRevisionReady("1700") && server.requests.isEmpty());
    }
}
