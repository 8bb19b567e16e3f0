package com.pelravo.js_view_app.util;

/**
 * Shared callback types of the app layer.
 */
public final class Common {
    private Common() {
    }

    /** Result of the start-up hook: 1 = passed, obj = the MiniAppParams. */
    public interface CommonResultCallback {
        void onResult(int result, Object obj);
    }
}
