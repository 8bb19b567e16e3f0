/*
 * Handles page status for one JSViewItem. The first page-loaded event cancels the load timeout,
 * marks the item loaded and posts a follow-up. Visible-ready is passed on, and a backup request
 * reloads from the current params' backup list.
 */
package app.jsview.item;

import com.pelravo.js_view_app.util.PageStatusListener;
import com.pelravo.js_view_app.view.JSViewItem;

/**
 * Page status listener that forwards to the owning JSViewItem.
 */
public final class JSViewPageListener extends PageStatusListener {
    public final JSViewItem item;

    public JSViewPageListener(JSViewItem item) {
        this.item = item;
    }

    @Override
    public final void notifyPageLoaded() {
        JSViewItem item = this.item;
        // mLoaded guards against repeats, so later page-loaded events do nothing and the kind 7
        // follow-up is posted once.
        if (!item.mLoaded) {
            // Removing the timeout first keeps the timeout runnable from failing a page that has
            // already loaded.
            item.mMainHandler.removeCallbacks(item.mTimeoutRunnable);
            item.mLoaded = true;
            item.mMainHandler.post(new ItemFollowUp(7, this));
        }
    }

    @Override
    public final void notifyVisibleReady() {
        item.onVisibleReadyInternal();
    }

    @Override
    public final void tryNextBackupIntent() {
        JSViewItem item = this.item;
        item.loadBackUpParams(item.getMiniApp().getParams().getBackupList());
    }
}
