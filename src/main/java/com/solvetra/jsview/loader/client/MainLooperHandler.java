/*
 * Receives messages on the main thread and dispatches them by the kind given at construction. For
 * kind 2, it unpacks the message Bundle and forwards it to the owning LoaderClient.
 */
package com.solvetra.jsview.loader.client;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Main-looper handler selected by kind. Kind 2: the Messenger of a LoaderClient, which gets the
 * loader service's acks (what 2) and events (what 1).
 */
public final class MainLooperHandler extends Handler {
    public final int kind;
    public final Object owner;

    public MainLooperHandler(int kind, Object owner) {
        super(Looper.getMainLooper());
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (kind) {
            case 2: {
                // owner must be a LoaderClient for kind 2, or this cast throws.
                LoaderClient client = (LoaderClient) owner;
                Bundle data = msg.getData();
                // what 2 carries seq, id and data; what 1 carries id and data; any other what is
                // ignored.
                if (msg.what == 2) {
                    client.onAsyncReply(data.getInt("seq"), data.getString("id"), data.getBundle("data"));
                } else if (msg.what == 1) {
                    client.onEventFire(data.getString("id"), data.getBundle("data"));
                }
                break;
            }
            default:
                // Other kinds fall back to Handler's default, which does nothing.
                super.handleMessage(msg);
                break;
        }
    }
}
