/*
 * Resolves a mini app address into MiniAppParams and hands them, with a base URL, to a
 * ParserCallback. For a jsvappid address it first reads a complete offline copy through
 * LocalBundleRepository, whose app.cfg supplies the params. If there is no such copy, the
 * "jsvappid.<id>" setting must hold an http(s) URL. Http and https addresses are used as they are.
 * Any failure ends as a null answer rather than an exception.
 */
package com.pelravo.js_view_app.parser;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.pelravo.js_view_app.JSViewApp;
import com.pelravo.js_view_app.bean.MiniAppParams;
import com.pelravo.js_view_app.localization.LocalBundleRepository;

import app.jsview.internal.JsViewHelpers;

import java.io.File;

import org.json.JSONObject;

/**
 * Turns a mini app address (http(s) URL or jsvappid://<id>) into start params.
 */
public class MiniAppParamsParser {
    private static final String TAG = "MiniAppParamsParser";

    /** Answers once through cb; extras are not read (null at the only call). */
    public void parseUrl(Uri uri, Bundle extras, ParserCallback cb) {
        MiniAppParams params = null;
        String baseUrl = null;
        try {
            // A null uri gives a null scheme, which matches neither branch, so the callback gets
            // null params.
            String scheme = uri == null ? null : uri.getScheme();
            if ("jsvappid".equalsIgnoreCase(scheme)) {
                String appId = uri.getAuthority();
                Context context = JSViewApp.getInstance().getContext();
                params = context == null ? null : readLocalCopy(context, appId);
                if (params != null) {
                    baseUrl = params.getBaseUrl();
                } else {
                    // No offline copy: the app URL comes from the setting "jsvappid.<id>".
                    Object url = JSViewApp.getInstance().getConfig("jsvappid." + appId);
                    if (url instanceof String && isHttp(Uri.parse((String) url))) {
                        params = fromHttp((String) url);
                        baseUrl = params.getBaseUrl();
                    }
                }
            } else if (isHttp(uri)) {
                params = fromHttp(uri.toString());
                baseUrl = params.getBaseUrl();
            }
        } catch (Exception e) {
            Log.e(TAG, "parseUrl failed " + uri, e);
            params = null;
            baseUrl = null;
        }
        Log.d(TAG, "parseUrl " + uri + " -> " + params);
        cb.onParsed(params, baseUrl);
    }

    private static boolean isHttp(Uri uri) {
        String scheme = uri == null ? null : uri.getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    private static MiniAppParams fromHttp(String url) {
        MiniAppParams params = new MiniAppParams();
        params.setUrl(url);
        // The base URL is whatever parentBaseUrl returns with a slash appended.
        params.setBaseUrl(JsViewHelpers.parentBaseUrl(url) + "/");
        return params;
    }

    /**
     * Params of the current complete version of the offline copy named appName (its app.cfg), or
     * null when there is none.
     */
    public static MiniAppParams readLocalCopy(Context context, String appName) {
        if (TextUtils.isEmpty(appName)) {
            return null;
        }
        LocalBundleRepository repository = new LocalBundleRepository(context, appName);
        String current = (String) repository.index.currentVersion;
        // Only the current version is read, and only if the repository reports it complete, so a
        // partly installed version yields null.
        if (current == null || !repository.isComplete(current)) {
            return null;
        }
        try {
            JSONObject cfg = new JSONObject(LocalBundleRepository.readText(
                    new File(repository.getVersionDir(current), "app.cfg")));
            MiniAppParams params = new MiniAppParams();
            params.setUrl(cfg.optString("URL", null));
            params.setEngineUrl(cfg.optString("ENGINE", null));
            params.setCoreVersionRange(cfg.optString("COREVERSIONRANGE", null));
            params.setStartupImage(cfg.optString("STARTIMG", null));
            params.setAddToHistory(cfg.optBoolean("ADDHISTORY", false));
            params.setStartupVideo(cfg.optString("STARTVIDEO", null));
            params.setStartupDuration(cfg.optInt("STARTDURATION", 0));
            // DIST_BASE may be absent, which leaves baseUrl null even when params are returned.
            params.setBaseUrl(cfg.optString("DIST_BASE", null));
            // An app.cfg without a URL counts as no offline copy, so parseUrl then falls back to
            // the setting.
            return TextUtils.isEmpty(params.getUrl()) ? null : params;
        } catch (Exception e) {
            Log.w(TAG, "bad app.cfg of " + appName, e);
            return null;
        }
    }
}
