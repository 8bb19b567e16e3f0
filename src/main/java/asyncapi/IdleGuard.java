package asyncapi;

import android.os.SystemClock;
import android.util.Log;

import app.jsview.internal.ObjectPair;

import java.util.ArrayList;

/**
 * Keeps the loader service alive while commands run: counts the tokens handed out and not yet
 * released, and the last activity time, so ShutdownTerminator can tell when the service is idle.
 * Also a gate (tasks / ready) that TagRunnable's default branch opens.
 */
public final class IdleGuard {
    public static IdleGuard instance;

    public final ArrayList<Runnable> tasks = new ArrayList<>();
    public boolean ready;

    private int held;
    private long lastActive = SystemClock.uptimeMillis();

    public IdleGuard() {
    }

    public ObjectPair acquire(String tag) {
        synchronized (this) {
            held++;
            lastActive = SystemClock.uptimeMillis();
        }
        Log.d("IdleGuard", "acquire " + tag + " held=" + held);
        // Token kind 9: its b() calls release(token).
        return new ObjectPair(this, tag, ObjectPair.KIND_GUARD_TOKEN);
    }

    public void release(Object token) {
        synchronized (this) {
            if (held > 0) {
                held--;
            } else {
                Log.w("IdleGuard", "release without acquire: " + token);
            }
            lastActive = SystemClock.uptimeMillis();
        }
    }

    public synchronized void touch() {
        lastActive = SystemClock.uptimeMillis();
    }

    // True when no token is held and nothing happened in the last idleMs.
    public synchronized boolean isIdle(long idleMs) {
        return held == 0 && SystemClock.uptimeMillis() - lastActive >= idleMs;
    }
}
