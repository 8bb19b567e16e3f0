package service;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import asyncapi.IdleGuard;

import com.solvetra.jsview.loader.LoaderService;

/**
 * Stops LoaderService once no client is bound and no command has held or touched the IdleGuard
 * for 60 s. Armed by LoaderCoreImpl.onUnbind, paused by onBind / onRebind.
 */
public final class ShutdownTerminator {
    public static ShutdownTerminator instance;

    public static final long IDLE_MS = 60000;

    public boolean paused = false;
    public final Handler handler;
    public final Runnable terminateTask;
    // Pid of a client in the service's own process (set through LoaderCoreImpl.setHostPid).
    public int hostPid;

    public ShutdownTerminator(final Context context) {
        handler = new Handler(Looper.getMainLooper());
        terminateTask = new Runnable() {
            @Override
            public void run() {
                IdleGuard guard = IdleGuard.instance;
                if (guard == null || guard.isIdle(IDLE_MS)) {
                    Log.d("SST", "Idle, stop service hostPid=" + hostPid);
                    context.stopService(new Intent(context, LoaderService.class));
                } else {
                    Log.d("SST", "Busy, check again later");
                    handler.postDelayed(this, IDLE_MS);
                }
            }
        };
    }
}
