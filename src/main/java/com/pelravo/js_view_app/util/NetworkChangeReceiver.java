/*
 * Handles connectivity broadcasts for a NetworkHelper: each one rechecks the active network,
 * stores the result in the helper's cached flag, and, when connected, runs the work queued while
 * offline.
 */
package com.pelravo.js_view_app.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 监听网络状态变化的广播
 */
public final class NetworkChangeReceiver extends BroadcastReceiver {

    public final NetworkHelper networkHelper;

    public NetworkChangeReceiver(NetworkHelper networkHelper) {
        this.networkHelper = networkHelper;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        final NetworkHelper helper = this.networkHelper;
        if (helper.isConnectedInternal(context)) {
            helper.isConnect = Boolean.TRUE;
            helper.drainPendingRunnables();
        } else {
            helper.isConnect = Boolean.FALSE;
        }
        // The listener is notified after every broadcast, connected or not.
        if (helper.listener != null) {
            helper.listener.onNetworkChange();
        }
    }
}
