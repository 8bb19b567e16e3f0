package com.solvetra.jsview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import app.jsview.rules.JsViewRuntime;

import com.solvetra.jsview.core.JsViewCore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CoreLoadTest {

    /** Records what the SDK reports, in order. */
    static final class Recorder extends JsView.JsViewReadyCallback {
        final List<String> events = new ArrayList<>();

        @Override
        public void onVersionReady(String revision, int state, int suggest) {
            events.add("ready " + revision + " " + state + " " + suggest);
        }

        @Override
        public void onVersionFailed(String revision, String info) {
            events.add("failed " + revision + " " + info);
        }
    }

    @Test
    public void specifiedCoreComesUpThroughTheRuntimeAndItsSlot() {
        Application app = RuntimeEnvironment.getApplication();
        File root = new File(app.getFilesDir(), "given/100_t");
        JsView.setBiServer(null);
        JsView.specificJsViewCoreInfo("100_t", null, new File(root, "odex").getPath(),
                new File(root, "forge").getPath(), new File(root, "v8").getPath(), new File(root, "js").getPath());
        Recorder cb = new Recorder();

        JsView.requestSdk(app, "100_t", 0, cb);
        shadowOf(Looper.getMainLooper()).idle();

        assertNotNull(JsViewRuntime.slotManager.getSlot("100_t"));
        assertEquals("[ready 100_t 3 0]", cb.events.toString());
        assertEquals("100", JsViewCore.getCoreVersion());
    }
}
