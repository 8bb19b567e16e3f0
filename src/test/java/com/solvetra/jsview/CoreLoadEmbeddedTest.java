package com.solvetra.jsview;

import static org.junit.Assert.*;

import com.solvetra.jsview.CoreEmbedded.EmbeddedSdk;
import com.solvetra.jsview.core.JsViewCore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CoreLoadEmbeddedTest extends CoreLoadRig {

    @Test
    public void embeddedCoreIsTheDefaultAndLoadsWithoutServer() throws Exception {
        EmbeddedSdk.embed("1700", 79);

        assertEquals("[ready 1700 3 0]", request(null).events.toString());

        assertEquals("1700 1700 true", JsViewCore.getCoreVersion() + " " + JsView.getDefaultRevision() + " "
                + JsView.listValidRevisions(app).contains("1700"));
        assertTrue(JsView.isRevisionReady("1700") && server.requests.isEmpty());
    }
}
