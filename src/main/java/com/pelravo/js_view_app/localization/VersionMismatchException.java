package com.pelravo.js_view_app.localization;

/** The remote jsv-info.json names another app than the local copy. */
public class VersionMismatchException extends Exception {
    public final String remoteAppName;

    public VersionMismatchException(String remoteAppName) {
        super("remote app name mismatch: " + remoteAppName);
        this.remoteAppName = remoteAppName;
    }
}
