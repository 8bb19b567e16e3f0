package com.solvetra.sentry;

import com.solvetra.sentry.ndk.SentryNdk;

import io.sentry.Sentry;
import io.sentry.android.core.NdkIntegration;
import io.sentry.android.core.SentryAndroidOptions;

/**
 * The project's Sentry options block (kind 2, SentryAndroidQCast.init). The DSN comes from the
 * manifest meta-data io.sentry.dsn, read by Sentry before this block runs.
 */
public final class SentryOptionsConfiguration implements Sentry.OptionsConfiguration<SentryAndroidOptions> {
    public final int kind;

    public SentryOptionsConfiguration(int kind) {
        this.kind = kind;
    }

    @Override
    public void configure(SentryAndroidOptions options) {
        // No DSN in the manifest: an empty one keeps reporting off instead of failing init.
        if (options.getDsn() == null) {
            options.setDsn("");
        }
        // Sentry's own NDK integration looks for a class that is not shipped; use the project's fork.
        options.getIntegrations().removeIf(x -> x instanceof NdkIntegration);
        options.addIntegration(new NdkIntegration(SentryNdk.class));
    }
}
