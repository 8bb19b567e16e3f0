package com.pelravo.js_view_app.localization;

/** Result slot of a CoreLoadTask: null = core ready, else the reason it is not. */
public final class CoreLoadResult {
    public volatile String error;
}
