package androidx.core.view;

import app.jsview.rules.RuleManager;

import com.solvetra.accountpay.IAccountPay;
import com.solvetra.jsview.JsPromise;

/**
 * Merged callback. kind 0: the authority check's pass continuation on a RuleManager; kind 1: a
 * payment plug-in answer that settles the bridge call's JsPromise.
 */
public final class g_2 implements IAccountPay.PayCallback {
    public final Object a;
    public final int kind;

    public g_2(RuleManager m) {
        a = m;
        kind = 0;
    }

    public g_2(JsPromise p) {
        a = p;
        kind = 1;
    }

    /** The verdict passed: overlays go and every core gets "success". */
    public void e() {
        RuleManager m = (RuleManager) a;
        m.forceClear = true;
        m.clearOnRefresh = true;
        m.notice = null;
        m.refreshOverlays();
    }

    @Override
    public void onSuccess(String json) {
        ((JsPromise) a).resolve(json);
    }

    @Override
    public void onFailure(String json) {
        ((JsPromise) a).reject(json);
    }
}
