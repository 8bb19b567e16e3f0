/*
 * Forwards developer-tools events from this package to a proxy class in a core library loaded
 * through a supplied class loader, reaching it only through reflection so the code runs whether or
 * not that class is present. initialize must run first: it builds the reflective entries for the
 * core methods, asks the core whether it is connected, and then either clears both method tables
 * or fills in the network entries. Each wrapper except HasConnected checks the shared connected
 * flag first, and every wrapper returns a fallback value, logging a warning, when the reflective
 * call throws. Network wraps one core network object created for a V8 context and forwards each
 * event to it.
 */
package com.solvetra.jsview;

import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class JsViewDevToolsProxy {
    /**
     * Loader used for every lazy class lookup in ReflectiveCall; it is null until initialize
     * assigns it.
     */
    public static ClassLoader classLoader = null;
    /**
     * Holds the result of the HasConnected probe in initialize; every wrapper except HasConnected
     * returns its fallback while it is false.
     */
    public static boolean connected = false;

    /**
     * Resolves a method by class name and method name on first use and caches it, so the class
     * load and getMethod lookup happen once per entry.
     */
    public static class ReflectiveCall {
        public String className;
        public String methodName;
        public Method method;

        public ReflectiveCall(String cls, String func) {
            className = cls;
            methodName = func;
        }

        /**
         * The arguments array is used only on the first call to look up the method; later calls
         * reuse the cached Method whatever types are passed, and object is null for static
         * methods.
         */
        public Object invoke(Object object, Class<?>[] arguments, Object... params)
            throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
            if (method == null) {
                Class<?> cls = getClassLoader().loadClass(className);
                method = cls.getMethod(methodName, arguments);
                method.setAccessible(true); //绕开规则，强制访问
            }
            return method.invoke(object, params);
        }
    }

    /**
     * Keys are the static method names on the core proxy class; values stay null until initialize
     * replaces each with a ReflectiveCall, and the table is emptied when the core reports no
     * connection.
     */
    public static final HashMap<String, ReflectiveCall> coreMethods = new HashMap<String, ReflectiveCall>() {{
            put("HasConnected", null);
            put("SaveDataToCache", null);
            put("SymLinkDataToCache", null);
        }};

    /**
     * Same pattern for the core Network class, but these entries are filled only after a
     * successful connection check, so lookups before that return null.
     */
    public static final HashMap<String, ReflectiveCall> networkMethods = new HashMap<String, ReflectiveCall>() {{
            put("Create", null);

            put("dataReceived", null);
            put("loadingFailed", null);
            put("loadingFinished", null);
            put("requestWillBeSent", null);
            put("responseReceived", null);
            put("jsvGetType", null);
            put("jsvHttpDataName", null);
        }};

    static public class Network {
        /**
         * Core network object returned by Create; it stays null when not connected or when Create
         * throws, and it is the receiver for every later forwarded event.
         */
        public Object target = null; //Network
        public Network(long v8ContextHandle, boolean disablePage) {
            if (!isConnected()) {
                return;
            }
            try {
                // Create is invoked statically with the context handle and the disablePage flag,
                // and its result becomes the receiver.
                ReflectiveCall call = getNetworkMethods().get("Create");
                target = call.invoke(null, new Class<?>[] {long.class, boolean.class}, v8ContextHandle, disablePage);
            } catch (Exception e) {
                android.util.Log.w("JsViewPlugin", "Failed to call reflect method: Create", e);
            }
        }

        static public Network Create(JsView jsv, boolean disablePage) {
            return new Network(jsv.getV8ContextHandle(), disablePage);
        }

        public void dataReceived(int dataLength) {
            if (!isConnected()) {
                return;
            }
            try {
                ReflectiveCall call = getNetworkMethods().get("dataReceived");
                call.invoke(target, new Class<?>[] {int.class}, dataLength);
            } catch (Exception e) {
                android.util.Log.w("JsViewPlugin", "Failed to call reflect method: dataReceived", e);
            }
        }

        public void loadingFailed(String requestId, String url, boolean canceled) {
            if (!isConnected()) {
                return;
            }
            try {
                ReflectiveCall call = getNetworkMethods().get("loadingFailed");
                call.invoke(target, new Class<?>[] {String.class, String.class, boolean.class}, requestId, url, canceled);
            } catch (Exception e) {
                android.util.Log.w("JsViewPlugin", "Failed to call reflect method: loadingFailed", e);
            }
        }

        public void loadingFinished(double encodedDataLength) {
            if (!isConnected()) {
                return;
            }
            try {
                ReflectiveCall call = getNetworkMethods().get("loadingFinished");
                call.invoke(target, new Class<?>[] {double.class}, encodedDataLength);
            } catch (Exception e) {
                android.util.Log.w("JsViewPlugin", "Failed to call reflect method: loadingFinished", e);
            }
        }

        public void requestWillBeSent(String requestId, String url, JSONObject across) {
            if (!isConnected()) {
                return;
            }
            try {
                ReflectiveCall call = getNetworkMethods().get("requestWillBeSent");
                call.invoke(target, new Class<?>[] {String.class, String.class, JSONObject.class}, requestId, url, across);
            } catch (Exception e) {
                android.util.Log.w("JsViewPlugin", "Failed to call reflect method: requestWillBeSent", e);
            }
        }

        public void responseReceived(String requestId, int status, String mimeType, JSONObject header, String resourceType) {
            if (!isConnected()) {
                return;
            }
            try {
                ReflectiveCall call = getNetworkMethods().get("responseReceived");
                call.invoke(target, new Class<?>[] {String.class, int.class, String.class, JSONObject.class, String.class}, requestId, status, mimeType, header, resourceType);
            } catch (Exception e) {
                android.util.Log.w("JsViewPlugin", "Failed to call reflect method: responseReceived", e);
            }
        }

        public String jsvHttpDataName(boolean any) {
            if (!isConnected()) {
                return null;
            }
            try {
                ReflectiveCall call = getNetworkMethods().get("jsvHttpDataName");
                return (String)call.invoke(target, new Class<?>[] {boolean.class}, any);
            } catch (Exception e) {
                android.util.Log.w("JsViewPlugin", "Failed to call reflect method: jsvHttpDataName", e);
            }
            // Null comes back both when not connected and when the reflective call throws.
            return null;
        }

        public String jsvGetType(String key, String defaultValue) {
            if (!isConnected()) {
                return null;
            }
            try {
                ReflectiveCall call = getNetworkMethods().get("jsvGetType");
                return (String)call.invoke(target, new Class<?>[] {String.class, String.class}, key, defaultValue);
            } catch (Exception e) {
                android.util.Log.w("JsViewPlugin", "Failed to call reflect method: jsvGetType", e);
            }
            // A failed call falls back to defaultValue, whereas the disconnected case above
            // returns null.
            return defaultValue;
        }

        static public class ResourceType {
            public static final String Other = "Other";
        }
    }

    /**
     * Not guarded by isConnected because initialize uses it to set that flag; the method is
     * resolved with no parameter types, and false is returned if the call throws, for example when
     * the core class cannot be loaded.
     */
    public static boolean HasConnected() {
        boolean passed = false;
        try {
            ReflectiveCall call = coreMethods.get("HasConnected");
            passed = (boolean)call.invoke(null, null);
        } catch (Exception e) {
            android.util.Log.w("JsViewPlugin", "Failed to call reflect method: HasConnected", e);
        }
        return passed;
    }

    /**
     * Returns the core's int result, or -1 both when disconnected and when the reflective call
     * throws.
     */
    static public int SaveDataToCache(String content, byte[] rawData) {
        if (!JsViewDevToolsProxy.isConnected()) {
            return -1;
        }
        try {
            ReflectiveCall call = coreMethods.get("SaveDataToCache");
            return (int)call.invoke(null, new Class<?>[] {String.class, byte[].class}, content, rawData);
        } catch (Exception e) {
            android.util.Log.w("JsViewPlugin", "Failed to call reflect method: SaveDataToCache", e);
        }
        return -1;
    }

    /**
     * Same contract as SaveDataToCache: the core's result, or -1 for a disconnected or failed
     * call.
     */
    static public int SymLinkDataToCache(String cacheId, String content) {
        if (!JsViewDevToolsProxy.isConnected()) {
            return -1;
        }
        try {
            ReflectiveCall call = coreMethods.get("SymLinkDataToCache");
            return (int)call.invoke(null, new Class<?>[] {String.class, String.class}, cacheId, content);
        } catch (Exception e) {
            android.util.Log.w("JsViewPlugin", "Failed to call reflect method: SymLinkDataToCache", e);
        }
        return -1;
    }

    public static boolean isConnected() { return connected; }
    public static HashMap<String, ReflectiveCall> getNetworkMethods() { return networkMethods; }
    public static ClassLoader getClassLoader() { return classLoader; }

    public static void initialize(ClassLoader cls) {
        try {
            classLoader = cls;
            // Replacing the value of an existing key does not change the map's structure, so
            // putting during this iteration is allowed.
            for (Map.Entry<String, ReflectiveCall> entry : coreMethods.entrySet()) {
                String key = entry.getKey();
                ReflectiveCall call = new ReflectiveCall("com.solvetra.jsi.JSIDevTools.JSIDevToolsProxy", key);
                coreMethods.put(key, call);
            }
            // Only the core entries exist at this point; HasConnected is the first reflective call
            // and triggers the first class load through the stored loader.
            connected = HasConnected();
            if (!connected) {
                Log.i("JsViewPlugin", "JsView Core is not connected with JSIDevTools.");
                // After clearing, any lookup returns null, which the wrappers never reach because
                // connected is now false.
                coreMethods.clear();
                networkMethods.clear();
                return;
            }
            // Network methods are still resolved lazily, on the first forwarded event of each
            // kind.
            for (Map.Entry<String, ReflectiveCall> entry : networkMethods.entrySet()) {
                String key = entry.getKey();
                ReflectiveCall call = new ReflectiveCall("com.solvetra.jsi.JSIDevTools.JSIDevToolsProxy$Network", key);
                networkMethods.put(key, call);
            }
        } catch (Exception e) {
            Log.w("JsViewPlugin", "JsView Core is not support JSIDevTools.", e);
        }
    }
}
