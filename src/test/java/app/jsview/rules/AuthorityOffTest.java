/*
 * Turns on intranet mode before loading a core and lets far more than the check delay pass. It
 * then checks that the rules are loaded and force-cleared, that neither the authority server nor
 * the BI endpoint got a request, and that the core holds no authority state.
 */
package app.jsview.rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.solvetra.jsview.JsView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AuthorityOffTest extends AuthorityRig {

    /** The code's own intranet switch: no remote check and no BI report (the servers are up and unasked). */
    @Test
    public void intranetModeMakesNoRemoteCheckAndNoReport() throws Exception {
        JsView.enableIntraNetMode();
        JsView view = attach(loadCore());
        // 60 s of looper time is well past the 36 s at which a check would start, so a request
        // count of zero is not just a check still waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ArrayUtils.loaded);
        assertTrue(JsViewRuntime.INSTANCE.ruleManager.forceClear);
        assertEquals(0, authority.bodies.size());
        assertEquals(0, bi.reports.size());
        assertNull(core(view).authority);
    }
}
