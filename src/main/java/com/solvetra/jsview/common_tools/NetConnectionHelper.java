/*
 * Tracks whether this process has an active network by reading ConnectivityManager at init, on
 * each connectivity broadcast and on onResume. The result goes into volatile fields for lock-free
 * reads, while the listener and pending-task lists are guarded by one lock. A refresh that finds a
 * connection drains the pending tasks and runs them on its own thread. Only broadcast-driven
 * refreshes post the listeners to the main looper. doInit must come first: before it, refresh does
 * nothing and queued tasks wait.
 */
package com.solvetra.jsview.common_tools;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;

/**
 * Network state of this process: listeners run on the main thread at each connectivity change,
 * and jobs wait for the next connect.
 */
public final class NetConnectionHelper {
    private static final String TAG = "NetConnectionHelper";
    private static final Object lock = new Object();
    private static final ArrayList<Runnable> listeners = new ArrayList<>();
    private static final ArrayList<Runnable> pendingTasks = new ArrayList<>();
    /**
     * Set once, under the lock, by doInit; null means not yet initialised.
     */
    private static Context appContext;
    private static Handler mainHandler;
    /**
     * Written only by refresh and read without the lock.
     */
    private static volatile boolean connected = false;
    private static volatile String linkTypeName = "";

    private NetConnectionHelper() {
    }

    /** Once per process: reads the state now and on each connectivity change. */
    public static void doInit(Context context) {
        synchronized (lock) {
            // A repeated call returns here, so a second receiver is not registered.
            if (appContext != null) {
                return;
            }
            appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
            mainHandler = new Handler(Looper.getMainLooper());
        }
        // This first read notifies no listeners, but if already connected it does run tasks queued
        // before init.
        refresh(false);
        appContext.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                refresh(true);
            }
        }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION), receiverFlags());
    }

    /** System broadcasts only: not exported (the system still delivers them), as API 33+ asks. */
    static int receiverFlags() {
        return Build.VERSION.SDK_INT >= 33 ? Context.RECEIVER_NOT_EXPORTED : 0;
    }

    /** Re-reads the state now; pending jobs run if connected. */
    public static void onResume() {
        refresh(false);
    }

    private static void refresh(boolean notifyListeners) {
        Context context;
        synchronized (lock) {
            context = appContext;
        }
        if (context == null) {
            return;
        }
        // A failing read leaves info null, which counts as disconnected with an empty type name.
        NetworkInfo info = null;
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            info = cm != null ? cm.getActiveNetworkInfo() : null;
        } catch (Exception e) {
            Log.e(TAG, "read network state failed", e);
        }
        // Written before the lock below is taken; callWhenNetworkConnected depends on this order.
        connected = info != null && info.isConnected();
        linkTypeName = (info != null && info.getTypeName() != null) ? info.getTypeName() : "";
        Log.d(TAG, "network connected=" + connected + " type=" + linkTypeName);

        ArrayList<Runnable> toNotify = new ArrayList<>();
        ArrayList<Runnable> toRun = new ArrayList<>();
        // Both lists are copied under the lock and used after it is released. A listener or task
        // may therefore register, unregister or queue work without deadlock or a
        // concurrent-modification error.
        synchronized (lock) {
            if (notifyListeners) {
                toNotify.addAll(listeners);
            }
            if (connected) {
                toRun.addAll(pendingTasks);
                pendingTasks.clear();
            }
        }
        for (Runnable r : toNotify) {
            // Listeners go to the main looper, while the tasks below run synchronously on
            // whichever thread called refresh; for broadcasts that is the main thread.
            mainHandler.post(r);
        }
        for (Runnable r : toRun) {
            r.run();
        }
    }

    public static boolean isConnected() {
        return connected;
    }

    /** Type name of the active network ("WIFI", "ETHERNET", ...), "" when none. */
    public static String getLinkTypeName() {
        return linkTypeName;
    }

    public static void registerNetStatusListener(Runnable listener) {
        synchronized (lock) {
            // Duplicates by equals are kept out, so a listener is posted once per change.
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    public static void unregisterNetStatusListener(Runnable listener) {
        synchronized (lock) {
            listeners.remove(listener);
        }
    }

    /** Runs the job now if connected, else once at the next connect. */
    public static void callWhenNetworkConnected(Runnable task) {
        // Fast path without the lock; the task runs on the caller's thread.
        if (connected) {
            task.run();
            return;
        }
        synchronized (lock) {
            // Rechecked under the lock because refresh sets connected before it takes the lock to
            // drain. A task added here while false is therefore seen by that drain, and a task
            // that finds true runs now instead of waiting for another change.
            if (!connected) {
                pendingTasks.add(task);
                return;
            }
        }
        task.run();
    }
}
