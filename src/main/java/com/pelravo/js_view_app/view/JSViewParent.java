/*
 * Stacks JSViewItems in a FrameLayout and answers the JSViewController calls made from them. The
 * root item, made in the constructor, is the first child and never leaves; each new tab is added
 * above it. getCurrentItem treats the last JSViewItem child as current. Params without a key
 * reload the current item, while params with a key open a new tab. ensureCoreThenRun and the
 * loadMiniApp trampoline let other code wait for a core and then load params into a given MiniApp.
 */
package com.pelravo.js_view_app.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.pelravo.js_view_app.JSViewController;
import com.pelravo.js_view_app.JSViewCoreManager;
import com.pelravo.js_view_app.MiniApp;
import com.pelravo.js_view_app.bean.MiniAppParams;

/**
 * Content root: a stack of JSViewItems, the first one permanent, later ones tabs.
 */
public class JSViewParent extends FrameLayout implements JSViewController {
    private static final String TAG = "JSViewParent";
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final JSViewItem mRootItem;

    public JSViewParent(Context context) {
        super(context);
        // The root item's controller points back here, so its apps can open more items.
        mRootItem = new JSViewItem(context);
        mRootItem.setJsViewController(this);
        addView(mRootItem, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public JSViewItem getRootItem() {
        return mRootItem;
    }

    /** The top item. */
    public JSViewItem getCurrentItem() {
        // Scans from the top child down and skips children that are not items. If no item is found
        // the root is returned, so the result is never null.
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View child = getChildAt(i);
            if (child instanceof JSViewItem) {
                return (JSViewItem) child;
            }
        }
        return mRootItem;
    }

    public MiniApp getMiniApp() {
        // Null while the current item has no MiniApp yet.
        return getCurrentItem().getMiniApp();
    }

    @Override
    public boolean openMiniApp(MiniAppParams params) {
        if (params == null) {
            return false;
        }
        // A window (params with a sub-window key) opens over its opener, as a tab does.
        if (!TextUtils.isEmpty(params.getKey())) {
            return openMiniAppInNewTab(params);
        }
        // The current item replaces its app; no new view is added.
        getCurrentItem().loadParams(params);
        return true;
    }

    @Override
    public boolean openMiniAppInNewTab(MiniAppParams params) {
        if (params == null) {
            return false;
        }
        JSViewItem tab = new JSViewItem(getContext());
        tab.setJsViewController(this);
        // Added last, so it sits on top and becomes the current item. It is in the stack before
        // its load starts.
        addView(tab, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        tab.loadParams(params);
        return true;
    }

    /** A tab's app closed: the tab goes; the root item stays. */
    public void closeItem(JSViewItem item) {
        // The root is kept so that getCurrentItem always has an item to fall back on.
        if (item != mRootItem) {
            removeView(item);
        }
    }

    /** Requests the core of the range, then posts r to the main thread. */
    public void ensureCoreThenRun(String coreRange, MiniAppParams params, final Runnable r, MiniApp miniApp, MiniAppParams saved) {
        Log.d(TAG, "ensure core " + coreRange + " for " + params);
        // Only coreRange is used for the request, and params only in the log. On failure r never
        // runs; the failure is only logged.
        JSViewCoreManager.getInstance().requestCore(getContext(), coreRange, new JSViewCoreManager.CoreLoadingStateListener() {
            @Override
            public void onCoreStartLoad(String core) {
            }

            @Override
            public void onProgress(String core, int downloaded, int total, int index, int currentIndex, String url) {
            }

            @Override
            public void onCoreReady(String core, int readyType, int suggestLoad) {
                // Posted so that r runs on the main thread.
                mMainHandler.post(r);
            }

            @Override
            public void onCoreFail(String core, String reason) {
                Log.e(TAG, "core " + coreRange + " failed: " + reason);
            }
        });
    }

    /** Trampoline of ArgRunnable kinds >= 8. */
    public static void runLoadMiniApp(JSViewParent parent, MiniAppParams params, MiniApp miniApp) {
        parent.loadMiniApp(params, miniApp);
    }

    private void loadMiniApp(MiniAppParams params, MiniApp miniApp) {
        if (miniApp == null) {
            Log.e(TAG, "loadMiniApp without MiniApp");
            return;
        }
        // Params are set before loadUrl so that the load uses them.
        miniApp.setParams(params);
        miniApp.loadUrl();
    }
}
