/*
 * Routes an ack event Bundle to one of three static JSViewItem handlers, passing along the owning
 * item: kind 0 goes to item ack, kind 1 to audio focus ack, and any other value to network state
 * ack.
 */
package app.jsview.item;

import android.os.Bundle;

import com.solvetra.jsview.AckEventListener;
import com.pelravo.js_view_app.view.JSViewItem;

/**
 * Ack event callback that hands the event to one of JSViewItem's handlers,
 * chosen by kind.
 */
public final class JSViewAckListener implements AckEventListener.AckEventCallback {
    public final JSViewItem item;
    public final int kind;

    public JSViewAckListener(JSViewItem item, int kind) {
        this.kind = kind;
        this.item = item;
    }

    @Override
    public final void onEvent(Bundle bundle) {
        int kind = this.kind;
        JSViewItem item = this.item;
        switch (kind) {
            case 0:
                JSViewItem.handleItemAck(item, bundle);
                break;
            case 1:
                JSViewItem.handleAudioFocusAck(item, bundle);
                break;
            // Any kind other than 0 or 1, including a negative one, reaches the network-state
            // handler.
            default:
                JSViewItem.handleNetworkStateAck(item, bundle);
                break;
        }
    }
}
