/*
 * Static no-op hooks for item detach and params change; both take a listener and the item but
 * ignore them, so calling either has no effect.
 */
package app.jsview.item;

import com.pelravo.js_view_app.bean.MiniAppParams;
import com.pelravo.js_view_app.view.JSViewItem;

/**
 * Empty default hooks for JSViewItem state changes.
 */
public abstract class JSViewItemStateDispatcher {

    public static void notifyItemDetached(
            com.pelravo.js_view_app.view.JSViewItem.JSViewItemStateListener listener,
            JSViewItem item) {
    }

    public static void notifyParamsChanged(
            com.pelravo.js_view_app.view.JSViewItem.JSViewItemStateListener listener,
            JSViewItem item, MiniAppParams oldParams, MiniAppParams newParams) {
    }
}
