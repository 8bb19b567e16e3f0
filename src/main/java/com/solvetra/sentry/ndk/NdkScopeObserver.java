/*
 * Mirrors changes of the Java scope into the native crash SDK, so native crash reports carry the
 * same user, breadcrumbs, tags and extras. Each override converts its argument to plain strings
 * and calls a static native method. Any Throwable is caught and logged through the options'
 * logger, including an UnsatisfiedLinkError when the native methods are not bound. Because of
 * this, scope updates never fail on the Java side.
 */
package com.solvetra.sentry.ndk;

import io.sentry.Breadcrumb;
import io.sentry.DateUtils;
import io.sentry.ScopeObserverAdapter;
import io.sentry.SentryLevel;
import io.sentry.SentryOptions;
import io.sentry.protocol.User;

import java.util.Locale;
import java.util.Map;

/** Copies scope changes (user, breadcrumbs, tags, extras) into the native SDK of the fork. */
public final class NdkScopeObserver extends ScopeObserverAdapter {
    private final SentryOptions options;

    public NdkScopeObserver(SentryOptions options) {
        this.options = options;
    }

    @Override
    public void setUser(User user) {
        try {
            // A null user clears the native user rather than sending four null fields.
            if (user == null) {
                nativeRemoveUser();
            } else {
                nativeSetUser(user.getId(), user.getEmail(), user.getIpAddress(), user.getUsername());
            }
        } catch (Throwable e) {
            options.getLogger().log(SentryLevel.ERROR, e, "Scope sync setUser has an error.");
        }
    }

    @Override
    public void addBreadcrumb(Breadcrumb crumb) {
        try {
            // The level goes over as its lower-case enum name, for example WARNING becomes
            // "warning"; a crumb without a level passes null.
            String level = crumb.getLevel() != null ? crumb.getLevel().name().toLowerCase(Locale.ROOT) : null;
            // The crumb's Date is sent as a formatted timestamp string.
            String timestamp = DateUtils.getTimestamp(crumb.getTimestamp());
            String data = null;
            Map<String, Object> map = crumb.getData();
            // Absent or empty data is sent as null. A serialization failure is logged, and the
            // breadcrumb is still sent with null data.
            if (map != null && !map.isEmpty()) {
                try {
                    data = options.getSerializer().serialize(map);
                } catch (Exception e) {
                    options.getLogger().log(SentryLevel.ERROR, e, "Breadcrumb data is not serializable.");
                }
            }
            nativeAddBreadcrumb(level, crumb.getMessage(), crumb.getCategory(), crumb.getType(), timestamp, data);
        } catch (Throwable e) {
            options.getLogger().log(SentryLevel.ERROR, e, "Scope sync addBreadcrumb has an error.");
        }
    }

    @Override
    public void setTag(String key, String value) {
        try {
            // Keys go to the native side as given; the key is also put into the error message so
            // failures for different keys can be told apart.
            nativeSetTag(key, value);
        } catch (Throwable e) {
            options.getLogger().log(SentryLevel.ERROR, e, "Scope sync setTag(%s) has an error.", key);
        }
    }

    @Override
    public void removeTag(String key) {
        try {
            nativeRemoveTag(key);
        } catch (Throwable e) {
            options.getLogger().log(SentryLevel.ERROR, e, "Scope sync removeTag(%s) has an error.", key);
        }
    }

    @Override
    public void setExtra(String key, String value) {
        try {
            nativeSetExtra(key, value);
        } catch (Throwable e) {
            options.getLogger().log(SentryLevel.ERROR, e, "Scope sync setExtra(%s) has an error.", key);
        }
    }

    @Override
    public void removeExtra(String key) {
        try {
            nativeRemoveExtra(key);
        } catch (Throwable e) {
            options.getLogger().log(SentryLevel.ERROR, e, "Scope sync removeExtra(%s) has an error.", key);
        }
    }

    /**
     * The native side takes only strings and nulls, so each override converts its values before
     * calling in.
     */
    private static native void nativeSetUser(String id, String email, String ipAddress, String username);

    private static native void nativeRemoveUser();

    private static native void nativeAddBreadcrumb(String level, String message, String category, String type,
                                                   String timestamp, String data);

    private static native void nativeSetTag(String key, String value);

    private static native void nativeRemoveTag(String key);

    private static native void nativeSetExtra(String key, String value);

    private static native void nativeRemoveExtra(String key);
}
