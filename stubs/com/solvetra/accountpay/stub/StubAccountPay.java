/*
 * Stand-in for the payment plug-in (an IAccountPay implementation named by
 * BuildConfig.ACCOUNT_PAY_CLASS_NAME), which can't be had here. It answers unpaid and not logged in;
 * only a test's own call to setPaid(true) makes pay and queryPayResult answer paid. It shows no UI:
 * gotoUserCenter and release are only recorded. setInstalled(false) (a test's own call) makes it
 * fail to load, as a device without the plug-in does.
 */
package com.solvetra.accountpay.stub;

import android.app.Activity;

import com.solvetra.accountpay.IAccountPay;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class StubAccountPay implements IAccountPay {
    private static volatile boolean paid;
    private static volatile boolean installed = true;

    /** What reached the plug-in, in order: the method name, init's activity/application, ... */
    public static final List<Object> calls = new ArrayList<>();

    public StubAccountPay() {
        if (!installed) {
            throw new IllegalStateException("payment plug-in not installed");
        }
    }

    /** Only a test's own call: false makes the plug-in fail to load (its constructor throws). */
    public static void setInstalled(boolean isInstalled) {
        installed = isInstalled;
    }

    /** Only a test's own call: after setPaid(true), pay and queryPayResult answer 1 "paid". */
    public static void setPaid(boolean isPaid) {
        paid = isPaid;
    }

    private static synchronized void record(Object... what) {
        for (Object o : what) {
            calls.add(o);
        }
    }

    private static void answer(PayCallback cb, int result, String msg) {
        JSONObject json = new JSONObject();
        try {
            json.put("result", result);
            json.put("resultMsg", msg);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        if (result == 0) {
            cb.onFailure(json.toString());
        } else {
            cb.onSuccess(json.toString());
        }
    }

    @Override
    public void init(Map<String, Object> params, PayCallback callback) {
        record("init", params.get("activity"), params.get("application"));
        answer(callback, 1, "init ok");
    }

    @Override
    public void retryInit(PayCallback callback) {
        record("retryInit");
        answer(callback, 1, "init ok");
    }

    @Override
    public void resetPayState(Map<String, Object> params, PayCallback callback) {
        record("resetPayState");
        answer(callback, 1, "reset");
    }

    @Override
    public void pay(Map<String, Object> params, PayCallback callback) {
        record("pay");
        answer(callback, paid ? 1 : 0, paid ? "paid" : "unpaid");
    }

    @Override
    public void queryPayResult(Map<String, Object> params, PayCallback callback) {
        record("queryPayResult");
        answer(callback, paid ? 1 : 0, paid ? "paid" : "unpaid");
    }

    @Override
    public void getPayLink(Map<String, Object> params, PayCallback callback) {
        record("getPayLink");
        answer(callback, 0, "unpaid");
    }

    @Override
    public void getAutoRenewalLink(Map<String, Object> params, PayCallback callback) {
        record("getAutoRenewalLink");
        answer(callback, 0, "unpaid");
    }

    @Override
    public void getEntrustInfo(Map<String, Object> params, PayCallback callback) {
        record("getEntrustInfo");
        answer(callback, 0, "unpaid");
    }

    @Override
    public void getUserInfo(PayCallback callback) {
        record("getUserInfo");
        answer(callback, 0, "not logged in");
    }

    @Override
    public void login(PayCallback callback) {
        record("login");
        answer(callback, 0, "not logged in");
    }

    @Override
    public void getLoginInfo(PayCallback callback) {
        record("getLoginInfo");
        answer(callback, 0, "not logged in");
    }

    @Override
    public String[] getSupportFunction() {
        return new String[]{"init", "retryInit", "resetPayState", "pay", "queryPayResult", "getPayLink",
                "getAutoRenewalLink", "getEntrustInfo", "getUserInfo", "login", "getLoginInfo"};
    }

    @Override
    public String getPlatformName() {
        return "stub";
    }

    @Override
    public void gotoUserCenter(Activity activity) {
        record("gotoUserCenter", activity);
    }

    @Override
    public void release() {
        record("release");
    }
}
