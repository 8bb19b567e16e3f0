/*
 * Holds at most one MiniApp at a time and runs its load in stages on the main thread. loadParams
 * numbers each request and posts it. initTask keeps only the newest number, clears the load state
 * and asks JSViewCoreManager for a core. The core-ready callback, checked again against the newest
 * number, calls createAndLoad. That method replaces the previous MiniApp and JsView, wires the
 * runtime bridge and the reload, page and ack listeners, and tells the host through
 * onMiniAppCreated. It then arms the load timeout and posts the URL load. The static run and
 * handle methods take the item as an argument, so code that holds only a reference can drive it.
 */
package com.pelravo.js_view_app.view;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import app.jsview.item.ActivityLifecycleForwarder;
import app.jsview.item.AppConfigReadyTask;
import app.jsview.item.ItemActionRunnable;
import app.jsview.item.ItemTask;
import app.jsview.item.JSViewAckListener;
import app.jsview.item.JSViewPageListener;
import app.jsview.item.ReloadForwarder;
import app.jsview.item.RuntimeExceptionForwarder;

import com.pelravo.js_view_app.JSViewController;
import com.pelravo.js_view_app.JSViewCoreManager;
import com.pelravo.js_view_app.LoadUrlHolder;
import com.pelravo.js_view_app.MiniApp;
import com.pelravo.js_view_app.bean.MiniAppParams;
import com.pelravo.js_view_app.bridge.JsViewRuntimeBridge;
import com.solvetra.jsview.JsView;
import com.solvetra.jsview.TagRunnable;
import com.solvetra.jsview.common_tools.NetConnectionHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Hosts one MiniApp (one JsView) and drives its load: core, bridges, timeout, backups.
 */
public class JSViewItem extends FrameLayout {
    private static final String TAG = "JSViewItem";
    /**
     * The timeout is counted from createAndLoad, after the core is ready, so core download time
     * does not use it up. A new accepted initTask or detaching from the window cancels a pending
     * one.
     */
    public static final long LOAD_TIMEOUT_MS = 20000L;
    // Ack events the item listens to on its JsView: (type, sub type, name).
    public static final int ACK_TYPE_ITEM = 1;
    public static final int ACK_TYPE_AUDIO_FOCUS = 2;
    public static final int ACK_TYPE_NET_STATE = 3;

    /** Type only: state hooks (JSViewItemStateDispatcher) are empty. */
    public interface JSViewItemStateListener {
    }

    /** Runtime errors of the item's app, for the host. */
    public interface OnJSViewRuntimeException {
        void onCoreFatalException(JSViewItem item, Bundle bundle);

        void onJsException(JSViewItem item, Bundle bundle);

        void onJsModuleLoadFailed(JSViewItem item, Bundle bundle);
    }

    /** Load progress of the item, for the host. */
    public interface ItemLoadListener {
        /** The MiniApp exists and its URL is not loaded yet (register bridges here). */
        void onMiniAppCreated(JSViewItem item, MiniApp miniApp);

        void onPageLoaded(JSViewItem item);

        void onLoadFail(JSViewItem item);
    }

    /**
     * Rebuilt for each new MiniApp in createAndLoad and registered under
     * JsViewRuntimeBridge.JS_NAME; the reference to the previous bridge is simply replaced.
     */
    public JsViewRuntimeBridge mJsvRuntimeBridge;
    // Content shell bridge: nothing sets it, it stays null.
    public JsViewRuntimeBridge mJContentShellJBridge;
    public MiniApp mMiniApp;
    public Bundle mAppConfig;
    public boolean mIsSystemTvMiniAPP;
    /**
     * Reset to false by initTask at the start of every accepted load.
     */
    public boolean mLoaded;
    public boolean ignoreBackgroundState;
    /**
     * When true, the next onVisibleReadyInternal clears it and runs mTimeoutRunnable once.
     * initTask also clears it, so a new load starts without a pending failure.
     */
    public boolean mNeedCallFail;
    /**
     * Params of the newest accepted load. reload uses them, notifyLoadFail logs them, and
     * loadParams passes them along as the saved params.
     */
    public MiniAppParams mCurrentParams;
    /**
     * Every posted step of a load runs on the main thread through this handler, whichever thread
     * calls loadParams.
     */
    public final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * A single shared instance, so removeCallbacks can cancel exactly the pending timeout.
     */
    public final Runnable mTimeoutRunnable = new ItemActionRunnable(this, 0);
    public final Map<Object, Map> mNetStateListenerMap = new HashMap<>();
    public OnJSViewRuntimeException mOnJSViewRuntimeException;
    public ItemLoadListener mItemLoadListener;
    // Core load state of the item's app, for the host (may be null).
    public JSViewCoreManager.CoreLoadingStateListener mCoreLoadingStateListener;

