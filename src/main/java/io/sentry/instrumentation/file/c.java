package io.sentry.instrumentation.file;

import android.os.Bundle;

/**
 * The SDK's per-process global config ("ProcessGlobalConfig"); not part of Sentry despite the
 * package. Bundle fields are typed Object and cast by their callers.
 */
public final class c {
    /** Cookies disabled for core update requests. */
    public boolean a;
    /** Global config Bundle handed to the core; never null. */
    public Object b = new Bundle();
    /** Net trace headers (Bundle), made on first use; writers lock on it. */
    public Object c;
    /** Servers (Bundle with "auth" and "log"), made on first use. */
    public Object d;
    /** Authority server base url (String). */
    public Object e;
}
