/*
 * Drives the loader service through a LoaderClient bound to its binder. It checks a synchronous
 * echo command and a command that fires a global event. It also checks idle shutdown: after the
 * last unbind a stop is due in 60 s, but commands sent just before then keep the service alive, so
 * it is seen stopped only after further idling. A second test checks that a boot-completed
 * broadcast starts the service with the loader action and the app's package.
 */
package com.solvetra.jsview;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.solvetra.jsview.loader.LoaderService;
import com.solvetra.jsview.loader.client.LoaderClient;
import com.solvetra.jsview.loader.intf.ParamsBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.LoaderHost;

@RunWith(RobolectricTestRunner.class)
public class LoaderServiceTest extends CoreLoadRig {
    @Test
    public void commandsKeepItAliveThenItStopsWhenIdle() throws Exception {
        Intent intent = new Intent(LoaderHost.ACTION).setPackage(app.getPackageName());
        LoaderClient client = new LoaderClient(app);
        // The client talks straight to the binder returned by onBind; no service connection is
        // made.
        client.setIBinder(service.onBind(intent));
        List<String> seen = new CopyOnWriteArrayList<>();
        client.setGlobalEventListener((event, details) -> seen.add(event + " " + details.getString("0")));

        LoaderClient.AckInfo ack = client.syncCall("testCommand", ParamsBuilder.build("ping"));
        // Status 0, with the echoed argument under key 0.
        assertEquals("0 Bundle[{0=ping, 1=msg0, 2=1.0}]", ack.status + " " + ack.data);
        assertEquals(0, client.syncCall("testCommandRequestEvent", ParamsBuilder.build("Hi", "there")).status);
        // The event arrives on the listener asynchronously, so the test waits for it.
        until(() -> !seen.isEmpty());
        assertEquals("[Hi there]", seen.toString());

        service.onUnbind(intent); // last client gone: stop due in 60 s
        // 59 s leaves the stop just short of its due time when the commands below arrive.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        List<Integer> acks = new CopyOnWriteArrayList<>();
        client.asyncCall("HoldService", ParamsBuilder.build(2000), a -> acks.add(a.status));
        client.asyncCall("WaitServiceIdle", null, a -> acks.add(a.status));
        until(() -> acks.size() == 2);
        // Both commands are acknowledged with status 0.
        assertEquals("[0, 0]", acks.toString());
        assertNull(shadowOf(app).getNextStoppedService()); // past its first due time

        Intent stopped = null;
        // Up to ten steps of 30 s each, five minutes of looper time in all, for the deferred stop
        // to happen.
        for (int i = 0; i < 10 && stopped == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
            stopped = shadowOf(app).getNextStoppedService();
        }
        assertEquals(LoaderService.class.getName(), stopped.getComponent().getClassName());
    }

    @Test
    public void bootStartsTheLoaderService() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(LoaderHost.ACTION + " " + app.getPackageName(), started.getAction() + " " + started.getPackage());
    }
}
