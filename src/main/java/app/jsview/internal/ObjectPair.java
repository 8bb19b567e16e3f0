package app.jsview.internal;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import app.bridge.callback.OpenMiniAppCallback;
import app.bridge.callback.OpenWindowCallback;
import asyncapi.IdleGuard;

import com.pelravo.js_view_app.bean.MiniAppParams;
import com.pelravo.js_view_app.bridge.JsViewRuntimeBridge;
import com.pelravo.js_view_app.parser.ParserCallback;
import com.solvetra.jsview.JsPromise;
import com.solvetra.tvvoicehelp.PendingTask;

import java.io.InputStream;

/**
 * Two objects and the kind that says what they are. One kind per role:
 * 7 / 8 parser callback of openWindow / openMiniApp (first = OpenWindowCallback / OpenMiniAppCallback,
 * second = start params); 9 IdleGuard token (first = guard, second = tag); 10 install result
 * (first = InstallState, second = VersionEntry); 11 HTTP response (first = status, second = body
 * stream).
 */
public final class ObjectPair implements ParserCallback {
    public static final int KIND_OPEN_WINDOW = 7;
    public static final int KIND_OPEN_MINI_APP = 8;
    public static final int KIND_GUARD_TOKEN = 9;
    public static final int KIND_INSTALL_RESULT = 10;
    public static final int KIND_HTTP_RESPONSE = 11;

    public final Object first;
    public final Object second;
    public final int kind;

    public ObjectPair(Object first, Object second, int kind) {
        this.first = first;
        this.second = second;
        this.kind = kind;
    }

    /** Parser answer: go on with the open on the main thread. */
    @Override
    public void onParsed(MiniAppParams params, String baseUrl) {
        JsViewRuntimeBridge bridge;
        JsPromise promise;
        if (kind == KIND_OPEN_WINDOW) {
            bridge = ((OpenWindowCallback) first).bridge;
            promise = ((OpenWindowCallback) first).promise;
        } else {
            bridge = ((OpenMiniAppCallback) first).bridge;
            promise = ((OpenMiniAppCallback) first).promise;
        }
        Handler main = new Handler(Looper.getMainLooper());
        if (params == null) {
            main.post(() -> bridge.promiseCallback(true, promise, 3, "parse failed"));
            return;
        }
        main.post(new PendingTask(this, params, baseUrl, (MiniAppParams) second, promise,
                kind == KIND_OPEN_WINDOW ? 2 : 3));
    }

    /** Releases an IdleGuard token. */
    public void release() {
        if (kind == KIND_GUARD_TOKEN) {
            ((IdleGuard) first).release(this);
        } else {
            Log.w("ObjectPair", "release() on kind " + kind + " is not a token");
        }
    }

    /** HTTP response status. */
    public int status() {
        return (Integer) first;
    }

    /** HTTP response body. */
    public InputStream body() {
        return (InputStream) second;
    }
}
