/*
 * Checks that SentryAndroidQCast.init turns Sentry on or leaves it off depending on the manifest
 * meta-data, and that what is sent afterwards reaches SentryIngest. Each test writes the ingest's
 * DSN with manifest() before calling init, because init reads the meta-data when it runs. Each
 * test then either inspects the global Sentry state or flushes and waits on ingest.awaitItem for a
 * matching envelope item. Sentry keeps one global hub, so tearDown closes it and stops the ingest
 * after every test.
 */
package com.solvetra.sentry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.util.Log;

import io.sentry.Sentry;
import io.sentry.SentryEvent;
import io.sentry.android.core.SentryAndroidOptions;
import io.sentry.protocol.Message;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import standin.SentryIngest;

/** Crash reporting through SentryAndroidQCast against the Sentry ingest stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SentryReportingTest {
    /**
     * Used both as the Sentry.flush timeout and as the awaitItem wait, so a slow send fails after
     * ten seconds rather than hanging.
     */
    private static final long WAIT_MS = 10_000;
    private SentryIngest ingest;
    private Application app;

    @Before
    public void setUp() throws Exception {
        // A fresh ingest for each test; its dsn() is the value written to the manifest.
        ingest = new SentryIngest();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        // Closing the global hub lets the next test's init and Sentry.isEnabled() start from
        // nothing instead of this test's state.
        Sentry.close();
        ingest.stop();
    }

    /** Sets the manifest meta-data Sentry reads at init (the DSN when not null, debug logging). */
    private void manifest(String dsn) {
        // The Robolectric shadow package manager exposes the ApplicationInfo that the app's own
        // package manager returns, so meta-data put here is what init reads.
        ApplicationInfo info = shadowOf(app.getPackageManager())
                .getInternalMutablePackageInfo(app.getPackageName()).applicationInfo;
        // An application without manifest meta-data has a null bundle.
        if (info.metaData == null) {
            info.metaData = new Bundle();
        }
        // A null DSN writes no key at all, which is the case initWithoutDsnLeavesReportingOff
        // needs.
        if (dsn != null) {
            info.metaData.putString("io.sentry.dsn", dsn);
        }
        // Debug logging makes Sentry write its diagnostics to logcat, which ndkOffReportingOn
        // inspects through ShadowLog.
        info.metaData.putBoolean("io.sentry.debug", true);
    }

    private SentryAndroidOptions options() {
        return (SentryAndroidOptions) Sentry.getCurrentHub().getOptions();
    }

    @Test
    public void initReportsToTheManifestDsn() throws Exception {
        manifest(ingest.dsn());
        SentryAndroidQCast.init(app);

        assertTrue(Sentry.isEnabled());
        assertEquals(ingest.dsn(), options().getDsn());
        Sentry.flush(WAIT_MS);
        // The session envelope started at init is expected within WAIT_MS after the flush; no
        // event id is given, unlike the event tests.
        assertNotNull("session envelope", ingest.awaitItem("session", null, WAIT_MS));
    }

    @Test
    public void initWithoutDsnLeavesReportingOff() {
        manifest(null);
        SentryAndroidQCast.init(app);

        // Without a DSN nothing is sent, so there is nothing to flush or wait for.
        assertFalse(Sentry.isEnabled());
    }

    @Test
    public void setUuidGoesWithTheNextEvent() throws Exception {
        manifest(ingest.dsn());
        SentryAndroidQCast.init(app);

        SentryAndroidQCast.setUUID("uuid-9");
        // The returned id is the event_id the ingest matches on, so the envelope checked is this
        // message's.
        String id = Sentry.captureMessage("after setUUID").toString();
        Sentry.flush(WAIT_MS);

        SentryIngest.Envelope env = ingest.awaitItem("event", id, WAIT_MS);
        assertNotNull("event envelope", env);
        // The id given to setUUID shows up as user.id of the next captured event.
        assertEquals("uuid-9", env.item("event").json().getJSONObject("user").getString("id"));
    }

    @Test
    public void captureEventAndLogcatSendsEventWithLogcat() throws Exception {
        manifest(ingest.dsn());
        SentryAndroidQCast.init(app);

        SentryEvent event = new SentryEvent();
        Message message = new Message();
        message.setMessage("player stalled");
        event.setMessage(message);
        SentryAndroidQCast.captureEventAndLogcat(event, 5);
        Sentry.flush(WAIT_MS);

        // A new SentryEvent carries its own id, and that id identifies the envelope to wait for.
        String id = event.getEventId().toString();
        SentryIngest.Envelope env = ingest.awaitItem("event", id, WAIT_MS);
        assertNotNull("event envelope", env);
        assertEquals("player stalled", env.item("event").json().getJSONObject("message").getString("message"));
        // The logcat text travels in the same envelope as an attachment item beside the event.
        SentryIngest.Item logcat = env.item("attachment");
        assertNotNull("logcat attachment", logcat);
        assertEquals("logcat.txt", logcat.header.getString("filename"));
        assertEquals("event.attachment", logcat.header.getString("attachment_type"));
        String text = logcat.text();
        assertTrue(text, text.startsWith("--------- main\n"));
        // Checks only that the main section comes first and that system and crash sections exist,
        // not the order of those two.
        assertTrue(text, text.contains("\n--------- system\n") && text.contains("\n--------- crash\n"));
    }

    /** The fork's SentryNdk has no native libraries here: NDK and scope sync go off, reporting stays on. */
    @Test
    public void ndkOffReportingOn() throws Exception {
        manifest(ingest.dsn());
        SentryAndroidQCast.init(app);

        // The NDK failure is visible only as an error-level log line tagged Sentry.
        assertTrue(ShadowLog.getLogsForTag("Sentry").stream()
                .anyMatch(l -> l.type == Log.ERROR && l.msg.contains("Failed to initialize SentryNdk.")));
        assertFalse(options().isEnableNdk());
        assertFalse(options().isEnableScopeSync());
        assertTrue(Sentry.isEnabled());
    }
}
