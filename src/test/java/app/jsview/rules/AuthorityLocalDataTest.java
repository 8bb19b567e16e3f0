/*
 * Feeds local authority data through JsView.setLocalAuthorityData and checks both outcomes.
 * Encoded data that lists the package with no allowed signature gives a refusal notice, keeps the
 * rules and returns the package's extra info. A string not in the encoding ends in a debug-only
 * notice.
 */
package app.jsview.rules;

import static org.junit.Assert.assertEquals;

import com.solvetra.jsview.JsView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.AuthorityServer;

@RunWith(RobolectricTestRunner.class)
public class AuthorityLocalDataTest extends AuthorityRig {

    @Test
    public void localDataThatRefusesOrDoesNotDecodeEndsInANotice() throws Exception {
        String rev = loadCore();
        JsView view = attach(rev);
        // listed, but with no allowed signature: a refusal that keeps the package's extra info
        String extra = "{\"channel\":\"tv\"}";
        JsView.setLocalAuthorityData(AuthorityServer.encode("{\"msg\":\"Refused locally\",\"rules\":[\"r1\"],"
                + "\"packages\":[{\"package_name\":\"" + app.getPackageName() + "\",\"js_extra\":"
                + JSONObject.quote(extra) + "}]}"));
        loadCore(); // the data is handed on at the next requestSdk
        await(() -> "Refused locally".equals(noticeOn(view)));
        assertEquals("failed", core(view).authority);
        // The rules array from the data is kept on the core and compared as its JSON text.
        assertEquals("[\"r1\"]", core(view).authorityRules.toString());
        // The js_extra string comes back from getPackageAuthExtraInfo equal to the text that was
        // quoted into the data.
        assertEquals(extra, JsView.getPackageAuthExtraInfo());

        // A fresh view on the same revision, so the second data set is judged on a view without
        // the first notice.
        JsView other = attach(rev);
        JsView.setLocalAuthorityData("not the protocol's encoding");
        loadCore();
        await(() -> "Only for debug".equals(noticeOn(other)));
        assertEquals("failed", core(other).authority);
    }
}
