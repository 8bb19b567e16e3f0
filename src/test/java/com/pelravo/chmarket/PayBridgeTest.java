/*
 * Opens a page in a JSViewItem through BridgeRig and registers jAccountPayBridge on the mini app
 * as soon as it is created. The bridge's methods are then called the way page script would call
 * them. Async methods get a recording promise as their last argument, and their settled results
 * are compared with JSON from json(); sync methods return straight from callJs. StubAccountPay's
 * static call log, paid switch and installed switch show what reached the plug-in and flip
 * outcomes.
 */
package com.pelravo.chmarket;
import static com.pelravo.js_view_app.bridge.BridgeRig.core;
import static org.junit.Assert.*;
import com.pelravo.js_view_app.MiniApp;
import com.pelravo.js_view_app.bridge.BridgeRig;
import com.pelravo.js_view_app.view.JSViewItem;
import com.solvetra.accountpay.stub.StubAccountPay;
import com.solvetra.jsview.core.JsViewCore;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import java.util.Arrays;

/** jAccountPayBridge, registered as MainActivity does, against the payment stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PayBridgeTest {
    static final String J = "jAccountPayBridge";

    static JsViewCore openWithBridge(BridgeRig rig) throws Exception {
        JSViewItem item = rig.open("http://127.0.0.1:9/apps/pay/index.html", new JSViewItem.ItemLoadListener() {
            // Registering in onMiniAppCreated puts the bridge in place before the page loads.
            public void onMiniAppCreated(JSViewItem i, MiniApp m) { AccountPayBridge.enableBridge(m, rig.app, rig.activity); }
            public void onPageLoaded(JSViewItem i) { }
            public void onLoadFail(JSViewItem i) { }
        });
        return core(item);
    }

    static String call(JsViewCore core, String method, Object... args) throws Exception {
        BridgeRig.Rec r = new BridgeRig.Rec();
        // For example, call(core, "pay", "{}") sends ["{}", promise]: the promise is always put
        // last.
        Object[] all = Arrays.copyOf(args, args.length + 1);
        all[args.length] = r.promise();
        core.callJs(J, method, all);
        // Each settlement is recorded as "resolve ..." or "reject ..."; more than one would show
        // up comma-joined and fail the equality checks.
        return String.join(",", r.settled);
    }

    /**
     * For example, json(0, "unpaid") gives {"result":0,"resultMsg":"unpaid"}. msg is inserted
     * without escaping, so it must hold no quotes.
     */
    static String json(int r, String msg) { return "{\"result\":" + r + ",\"resultMsg\":\"" + msg + "\"}"; }

    @Test
    public void everyCallReachesThePlugInAndSettlesItsPromise() throws Exception {
        BridgeRig rig = new BridgeRig("311_p");
        JsViewCore core = openWithBridge(rig);
        String unpaid = "reject " + json(0, "unpaid"), anon = "reject " + json(0, "not logged in");
        assertEquals("resolve " + json(1, "init ok"), call(core, "init"));
        assertEquals("resolve " + json(1, "init ok"), call(core, "init", "{\"appId\":\"a1\"}"));
        assertEquals("resolve " + json(1, "init ok"), call(core, "retryInit"));
        assertEquals("resolve " + json(1, "reset"), call(core, "resetPayState", "{}"));
        // The stub starts unpaid, so all five payment calls reject with the same body.
        for (String m : new String[]{"pay", "queryPayResult", "getPayLink", "getAutoRenewalLink", "getEntrustInfo"}) {
            assertEquals(m, unpaid, call(core, m, "{\"goods\":\"vip\"}"));
        }
        for (String m : new String[]{"getUserInfo", "login", "getLoginInfo"}) {
            assertEquals(m, anon, call(core, m));
        }
        // Sync methods return their value straight from callJs, with no promise.
        assertEquals("stub", core.callJs(J, "getPlatformName"));
        assertEquals(new org.json.JSONArray(new StubAccountPay().getSupportFunction()).toString(), core.callJs(J, "getSupportFunction"));
        core.callJs(J, "gotoUserCenter");
        core.callJs(J, "release");
        // The log starts with init and the activity and application it was given. It ends with
        // gotoUserCenter with the activity, then release.
        assertEquals(Arrays.asList("init", rig.activity, rig.app), StubAccountPay.calls.subList(0, 3));
        assertEquals(Arrays.asList("gotoUserCenter", rig.activity, "release"),
                StubAccountPay.calls.subList(StubAccountPay.calls.size() - 3, StubAccountPay.calls.size()));

        StubAccountPay.setPaid(true);
        assertEquals("resolve " + json(1, "paid"), call(core, "pay", "{}"));
        assertEquals("resolve " + json(1, "paid"), call(core, "queryPayResult", "{}"));
        // Resetting the static paid flag keeps it from carrying into other tests.
        StubAccountPay.setPaid(false);
    }

    @Test
    public void badJsonRejectsAndAMissingPlugInRegistersNothing() throws Exception {
        BridgeRig rig = new BridgeRig("312_p");
        JsViewCore core = openWithBridge(rig);
        int before = StubAccountPay.calls.size();
        // Malformed JSON and a JSON array are both rejected with the raw text in the message. The
        // unchanged call count shows this happens before the plug-in is called.
        assertEquals("reject " + json(0, "error json {goods:"), call(core, "pay", "{goods:"));
        assertEquals("reject " + json(0, "error json [1]"), call(core, "init", "[1]"));
        assertEquals(before, StubAccountPay.calls.size());

        // With the plug-in marked absent, enableBridge registers no interface; the finally block
        // restores the static flag for other tests.
        StubAccountPay.setInstalled(false);
        try {
            JsViewCore without = openWithBridge(new BridgeRig("313_p"));
            assertFalse(without.interfaces.containsKey(J));
        } finally {
            StubAccountPay.setInstalled(true);
        }
    }
}
