package app.jsview.rules;

import static org.junit.Assert.assertNull;

import com.solvetra.jsview.JsView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AuthorityMalformedTest extends AuthorityRig {

    @Test
    public void aReplyThatIsNotJsonAppliesNothing() throws Exception {
        authority.malformed = true;
        JsView view = attach(loadCore());
        // runCheck(1) waits until the server has logged the request, so the asserts run after the
        // bad reply was handled.
        runCheck(1);
        assertNull(noticeOn(view));
        assertNull(core(view).authority);
    }
}
