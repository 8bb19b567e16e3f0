package app.jsview.rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.solvetra.jsview.JsView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.AuthorityServer;

@RunWith(RobolectricTestRunner.class)
public class AuthorityCheckTest extends AuthorityRig {

    @Test
    public void refusalReachesEveryViewAndAThrottledCheckSendsNothing() throws Exception {
        String rev = loadCore();
        JsView first = attach(rev);
        JsView gone = attach(rev);
        RuleManager manager = JsViewRuntime.INSTANCE.ruleManager;
        ((android.view.ViewGroup) gone.getParent()).removeView(gone);
        assertEquals(1, manager.overlays.size());
        assertSame(first, ((OverlayHolder) manager.overlays.get(0)).jsView);

        runCheck(1);
        await(() -> "failed".equals(core(first).authority));
        assertEquals(AuthorityServer.REFUSAL, noticeOn(first));
        JSONObject request = new JSONObject(authority.request(0));
        assertEquals(app.getPackageName(), request.getString("package_name"));
        assertEquals("2796", request.getString("sdk_ver"));

        // A view attached after the failure shows the stored refusal straight away.
        JsView later = attach(rev);
        assertEquals(AuthorityServer.REFUSAL, noticeOn(later));
        assertEquals("failed", core(later).authority);

        // a second check inside the 180 s gap goes no further than the throttle
        new RetryTask(manager, 0, 1).run();
        // The sleep lets a worker thread post its result and the idle runs it. A body count still
        // at one shows the throttle stopped the second check.
        Thread.sleep(1000);
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(1, authority.bodies.size());
    }
}
