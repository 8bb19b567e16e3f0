/*
 * Stand-in for the downloaded JsView engine ("core"), which can't be had here: the class that
 * CoreSlot loads by name, and the root view that the proxy calls. It runs no script and renders
 * nothing of a page; it records each call the project makes and answers from the call's own input
 * (the url it was asked to load, the listeners it was handed, ...), so that runs and tests can see
 * what reached the core.
 */
package com.solvetra.jsview.core;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.FrameLayout;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class JsViewCore extends FrameLayout {
    public static final String ANT_VERSION = "standin-1";

    // what the loader handed the engine
    public static Bundle globalConfig;
    public static Method runOnViewReady;
    public static Object slot;
    public static String coreVersion;
    public static Map<?, ?> sharedObjectMap;
    public static final List<JsViewCore> views = new ArrayList<>();

    // what this view was asked
    public final Object exceptionHandler;
    public final Class<?> exceptionHandlerClass;
    public final List<String> calls = new ArrayList<>();
    public final Map<String, Object> interfaces = new LinkedHashMap<>();
    public final List<Object[]> ackListeners = new ArrayList<>();
    public final StringBuilder console = new StringBuilder();
    public String appUrl, url, warmUrl, urlParameter, canvasMode, keysMapping, authority;
    public JSONArray authorityRules;
    public Bundle netStatus;
    public Activity activity;
    public Object jsExceptionListener;
    public Class<?> jsExceptionClass;
    public boolean consoleRecording;
    private final Handler main = new Handler(Looper.getMainLooper());
    private Runnable pendingConfig;

    public JsViewCore(Context context, AttributeSet attrs, Object handler, Class<?> handlerClass) {
        super(context, attrs);
        exceptionHandler = handler;
        exceptionHandlerClass = handlerClass;
        setFocusable(true); // the engine's root view takes the keys
        setWillNotDraw(false);
        views.add(this);
    }

    public JsViewCore(Context context, AttributeSet attrs) {
        this(context, attrs, null, null);
    }

    public static void setGlobalConfig(Bundle config) {
        globalConfig = config;
    }

    public static boolean preloadWithAnt(Context context, Method onViewReady, Object coreSlot, String cacheDir,
                                         String v8Lib, String forgeLib, String sysjs, int launchMode, String ant) {
        runOnViewReady = onViewReady;
        slot = coreSlot;
        // the revision is the name of the folder that holds the forge libs (<root>/<revision>/forge)
        String rev = new File(forgeLib).getParentFile().getName();
        coreVersion = rev.contains("_") ? rev.substring(0, rev.indexOf('_')) : rev;
        return ant == null || ANT_VERSION.equals(ant);
    }

    public static String getAntVersion() {
        return ANT_VERSION;
    }

    public static void setSharedObjectMap(Map<?, ?> map) {
        sharedObjectMap = map;
    }

    public static String getCoreVersion() {
        return coreVersion;
    }

    /** Runs a job once the view is ready, through the method the project handed in preloadWithAnt. */
    public static void postOnViewReady(Runnable job) throws Exception {
        runOnViewReady.invoke(null, slot, job);
    }

    private void record(String call) {
        calls.add(call);
    }

    private void done(Runnable cb) {
        if (cb != null) {
            main.post(cb);
        }
    }

    public void addJavascriptInterface(Object obj, String name) {
        record("addJavascriptInterface " + name);
        interfaces.put(name, obj);
    }

    public void addDynamicJavascriptInterface(Object obj, String name) {
        record("addDynamicJavascriptInterface " + name);
        interfaces.put(name, obj);
    }

    public void evaluateJavascript(String script) {
        record("evaluateJavascript " + script);
    }

    public void loadBasicJs() {
        record("loadBasicJs");
    }

    public void fulfillUrl(String u, Runnable cb) {
        record("fulfillUrl " + u);
        url = u;
        done(cb);
    }

    public void setAppUrl(String u) {
        record("setAppUrl " + u);
        appUrl = u;
    }

    public void loadUrl(String u, Runnable cb) {
        record("loadUrl " + u);
        url = u;
        done(pendingConfig);
        pendingConfig = null;
        done(cb);
    }

    public void reload() {
        record("reload " + url);
    }

    public void screenShot(Object cb, Method m) throws Exception {
        record("screenShot");
        int w = Math.max(getWidth(), 1), h = Math.max(getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        draw(new Canvas(bitmap));
        IntBuffer pixels = IntBuffer.allocate(w * h);
        bitmap.copyPixelsToBuffer(pixels);
        pixels.rewind();
        m.invoke(cb, w, h, pixels);
    }

    public void confirmRegisterApi() {
        record("confirmRegisterApi");
    }

    public void emitEvent(String name, JSONObject data, String version) {
        record("emitEvent " + name + " " + data + " " + version);
    }

    public void attachToActivityStatus(Activity a) {
        record("attachToActivityStatus");
        activity = a;
    }

    public void setCanvasViewMode(String mode) {
        record("setCanvasViewMode " + mode);
        canvasMode = mode;
    }

    public void enableFpsDisplay(boolean on) {
        record("enableFpsDisplay " + on);
    }

    public void setUrlParameter(String param) {
        record("setUrlParameter " + param);
        urlParameter = param;
    }

    public void changeKeyEventSyncAction(boolean sync) {
        record("changeKeyEventSyncAction " + sync);
    }

    public void saveAuthorityData(String verdict, JSONArray rules) {
        record("saveAuthorityData " + verdict);
        authority = verdict;
        authorityRules = rules;
    }

    public void addAckEventListener(int type, int subtype, String name, Object listener, Method m) {
        record("addAckEventListener " + type + " " + subtype + " " + name);
        ackListeners.add(new Object[]{type, subtype, name, listener, m});
    }

    public void removeAckEventListener(int type, int subtype, String name, Object listener) {
        record("removeAckEventListener " + type + " " + subtype + " " + name);
        ackListeners.removeIf(l -> l[0].equals(type) && l[1].equals(subtype) && l[2].equals(name) && l[3] == listener);
    }

    /** Sends an event from the page side to the listeners that match it; returns how many got it. */
    public int sendAckEvent(int type, int subtype, String name, Bundle event) throws Exception {
        int n = 0;
        for (Object[] l : new ArrayList<>(ackListeners)) {
            if (l[0].equals(type) && l[1].equals(subtype) && l[2].equals(name)) {
                ((Method) l[4]).invoke(l[3], event);
                n++;
            }
        }
        return n;
    }

    /** The app's config is ready once the view has an app to read it from: now, or at the next load. */
    public void prepareAppConfig(Runnable cb) {
        record("prepareAppConfig");
        if (appUrl == null && url == null) {
            pendingConfig = cb;
        } else {
            done(cb);
        }
    }

    /** The app config is the one of the app url the view got. */
    public void getAppConfig(Bundle out) {
        record("getAppConfig");
        String app = appUrl != null ? appUrl : String.valueOf(url);
        out.putString("AppName", Uri.name(app));
        out.putString("AppTitle", Uri.name(app));
        out.putString("AppVersion", Uri.param(app, "version"));
        ArrayList<String> none = new ArrayList<>();
        out.putStringArrayList("Signature", none);
        out.putStringArrayList("SignatureMd5", none);
    }

    public void enableAntiAliasing(boolean on) {
        record("enableAntiAliasing " + on);
    }

    public void focusView() {
        record("focusView");
        requestFocus();
    }

    public void toggleViewVisible(int visibility) {
        record("toggleViewVisible " + visibility);
        setVisibility(visibility);
    }

    public void updateNetStatus(Bundle status) {
        record("updateNetStatus " + status.getString("NetType") + " " + status.getBoolean("Connected"));
        netStatus = status;
    }

    public void warmUp(String engineUrl) {
        record("warmUp " + engineUrl);
        warmUrl = engineUrl;
    }

    public void warmLoad(String hash) {
        record("warmLoad " + hash);
        url = hash == null ? warmUrl : warmUrl + hash;
    }

    public void loadAppConfigFromUrl(String u, Object cb, Method m) throws Exception {
        record("loadAppConfigFromUrl " + u);
        Bundle config = new Bundle();
        config.putString("AppName", Uri.name(u));
        config.putString("Url", u);
        m.invoke(cb, config);
    }

    public void closeView() {
        record("closeView");
        url = null;
    }

    public void setUiFixedSize(int w, int h) {
        record("setUiFixedSize " + w + " " + h);
    }

    public void setJsExceptionListener(Object listener, Class<?> cls) {
        record("setJsExceptionListener");
        jsExceptionListener = listener;
        jsExceptionClass = cls;
    }

    /** Reports a fault to the host as the engine does: through the handler class it was given. */
    public void reportRuntimeException(String callback, Bundle info) throws Exception {
        exceptionHandlerClass.getMethod(callback, Bundle.class).invoke(exceptionHandler, info);
    }

    /** Reports an uncaught script error to the listener set with setJsExceptionListener. */
    public void reportJsException(Bundle info) throws Exception {
        jsExceptionClass.getMethod("onException", Bundle.class).invoke(jsExceptionListener, info);
    }

    /** Calls a method of an object exposed to the page, as a page script does: @JavascriptInterface only. */
    public Object callJs(String name, String method, Object... args) throws Exception {
        Object obj = interfaces.get(name);
        for (Method m : obj.getClass().getMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length
                    && m.isAnnotationPresent(android.webkit.JavascriptInterface.class)) {
                m.setAccessible(true);
                return m.invoke(obj, args);
            }
        }
        throw new NoSuchMethodException(name + "." + method);
    }

    public void testProxyException() {
        record("testProxyException");
        throw new IllegalStateException("proxy exception test");
    }

    public void getV8ContextHandle(Bundle out) {
        record("getV8ContextHandle");
        out.putLong("Handle", System.identityHashCode(this));
    }

    public void registerPluginInstance(String name, Object plugin) {
        record("registerPluginInstance " + name);
        interfaces.put(name, plugin);
    }

    public void addKeysMapping(String json) {
        record("addKeysMapping " + json);
        keysMapping = json;
    }

    public void enableConsoleRecord(int max) {
        record("enableConsoleRecord " + max);
        consoleRecording = true;
        console.setLength(0);
    }

    public void disableConsoleRecord() {
        record("disableConsoleRecord");
        consoleRecording = false;
    }

    /** What a page writes to its console while recording is on. */
    public void log(String line) {
        if (consoleRecording) {
            console.append(line).append('\n');
        }
    }

    public void getRecordedConsole(Bundle out) {
        record("getRecordedConsole");
        out.putString("Data", console.toString());
    }

    public void saveRecordedConsole(String path) throws IOException {
        record("saveRecordedConsole " + path);
        try (FileWriter w = new FileWriter(path)) {
            w.write(console.toString());
        }
    }

    /** Draws no page, only the line of what it was asked to load, so a screenshot shows it. */
    @Override
    protected void onDraw(Canvas canvas) {
        if (url != null) {
            android.graphics.Paint paint = new android.graphics.Paint();
            paint.setTextSize(18);
            paint.setColor(0xff303030);
            canvas.drawText("engine stand-in: " + url, 16, 32, paint);
            if (appUrl != null) {
                canvas.drawText("app: " + appUrl, 16, 60, paint);
            }
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        record("dispatchKeyEvent " + event.getKeyCode());
        return super.dispatchKeyEvent(event);
    }

    /** Name and query parts of an app url such as jsvappid://APP?version=1. */
    private static final class Uri {
        static String name(String u) {
            android.net.Uri p = android.net.Uri.parse(u);
            return p.getHost() != null ? p.getHost() : p.getLastPathSegment();
        }

        static String param(String u, String key) {
            return android.net.Uri.parse(u).getQueryParameter(key);
        }
    }
}
