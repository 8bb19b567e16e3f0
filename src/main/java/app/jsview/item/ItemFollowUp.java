package app.jsview.item;

import com.pelravo.js_view_app.view.JSViewItem;

/**
 * A JSViewItem follow-up on the main thread. Kind 7: page-loaded follow-up of a
 * JSViewPageListener; kind 8: post-config step of an AppConfigReadyTask.
 */
public final class ItemFollowUp implements Runnable {
    public final int kind;
    public final Object owner;

    public ItemFollowUp(int kind, Object owner) {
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
