/*
 * Relays application-wide activity lifecycle callbacks to the two bridges of one JSViewItem, but
 * only when the activity is that item's own context. Started, resumed, paused and stopped each
 * call the matching method on mJContentShellJBridge first and then on mJsvRuntimeBridge, skipping
 * whichever bridge is null. Created, destroyed and save-state do nothing. The bridge fields are
 * read when each callback fires, so bridges set or cleared on the item after this object is
 * registered are picked up.
 */
package app.jsview.item;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.pelravo.js_view_app.view.JSViewItem;

/**
 * Forwards lifecycle events of the owning JSViewItem's activity to its bridges.
 */
public final class ActivityLifecycleForwarder implements Application.ActivityLifecycleCallbacks {
    /**
     * The item whose context is compared by reference with each callback's activity; callbacks for
     * any other activity are ignored.
     */
    public final JSViewItem item;

    public ActivityLifecycleForwarder(JSViewItem item) {
        this.item = item;
    }

    @Override
    public final void onActivityCreated(Activity activity, Bundle bundle) {
    }

    @Override
    public final void onActivityDestroyed(Activity activity) {
    }

    @Override
    public final void onActivityPaused(Activity activity) {
        JSViewItem item = this.item;
        // This is an identity check: another activity of the same application, or an item whose
        // context is not this Activity, leaves both bridges untouched.
        if (activity == item.getContext()) {
            if (item.mJContentShellJBridge != null) {
                item.mJContentShellJBridge.onPause();
            }
            if (item.mJsvRuntimeBridge != null) {
                item.mJsvRuntimeBridge.onPause();
            }
        }
    }

    @Override
    public final void onActivityResumed(Activity activity) {
        JSViewItem item = this.item;
        if (activity == item.getContext()) {
            if (item.mJContentShellJBridge != null) {
                item.mJContentShellJBridge.onResume();
            }
            if (item.mJsvRuntimeBridge != null) {
                item.mJsvRuntimeBridge.onResume();
            }
        }
    }

    @Override
    public final void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }

    @Override
    public final void onActivityStarted(Activity activity) {
        JSViewItem item = this.item;
        if (activity == item.getContext()) {
            if (item.mJContentShellJBridge != null) {
                item.mJContentShellJBridge.onStart();
            }
            if (item.mJsvRuntimeBridge != null) {
                item.mJsvRuntimeBridge.onStart();
            }
        }
    }

    @Override
    public final void onActivityStopped(Activity activity) {
        JSViewItem item = this.item;
        if (activity == item.getContext()) {
            if (item.mJContentShellJBridge != null) {
                item.mJContentShellJBridge.onStop();
            }
            if (item.mJsvRuntimeBridge != null) {
                item.mJsvRuntimeBridge.onStop();
            }
        }
    }
}
