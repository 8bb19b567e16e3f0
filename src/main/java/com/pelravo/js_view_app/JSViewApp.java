/*
 * Holds one lazily created, process-wide instance with a string-keyed config map, a single
 * MiniAppParamsParser and the application context. getInstance and every accessor except
 * getMiniAppParamsParser synchronize on the instance, so callers on any thread share one state.
 */
package com.pelravo.js_view_app;

import android.content.Context;

import com.pelravo.js_view_app.parser.MiniAppParamsParser;

import java.util.HashMap;
import java.util.Map;

/**
 * Process-wide settings of the app layer (not the Application).
 */
public final class JSViewApp {
    private static JSViewApp sInstance;

    private final Map<String, Object> config = new HashMap<>();
    private final MiniAppParamsParser parser = new MiniAppParamsParser();
    private Context appContext;

    private JSViewApp() {
    }

    public static synchronized JSViewApp getInstance() {
        if (sInstance == null) {
            sInstance = new JSViewApp();
        }
        return sInstance;
    }

    /** Keeps the (latest) application context for the parts that need one (the parser's offline copy). */
    public synchronized void init(Context context) {
        if (context != null) {
            // The application context is kept rather than the passed one, so an Activity handed in
            // is not held. A later call replaces it, and a null argument leaves it unchanged.
            appContext = context.getApplicationContext();
        }
    }

    public synchronized Context getContext() {
        return appContext;
    }

    public synchronized Object getConfig(String key) {
        return config.get(key);
    }

    public synchronized void putConfig(String key, Object value) {
        config.put(key, value);
    }

    public MiniAppParamsParser getMiniAppParamsParser() {
        return parser;
    }
}
