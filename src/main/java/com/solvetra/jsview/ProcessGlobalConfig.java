package com.solvetra.jsview;

import android.os.Bundle;

/**
 * The SDK's per-process global config.
 */
public final class ProcessGlobalConfig {
    /** Cookies disabled for core update requests. */
    public boolean cookieDisabled;
    /** Global config Bundle handed to the core; never null. */
    public Bundle globalConfig = new Bundle();
    /** Net trace headers, made on first use; writers lock on it. */
    public Bundle traceHeaders;
    /** Servers ("auth" and "log"), made on first use. */
    public Bundle netServers;
    /** Authority server base url. */
    public String alterServer;
}
