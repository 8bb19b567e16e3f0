package androidx.core.app;

import app.jsview.item.AppConfigReadyTask;
import app.jsview.item.JSViewPageListener;

import com.pelravo.js_view_app.view.JSViewItem;

/**
 * The project's merged runnable (shrunk name kept). Kind 7: page-loaded follow-up of a
 * JSViewPageListener; kind 8: post-config step of an AppConfigReadyTask.
 */
public final class f implements Runnable {
    public final int kind;
    public final Object owner;

    public f(int kind, Object owner) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public void run() {
        switch (kind) {
            case 7:
                JSViewItem.runPageLoaded(((JSViewPageListener) owner).item);
                break;
            default:
                JSViewItem.runAppConfigReady(((AppConfigReadyTask) owner).item);
                break;
        }
    }
}
