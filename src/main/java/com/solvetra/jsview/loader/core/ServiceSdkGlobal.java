/*
 * Holds the version name and code strings that LoaderCoreImpl.logVersion writes to the log.
 */
package com.solvetra.jsview.loader.core;

import com.solvetra.proguard.annotation.DexExport;

@DexExport
public class ServiceSdkGlobal {
    @DexExport
    public static final String SERVICE_VERNAME = "1.0.0";
    @DexExport
    public static final String SERVICE_VERCODE = "0";
}
