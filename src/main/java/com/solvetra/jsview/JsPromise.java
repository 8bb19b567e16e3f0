package com.solvetra.jsview;

import android.util.Log;

import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The Java side of one JS promise. The core makes one per bridge call (this class is handed to it
 * through JsPromiseManager.setPromiseClass) and passes it as the bridge method's JsPromise argument.
 * Java settles it later, from any thread; only the first resolve/reject counts.
 */
public final class JsPromise {
    private static final String TAG = "JsPromise";

    private final Object coreTarget;
    private final Method settle;
    private final AtomicBoolean settled = new AtomicBoolean(false);

    /**
     * @param coreTarget the core's promise object
     * @param settle its method (boolean isReject, String value) that settles the JS promise
     */
    public JsPromise(Object coreTarget, Method settle) {
        this.coreTarget = coreTarget;
        this.settle = settle;
    }

    public void resolve(String value) {
        settle(false, value);
    }

    public void reject(String value) {
        settle(true, value);
    }

    private void settle(boolean isReject, String value) {
        if (!settled.compareAndSet(false, true)) {
            Log.w(TAG, "Promise already settled, ignore " + (isReject ? "reject" : "resolve"));
            return;
        }
        try {
            settle.setAccessible(true);
            settle.invoke(coreTarget, isReject, value);
        } catch (Exception e) {
            Log.e(TAG, "Failed to settle promise", e);
        }
    }
}
