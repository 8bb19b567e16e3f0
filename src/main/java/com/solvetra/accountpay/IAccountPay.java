/*
 * Contract with a payment plug-in. Eleven of its methods answer asynchronously through a
 * PayCallback, and seven of those also take a parameter map. getSupportFunction and
 * getPlatformName answer directly, gotoUserCenter needs an Activity to open from, and release ends
 * the plug-in's use.
 */
package com.solvetra.accountpay;

import android.app.Activity;

import java.util.Map;

/**
 * The payment plug-in, loaded by the class name in BuildConfig.ACCOUNT_PAY_CLASS_NAME (public
 * no-arg constructor). Answers are JSON {"result":int,"resultMsg":String}; result 0 = failed.
 */
public interface IAccountPay {
    interface PayCallback {
        void onSuccess(String json);

        void onFailure(String json);
    }

    void init(Map<String, Object> params, PayCallback callback);

    void pay(Map<String, Object> params, PayCallback callback);

    void resetPayState(Map<String, Object> params, PayCallback callback);

    void getPayLink(Map<String, Object> params, PayCallback callback);

    void getAutoRenewalLink(Map<String, Object> params, PayCallback callback);

    void queryPayResult(Map<String, Object> params, PayCallback callback);

    void getEntrustInfo(Map<String, Object> params, PayCallback callback);

    String[] getSupportFunction();

    String getPlatformName();

    void getUserInfo(PayCallback callback);

    void login(PayCallback callback);

    void getLoginInfo(PayCallback callback);

    void retryInit(PayCallback callback);

    void gotoUserCenter(Activity activity);

    void release();
}
