/*
 * A Runnable with three behaviours chosen by kind, sharing one target and one int argument. Kind 0
 * schedules a kind-1 copy on the RuleManager's main handler after 36 seconds. Kind 1 starts a
 * remote rule fetch through RemoteAuTask once the network is connected, using the argument as the
 * core version. Any other kind passes the argument to a check on a JsViewCoreSyncer target.
 */
package app.jsview.rules;


import com.solvetra.jsview.JsViewCoreSyncer;
import com.solvetra.jsview.common_tools.NetConnectionHelper;

// 重试逻辑Runnable
public final class RetryTask implements Runnable {

    /**
     * The type depends on kind: RuleManager for kinds 0 and 1, JsViewCoreSyncer otherwise. A
     * mismatch throws ClassCastException.
     */
    public final Object target;
    public final int arg;

    public final int kind;

    public RetryTask(Object target_new, int arg_new, int kind_new) {
        kind = kind_new;
        target = target_new;
        arg = arg_new;
    }

    @Override
    public final void run() {
        int arg = this.arg;
        int kind = this.kind;
        Object target = this.target;
        switch (kind) {
            case 0:
                RuleManager manager = (RuleManager) target;
                RetryTask retry = new RetryTask(manager, arg, 1);
                // 36000 ms is a 36-second delay before the fetch is started.
                manager.mainHandler.postDelayed(retry, 36000L);
                break;

            case 1:
                RuleManager manager2 = (RuleManager) target;
                ResultCallback callback = new ResultCallback(manager2);
                String version_str = "2796";
                // The new RemoteAuTask has kind 0, so once the network is up it moves itself onto
                // the worker handler.
                RemoteAuTask task = new RemoteAuTask(manager2, version_str, arg, callback, 0);
                NetConnectionHelper.callWhenNetworkConnected(task);
                break;

            default:
                JsViewCoreSyncer synchronizer = (JsViewCoreSyncer) target;
                JsViewCoreSyncer.checkAccessSequenceFor(synchronizer, arg);
                break;
        }

    }
}
