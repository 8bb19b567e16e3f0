/*
 * Does the install work of JSLocalizationUtil on the calling thread, for one copy name fixed at
 * construction. refreshSync rereads the stored copy's params and installs over them; forceRefresh
 * clears the repository and installs from the given params. Both reach install, which refuses the
 * main thread, blocks on JsViewHelpers.install and posts the outcome to the main looper. Callbacks
 * for updated installs wait in a first-in, first-out queue.
 */
package com.pelravo.js_view_app.localization;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import app.dispatch.DispatchTask;
import app.jsview.internal.JsViewHelpers;

import com.pelravo.js_view_app.bean.MiniAppParams;
import com.pelravo.js_view_app.parser.MiniAppParamsParser;
import com.solvetra.jsview.ArgRunnable;

import app.jsview.internal.ObjectPair;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The offline-copy work of JSLocalizationUtil on the caller's thread (install blocks, so never
 * the main thread); outcomes are told on the main thread.
 */
public class SyncJSLocalizationUtil {
    private static final String TAG = "JsLocalization";

    private final Context context;
    private final String name;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Filled on the installing thread and polled on the main thread; the concurrent queue lets
     * both threads use it without a lock.
     */
    private final ConcurrentLinkedQueue<ILocalizationCallback> waiting = new ConcurrentLinkedQueue<>();

    public SyncJSLocalizationUtil(Context context, String name) {
        // Only the application context is kept, so the object does not hold the caller's Activity;
        // a null context throws here.
        this.context = context.getApplicationContext();
        this.name = name;
    }

    /** Refreshes the existing copy from its recorded address. */
    public void refreshSync(ILocalizationCallback cb) {
        new ArgRunnable(this, name, cb, 6).run();
    }

    /** Drops the copy and installs it again from params. */
    public void forceRefresh(MiniAppParams params, ILocalizationCallback cb) {
        new ArgRunnable(this, params, cb, 7).run();
    }

    public static void runRefreshSync(SyncJSLocalizationUtil util, String name, ILocalizationCallback cb) {
        util.refreshSync(name, cb);
    }

    private void refreshSync(String name, final ILocalizationCallback cb) {
        MiniAppParams params = MiniAppParamsParser.readLocalCopy(context, name);
        if (params == null) {
            final Exception e = new IllegalStateException("no local copy of " + name);
            // A missing copy is reported as ERROR_INSTALL, on the main thread, with an exception
            // that names the copy.
            mainHandler.post(() -> cb.onJSError(JSLocalizationUtil.ERROR_INSTALL, e));
            return;
        }
        // The copy's ENGINE/COREVERSIONRANGE are the old jsv-info's: the remote jsv-info decides anew.
        params.setEngineUrl(null);
        params.setCoreVersionRange(null);
        install(new LocalBundleRepository(context, name), params, cb);
    }

    public static void runForceRefresh(SyncJSLocalizationUtil util, MiniAppParams params, ILocalizationCallback cb) {
        util.forceRefresh(params, cb, true);
    }

    private void forceRefresh(MiniAppParams params, ILocalizationCallback cb, boolean clear) {
        LocalBundleRepository repository = new LocalBundleRepository(context, name);
        if (clear) {
            // runForceRefresh always passes true, so every forced refresh empties the repository
            // before it installs.
            repository.clearAll();
        }
        install(repository, params, cb);
    }

    private void install(LocalBundleRepository repository, MiniAppParams params, final ILocalizationCallback cb) {
        // Compares loopers, so it throws on the main thread before any disk or network work
        // starts; a thread without a looper passes the check.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("SyncJSLocalizationUtil must not run on the main thread");
        }
        try {
            ObjectPair result = JsViewHelpers.install(context, repository, params, null);
            if (result.first == InstallState.NOTHING_TO_UPDATE) {
                mainHandler.post(cb::onJSNothingToUpdate);
            } else {
                // The callback is queued before the version is posted, so a main-thread poll that
                // follows this post finds it.
                waiting.add(cb);
                mainHandler.post(new DispatchTask(this, ((VersionEntry) result.second).version, 9));
            }
        } catch (final Exception e) {
            Log.e(TAG, "sync localization failed " + name, e);
            // errorCode picks the code; for example, a VersionMismatchException gives
            // ERROR_APP_MISMATCH.
            mainHandler.post(() -> cb.onJSError(JSLocalizationUtil.errorCode(e), e));
        }
    }

    public static void onLocalizationSynced(SyncJSLocalizationUtil util, String version) {
        util.onLocalizationSynced(version);
    }

    private void onLocalizationSynced(String version) {
        // Takes the oldest waiting callback; with an empty queue nothing is called.
        ILocalizationCallback cb = waiting.poll();
        if (cb != null) {
            cb.onJSUpdated(version);
        }
    }
}
