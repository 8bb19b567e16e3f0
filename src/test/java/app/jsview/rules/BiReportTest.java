package app.jsview.rules;

import static org.junit.Assert.assertEquals;

import com.solvetra.jsview.core.JsViewCore;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.BiEndpoint;

@RunWith(RobolectricTestRunner.class)
public class BiReportTest extends AuthorityRig {

    @Test
    public void oneReportPerProcessReachesTheEndpoint() throws Exception {
        String rev = loadCore();
        await(() -> bi.reports.size() == 1);
        JSONObject report = bi.reports.get(0);
        assertEquals("jsviewRun", report.getString("event"));
        assertEquals("jsview", report.getString("app_tag"));
        assertEquals(app.getPackageName(), report.getString("package_name"));
        assertEquals(rev, report.getString("revision"));
        assertEquals(JsViewCore.getCoreVersion(), report.getString("core_version"));
        // The endpoint's decryptPackInfo turns the field back into text, which must equal
        // SystemInfo.packInfoJson(app).
        assertEquals(com.solvetra.jsview.common_tools.SystemInfo.packInfoJson(app), BiEndpoint.decryptPackInfo(report.getString("pack_info")));

        loadCore();
        // The sleep gives a second report time to arrive before the count is checked again.
        Thread.sleep(1500);
        assertEquals(1, bi.reports.size());
    }
}
