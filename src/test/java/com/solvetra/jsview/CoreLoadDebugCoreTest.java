/*
 * Checks that a debug core packaged as an AAR file is unpacked into its own folder and reported as
 * revision 999999. The test writes a zip with the native library under the runtime's ABI and the
 * dex and JS under assets/jsview_core/. It passes the zip with the runtime's downloader to
 * extractDebugCoreFor and waits for onCoreInfoReady.
 */
package com.solvetra.jsview;

import static org.junit.Assert.*;

import app.jsview.rules.JsViewRuntime;

import com.solvetra.jsview.common_tools.SystemInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.CoreUpdateServer;

/** Enters after the check of the host path /data/local/tmp/..., shared by all runs. */
@RunWith(RobolectricTestRunner.class)
public class CoreLoadDebugCoreTest extends CoreLoadRig {

    @Test
    public void debugAarIsUnpackedAsRevision999999() throws Exception {
        // The runtime must be initialised first, because its sdkLoader supplies the downloader.
        JsViewRuntime.INSTANCE.init(app);
        File aar = new File(app.getCacheDir(), "jsview.core-embedded.full.aar");
        String a = "assets/jsview_core/";
        Files.write(aar.toPath(), CoreUpdateServer.zip(new String[]{"jni/" + SystemInfo.getCurrentRuntimeABI()
                + "/libforge.so", a + "dex/jsviewcore.dex", a + "js/jsviewcore/x.js"}, new byte[][]{bytes("so"), bytes("dex"), bytes("js")}));
        List<JsViewCoreSyncer.CoreInfo> got = new CopyOnWriteArrayList<>();

        JsViewCoreSyncer.extractDebugCoreFor(JsViewRuntime.INSTANCE.sdkLoader.getDownloader(), aar,
                new JsViewCoreSyncer.SyncCallback() {
                    public void onCoreInfoReady(JsViewCoreSyncer.CoreInfo info) {
                        got.add(info);
                    }

                    public void onProgress(int max, int now, int total, int done, String info) {
                    }

                    public void onFailed(String msg) {
                    }
                });
        // Only onCoreInfoReady adds to the list; a failure reports nothing, so the test would find
        // the list empty.
        until(() -> !got.isEmpty());

        JsViewCoreSyncer.CoreInfo info = got.get(0);
        assertEquals("999999", info.version);
        // Each directory in the info must hold the file of its kind and the odex folder must
        // exist, all under files/jsview-debug-core/.
        assertTrue(info.dexDir.startsWith(app.getFilesDir() + "/jsview-debug-core/"));
        assertTrue(new File(info.dexDir, "jsviewcore.dex").isFile() && new File(info.forgeDir, "libforge.so").isFile()
                && new File(info.jsDir, "x.js").isFile() && new File(info.odexDir).isDirectory());
    }
}
