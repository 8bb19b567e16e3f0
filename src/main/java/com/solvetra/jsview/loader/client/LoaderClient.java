/*
 * Client side of a binder link to a loader service. setIBinder wraps the binder as
 * ILoaderInterface and registers this client's Messenger under a name built from the pid and
 * identity hash. syncCall blocks for a reply bundle. asyncCall sends a token and keeps the
 * callback until onAsyncReply delivers the ack for that token. Failures come back as ack objects
 * rather than exceptions: status -3 for a lost connection and -1 when no details arrived.
 */
package com.solvetra.jsview.loader.client;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Messenger;
import android.os.Process;
import android.os.RemoteException;
import android.util.Log;

import com.solvetra.jsview.loader.intf.ILoaderInterface;


import java.util.HashMap;

public class LoaderClient {
    private static final String TAG = "LoaderClient";

    public interface EventListener {
        void onEventFire(String event, Bundle details);
    }

    /**
     * Shared by every instance, so tokens stay unique across clients in the process; it starts at
     * 0, so the first call sends token 1, and it wraps to negative values after Integer.MAX_VALUE.
     */
    private static int sAsyncCallToken = 0;

    private ILoaderInterface mService = null;
    final Messenger mSelfMessenger;
    private EventListener mEventListener = null;

    public static class  AckInfo {
        public int status = -1;
        public Bundle data = null;
        /**
         * With null details, status stays -1 and data stays null, which is how setIBinder fails
         * pending calls.
         */
        public AckInfo(Bundle ackDetails) {
            if (ackDetails != null) {
                status = ackDetails.getInt("ack_status");
                data = ackDetails.getBundle("ack_data");
            }
        }
    }
    public interface AsyncCallback {
        void onAck(AckInfo ackDetails);
    }

    private HashMap<Integer, AsyncCallback> mAsyncCallbacks = new HashMap<Integer, AsyncCallback>();

    String  mClientName;

    public static class LostConnectAckInfo extends AckInfo {
        public LostConnectAckInfo() {
            super(null);
            status = -3;
        }
    }

    public LoaderClient(Context ctx) {
        mSelfMessenger = new Messenger(new MainLooperHandler(2, this));
        mClientName = Process.myPid() + "-" + System.identityHashCode(this);

    }

    public final void onAsyncReply(int token, String event, Bundle details) {
        // Unknown or already answered tokens find no entry and are ignored; removing the entry
        // before onAck makes each callback fire at most once.
        AsyncCallback callback = mAsyncCallbacks.get(token);
        if (callback != null) {
            mAsyncCallbacks.remove(token);
            callback.onAck(new AckInfo(details));
        }
    }

    public final void onEventFire(String event, Bundle details) {
        if (mEventListener != null) {
            mEventListener.onEventFire(event, details);
        }
    }

    public void asyncCall(String service, Bundle args, AsyncCallback callback) {
        ++sAsyncCallToken;
        try {
            Log.d(TAG, "asyncCall cmd-id=" + service);
            // If mService is null this throws NullPointerException, which the catch turns into a
            // lost-connection ack, just like a RemoteException.
            mService.asyncCall(service, args, mClientName, sAsyncCallToken);
            mAsyncCallbacks.put(sAsyncCallToken, callback);
        } catch (Exception e) {
            Log.e(TAG, "asyncCall Error:", e);
            if (callback != null) {
                callback.onAck(new LostConnectAckInfo());
            }
        }
    }

    public void setGlobalEventListener(EventListener listener) {
        mEventListener = listener;
    }

    public void setIBinder(IBinder ib) {
        if (ib != null) {
            mService = ILoaderInterface.Stub.asInterface(ib);
            try {
                mService.registerEventListener(mClientName, mSelfMessenger.getBinder());
            } catch (RemoteException e) {
                Log.e(TAG, "Error:", e);
            }
        } else {
            mService = null;
        }
        // A new or cleared binder means replies to earlier tokens will not arrive, so every
        // pending callback gets a status -1 ack; swapping in a fresh map first keeps callbacks
        // that start new calls away from the map being iterated.
        if (!mAsyncCallbacks.isEmpty()) {

            // Replace mAsyncCallbacks
            HashMap<Integer, AsyncCallback> callbacks = mAsyncCallbacks;
            mAsyncCallbacks = new HashMap<>();

            // Feed
            for (AsyncCallback cb : callbacks.values()) {
                cb.onAck(new AckInfo(null));
            }

            // Clear old
            callbacks.clear();
        }
    }

    public AckInfo syncCall(String service, Bundle args) {
        try {
            Log.d(TAG, "syncCall cmd-id=" + service);
            // A null reply bundle yields status -1.
            return new AckInfo(mService.syncCall(service, args));
        } catch (Exception e) {
            Log.e(TAG, "syncCall Error:", e);
            return new LostConnectAckInfo();
        }
    }
}
