/*
 * Checks NetworkHelper as a launched MainActivity drives it, with the Robolectric
 * ConnectivityManager shadow as the shared switch. With no active network the queued version check
 * sends nothing. Restoring the network and broadcasting a connectivity change lets the check fetch
 * jsv-info.json and fires the listener once. After the activity is destroyed, a further broadcast
 * leaves the count unchanged.
 */
package com.pelravo.js_view_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.pelravo.chmarket.AppRig;
import com.pelravo.chmarket.MainActivity;
import com.pelravo.js_view_app.util.NetworkHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicInteger;

/** NetworkHelper as MainActivity runs it: queued work waits for the network, changes are heard. */
@RunWith(RobolectricTestRunner.class)
public class NetworkHelperTest extends AppRig {
    @Test
    public void queuedWorkRunsOnceConnectedAndTheListenerHearsChanges() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = cm.getActiveNetworkInfo();
        // Keeps the real active network to restore later, then clears it so the helper starts out
        // disconnected.
        shadowOf(cm).setActiveNetworkInfo(null);
        AtomicInteger heard = new AtomicInteger();
        NetworkHelper net = NetworkHelper.getInstance();
        net.setListener(heard::incrementAndGet);

        MainActivity activity = launch(); // starts the helper; the version check is queued
        // A condition that never holds makes the wait run to its bound, which gives queued work
        // time to act.
        until(() -> false, 10);
        assertFalse(net.isConnected(activity));
        assertTrue(host.requests.isEmpty());

        shadowOf(cm).setActiveNetworkInfo(wifi);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        until(() -> host.requests.contains("/" + APP + "/jsv-info.json"));
        assertTrue(net.isConnected(activity));
        // Only one change was broadcast while the listener was set, so it was called exactly once.
        assertEquals(1, heard.get());

        controller.pause().stop().destroy(); // stops the helper: no more changes are heard
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        until(() -> false, 5);
        assertEquals(1, heard.get());
    }
}
