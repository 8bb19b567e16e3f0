/*
 * Checks that a view attached to an activity gets each connectivity change as an updateNetStatus
 * call, and that it stops getting them once detached. netChange sets an ethernet NetworkInfo as
 * active, broadcasts CONNECTIVITY_ACTION and idles the main looper so the receiver runs. The core
 * is loaded through JsViewJobsTest.loadCore. Recording starts from the size of the call list after
 * attachment, which skips the attach calls.
 */
package com.solvetra.jsview;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.FrameLayout;

import com.solvetra.jsview.core.JsViewCore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/** Net status (a process-level scenario: the connectivity receiver is registered once per process). */
@RunWith(RobolectricTestRunner.class)
public class JsViewNetStatusTest {

    static void netChange(Application app, NetworkInfo.DetailedState state) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The coarse state follows the detailed one, so the reported connected flag is false for
        // DISCONNECTED and true for CONNECTED.
        NetworkInfo info = ShadowNetworkInfo.newInstance(state, ConnectivityManager.TYPE_ETHERNET, 0, true,
                state == NetworkInfo.DetailedState.CONNECTED ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        // Sets the type name directly, so the status is reported as ETHERNET.
        ReflectionHelpers.setField(info, "mTypeName", "ETHERNET");
        shadowOf(cm).setActiveNetworkInfo(info);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void attachedViewGetsEachNetChangeUntilDetached() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String rev = JsViewJobsTest.loadCore(app, false);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        JsView view = new JsView(activity, rev, null);
        activity.setContentView(view);
        shadowOf(Looper.getMainLooper()).idle();
        JsViewCore core = (JsViewCore) view.getChildAt(0);
        int from = core.calls.size();

        netChange(app, NetworkInfo.DetailedState.DISCONNECTED);
        netChange(app, NetworkInfo.DetailedState.CONNECTED);
        // Replacing the content view detaches the JsView, so the change after this must not reach
        // its core.
        activity.setContentView(new FrameLayout(activity));
        netChange(app, NetworkInfo.DetailedState.DISCONNECTED);

        // Two entries only: the disconnect after detaching was not delivered.
        assertEquals("[updateNetStatus ETHERNET false, updateNetStatus ETHERNET true]",
                core.calls.subList(from, core.calls.size()).toString());
    }
}
