/*
 * Starts Sentry on Android, tags later reports with a caller-given user id, and sends events with
 * recent logcat output attached. Call init before the other methods, since they act on the Sentry
 * SDK it sets up.
 */
package com.solvetra.sentry;

import android.content.Context;

import io.sentry.android.core.AndroidLogger;

import io.sentry.Attachment;
import io.sentry.android.core.SentryAndroid;
import io.sentry.Sentry;
import io.sentry.SentryEvent;
import io.sentry.Hint;

public class SentryAndroidQCast {
    private static final String TAG = "SentryAndroidQCast";

    public static void init(Context context) {
        // The application context lives as long as the process, so the SDK never holds on to the
        // Activity or Service that was passed in.
        context = context.getApplicationContext();
        SentryAndroid.init(context,
                new AndroidLogger(),
                new SentryOptionsConfiguration(2)
        );
    }

    public static void setUUID(String uuid) {
        io.sentry.protocol.User user = new io.sentry.protocol.User();
        user.setId(uuid);
        // Replaces the user on the current scope, so events sent after this carry this id.
        Sentry.setUser(user);
    }

    public static void captureEventAndLogcat(SentryEvent event) {
        captureEventAndLogcat(event, 200);
    }

    public static void captureEventAndLogcat(SentryEvent event, int lines) {
        Hint hint = new Hint();
        // The same count fills all three arguments; the one-argument overload uses 200.
        String logcat = Utils.getLogcat(lines, lines, lines);
        Attachment attachment = new Attachment(logcat.getBytes(), "logcat.txt");
        hint.addAttachment(attachment);

        Sentry.captureEvent(event, hint);
    }
}
