/*
 * Drives the loader's core store through RequestRemoteJsvCoreV4 for revisions 1800 to 1805, the
 * last on behalf of another package. The reply to that package carries a content URI base and file
 * names, and the forge payload can be read through them. A file of the app outside the store is
 * refused. After the store's AppVer_ entries are backdated and uptime passes five minutes,
 * UpdateCoreUseTimeStamp removes 1800 but keeps 1801, though both have been unused for more than
 * ten days. Lists that are not JSON arrays are still answered.
 */
package com.solvetra.jsview;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.solvetra.jsview.common_tools.SystemInfo;
import com.solvetra.jsview.loader.client.LoaderClient;
import com.solvetra.jsview.loader.coreupdater.CoreUpdater;
import com.solvetra.jsview.loader.intf.ParamsBuilder;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileNotFoundException;
import java.time.Duration;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class LoaderStoreTest extends CoreLoadRig {

    @Test
    public void storeSharesFilesAndDropsOldCoresAboveItsMinimum() throws Exception {
        LoaderClient client = new LoaderClient(app);
        client.setIBinder(service.onBind(new Intent(standin.LoaderHost.ACTION).setPackage(app.getPackageName())));
        String headers = new JSONObject().put("cpuAbi", SystemInfo.getCurrentRuntimeABI()).toString();
        List<LoaderClient.AckInfo> acks = new CopyOnWriteArrayList<>();
        JSONArray revs = new JSONArray(), times = new JSONArray();
        long now = System.currentTimeMillis();
        for (int i = 0; i < 6; i++) {
            serve("180" + i);
            revs.put("180" + i);
            // Worked values: i = 0 gives 12 days ago, i = 1 gives 11 days, and i = 2 to 5 give 1
            // day.
            times.put(now - (i < 2 ? 12 - i : 1) * DAY); // 1800, 1801 unused > 10 days
            client.asyncCall("RequestRemoteJsvCoreV4", ParamsBuilder.build("180" + i,
                    i < 5 ? app.getPackageName() : "other.app", server.updateUrl(), headers), acks::add);
        }
        until(() -> acks.size() == 6);
        Bundle shared = null; // the reply to the other package
        for (LoaderClient.AckInfo a : acks) {
            // Keeps the last successful reply whose key 1 is true.
            shared = a.status == 0 && a.data.getBoolean("1") ? a.data : shared;
        }
        // Key 10 lists the shared files as bundles with a name, and key 9 is the URI base they are
        // read under.
        String name = ((Bundle) shared.getParcelableArrayList("10").get(0)).getString("name");
        // the provider as the manifest registers it; left open: its close needs java.io opened to Robolectric
        assertArrayEquals(bytes("forge 1800"), app.getContentResolver()
                .openInputStream(Uri.parse(shared.getString("9") + "/" + name)).readAllBytes());
        // a file of the app's own outside the store is not handed out
        File own = new File(app.getFilesDir(), "own.txt");
        java.nio.file.Files.write(own.toPath(), bytes("own"));
        // The URI names the app's own file by path under the .shareJsvFile authority, and opening
        // it must fail.
        assertThrows(FileNotFoundException.class, () -> app.getContentResolver()
                .openInputStream(Uri.parse("content://" + app.getPackageName() + ".shareJsvFile" + own)));

        // a store made a month ago, and more than five minutes of uptime
        File store = new File(app.getApplicationInfo().dataDir, "jsview-coreupdater");
        for (File f : store.listFiles((d, n) -> n.startsWith("AppVer_"))) {
            // Backdates every AppVer_ entry by 30 days.
            f.setLastModified(now - 30 * DAY);
        }
        // Six minutes of looper time takes uptime past the five-minute mark.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(6));
        client.asyncCall("UpdateCoreUseTimeStamp", ParamsBuilder.build(revs.toString(), times.toString()), acks::add);
        until(() -> acks.size() == 7);

        Set<?> left = CoreUpdater.getInstance().getCoreVerSet(app);
        // 1800 must be gone both from the version set and from disk, while 1801 remains.
        assertFalse(left.contains("1800_release_build") || new File(store, "1800_release_build").exists());
        assertTrue(left.contains("1801_release_build"));

        // lists that are not JSON arrays update no record, and the call is still answered
        client.asyncCall("UpdateCoreUseTimeStamp", ParamsBuilder.build("", ""), acks::add);
        until(() -> acks.size() == 8);
        assertEquals(8, acks.size());
    }
}
