/*
 * Exposes an account and payment implementation to JavaScript running in a JsView or MiniApp,
 * registered under the name jAccountPayBridge. enableBridge loads the class named in BuildConfig
 * through its public no-argument constructor, wraps it with the application and activity, and
 * registers the wrapper with the host. Most JavaScript-facing methods forward to that IAccountPay
 * instance, first parsing a JSON argument string into a flat map, and settle the caller's
 * JsPromise through a ResultCallback. Invalid JSON rejects the promise instead, and the
 * implementation is not called.
 */
package com.pelravo.chmarket;

import android.app.Activity;
import android.app.Application;
import android.util.Log;
import android.webkit.JavascriptInterface;

import app.jsview.rules.ResultCallback;

import com.solvetra.accountpay.IAccountPay;
import com.solvetra.jsview.JsPromise;
import com.solvetra.jsview.JsView;
import com.pelravo.js_view_app.MiniApp;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountPayBridge {

    public static final String TAG = "AccountPayBridge";

    /**
     * Set once in the constructor; mActivity and mApplication are handed to the implementation in
     * init and gotoUserCenter.
     */
    public IAccountPay mAccountPay;
    public Application mApplication;
    public Activity mActivity;

    private AccountPayBridge(Application application, Activity activity, IAccountPay accountPay) {
        this.mAccountPay = accountPay;
        this.mApplication = application;
        this.mActivity = activity;
    }


    /**
     * Any failure here, such as a missing class, no public no-argument constructor, or a class
     * that is not an IAccountPay, is swallowed and yields null.
     */
    private static AccountPayBridge createAccountPayBridge(Application application,  Activity activity) {
        try {
            Class<?> clazz = Class.forName(BuildConfig.ACCOUNT_PAY_CLASS_NAME);
            Constructor<?> constructor = clazz.getConstructor();
            IAccountPay accountPay = (IAccountPay) constructor.newInstance();
            AccountPayBridge bridge = new AccountPayBridge(application, activity, accountPay);
            return bridge;
        } catch (Exception e) {
        }
        return  null;
    }

    /**
     * Returns null both when the host is null and when the implementation could not be created; in
     * the latter case nothing is registered with the host.
     */
    public static AccountPayBridge enableBridge(JsView jsView, Application application, Activity activity) {
        if (jsView != null) {
            AccountPayBridge bridge  = createAccountPayBridge(application, activity);
            if (bridge != null) {
                jsView.addJavascriptInterface(bridge, "jAccountPayBridge");
            } else {
                Log.w(TAG, "AccountPayBridge is null");
            }
            return bridge;
        } else {
            Log.e(TAG, "Error: invalid jsview");
            return null;
        }
    }

    /**
     * Behaves like the JsView overload, including the same log messages, but registers with a
     * MiniApp.
     */
    public static AccountPayBridge enableBridge(MiniApp miniApp, Application application, Activity activity) {
        if (miniApp != null) {
            AccountPayBridge bridge  = createAccountPayBridge(application, activity);
            if (bridge != null) {
                miniApp.addJavascriptInterface(bridge, "jAccountPayBridge");
            } else {
                Log.w(TAG, "AccountPayBridge is null");
            }
            return bridge;
        } else {
            Log.e(TAG, "Error: invalid jsview");
            return null;
        }
    }


    /**
     * On malformed JSON the promise is rejected with a JSON string holding result 0 and a
     * resultMsg of "error json " plus the input, and null is returned. Callers then skip the
     * implementation call, so the promise is settled only once.
     */
    private Map<String, Object> handleJSONStr(String payStr, JsPromise promise) {
        try {
            Map<String, Object> payMap = null;
            JSONObject json = new JSONObject(payStr);
            payMap = jsonToMap(json);

            return payMap;
        } catch (JSONException e) {
            e.printStackTrace();
            JSONObject result = new JSONObject();
            try {
                result.put("result", 0);
                result.put("resultMsg", "error json " + payStr);
            } catch (JSONException tr) {
                tr.printStackTrace();
            }
            promise.reject(result.toString());
        }
        return null;
    }

    /**
     * The conversion is shallow: for {"a":1,"b":{"c":2}} the map holds a mapped to 1 and b mapped
     * to the nested JSONObject itself, not to another map.
     */
    private static Map<String, Object> jsonToMap(JSONObject jsonObject) {
        Iterator it = jsonObject.keys();
        HashMap<String, Object> data = new HashMap<>();
        while (it.hasNext()) {
            String key = (String) it.next();
            Object object = jsonObject.opt(key);
            data.put(key, object);
        }
        return data;
    }


    /**
     * Without a JSON argument, the init map holds only the activity and application entries.
     */
    @JavascriptInterface
    public void init(JsPromise promise) {
        Map<String, Object> initParams = new HashMap<>();
        initParams.put("activity", mActivity);
        initParams.put("application", mApplication);
        mAccountPay.init(initParams, new ResultCallback(promise));
    }

    @JavascriptInterface
    public void init(String payStr, JsPromise promise) {
        Map<String, Object> payMap = handleJSONStr( payStr,  promise);
        if (payMap != null) {
            // These puts overwrite any keys named activity or application that came from the JSON,
            // so the real objects always reach init.
            payMap.put("activity", mActivity);
            payMap.put("application", mApplication);
            mAccountPay.init(payMap, new ResultCallback(promise));
        }
    }

    @JavascriptInterface
    public void pay(String payStr, JsPromise promise) {
        Map<String, Object> payMap = handleJSONStr( payStr,  promise);
        if (payMap != null) {
            mAccountPay.pay(payMap, new ResultCallback(promise));
        }
    }

    @JavascriptInterface
    public void resetPayState(String payStr, JsPromise promise) {
        Map<String, Object> payMap = handleJSONStr( payStr,  promise);
        if (payMap != null) {
            mAccountPay.resetPayState(payMap, new ResultCallback(promise));
        }
    }

    @JavascriptInterface
    public void getPayLink(String payStr, JsPromise promise) {
        Map<String, Object> payMap = handleJSONStr( payStr,  promise);
        if (payMap != null) {
            mAccountPay.getPayLink(payMap, new ResultCallback(promise));
        }
    }
    @JavascriptInterface
    public void getAutoRenewalLink(String payStr, JsPromise promise) {
        Map<String, Object> payMap = handleJSONStr( payStr,  promise);
        if (payMap != null) {
            mAccountPay.getAutoRenewalLink(payMap, new ResultCallback(promise));
        }
    }

    @JavascriptInterface
    public void queryPayResult(String payStr, JsPromise promise) {
        Map<String, Object> payMap = handleJSONStr( payStr,  promise);
        if (payMap != null) {
            mAccountPay.queryPayResult(payMap, new ResultCallback(promise));
        }
    }
    /**
     * Answers synchronously rather than through a promise, returning the implementation's names as
     * a JSON array string, for example ["pay","login"].
     */
    @JavascriptInterface
    public String getSupportFunction() {
        String[] list = mAccountPay.getSupportFunction();
        JSONArray nameArray = new JSONArray();
        for (String name : list) {
            nameArray.put(name);
        }
        return nameArray.toString();
    }

    @JavascriptInterface
    public String  getPlatformName() {
        return mAccountPay.getPlatformName();
    }

    /**
     * Methods without a payStr argument skip parsing and pass the promise straight through in a
     * ResultCallback.
     */
    @JavascriptInterface
    public void getUserInfo(JsPromise promise) {
        mAccountPay.getUserInfo(new ResultCallback(promise));
    }

    @JavascriptInterface
    public void login(JsPromise promise) {
        mAccountPay.login(new ResultCallback(promise));
    }

    @JavascriptInterface
    public void getLoginInfo(JsPromise promise) {
        mAccountPay.getLoginInfo(new ResultCallback(promise));
    }

    @JavascriptInterface
    public void getEntrustInfo(String payStr, JsPromise promise) {
        Map<String, Object> payMap = handleJSONStr( payStr,  promise);
        if (payMap != null) {
            mAccountPay.getEntrustInfo(payMap, new ResultCallback(promise));
        }
    }

    @JavascriptInterface
    public void gotoUserCenter() {
        mAccountPay.gotoUserCenter(mActivity);
    }

    @JavascriptInterface
    public void retryInit(JsPromise promise) {
        mAccountPay.retryInit(new ResultCallback(promise));
    }

    @JavascriptInterface
    public void release() {
        mAccountPay.release();
    }

}
