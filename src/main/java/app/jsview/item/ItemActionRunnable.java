package app.jsview.item;

import android.util.Log;
import android.view.View;

import com.solvetra.jsview.common_tools.NetConnectionHelper;

import com.pelravo.js_view_app.view.JSViewItem;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

/**
 * Runnable that performs one of several actions on a JSViewItem, chosen by kind.
 */
public final class ItemActionRunnable implements Runnable {
    public final JSViewItem item;
    public final int kind;

    public ItemActionRunnable(JSViewItem item, int kind) {
        this.kind = kind;
        this.item = item;
    }

    @Override
    public final void run() {
        int kind = this.kind;
        JSViewItem item = this.item;
        switch(kind) {
        // kind 0: loading did not finish in time
        case 0:
            // A window visibility other than View.VISIBLE defers the failure through
            // mNeedCallFail, unless ignoreBackgroundState is set.
            if (!item.ignoreBackgroundState && item.getWindowVisibility() != View.VISIBLE) {
                item.mNeedCallFail = true;
            } else if (item.getMiniApp().getParams().getBackupList() == null || item.getMiniApp().getParams().getBackupList().isEmpty()) {
                item.notifyLoadFail();
            } else {
                item.loadBackUpParams(item.getMiniApp().getParams().getBackupList());
            }
            break;
        // kind 1: network state changed
        case 1:
            final boolean isconnected = NetConnectionHelper.isConnected();
            Log.d("JSViewItem", "net change:" + isconnected);
            
            // Each map holds a reflected "listener" Method and its "object" target. They get 1
            // when connected and 0 when not. Access or invocation errors are printed and the loop
            // goes on to the next entry.
            for (Map map : item.mNetStateListenerMap.values()) {
                try {
                    ((Method) map.get("listener")).setAccessible(true);
                    ((Method) map.get("listener")).invoke(map.get("object"), isconnected ? 1 : 0);
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                }
            }

            // Either bridge may be null and is then skipped.
            if (item.mJsvRuntimeBridge != null) {
                item.mJsvRuntimeBridge.netStateChange(isconnected);
            }
            if (item.mJContentShellJBridge != null) {
                item.mJContentShellJBridge.netStateChange(isconnected);
            }
            break;
        // kind 2: log the size and request a new layout
        default:
            // Runs whenever kind is neither 0 nor 1.
            Log.d("JSViewItem", item.getJsView().getWidth() + "x" + item.getJsView().getHeight());
            item.getJsView().requestLayout();
        }
    }
}
