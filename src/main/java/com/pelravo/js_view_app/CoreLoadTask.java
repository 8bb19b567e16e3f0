/*
 * Runs CoreDownloadWaiter.awaitCore for one core range on whatever thread executes the task, and
 * stores its return value in result.error, where another thread can read it once the task has
 * ended. The cancelled flag is shared with the caller and passed through to the wait.
 */
package com.pelravo.js_view_app;

import android.content.Context;

import com.pelravo.js_view_app.localization.CoreDownloadWaiter;
import com.pelravo.js_view_app.localization.CoreLoadResult;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Waits for the core of a range on its own thread while install downloads the package.
 */
public final class CoreLoadTask implements Runnable {
    public final String coreRange;
    public final Context context;
    public final AtomicBoolean cancelled;
    public final CoreLoadResult result;

    public CoreLoadTask(String coreRange, Context context, AtomicBoolean cancelled, CoreLoadResult result) {
        this.coreRange = coreRange;
        this.context = context;
        this.cancelled = cancelled;
        this.result = result;
    }

    @Override
    public void run() {
        result.error = CoreDownloadWaiter.awaitCore(context, coreRange, cancelled);
    }
}
