/*
 * Installs or refreshes the offline copy of a mini app through JsViewHelpers.install on a
 * HandlerThread that each instance starts for itself. localize and refreshRemoteLanguageData only
 * post work to that thread. The static applyLocalization and runRefreshRemoteLanguageData lead to
 * the private methods that run the install. Install outcomes go to the LocalizationCallback
 * through the main looper; refresh outcomes are only logged.
 */
package com.pelravo.js_view_app.localization;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import app.jsview.internal.JsViewHelpers;

import com.pelravo.js_view_app.bean.MiniAppParams;
import com.pelravo.js_view_app.parser.MiniAppParamsParser;
import com.solvetra.jsview.ArgRunnable;
import com.solvetra.jsview.IntArgRunnable;
import com.solvetra.jsview.TagRunnable;
import com.solvetra.tvvoicehelp.PendingTask;

import app.jsview.internal.ObjectPair;

import net.lingala.zip4j.exception.ZipException;

import java.io.IOException;

/**
 * Keeps offline copies of mini apps up to date on a worker thread of its own; outcomes are told
 * on the main thread.
 */
public class JSLocalizationUtil {
    private static final String TAG = "JsLocalization";
    public static final int ERROR_APP_MISMATCH = 1;
    public static final int ERROR_NETWORK = 2;
    public static final int ERROR_INSTALL = 3;

    public interface LocalizationCallback {
        void onJSNothingToUpdate();

        void onJSError(int code, Exception e);

        void onJSUpdated(VersionEntry entry);
    }

    private final Handler workerHandler;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public JSLocalizationUtil() {
        HandlerThread worker = new HandlerThread("js-localization");
        worker.start();
        // workerHandler is bound to this thread's looper, so posted jobs run one at a time in post
        // order, off the main thread.
        workerHandler = new Handler(worker.getLooper());
    }

    /** Installs or refreshes the copy named name (= jsv-info.json AppName) of the app of params. */
    public void localize(Context context, MiniAppParams params, String name, LocalizationCallback cb) {
        workerHandler.post(new PendingTask(this, context, params, name, cb));
    }

    /** Refreshes the existing copy named name, if there is one. */
    public void refreshRemoteLanguageData(String name, Context context) {
        workerHandler.post(new ArgRunnable(this, name, context, 5));
    }

    /**
     * For example, a VersionMismatchException gives 1 and a plain IOException gives 2. A zip4j
     * ZipException is itself an IOException, so it is excluded explicitly and gives 3. Any other
     * exception, such as a runtime error, also gives 3.
     */
    public static int errorCode(Exception e) {
        if (e instanceof VersionMismatchException) {
            return ERROR_APP_MISMATCH;
        }
        // A bad dist.dat (a zip4j ZipException, an IOException) is an install error, not a network one.
        return e instanceof IOException && !(e instanceof ZipException) ? ERROR_NETWORK : ERROR_INSTALL;
    }

    public static void applyLocalization(JSLocalizationUtil util, Context context, MiniAppParams params, String name, LocalizationCallback cb) {
        util.applyLocalization(context, params, name, cb);
    }

    private void applyLocalization(Context context, MiniAppParams params, String name, final LocalizationCallback cb) {
        try {
            // Blocks the worker thread. The returned pair holds the InstallState first and, when
            // something was installed, a VersionEntry second.
            ObjectPair result = JsViewHelpers.install(context, new LocalBundleRepository(context, name), params, null);
            if (result.first == InstallState.NOTHING_TO_UPDATE) {
                mainHandler.post(new TagRunnable(4, cb));
            } else {
                final VersionEntry entry = (VersionEntry) result.second;
                // Each outcome, success or failure, is posted to the main looper, so the callback
                // does not run on the worker thread.
                mainHandler.post(() -> cb.onJSUpdated(entry));
            }
        } catch (Exception e) {
            Log.e(TAG, "localization failed " + name, e);
            // The code is chosen before posting; for example, a ZipException from a bad archive is
            // reported as ERROR_INSTALL.
            mainHandler.post(new IntArgRunnable(errorCode(e), cb, e, 2));
        }
    }

    public static void runRefreshRemoteLanguageData(JSLocalizationUtil util, String name, Context context) {
        util.refreshRemoteLanguageData(context, name);
    }

    private void refreshRemoteLanguageData(Context context, String name) {
        // With no local copy the refresh ends with a log line and no callback.
        MiniAppParams params = MiniAppParamsParser.readLocalCopy(context, name);
        if (params == null) {
            Log.w(TAG, "refresh: no local copy of " + name);
            return;
        }
        // The copy's ENGINE/COREVERSIONRANGE are the old jsv-info's: the remote jsv-info decides anew.
        params.setEngineUrl(null);
        params.setCoreVersionRange(null);
        try {
            // The result is only logged; a refresh reports nothing to any caller, on success or
            // failure.
            ObjectPair result = JsViewHelpers.install(context, new LocalBundleRepository(context, name), params, null);
            Log.i(TAG, "refresh " + name + " -> " + result.first);
        } catch (Exception e) {
            Log.e(TAG, "refresh failed " + name, e);
        }
    }

    public static void runCallError(LocalizationCallback cb, int code, Exception e) {
        // Calls the callback on whichever thread runs this method.
        cb.onJSError(code, e);
    }
}