    private JSViewController mController;
    /**
     * Grows by one on each loadParams call. initTask and the core callbacks compare against it, so
     * only the newest request proceeds. Wrapping past Integer.MAX_VALUE still works because only
     * equality is tested.
     */
    private int mRequestId;
    /**
     * Kept so that onDetachedFromWindow can unregister the same objects that were registered on
     * attach.
     */
    private ActivityLifecycleForwarder mLifecycleForwarder;
    private Runnable mNetStateRunnable;

    public JSViewItem(Context context) {
        super(context);
    }

    public MiniApp getMiniApp() {
        return mMiniApp;
    }

    public JsView getJsView() {
        // Null until the first core is ready and createAndLoad has run.
        return mMiniApp != null ? mMiniApp.getJsView() : null;
    }

    public JSViewController getJsViewController() {
        return mController;
    }

    public void setJsViewController(JSViewController controller) {
        mController = controller;
    }

    /** Loads params into this item (a newer call wins over an older one still waiting). */
    public void loadParams(MiniAppParams params) {
        // Example: loadParams(A) gets id 1, then loadParams(B) gets id 2 before A's task runs. A's
        // initTask sees 1 differ from 2 and returns, so only B loads.
        int requestId = ++mRequestId;
        // The work is posted rather than done inline, so a burst of calls resolves to the last
        // one; the current params go along as the saved ones.
        mMainHandler.post(new ItemTask(this, requestId, params, mCurrentParams, new ArrayList()));
    }

    public void reload() {
        // Does nothing until a first load has been accepted.
        if (mCurrentParams != null) {
            loadParams(mCurrentParams);
        }
    }

    /** Loads the first entry; the rest become its backups. */
    public void loadBackUpParams(List list) {
        // With nothing left to try, the host hears onLoadFail at once.
        if (list == null || list.isEmpty()) {
            notifyLoadFail();
            return;
        }
        MiniAppParams first = (MiniAppParams) list.get(0);
        // Example: [A, B, C] loads A with backups [B, C]. The copy keeps the backup list apart
        // from the caller's list. Every entry must be a MiniAppParams, or the cast throws.
        first.setBackupList(new ArrayList<MiniAppParams>(list.subList(1, list.size())));
        Log.d(TAG, "load backup " + first.getUrl());
        loadParams(first);
    }

    public void notifyLoadFail() {
        Log.e(TAG, "load failed " + mCurrentParams);
        if (mItemLoadListener != null) {
            mItemLoadListener.onLoadFail(this);
        }
    }

    public void onVisibleReadyInternal() {
        // Clearing the flag first means the pending failure runs at most once for each time the
        // flag is set.
        if (mNeedCallFail) {
            mNeedCallFail = false;
            mTimeoutRunnable.run();
        }
    }

    public static void runInitTask(JSViewItem item, int requestId, MiniAppParams used, MiniAppParams saved, List audioFocusList) {
        item.initTask(requestId, used, saved, audioFocusList);
    }

    private void initTask(final int requestId, final MiniAppParams used, MiniAppParams saved, List audioFocusList) {
        // A stale task from an older loadParams is dropped before it changes any state.
        if (requestId != mRequestId) {
            Log.d(TAG, "drop init " + requestId + ", newer " + mRequestId);
            return;
        }
        // Removes any timeout armed for the previous MiniApp, so it cannot fire during this load.
        // The state below is reset before the core request for the same reason. used must not be
        // null, since its core range is read below.
        mMainHandler.removeCallbacks(mTimeoutRunnable);
        mCurrentParams = used;
        mLoaded = false;
        mNeedCallFail = false;
        mAppConfig = null;
        JSViewCoreManager.getInstance().requestCore(getContext(), used.getCoreVersionRangeWithDefault(),
                new JSViewCoreManager.CoreLoadingStateListener() {
                    @Override
                    public void onCoreStartLoad(String core) {
                        // The host listener is optional. It sees every stage, even for a request
                        // that has since been replaced.
                        if (mCoreLoadingStateListener != null) {
                            mCoreLoadingStateListener.onCoreStartLoad(core);
                        }
                    }

                    @Override
                    public void onProgress(String core, int downloaded, int total, int index, int currentIndex, String url) {
                        if (mCoreLoadingStateListener != null) {
                            mCoreLoadingStateListener.onProgress(core, downloaded, total, index, currentIndex, url);
                        }
                    }

                    @Override
                    public void onCoreReady(String core, int readyType, int suggestLoad) {
                        if (mCoreLoadingStateListener != null) {
                            mCoreLoadingStateListener.onCoreReady(core, readyType, suggestLoad);
                        }
                        // Only the newest request builds a MiniApp; a core that arrives after a
                        // newer loadParams is ignored.
                        if (requestId == mRequestId) {
                            createAndLoad(core, used);
                        }
                    }

                    @Override
                    public void onCoreFail(String core, String info) {
                        if (mCoreLoadingStateListener != null) {
                            mCoreLoadingStateListener.onCoreFail(core, info);
                        }
                        // A failed core fails the load only if no newer request has been made
                        // since.
                        if (requestId == mRequestId) {
                            notifyLoadFail();
                        }
                    }
                });
    }

