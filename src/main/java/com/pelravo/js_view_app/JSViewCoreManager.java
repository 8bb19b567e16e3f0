/*
 * Turns a core range string into a revision token and passes download and load requests for that
 * revision to the JsView static SDK, relaying its callbacks to a CoreLoadingStateListener.
 * preDownloadCore, isCoreDownloaded and requestCore each resolve the range through toRevision
 * first. requestCore posts every listener call to the main looper, while preDownloadCore calls the
 * listener on whatever thread the SDK callback runs on. The lazily created single instance holds
 * no state.
 */
package com.pelravo.js_view_app;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.solvetra.jsview.JsView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Thin adapter from the app's core ranges to the JsView static API.
 */
public final class JSViewCoreManager {
    private static final String TAG = "JSViewCoreManager";
    /**
     * Matches, after leading whitespace, a run of digits optionally followed by an underscore and
     * a branch of letters or digits. For " 12_beta-15" group 1 is "12_beta"; for "x12" there is no
     * match.
     */
    private static final Pattern REVISION = Pattern.compile("^\\s*(\\d+(?:_[A-Za-z0-9]+)?)");
    private static JSViewCoreManager sInstance;

    public interface CoreLoadingStateListener {
        void onCoreStartLoad(String core);

        void onProgress(String core, int downloadedBytes, int totalBytes, int index, int currentIndex, String url);

        void onCoreReady(String core, int readyType, int suggestLoad);

        void onCoreFail(String core, String info);
    }

    public static synchronized JSViewCoreManager getInstance() {
        if (sInstance == null) {
            sInstance = new JSViewCoreManager();
        }
        return sInstance;
    }

    /**
     * The revision a range asks for: its leading "<int>[_branch]" token; an empty range means the
     * SDK's default revision. Null when neither gives one.
     */
    public static String toRevision(String coreRange) {
        if (TextUtils.isEmpty(coreRange)) {
            return JsView.getDefaultRevision();
        }
        Matcher m = REVISION.matcher(coreRange);
        // The anchored pattern only matches at the start, so a range like ">=12" yields null
        // rather than 12.
        return m.find() ? m.group(1) : null;
    }

    /** The int of the range's first revision, 0 if none. */
    public static int getIntCoreVersion(String coreRange) {
        if (coreRange == null) {
            return 0;
        }
        // Only the leading digits are taken, so "12_beta" gives 12. A digit run too long for an
        // int makes parseInt throw, and the method returns 0.
        Matcher m = Pattern.compile("^\\s*(\\d+)").matcher(coreRange);
        if (!m.find()) {
            return 0;
        }
        try {
            return Integer.parseInt(m.group(1));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public void preDownloadCore(Context context, String coreRange, final CoreLoadingStateListener l) {
        final String rev = toRevision(coreRange);
        if (rev == null) {
            // A non-empty range with no leading revision is reported as a failure at once, on the
            // caller's thread, and nothing is downloaded.
            l.onCoreFail(coreRange, "no core revision for " + coreRange);
            return;
        }
        l.onCoreStartLoad(rev);
        JsView.preDownloadSdk(context, rev, new JsView.JsViewReadyCallback() {
            @Override
            public void onDownloadProgress(String coreVersion, int state, int current, int total, int speedKbps, String msg) {
                l.onProgress(coreVersion, state, current, total, speedKbps, msg);
            }

            @Override
            public void onVersionReady(String coreVersion, int readyType, int suggestLoad) {
                l.onCoreReady(coreVersion, readyType, suggestLoad);
            }

            @Override
            public void onVersionFailed(String coreVersion, String msg) {
                l.onCoreFail(coreVersion, msg);
            }
        });
    }

    public boolean isCoreDownloaded(Context context, String coreRange) {
        // The range goes through toRevision, so an empty range checks the SDK default revision.
        return JsView.isVersionDownloaded(context, toRevision(coreRange));
    }

    /**
     * Requests (loads) the core of the range; l hears start, progress, ready and fail on the main
     * thread, as CoreLoadingStateListener says.
     */
    public void requestCore(Context context, final String coreRange, final CoreLoadingStateListener l) {
        // A main-looper handler is made per request, so every listener call below, including the
        // early failure, arrives on the main thread in post order.
        final Handler main = new Handler(Looper.getMainLooper());
        final String rev = toRevision(coreRange);
        // Only an empty range means the default core.
        if (rev == null && !TextUtils.isEmpty(coreRange)) {
            main.post(() -> l.onCoreFail(coreRange, "no core revision for " + coreRange));
            return;
        }
        main.post(() -> l.onCoreStartLoad(rev));
        JsView.requestSdk(context, rev, 0, new JsView.JsViewReadyCallback() {
            @Override
            public void onDownloadProgress(String coreVersion, int state, int current, int total, int speedKbps, String msg) {
                main.post(() -> l.onProgress(coreVersion, state, current, total, speedKbps, msg));
            }

            @Override
            public void onVersionReady(final String coreVersion, int readyType, int suggestLoad) {
                main.post(() -> l.onCoreReady(coreVersion, readyType, suggestLoad));
            }

            @Override
            public void onVersionFailed(final String coreVersion, final String msg) {
                // The log names the requested range, while the listener gets the SDK's
                // coreVersion.
                Log.e(TAG, "core " + coreRange + " failed: " + msg);
                main.post(() -> l.onCoreFail(coreVersion, msg));
            }
        });
    }
}
