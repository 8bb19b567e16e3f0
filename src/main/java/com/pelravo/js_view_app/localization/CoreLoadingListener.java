/*
 * Connects JSViewCoreManager's download callbacks to the state awaitCore waits on. A ready
 * callback opens the shared latch, and a fail callback records a reason and then opens it. Once
 * the shared cancelled flag is set, the start, ready and fail callbacks leave the state untouched,
 * so a wait that already timed out or was cancelled is not disturbed.
 */
package com.pelravo.js_view_app.localization;

import android.util.Log;

import com.pelravo.js_view_app.JSViewCoreManager;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/** core 下载回调：把结果（成功/失败原因）写入共享状态并唤醒主循环。 */
public  final class CoreLoadingListener implements JSViewCoreManager.CoreLoadingStateListener {
     /**
      * All three fields are set once in the constructor and are the same objects awaitCore holds.
      */
     public final AtomicBoolean cancelled;
     public final CountDownLatch readyLatch;
     public final AtomicReference<String> failureReason;

     public CoreLoadingListener(
            AtomicBoolean cancelled,
            CountDownLatch readyLatch,
            AtomicReference<String> failureReason) {
        this.cancelled = cancelled;
        this.readyLatch = readyLatch;
        this.failureReason = failureReason;
    }

    @Override
    public void onCoreStartLoad(String core) {
        if (cancelled.get()) {
            return;
        }
        Log.i("JsLocalization", "core onCoreStartLoad " + core);
    }

    @Override
    public void onProgress(
            String core,
            int downloadedBytes,
            int totalBytes,
            int index,
            int currentIndex,
            String url) {
        // 忽略下载进度
    }

    @Override
    public void onCoreReady(String core, int readyType, int suggestLoad) {
        // While cancelled the latch is never counted down, and awaitCore returns through its own
        // cancel check.
        if (cancelled.get()) {
            Log.i("JsLocalization", "core onCoreReady ignored (cancelled) " + core);
            return;
        }
        Log.i("JsLocalization", "core onCoreReady " + core + " status=" + readyType + " suggest=" + suggestLoad);
        readyLatch.countDown();
    }

    @Override
    public void onCoreFail(String core, String info) {
        if (cancelled.get()) {
            Log.i("JsLocalization", "core onCoreFail ignored (cancelled) " + core);
            return;
        }
        Log.e("JsLocalization", "core onCoreFail " + core + " info=" + info);
        // A null info is replaced so the waiter still sees a non-null failure.
        String reason = info != null ? info : "core download failed";
        // The reason is set before countDown, so the thread released from await reads it.
        failureReason.set(reason);
        readyLatch.countDown();
    }
}
