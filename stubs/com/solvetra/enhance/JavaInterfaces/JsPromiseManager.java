/*
 * Stand-in for the engine's promise manager (part of the downloaded core, which can't be had here).
 * It keeps the promise class the project hands it and makes one promise per bridge call, settled
 * through the engine stand-in's own record.
 */
package com.solvetra.enhance.JavaInterfaces;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public final class JsPromiseManager {
    private static Class<?> promiseClass;

    /** What each promise made here was settled with: {"resolve"|"reject", value}. */
    public static final List<String[]> settled = new ArrayList<>();

    public static void setPromiseClass(Class<?> cls) {
        promiseClass = cls;
    }

    public static Class<?> getPromiseClass() {
        return promiseClass;
    }

    /** Makes a promise as the core does for a bridge call; its settle lands in {@link #settled}. */
    public static Object newPromise() throws Exception {
        Constructor<?> c = promiseClass.getConstructor(Object.class, Method.class);
        Method settle = JsPromiseManager.class.getDeclaredMethod("settle", boolean.class, String.class);
        return c.newInstance(new JsPromiseManager(), settle);
    }

    public void settle(boolean isReject, String value) {
        synchronized (settled) {
            settled.add(new String[]{isReject ? "reject" : "resolve", value});
            settled.notifyAll();
        }
    }
}
