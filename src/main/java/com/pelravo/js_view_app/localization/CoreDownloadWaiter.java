/*
 * Blocks the calling thread until a core version is present locally. If the version is empty or
 * already downloaded, awaitCore returns at once. Otherwise it starts JSViewCoreManager's
 * pre-download with a CoreLoadingListener and waits on a one-count latch that the listener opens.
 * The caller, the loop and the listener share the cancelled flag, the latch and the failure
 * reason. The result is null on success, or a short reason string on failure, cancel, timeout or
 * interrupt.
 */
package com.pelravo.js_view_app.localization;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.pelravo.js_view_app.JSViewCoreManager;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * core 下载执行与完成等待：先检查是否已下载，未下载则启动后等待完成或失败再继续。
 */
public abstract class CoreDownloadWaiter {
    /**
     * 若 core 为空或已下载则直接返回 null；否则阻塞直到 onCoreReady/onCoreFail、取消或超时。
     *
     * @return null 表示成功；非 null 为失败原因
     */
    public static String awaitCore(Context context, String coreVersion, AtomicBoolean cancelled) {


        if (TextUtils.isEmpty(coreVersion)) {
            Log.i("JsLocalization", "core await skip: empty coreVersion");
            return null;
        }
        if (isCoreReady(context, coreVersion)) {
            Log.i("JsLocalization", "core already downloaded core=" + coreVersion);
            return null;
        }

        // A null flag is replaced by a local one so the loop and the listener still share a flag;
        // the caller then has no way to cancel.
        if(cancelled == null)
            cancelled =new AtomicBoolean(false);
        if (cancelled.get()) {
            Log.i("JsLocalization", "core await already cancelled core=" + coreVersion);
            return "core download cancelled";
        }

        Log.i("JsLocalization", "core preDownload start core=" + coreVersion);

        CountDownLatch readyLatch = new CountDownLatch(1);

        AtomicReference<String> failureReason = new AtomicReference<>();

        // The listener gets the same flag, latch and reason holder that the loop below reads.
        JSViewCoreManager.getInstance().preDownloadCore(context, coreVersion,new CoreLoadingListener(cancelled, readyLatch, failureReason));

        try {
            // The deadline is 600000 ms, ten minutes, from the start of waiting.
            long deadline = System.currentTimeMillis() + 600000L;
            while (true) {
                if (cancelled.get()) {
                    Log.e("JsLocalization", "core await cancelled core=" + coreVersion);
                    return "core download cancelled";
                }
                long remaining = deadline - System.currentTimeMillis();
                if (remaining <= 0) {
                    // Setting the flag on timeout makes the listener ignore any later ready or
                    // fail callback.
                    cancelled.set(true);
                    Log.e("JsLocalization", "core await timeout core=" + coreVersion);
                    return "core download timeout";
                }
                // Each wait is capped at one second, so a cancel is seen within about a second.
                // Near the deadline the wait shrinks: 350 ms remaining waits 350 ms.
                if (readyLatch.await(Math.min(1000L, remaining),
                        TimeUnit.MILLISECONDS)) {
                    break;
                }
            }
        } catch (InterruptedException e) {
            cancelled.set(true);
            // Restores the interrupt status so code higher up the stack can still see it.
            Thread.currentThread().interrupt();
            Log.e("JsLocalization", "core await interrupted core=" + coreVersion);
            return "core download interrupted";
        }

        // The flag is read again because a cancel can land after the latch opens; a cancel wins
        // over a reported result.
        if (cancelled.get()) {
            Log.e("JsLocalization", "core await cancelled after wake core=" + coreVersion);
            return "core download cancelled";
        }

        // The listener stores a reason before opening the latch, so null here means onCoreReady
        // woke the loop.
        String failed = failureReason.get();
        if (failed == null) {
            Log.i("JsLocalization", "core await ok core=" + coreVersion);
        }
        return failed;
    }



    public static boolean isCoreReady(Context context, String coreVersion) {
        // An empty version counts as ready, matching the skip in awaitCore.
        if (TextUtils.isEmpty(coreVersion)) {
            return true;
        }
        boolean ready = JSViewCoreManager.getInstance().isCoreDownloaded(context,coreVersion);
        Log.d("JsLocalization", "core isReady core=" + coreVersion + " -> " + ready);
        return ready;
    }

}
