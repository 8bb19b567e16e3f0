/*
 * Takes one revision from the update server through download and load. Before the request every
 * query reports nothing. After it, the callback reports ready with state 3, exactly three server
 * requests were made, and the status queries report the revision as downloaded, ready, loaded,
 * valid and still not the default. Repeating the request through the deprecated
 * configEngineVersion and requestSdk form is answered from cache without a new request. The
 * deprecated form that takes a revision downloads that revision.
 */
package com.solvetra.jsview;

import static org.junit.Assert.*;

import com.solvetra.jsview.core.JsViewCore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CoreLoadRequestTest extends CoreLoadRig {

    @Test
    public void serverRevisionIsDownloadedLoadedThenServedFromCache() throws Exception {
        serve("1234");
        assertEquals("false false false null null", queries());

        Rec cb = request("1234");

        assertEquals("[ready 1234 3 0]", cb.events.toString());
        assertTrue(cb.progress > 0);
        assertEquals(3, server.requests.size());
        assertEquals("1234", JsViewCore.getCoreVersion());
        assertEquals("true true true [1234] null", queries());

        // deprecated form: no second download
        JsView.configEngineVersion("1234", null);
        Rec again = new Rec();
        JsView.requestSdk(app, 0, again);
        until(() -> !again.events.isEmpty());
        assertEquals("[ready 1234 3 0]", again.events.toString());
        assertEquals(3, server.requests.size());
        // the deprecated form with a revision asks for that revision
        serve("1235");
        JsView.requestSdk(app, "1235", 0);
        until(() -> JsView.isVersionDownloaded(app, "1235"));
        assertTrue(JsView.isVersionDownloaded(app, "1235"));
    }

    String queries() {
        return JsView.isVersionDownloaded(app, "1234") + " " + JsView.isRevisionReady("1234") + " "
                + JsView.isVersionLoaded(app, "1234") + " " + JsView.listValidRevisions(app) + " " + JsView.getDefaultRevision();
    }
}
