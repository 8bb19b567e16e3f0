package com.pelravo.js_view_app;

/**
 * Carries a MiniApp to TagRunnable tag 3, which loads its URL.
 */
public final class LoadUrlHolder {
    public final MiniApp miniApp;

    public LoadUrlHolder(MiniApp miniApp) {
        this.miniApp = miniApp;
    }
}
