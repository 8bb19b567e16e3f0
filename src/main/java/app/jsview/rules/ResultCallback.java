package app.jsview.rules;

import com.solvetra.accountpay.IAccountPay;
import com.solvetra.jsview.JsPromise;

/**
 * Callback by kind. kind 0: the authority check's pass continuation on a RuleManager; kind 1: a
 * payment plug-in answer that settles the bridge call's JsPromise.
 */
public final class ResultCallback implements IAccountPay.PayCallback {
    public final Object target;
    public final int kind;

    public ResultCallback(RuleManager m) {
        target = m;
        kind = 0;
    }

    public ResultCallback(JsPromise p) {
        target = p;
        kind = 1;
    }

    /** The verdict passed: overlays go and every core gets "success". */
    public void onPassed() {
        RuleManager m = (RuleManager) target;
        m.forceClear = true;
        m.clearOnRefresh = true;
        m.notice = null;
        m.refreshOverlays();
    }

    @Override
    public void onSuccess(String json) {
        ((JsPromise) target).resolve(json);
    }

    @Override
    public void onFailure(String json) {
        ((JsPromise) target).reject(json);
    }
}
