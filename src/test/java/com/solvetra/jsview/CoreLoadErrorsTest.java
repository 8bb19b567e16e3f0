package com.solvetra.jsview;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** One process: a view and the null revision come before any slot. */
@RunWith(RobolectricTestRunner.class)
public class CoreLoadErrorsTest extends CoreLoadRig {

    @Test
    public void eachFailureEndsInTheCodesOwnMessage() throws Exception {
        try {
            new JsView(app, "1500", null);
            fail();
        } catch (RuntimeException e) {
            assertEquals("Need request SDK before new JsView() of core=1500", e.getMessage());
        }
        assertEquals("[failed null No SetVersion & No DefaultCore]", request(null).events.toString());

        // unknown revision: only its config is asked for
        assertEquals("[failed 1500 SyncRemoteFail]", request("1500").events.toString());
        assertEquals(1, server.requests.size());

        // bad MD5: fetched, not kept
        serve("1501");
        server.breakMd5("1501_release_build");
        assertEquals("[failed 1501 SyncRemoteFail]", request("1501").events.toString());
        assertTrue(server.requests.get(3).startsWith("GET /core/1501_release_build.zip"));
        assertFalse(JsView.isVersionDownloaded(app, "1501"));

        // the server is down
        serve("1502");
        server.stop();
        assertEquals("[failed 1502 SyncRemoteFail]", request("1502").events.toString());
        assertEquals(4, server.requests.size());
    }
}
