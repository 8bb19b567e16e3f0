package io.sentry;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import app.bridge.callback.OpenWindowCallback;
import asyncapi.IdleGuard;
import callback.BridgeHolder;

import com.pelravo.js_view_app.bean.MiniAppParams;
import com.pelravo.js_view_app.bridge.JsViewRuntimeBridge;
import com.pelravo.js_view_app.parser.ParserCallback;
import com.solvetra.jsview.JsPromise;
import com.solvetra.tvvoicehelp.PendingTask;

import java.io.InputStream;

/**
 * The project's merged small class (shrunk name kept). One kind per role:
 * 7 / 8 parser callback of openWindow / openMiniApp (c_3 = OpenWindowCallback / BridgeHolder,
 * d = start params); 9 IdleGuard token (c_3 = guard, d = tag); 10 install result (c_3 =
 * InstallState, d = VersionEntry); 11 HTTP response (c_3 = status, d = body stream).
 */
public final class y2 implements ParserCallback {
    public static final int KIND_OPEN_WINDOW = 7;
    public static final int KIND_OPEN_MINI_APP = 8;
    public static final int KIND_GUARD_TOKEN = 9;
    public static final int KIND_INSTALL_RESULT = 10;
    public static final int KIND_HTTP_RESPONSE = 11;

    public final Object c_3;
    public final Object d;
    public final int kind;

    public y2(Object first, Object second, int kind) {
        this.c_3 = first;
        this.d = second;
        this.kind = kind;
    }

    /** Install-result form: new y2(state, entry, 10, 0). */
    public y2(Object first, Object second, int kind, int unused) {
        this(first, second, kind);
    }

    /** Parser answer: go on with the open on the main thread. */
    @Override
    public void onParsed(MiniAppParams params, String baseUrl) {
        JsViewRuntimeBridge bridge;
        JsPromise promise;
        if (kind == KIND_OPEN_WINDOW) {
            bridge = ((OpenWindowCallback) c_3).bridge;
            promise = ((OpenWindowCallback) c_3).promise;
        } else {
            bridge = ((BridgeHolder) c_3).bridge;
            promise = ((BridgeHolder) c_3).promise;
        }
        Handler main = new Handler(Looper.getMainLooper());
        if (params == null) {
            main.post(() -> bridge.promiseCallback(true, promise, 3, "parse failed"));
            return;
        }
        main.post(new PendingTask(this, params, baseUrl, (MiniAppParams) d, promise,
                kind == KIND_OPEN_WINDOW ? 2 : 3));
    }

    /** Releases an IdleGuard token. */
    public void b() {
        if (kind == KIND_GUARD_TOKEN) {
            ((IdleGuard) c_3).release(this);
        } else {
            Log.w("y2", "b() on kind " + kind + " is not a token");
        }
    }

    /** HTTP response status. */
    public int j() {
        return (Integer) c_3;
    }

    /** HTTP response body. */
    public InputStream h() {
        return (InputStream) d;
    }
}
