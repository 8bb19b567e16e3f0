/*
 * Works like ArgRunnable but carries one int payload: run() picks a static JsViewCoreSyncer or
 * JSLocalizationUtil method by kind and passes it value, the cast extra and the cast target.
 */
package com.solvetra.jsview;

import com.pelravo.js_view_app.localization.JSLocalizationUtil;

public final class IntArgRunnable implements Runnable {
    public final int kind;
    public final Object target;
    public final int value;
    public final Object extra;

    /**
     * Parameter order is value, target, extra, kind, unlike ArgRunnable's target-first order.
     */
    public IntArgRunnable(final int value, final Object target, final Object extra, final int kind) {
        this.kind = kind;
        this.target = target;
        this.value = value;
        this.extra = extra;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                JsViewCoreSyncer.runDelayedAccessUpdateFor(value, (JsViewCoreSyncer.SyncServiceConnection)extra, (JsViewCoreSyncer)target);
                break;
            case 1:
                JsViewCoreSyncer.waitForTimeThenSyncFor(value, (JsViewCoreSyncer.SyncServiceConnection)extra, (JsViewCoreSyncer)target);
                break;
            default:
                JSLocalizationUtil.runCallError((JSLocalizationUtil.LocalizationCallback)target, value, (Exception)extra);
        }
    }
}
