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

/**
 * World time as far as the SDK trusts it. No time server is configured, so the device clock is
 * taken once it is believable (not before the build time of the system); until then the time is 0.
 */
public final class TimeOfWorld {
    private static final String TAG = "TimeOfWorld";
    private static final long RECHECK_DELAY_MS = 10000L;
    private static final Object lock = new Object();
    private static boolean initialized = false;
    private static volatile boolean ready = false;
    private static boolean recheckPending = false;
    private static Handler handler;

    private TimeOfWorld() {
    }

    /** Once per process: checks now, then on each connectivity or clock change. */
    public static void init(Context context) {
        synchronized (lock) {
            if (initialized) {
                return;
            }
            initialized = true;
            handler = new Handler(Looper.getMainLooper());
        }
        final Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(Intent.ACTION_TIME_CHANGED);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                boolean timeChanged = Intent.ACTION_TIME_CHANGED.equals(intent.getAction());
                handler.post(new TimeOfWorldTask(isConnected(app), timeChanged, 0));
            }
        }, filter, NetConnectionHelper.receiverFlags());
        handler.post(new TimeOfWorldTask(isConnected(app), false, 0));
    }

    private static boolean isConnected(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
            return info != null && info.isConnected();
        } catch (Exception e) {
            return false;
        }
    }

    private static boolean clockBelievable() {
        return System.currentTimeMillis() >= Build.TIME;
    }

    /** Kind 0: a check on a change; an unbelievable clock schedules delayed re-checks. */
    static void checkOnChange(boolean connected, boolean timeChanged) {
        Log.d(TAG, "check world time, connected=" + connected + " timeChanged=" + timeChanged);
        if (!update()) {
            scheduleRecheck(connected, timeChanged);
        }
    }

    /** Other kinds: the delayed re-check, repeated until the time is ready. */
    static void recheck(boolean connected, boolean timeChanged) {
        synchronized (lock) {
            recheckPending = false;
        }
        if (!update()) {
            scheduleRecheck(connected, timeChanged);
        }
    }

    private static boolean update() {
        boolean ok = clockBelievable();
        synchronized (lock) {
            ready = ok;
            if (ok) {
                lock.notifyAll();
            }
        }
        return ok;
    }

    private static void scheduleRecheck(boolean connected, boolean timeChanged) {
        synchronized (lock) {
            if (recheckPending) {
                return;
            }
            recheckPending = true;
        }
        handler.postDelayed(new TimeOfWorldTask(connected, timeChanged, 1), RECHECK_DELAY_MS);
    }

    /** Current world time in ms, 0 while it is not known. */
    public static long getTimeMs() {
        return ready ? System.currentTimeMillis() : 0L;
    }

    /** Waits up to ms for the time to be known; returns whether it is. */
    public static boolean waitForTimeReady(long ms) {
        // One timed wait: the clocks may be frozen under a test host, so no deadline arithmetic.
        synchronized (lock) {
            if (!ready && ms > 0) {
                try {
                    lock.wait(ms);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            return ready;
        }
    }
}