    private void createAndLoad(String revision, MiniAppParams used) {
        // Removes and closes the previous JsView first, so the item never holds two.
        releaseMiniApp();
        mMiniApp = new MiniApp(getContext(), revision, new RuntimeExceptionForwarder(this));
        mMiniApp.setParams(used);
        mJsvRuntimeBridge = new JsViewRuntimeBridge(this);
        // The bridge is registered before both the host callback and the posted URL load below.
        mMiniApp.addJavascriptInterface(mJsvRuntimeBridge, JsViewRuntimeBridge.JS_NAME);
        mMiniApp.setReloadAble(new ReloadForwarder(this));
        mMiniApp.setPageStatusListener(new JSViewPageListener(this));
        JsView jsView = mMiniApp.getJsView();
        addView(jsView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // the app's view takes the remote's keys
        jsView.focusView();
        jsView.listenerToAckEvent(ACK_TYPE_ITEM, 0, "JSViewItem", new JSViewAckListener(this, 0));
        jsView.listenerToAckEvent(ACK_TYPE_AUDIO_FOCUS, 0, "AudioFocus", new JSViewAckListener(this, 1));
        jsView.listenerToAckEvent(ACK_TYPE_NET_STATE, 0, "NetState", new JSViewAckListener(this, 2));
        // The host can register its own bridges here, before the URL load that is posted below.
        if (mItemLoadListener != null) {
            mItemLoadListener.onMiniAppCreated(this, mMiniApp);
        }
        jsView.prepareAppConfig(new AppConfigReadyTask(this));
        // The timeout is armed only once a MiniApp exists, and before its load is posted.
        mMainHandler.postDelayed(mTimeoutRunnable, LOAD_TIMEOUT_MS);
        // Posted rather than run inline, so it runs on a later main-loop turn, after this method
        // and the onMiniAppCreated callback have finished.
        mMainHandler.post(new TagRunnable(3, new LoadUrlHolder(mMiniApp)));
    }

    private void releaseMiniApp() {
        if (mMiniApp != null) {
            JsView old = mMiniApp.getJsView();
            removeView(old);
            // The old JsView is both removed from the layout and closed. Clearing mMiniApp keeps
            // getJsView from returning it.
            old.closeView();
            mMiniApp = null;
        }
    }

    /** Page loaded (ItemFollowUp kind 7): tell the host. */
    public static void runPageLoaded(JSViewItem item) {
        Log.d(TAG, "page loaded " + item.mCurrentParams);
        if (item.mItemLoadListener != null) {
            item.mItemLoadListener.onPageLoaded(item);
        }
    }

    /** App config known (kind 8): confirm the registered interfaces. */
    public static void runAppConfigReady(JSViewItem item) {
        // With no MiniApp nothing is confirmed; otherwise the call goes to whichever MiniApp is
        // current when this runs.
        if (item.mMiniApp != null) {
            item.mMiniApp.getJsView().confirmRegisterApi();
        }
    }

    public static void handleItemAck(JSViewItem item, Bundle bundle) {
        Log.d(TAG, "item ack " + bundle);
    }

    public static void handleAudioFocusAck(JSViewItem item, Bundle bundle) {
        Log.d(TAG, "audio focus ack " + bundle);
    }

    public static void handleNetworkStateAck(JSViewItem item, Bundle bundle) {
        // Posts the same action kind as the net status listener registered in onAttachedToWindow,
        // so both sources run it on the main thread.
        item.mMainHandler.post(new ItemActionRunnable(item, 1));
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        Application app = (Application) getContext().getApplicationContext();
        // Registered on the Application, so it outlives this view unless onDetachedFromWindow
        // unregisters it.
        app.registerActivityLifecycleCallbacks(mLifecycleForwarder = new ActivityLifecycleForwarder(this));
        NetConnectionHelper.registerNetStatusListener(mNetStateRunnable = new ItemActionRunnable(this, 1));
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // A pending timeout is dropped on detach and is not armed again on a later attach; only a
        // new createAndLoad arms it.
        mMainHandler.removeCallbacks(mTimeoutRunnable);
        if (mLifecycleForwarder != null) {
            ((Application) getContext().getApplicationContext()).unregisterActivityLifecycleCallbacks(mLifecycleForwarder);
            mLifecycleForwarder = null;
        }
        NetConnectionHelper.unregisterNetStatusListener(mNetStateRunnable);
        mNetStateRunnable = null;
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // A load failure deferred while the window was hidden runs now.
        if (visibility == VISIBLE && mMiniApp != null) {
            mMiniApp.notifyVisibleReady();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (getJsView() != null) {
            // Only an item that already shows a JsView reacts. The action is posted, so it runs
            // after the current size change returns.
            mMainHandler.post(new ItemActionRunnable(this, 2));
        }
    }
}
