/*
 * Builds an info object from the app-config Bundle, copying only name, title and version; a null
 * bundle gives an object whose fields are all null. The signature lists are set separately through
 * their setters.
 */
package com.pelravo.js_view_app.bean;

import android.os.Bundle;

import com.solvetra.jsview.JsView;

import java.util.ArrayList;
import java.util.List;

/**
 * What a mini app says about itself in its app config.
 */
public class MiniAppInfo {
    public String appName;
    public String appTitle;
    public String appVersion;
    private List<String> appSignatureMd5;
    private List<String> appSignature;

    public static MiniAppInfo bundleToMiniAppInfo(Bundle config) {
        MiniAppInfo info = new MiniAppInfo();
        if (config != null) {
            info.appName = config.getString(JsView.AppConfig.APP_NAME);
            info.appTitle = config.getString(JsView.AppConfig.APP_TITLE);
            info.appVersion = config.getString(JsView.AppConfig.APP_VERSION);
        }
        return info;
    }

    public List<String> getAppSignatureMd5() {
        // Never returns null: with no list set, each call returns a new empty list, so adding to
        // that list stores nothing.
        return appSignatureMd5 != null ? appSignatureMd5 : new ArrayList<String>();
    }

    public void setAppSignatureMd5(ArrayList<String> md5List) {
        this.appSignatureMd5 = md5List;
    }

    public void setAppSignature(ArrayList<String> signatures) {
        this.appSignature = signatures;
    }
}
