/*
 * Forwards calls to a core view object by reflection, so the core's class need not be known at
 * compile time. Each public wrapper takes a fixed slot from calls and, on first use, names the
 * target method and, where needed, its parameter types. It then routes the arguments through
 * ProxyMethodCall.call. That call either runs at once on the caller's thread, for slots marked
 * ready, or goes through runOnCore, which queues main-thread work until the core is loaded and
 * posts work from other threads to handler. Both the lookup and the invocation use rootView, which
 * attachView sets.
 */
package com.solvetra.jsview;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.FrameLayout;

import app.dispatch.DispatchTask;

import java.lang.reflect.Method;
import java.nio.IntBuffer;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsViewCoreProxy {
    /**
     * Slot whose whenLoaded queue holds main-thread work submitted before rootView is set.
     */
    public CoreSlot core;
    /**
     * Receives, wrapped, any work submitted from a thread other than the main one.
     */
    public Handler handler;

    /**
     * Per-slot cache for one reflective target: methodName and paramTypes describe it until the
     * first successful lookup resolves method, after which both are cleared and method alone is
     * reused.
     */
    public class ProxyMethodCall {
        public Method method = null;
        public Class[] paramTypes = null;
        public String methodName = null;
        /**
         * When true, call() runs synchronously on the calling thread, so a Bundle passed in is
         * filled before the caller reads it.
         */
        public boolean ready = false;

        public static void callInvokeMethod(ProxyMethodCall call, Object[] args) {
            call.invokeMethod(args);
        }

        public void markReady() {
            ready = true;
        }

        private void invokeMethod(Object[] args) {
            try {
                // Lookup happens only once per slot; a failed lookup leaves method null and
                // methodName set, so the next call tries again.
                if (method == null) {
                    if (methodName == null) {
                        throw new RuntimeException("Error: Method name has not set!");
                    }
                    Log.d("JsViewCoreProxy", "build function:" + methodName);
                    // Without declared types, the arguments' runtime classes are used; for
                    // example, setAppUrl("x") looks up setAppUrl(String). Boxed primitives would
                    // become Integer or Boolean and not match int or boolean parameters, which is
                    // why those wrappers declare their types.
                    if (args != null && args.length > 0) {
                        Class[] realParamTypes = paramTypes;
                        if (realParamTypes == null) {
                            realParamTypes = new Class[args.length];
                            for (int i = 0; i < args.length; i++) {
                                realParamTypes[i] = args[i].getClass();
                            }

                        }
                        // getMethod finds only public methods, inherited ones included, on
                        // rootView's actual class.
                        method = rootView.getClass().getMethod(methodName, realParamTypes);
                    } else {
                        method = rootView.getClass().getMethod(methodName);
                    }
                    method.setAccessible(true);
                    // Clearing these makes hasMethodOrName depend on method alone from here on.
                    paramTypes = null;
                    methodName = null;
                }
            } catch (NoSuchMethodException ex) {
                // methodName is still set at this point, so the log names the method that was not
                // found.
                Log.w("JsViewCoreProxy", "No found in core name=" + methodName);
            } catch (Exception ex) {
                Log.e("JsViewCoreProxy", "load method with error:", ex);
            }
            // With no resolved method the call does nothing beyond the log above; exceptions from
            // invoke, including those the target throws, are logged and not rethrown.
            if (method != null) {
                try {
                    method.invoke(rootView, args);
                } catch (Exception ex) {
                    Log.e("JsViewCoreProxy", "call with error:", ex);
                }
            }
        }

        /**
         * Wrappers use this to run their setup only the first time a slot is used.
         */
        public boolean hasMethodOrName() {
            return method != null || methodName != null;
        }

        public void setMethodName(String name) {
            this.methodName = name;
        }

        public void setParamTypes(Class... paramTypes) {
            this.paramTypes = paramTypes;
        }

        /**
         * Primitives such as an int width are boxed into args here, which is why invokeMethod
         * relies on declared types for them.
         */
        public void call(Object... args) {
            Runnable callTask = new DispatchTask(this, args, 6);
            // A ready call made before rootView exists is logged and discarded rather than queued,
            // so a caller's result Bundle stays empty.
            if (ready) {
                if (rootView == null) {
                    Log.e("JsViewCoreProxy", "Error: failed sync call before core ready, method=" + methodName);
                } else {
                    callTask.run();
                }
            } else {
                runOnCore(callTask);
            }
        }
    }

    /**
     * Slot list indexed by the fixed number each wrapper uses; each index must belong to one
     * method only, because the slot caches that method's lookup.
     */
    public ArrayList calls = new ArrayList();
    public FrameLayout rootView;

    /**
     * Grows the list in blocks of ten, padded with nulls, then creates the slot on first request.
     * For example, with an empty list, index 11 gives newSize (11/10+1)*10 = 20, so indices 0 to
     * 19 exist.
     */
    public final ProxyMethodCall getCallSlot(int index) {
        if (index > calls.size() - 1) {
            int oldSize = calls.size();
            int newSize = ((index / 10) + 1) * 10;
            calls.ensureCapacity(newSize);
            for (int i = oldSize; i < newSize; i++) {
                calls.add(null);
            }
        }
        ProxyMethodCall mc = (ProxyMethodCall)calls.get(index);
        if (mc == null) {
            mc = new ProxyMethodCall();
            calls.set(index, mc);
        }
        return mc;
    }

    public JsViewCoreProxy(CoreSlot core, Handler handler) {
        this.core = core;
        this.handler = handler;

    }

    public final void attachToActivityStatus(Activity activity) {
        // Declaring Activity.class lets a subclass instance match an Activity parameter; deriving
        // the type from the argument would look for the subclass instead.
        ProxyMethodCall call = getCallSlot(11);
        if (!call.hasMethodOrName()) {
            call.setParamTypes(new Class[]{Activity.class});
            call.setMethodName("attachToActivityStatus");
        }
        call.call(activity);
    }

    public void attachView(FrameLayout rootView, Activity activity) {
        // rootView is assigned before the first call, so a main-thread runOnCore runs immediately
        // instead of waiting on core.whenLoaded.
        this.rootView = rootView;
        if (activity != null) {
            attachToActivityStatus(activity);
        }
    }

    private void runOnCoreAsync(Runnable runnable) {
        runOnCore(runnable);
    }

    public static void callRunOnCoreAsync(JsViewCoreProxy proxy, Runnable runnable) {
        proxy.runOnCoreAsync(runnable);
    }

    public void setAppUrl(String url) {
        ProxyMethodCall call = getCallSlot(4);
        if (!call.hasMethodOrName()) {
            call.setMethodName("setAppUrl");
        }
        call.call(url);
    }

    public void setCanvasViewMode(String mode) {
        ProxyMethodCall call = getCallSlot(12);
        if (!call.hasMethodOrName()) {
            call.setMethodName("setCanvasViewMode");
        }
        call.call(mode);
    }

    public void setUrlParameter(String url) {
        ProxyMethodCall call = getCallSlot(14);
        if (!call.hasMethodOrName()) {
            call.setMethodName("setUrlParameter");
        }
        call.call(url);
    }

    public boolean hasRootView() {
        return (rootView != null);
    }

    public void loadBasicJs() {
        ProxyMethodCall call = getCallSlot(2);
        if (!call.hasMethodOrName()) {
            call.setMethodName("loadBasicJs");
        }
        call.call();
    }

    public void reload() {
        ProxyMethodCall call = getCallSlot(6);
        if (!call.hasMethodOrName()) {
            call.setMethodName("reload");
        }
        call.call();
    }

    public void testProxyException() {
        ProxyMethodCall call = getCallSlot(32);
        if (!call.hasMethodOrName()) {
            call.setMethodName("testProxyException");
        }
        call.call();
    }

    public void enableAntiAliasing(boolean enable) {
        ProxyMethodCall call = getCallSlot(22);
        if (!call.hasMethodOrName()) {
            call.setParamTypes(boolean.class);
            call.setMethodName("enableAntiAliasing");
        }
        call.call(enable);
    }

    public void enableFpsDisplay(boolean enable) {
        ProxyMethodCall call = getCallSlot(13);

        if (!call.hasMethodOrName()) {
            call.setParamTypes(boolean.class);
            call.setMethodName("enableFpsDisplay");
        }
        call.call(enable);
    }

    public void warmLoad(String initUrl) {
        ProxyMethodCall call = getCallSlot(27);

        if (!call.hasMethodOrName()) {
            call.setParamTypes(String.class);
            call.setMethodName("warmLoad");
        }
        call.call(initUrl);
    }

    public void warmUp(String url) {
        ProxyMethodCall call = getCallSlot(26);

        if (!call.hasMethodOrName()) {
            call.setParamTypes(String.class);
            call.setMethodName("warmUp");
        }
        call.call(url);
    }

    public void changeKeyEventSyncAction(boolean isSync) {
        ProxyMethodCall call = getCallSlot(15);

        if (!call.hasMethodOrName()) {
            call.setParamTypes(boolean.class);
            call.setMethodName("changeKeyEventSyncAction");
        }
        call.call(isSync);
    }

    public void updateNetStatus(Bundle status) {
        ProxyMethodCall call = getCallSlot(25);
        if (!call.hasMethodOrName()) {
            call.setParamTypes(Bundle.class);
            call.setMethodName("updateNetStatus");
        }
        call.call(status);
    }

    public void saveAuthorityData(int retCode, JSONArray devices) {
        ProxyMethodCall call = getCallSlot(17);

        if (!call.hasMethodOrName()) {
            call.setParamTypes(String.class, JSONArray.class);
            call.setMethodName("saveAuthorityData");
        }
        // retCode 1 becomes "success"; any other value, such as 0 or -1, becomes "failed".
        call.call(retCode == 1?"success":"failed", devices);

    }

    public void toggleViewVisible(int visible) {
        ProxyMethodCall call = getCallSlot(24);

        if (!call.hasMethodOrName()) {
            call.setParamTypes(int.class);
            call.setMethodName("toggleViewVisible");
        }
        call.call(visible);
    }

    public void addDynamicJavascriptInterface(Object obj, String name) {
        Log.v("JsViewCoreProxy", "JsView.addDynamicJavascriptInterface()");

        ProxyMethodCall call = getCallSlot(16);

        if (!call.hasMethodOrName()) {
            call.setParamTypes(Object.class, String.class);
            call.setMethodName("addDynamicJavascriptInterface");
        }
        call.call(obj, name);
    }

    public void confirmRegisterApi() {
        ProxyMethodCall call = getCallSlot(8);
        if (!call.hasMethodOrName()) {
            call.setMethodName("confirmRegisterApi");
        }
        call.call();
    }

    public void addJavascriptInterface(Object obj, String name) {
        Log.v("JsViewCoreProxy", "JsView.addJavascriptInterface()");
        ProxyMethodCall call = getCallSlot(0);
        if (!call.hasMethodOrName()) {
            call.setParamTypes(Object.class, String.class);
            call.setMethodName("addJavascriptInterface");
        }
        call.call(obj, name);
    }

    /**
     * Off the main thread, the runnable is wrapped and posted to handler. On the main thread it
     * runs at once if rootView is set, and otherwise is queued until the core is loaded.
     */
    public final void runOnCore(Runnable runnable) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            Runnable postRun = new DispatchTask(this, runnable, 4);
            handler.post(postRun);
        } else if (rootView != null) {
            runnable.run();
        } else {
            core.whenLoaded(runnable);
        }
    }

    public void emitEvent(String event, EventPack arguments) {
        final ProxyMethodCall call = getCallSlot(9);
        if (!call.hasMethodOrName()) {
            call.setParamTypes(String.class, JSONObject.class, String.class);
            call.setMethodName("emitEvent");
        }
        // A null EventPack sends null in place of the JSON object; EventPack.version always goes
        // as the third argument.
        call.call(event, (arguments != null)?arguments.toJson():null, EventPack.version);
    }

    /**
     * Deferred through ArgRunnable kind 1, which calls back into loadAppConfigFromUrl once
     * runOnCore lets it run.
     */
    public void loadAppConfig(String url, JsView.RemoteAppConfigCallback callback) {
        runOnCore(new ArgRunnable(this, url, callback, 1));
    }

    public static void callLoadAppConfigFromUrl(JsViewCoreProxy proxy, String url, JsView.RemoteAppConfigCallback callback) {
        proxy.loadAppConfigFromUrl(url, callback);
    }

    private void loadAppConfigFromUrl(String url, JsView.RemoteAppConfigCallback callback) {
        // The onResult(Bundle) Method is resolved once and cached in appConfigMethod; if the
        // lookup throws, nothing is sent to the core and the next call retries.
        if (appConfigMethod == null) {
            try {
                appConfigMethod = JsView.RemoteAppConfigCallback.class.getDeclaredMethod("onResult", Bundle.class);
                appConfigMethod.setAccessible(true);
            } catch (Exception ex) {
                Log.e("JsViewCoreProxy", "", ex);
                return;
            }
        }
        ProxyMethodCall call = getCallSlot(28);
        if (!call.hasMethodOrName()) {
            // The callback goes as a plain Object with its onResult Method alongside, so the
            // receiving method gets both the object and a reflective handle to call on it.
            call.setParamTypes(String.class, Object.class, Method.class);
            call.setMethodName("loadAppConfigFromUrl");
        }
        call.call(url, callback, appConfigMethod);
    }

    public void closeView() {
        ProxyMethodCall call = getCallSlot(29);
        if (!call.hasMethodOrName()) {
            call.setMethodName("closeView");
        }
        call.call();
    }

    public void setUiFixedSize(int width, int height) {
        ProxyMethodCall call = getCallSlot(30);
        if (!call.hasMethodOrName()) {
            call.setParamTypes(int.class, int.class);
            call.setMethodName("setUiFixedSize");
        }
        call.call(width, height);
    }

    public void setJsExceptionListener(JsView.JsViewOnJsException listener, Class clazz) {
        ProxyMethodCall call = getCallSlot(31);
        if (!call.hasMethodOrName()) {
            call.setParamTypes(Object.class, Class.class);
            call.setMethodName("setJsExceptionListener");
        }
        call.call(listener, clazz);
    }

    public long getV8ContextHandle() {
        Bundle result = new Bundle();
        ProxyMethodCall call = getCallSlot(33);
        if (!call.hasMethodOrName()) {
            call.setParamTypes(Bundle.class);
            call.setMethodName("getV8ContextHandle");
            // mark ready for sync call and ensure return bundle has handle
            call.markReady();
        }
        call.call(result);
        // Bundle.getLong yields 0 when no "Handle" was stored, for instance when rootView is still
        // null and the synchronous call was dropped.
        return result.getLong("Handle");
    }

    public void registerPluginInstance(String name, Object obj) {
        ProxyMethodCall call = getCallSlot(34);
        if (!call.hasMethodOrName()) {
            call.setParamTypes(String.class, Object.class);
            call.setMethodName("registerPluginInstance");
        }
        call.call(name, obj);
    }

    public void addKeysMapping(String jsonKeys) {
        ProxyMethodCall call = getCallSlot(35);
        if (!call.hasMethodOrName()) {
            call.setParamTypes(String.class);
            call.setMethodName("addKeysMapping");
        }
        call.call(jsonKeys);
    }

    public void disableConsoleRecord() {
        ProxyMethodCall call = getCallSlot(37);

        if (!call.hasMethodOrName()) {
            call.setMethodName("disableConsoleRecord");
        }
        call.call();
    }

    public void enableConsoleRecord(int maxLines) {
        ProxyMethodCall call = getCallSlot(36);

        if (!call.hasMethodOrName()) {
            call.setParamTypes(int.class);
            call.setMethodName("enableConsoleRecord");
        }
        call.call(maxLines);
    }

    public String getRecordedConsole() {
        Bundle result = new Bundle();
        ProxyMethodCall call = getCallSlot(38);
        if (!call.hasMethodOrName()) {
            call.setParamTypes(Bundle.class);
            call.setMethodName("getRecordedConsole");
            // mark ready for sync call and ensure return bundle has data string
            call.markReady();
        }
        call.call(result);
        // Yields null when no "Data" string was stored, for example when rootView is not yet set.
        return result.getString("Data");
    }

    public void saveRecordedConsole(String filePath) {
        ProxyMethodCall call = getCallSlot(39);
        if (!call.hasMethodOrName()) {
            call.setParamTypes(String.class);
            call.setMethodName("saveRecordedConsole");
            // mark ready for sync call
            call.markReady();
        }
        call.call(filePath);
    }

    /**
     * Reflective handles into the public callback interfaces, resolved on first use and reused
     * afterwards.
     */
    public Method screenShotMethod = null;
    public Method appConfigMethod = null;

    private void loadScreenShot(JsView.ScreenShotCallback callback) {
        // Same caching as appConfigMethod, for onScreenShotDone(int, int, IntBuffer); a failed
        // lookup returns without contacting the core.
        if (screenShotMethod == null) {
            try {
                screenShotMethod = JsView.ScreenShotCallback.class.getDeclaredMethod("onScreenShotDone", int.class, int.class, IntBuffer.class);
                screenShotMethod.setAccessible(true);
            } catch (Exception ex) {
                Log.e("JsViewCoreProxy", "", ex);
                return;
            }
        }
        ProxyMethodCall call = getCallSlot(7);
        if (!call.hasMethodOrName()) {
            call.setParamTypes(Object.class, Method.class);
            call.setMethodName("screenShot");
        }
        call.call(callback, screenShotMethod);
    }

    public static void callLoadScreenShot(JsViewCoreProxy proxy, JsView.ScreenShotCallback callback) {
        proxy.loadScreenShot(callback);
    }

    public void screenShot(JsView.ScreenShotCallback callback) {
        runOnCore(new DispatchTask(this, callback, 5));
    }

    public void loadUrl(String url, Runnable callback) {
        // startTime is only logged; no duration is computed here.
        long startTime = System.currentTimeMillis();
        Log.v("JsViewCoreProxy", "JsView.loadUrl() url=[" + url + "]");
        Log.v("JsViewCoreProxy", "JsView.loadUrl() start timestamp=" + startTime);
        ProxyMethodCall call = getCallSlot(5);
        if (!call.hasMethodOrName()) {
            call.setParamTypes(String.class, Runnable.class);
            call.setMethodName("loadUrl");
        }
        call.call(url, callback);
    }

    public void fulfillUrl(String url, Runnable callback) {
        ProxyMethodCall call = getCallSlot(3);
        if (!call.hasMethodOrName()) {
            call.setParamTypes(String.class, Runnable.class);
            call.setMethodName("fulfillUrl");
        }
        call.call(url, callback);
    }

    public void evaluateJavascript(String js) {
        ProxyMethodCall call = getCallSlot(1);
        if (!call.hasMethodOrName()) {
            call.setMethodName("evaluateJavascript");
        }
        call.call(js);
    }

    public void focusView() {
        ProxyMethodCall call = getCallSlot(23);
        if (!call.hasMethodOrName()) {
            call.setMethodName("focusView");
        }
        call.call();
    }

    public void prepareAppConfig(Runnable callback) {
        ProxyMethodCall call = getCallSlot(20);
        if (!call.hasMethodOrName()) {
            call.setParamTypes(Runnable.class);
            call.setMethodName("prepareAppConfig");
        }
        call.call(callback);
    }

    /**
     * Requires attachView to have set rootView; unlike the reflective wrappers, it calls the view
     * directly on the caller's thread.
     */
    public boolean dispatchKeyEvent(KeyEvent event) {
        return rootView.dispatchKeyEvent(event);
    }

    /**
     * Runs synchronously, so result holds whatever the core put in it once this returns; if
     * rootView is null, the bundle is left unchanged.
     */
    public void getAppConfig(Bundle result) {
        ProxyMethodCall call = getCallSlot(21);
        if (!call.hasMethodOrName()) {
            call.setParamTypes(Bundle.class);
            call.setMethodName("getAppConfig");
            // ensure config has result set
            call.markReady();
        }
        call.call(result);
    }

    /**
     * Declared types are needed here because msgType and sequence arrive boxed as Integer.
     */
    public void addAckEventListener(int msgType, int sequence, String className, Object obj, Method method) {
        final ProxyMethodCall call = getCallSlot(18);
        if (!call.hasMethodOrName()) {
            call.setParamTypes(int.class, int.class, String.class, Object.class, Method.class);
            call.setMethodName("addAckEventListener");
        }
        call.call(msgType, sequence, className, obj, method);
    }

    public void removeAckEventListener(int msgType, int sequence, String className, Object obj) {
        final ProxyMethodCall call = getCallSlot(19);
        if (!call.hasMethodOrName()) {
            call.setParamTypes(int.class, int.class, String.class, Object.class);
            call.setMethodName("removeAckEventListener");
        }
        call.call(msgType, sequence, className, obj);
    }
}
