/*
 * Checks a core given by local paths through specificJsViewCoreInfo. Requesting it succeeds with
 * state 3 and no server traffic. The runtime's slot manager then holds a slot for it, and the core
 * reports 100, the numeric part of 100_t, as its version. It also checks that a task queued with
 * whenReady runs at once when specifyCore is called on that slot.
 */
package com.solvetra.jsview;

import static org.junit.Assert.*;

import app.jsview.rules.JsViewRuntime;

import com.solvetra.jsview.core.JsViewCore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class CoreLoadTest extends CoreLoadRig {

    @Test
    public void specifiedCoreComesUpThroughTheRuntimeAndItsSlot() throws Exception {
        File root = new File(app.getFilesDir(), "given/100_t");
        JsView.specificJsViewCoreInfo("100_t", null, new File(root, "odex").getPath(),
                new File(root, "forge").getPath(), new File(root, "v8").getPath(), new File(root, "js").getPath());

        assertEquals("[ready 100_t 3 0]", request("100_t").events.toString());

        assertNotNull(JsViewRuntime.slotManager.getSlot("100_t"));
        assertEquals("100", JsViewCore.getCoreVersion());
        assertEquals(0, server.requests.size());

        // a task queued on a slot before its core is specified runs when it is
        CoreSlot slot = JsViewRuntime.slotManager.createSlot("101_t");
        StringBuilder ran = new StringBuilder();
        slot.whenReady(() -> ran.append("ran"));
        slot.specifyCore("101_t", null, null, null, null, null);
        assertEquals("ran", ran.toString());
    }
}
