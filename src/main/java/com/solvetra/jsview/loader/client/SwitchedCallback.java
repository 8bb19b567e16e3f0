package com.solvetra.jsview.loader.client;

import android.os.Bundle;

import com.pelravo.js_view_app.MiniApp;
import com.pelravo.js_view_app.bean.MiniAppParams;
import com.pelravo.js_view_app.util.http.RequestContext;
import com.pelravo.js_view_app.view.MiniAppView;

import app.dispatch.DispatchTask;

import io.sentry.Baggage;
import io.sentry.ILogger;
import io.sentry.Scope;
import io.sentry.SentryLevel;
import io.sentry.SentryOptions;
import io.sentry.android.core.SentryAndroidOptions;
import io.sentry.android.core.internal.gestures.f;
import io.sentry.android.core.y_2;
import io.sentry.cache.b_2;
import io.sentry.e1_2;
import io.sentry.instrumentation.file.h_2;
import io.sentry.k0_2;
import io.sentry.p0_2;
import io.sentry.protocol.SentryId;
import io.sentry.protocol.c0_2;
import io.sentry.q3;
import io.sentry.y0_2;
import io.sentry.y1;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.concurrent.atomic.AtomicInteger;

// Simply switch a N-to-1 callback function.
public final class SwitchedCallback
        implements LoaderClient.EventListener,
        MiniApp.ReloadAble,
        y0_2,
        io.sentry.util.a_2,
        y1,
        io.sentry.instrumentation.file.a_2 {

    /**
     * Selects the branch in d() and call(). The other methods ignore it and cast first and second
     * to the types they expect, so a mismatched pair throws ClassCastException.
     */
    public final int kind;
    public final Object first;
    public final Object second;

    public SwitchedCallback(Object first, Object second, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public void onEventFire(String event, Bundle details) {
        DebugCallApi.dispatchEvent((String) first, (String) second, event, details);
    }

    /**
     * first must be a MiniAppView and second a MiniAppParams. The same params object is passed in
     * three argument positions.
     */
    @Override
    public void reload(MiniApp miniApp) {
        MiniAppView miniAppView = (MiniAppView) first;
        MiniAppParams miniAppParams = (MiniAppParams) second;
        miniAppView.host.ensureCoreThenRun(
                miniAppParams.getCoreVersionRangeWithDefault(),
                miniAppParams,
                new DispatchTask(miniAppView, miniAppParams, 14),
                miniAppView.host.getMiniApp(),
                miniAppParams
        );
    }

    /**
     * For kinds 3 and 5, first is the transaction to match. For other kinds, the e field of first
     * is matched. Matching is by reference, and scope.a() runs only on an exact match.
     */
    public void d(p0_2 transaction) {


        f tracker;
        Scope scope;
        p0_2 trackedTransaction;
        q3 activityTransaction;
        k0_2 scopeOwner;

        switch (kind) {
            case 3:
                activityTransaction = (q3) first;
                scopeOwner = (k0_2) second;
                if (transaction == activityTransaction) {
                    scope = (Scope) scopeOwner;
                    scope.a();
                }
                return;
            case 5:
                trackedTransaction = (p0_2) first;
                scopeOwner = (k0_2) second;
                if (transaction == trackedTransaction) {
                    scope = (Scope) scopeOwner;
                    scope.a();
                }
                return;
            default:
                tracker = (f) first;
                scopeOwner = (k0_2) second;
                if (transaction == tracker.e) {
                    scope = (Scope) scopeOwner;
                    scope.a();
                }
                return;
        }

    }

    /**
     * The lock on scope.n makes the empty check and the bind one step. An existing scope.b is
     * never replaced, and only a debug line is logged. A null first fails before the lock is
     * taken.
     */
    @Override
    public void c(k0_2 scopeOwner) {
        f tracker = (f) this.first;
        p0_2 t = (p0_2) this.second;

        tracker.getClass();

        Scope scope = (Scope) scopeOwner;
        synchronized (scope.n) {
            if (scope.b == null) {
                scope.b(t);
            } else {
                ILogger logger = tracker.c_3.getLogger();
                String txName = t.getName();
                logger.p(
                        SentryLevel.DEBUG,
                        "Transaction '%s' won't be bound to the Scope since there's one already in there.",
                        txName
                );
            }
        }
    }

    /**
     * Missing baggage is created and stored back on the request. Once baggage.c is false, the
     * method returns unchanged. It sets c to false at the end, so these values are written only
     * once per baggage.
     */
    public void a(RequestContext requestContext) {
        SentryOptions sentryOptions = (SentryOptions) this.first;
        k0_2 scopeOwner = (k0_2) this.second;
        Baggage baggage = (Baggage) requestContext.baggage;

        if (baggage == null) {
            baggage = new Baggage(sentryOptions.getLogger());
            requestContext.baggage = baggage;
        }

        if (!baggage.c) {
            return;
        }

        Scope scope = (Scope) scopeOwner;
        RequestContext propagationContext = scope.r;
        c0_2 user = scope.d;
        SentryId traceId = (SentryId) propagationContext.traceId;
        String traceIdString = traceId.toString();

        baggage.d("sentry-trace_id", traceIdString);

        String publicKey = (String) new RequestContext(sentryOptions.getDsn()).publicKey;

        baggage.d("sentry-public_key", publicKey);

        String release = sentryOptions.getRelease();

        baggage.d("sentry-release", release);

        String environment = sentryOptions.getEnvironment();

        baggage.d("sentry-environment", environment);

        String userSegment = user != null ? Baggage.c(user) : null;

        baggage.d("sentry-user_segment", userSegment);
        // These three keys are always written as null here.
        baggage.d("sentry-transaction", null);
        baggage.d("sentry-sample_rate", null);
        baggage.d("sentry-sampled", null);
        baggage.c = false;
    }

    /**
     * Kind 9 reads one byte into second and returns 1, or 0 when read() gives -1. Kind 10 returns
     * the count from read(dest), which may be -1. Other kinds write the whole chunk and return its
     * length.
     */
    @Override
    public Object call() throws IOException {
        AtomicInteger out;
        int i;

        switch (kind) {
            case 9:
                io.sentry.instrumentation.file.f tracked = (io.sentry.instrumentation.file.f) first;
                out = (AtomicInteger) second;
                i = tracked.a.read();
                out.set(i);
                return i != -1 ? 1 : 0;
            case 10:
                io.sentry.instrumentation.file.f tracked2 = (io.sentry.instrumentation.file.f) first;
                byte[] dest = (byte[]) second;
                return tracked2.a.read(dest);
            default:
                h_2 on = (h_2) first;
                byte[] chunk = (byte[]) second;
                on.a.write(chunk);
                return chunk.length;
        }
    }

    /**
     * Overwrites last_anr_report in cache.a_5's cache dir with the timestamp as decimal text, for
     * example 12345 gives "12345". A null timestamp writes "null". Write errors are logged, not
     * rethrown.
     */
    @Override
    public void accept(Object object) {
        y_2 event = (y_2) object;

        io.sentry.android.core.cache.a_2 cache = (io.sentry.android.core.cache.a_2) this.first;
        SentryAndroidOptions options = (SentryAndroidOptions) this.second;

        int i = io.sentry.android.core.cache.a_2.i;
        cache.getClass();
        Long timestamp = event.d();

        ILogger logger = options.getLogger();
        SentryLevel sentryLevel = SentryLevel.DEBUG;
        logger.p(
                sentryLevel,
                "Writing last reported ANR marker with timestamp %d",
                timestamp
        );

        SentryOptions options2 = cache.a_5;

        String cacheDirPath = options2.getCacheDirPath();
        // With no cache dir nothing is written; only the log line marks it.
        if (cacheDirPath == null) {
            ILogger loggerFallback = options2.getLogger();
            loggerFallback.p(sentryLevel, "Cache dir path is null, the ANR marker will not be written");
            return;
        }

        File markerFile = new File(cacheDirPath, "last_anr_report");
        try (FileOutputStream outputStream = new FileOutputStream(markerFile)) {
            String timestampStr = String.valueOf(timestamp);
            Charset charset = b_2.g;
            byte[] data = timestampStr.getBytes(charset);
            outputStream.write(data);
            outputStream.flush();
        } catch (Throwable t) {
            ILogger loggerError = options2.getLogger();
            SentryLevel errorLevel = SentryLevel.ERROR;
            loggerError.n(
                    errorLevel,
                    "Error writing the ANR marker to the disk",
                    t
            );
        }
    }

    /**
     * Tries I(), then F(), then L(), keeping the first that does not throw. An exception from L()
     * propagates.
     */
    @Override
    public Object b() {
        androidx.core.view.g_2 numberReaders = (androidx.core.view.g_2) this.first;
        e1_2 reader = (e1_2) this.second;

        Number number;
        try {
            number = reader.I();
        } catch (Exception e1) {
            try {
                number = reader.F();
            } catch (Exception e2) {
                number = reader.L();
            }
        }

        return number;
    }
}
