package com.solvetra.sentry;

import android.content.Context;

import androidx.core.text.f;

import io.sentry.a_2;
import io.sentry.android.core.w0;
import io.sentry.g2;
import io.sentry.hints.i;
import io.sentry.u2;
import io.sentry.w_2;

public class SentryAndroidQCast {
    private static final String TAG = "SentryAndroidQCast";

    public static void init(Context context) {
        // The application context is used so that no Activity context is held by the SDK setup.
        context = context.getApplicationContext();
        w0.b(context,
                new f(),
                new i(2)
        );
    }

    public static void setUUID(String uuid) {
        g2.g(uuid);
    }

    public static void captureEventAndLogcat(u2 event) {
        // Uses 200 as the default logcat line count.
        captureEventAndLogcat(event, 200);
    }

    public static void captureEventAndLogcat(u2 event, int lines) {
        w_2 hint = new w_2();
        // The same count is passed for all three arguments. The logcat text is sent as a byte
        // attachment on the event's hint.
        String logcat = Utils.getLogcat(lines, lines, lines);
        a_2 attachment = new a_2(logcat.getBytes());
        hint.b.add(attachment);

        g2.a(event, hint);
    }
}
