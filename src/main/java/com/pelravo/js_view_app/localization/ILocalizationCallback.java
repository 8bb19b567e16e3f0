package com.pelravo.js_view_app.localization;

/** Outcomes of SyncJSLocalizationUtil, told on the main thread. */
public interface ILocalizationCallback {
    void onJSNothingToUpdate();

    void onJSError(int code, Exception e);

    void onJSUpdated(String version);
}
