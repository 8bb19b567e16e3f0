package com.pelravo.js_view_app.localization;

/** Outcome of JsViewHelpers.install. */
public enum InstallState {
    DOWNLOADED,
    NOTHING_TO_UPDATE
}
