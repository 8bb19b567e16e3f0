package app.jsview.rules;

import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.solvetra.jsview.JsView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AuthorityDownTest extends AuthorityRig {

    @Test
    public void noAnswerAppliesNothing() throws Exception {
        authority.stop();
        JsView view = attach(loadCore());
        // 36 s of looper time reaches the delayed check, the same delay runCheck uses. The sleep
        // lets the failing request's thread finish before the last idle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(36));
        Thread.sleep(2000);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(noticeOn(view));
        assertNull(core(view).authority);
    }
}
