/*
 * Packs three kinds of deferred work into one Runnable. Each constructor fixes kind and stores its
 * arguments in the shared generic fields, and run casts them back according to kind, so each
 * field's meaning depends on which constructor built the task. Kind 0 hands item init to
 * JSViewItem.runInitTask. Kind 1 runs a named async API command on the thread that runs this task,
 * builds an ack Bundle and posts it in a PendingTask to the manager's handler. Kind 2 loads rule
 * data into a RuleManager and then either reports a pass or forces a clear.
 */
package app.jsview.item;

import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;

import app.jsview.rules.ResultCallback;

import asyncapi.AsyncApiManager;
import asyncapi.AsyncCommand;
import asyncapi.IdleGuard;

import com.solvetra.jsview.RequestAckListener;
import com.solvetra.jsview.common_tools.TimeOfWorld;
import com.solvetra.jsview.loader.coreupdater.CoreUpdater;
import com.solvetra.jsview.loader.intf.ParamsBuilder;
import com.solvetra.tvvoicehelp.PendingTask;
import com.pelravo.js_view_app.bean.MiniAppParams;
import com.pelravo.js_view_app.view.JSViewItem;

import app.jsview.internal.JsViewHelpers;

import app.jsview.internal.ObjectPair;

import java.util.List;

import org.json.JSONArray;

import remotecore.RemoteCoreRequest;

import app.jsview.rules.RuleManager;

/**
 * Runnable that dispatches on an int tag; the fields hold the captured state
 * of each kind.
 */
public final class ItemTask implements Runnable {
    // kind 0: JSViewItem, two MiniAppParams, a List and an int
    // kind 1: AsyncApiManager, command name, command params, app id and command id
    // kind 2: RuleManager, rule data, rule holder, notice text and a flag
    public final int kind;
    /**
     * Holds a JSViewItem, an AsyncApiManager or a RuleManager, matching kind 0, 1 or 2; run casts
     * it without checking.
     */
    public final Object owner;
    public final Object firstArg;
    public final Object secondArg;
    public final Object thirdArg;
    /**
     * Holds the request id for kind 0, the command id for kind 1 and the rule state for kind 2.
     */
    public final int intArg;

    public ItemTask(JSViewItem item, int requestId,
            MiniAppParams usedParams,
            MiniAppParams savedParams,
            List activityAudioFocusList) {
        this.kind = 0;
        this.owner = item;
        this.intArg = requestId;
        this.firstArg = usedParams;
        this.secondArg = savedParams;
        this.thirdArg = activityAudioFocusList;
    }

    /**
     * The params Bundle is read by position: the command cases in run look up the keys "0" to "3"
     * as strings or ints.
     */
    public ItemTask(AsyncApiManager mgr, String cmdName, Bundle params, String appId, int id) {
        this.kind = 1;
        this.owner = mgr;
        this.firstArg = cmdName;
        this.secondArg = params;
        this.thirdArg = appId;
        this.intArg = id;
    }

    /**
     * Kind 2 applies the rules first. A state of 1 then takes the coreRule.onPassed() branch, and any
     * other value takes the forced-clear branch.
     */
    public ItemTask(RuleManager mgr, JSONArray data, int state, ResultCallback coreRule, String notice) {
        this.kind = 2;
        this.owner = mgr;
        this.firstArg = data;
        this.intArg = state;
        this.secondArg = coreRule;
        this.thirdArg = notice;
    }

    @Override
    public final void run(){
        switch (kind) {
            case 0: {
                JSViewItem item = (JSViewItem) owner;
                MiniAppParams usedParams = (MiniAppParams) firstArg;
                MiniAppParams savedParams = (MiniAppParams) secondArg;
                List activityAudioFocusList = (List) thirdArg;
                int requestId = intArg;
                JSViewItem.runInitTask(item, requestId, usedParams, savedParams, activityAudioFocusList);
                break;
            }
            case 1: {
                AsyncApiManager mgr = (AsyncApiManager) owner;
                String cmdName = (String) firstArg;
                Bundle params = (Bundle) secondArg;
                String appId = (String) thirdArg;
                int id = intArg;
                // The AsyncCommand carries the id, name and app id through to the PendingTask
                // posted at the end of this case.
                final AsyncCommand asyncCmd = new AsyncCommand(id, cmdName, appId);
                ObjectPair token = null;
                // Every command except WaitServiceIdle takes an IdleGuard token under the
                // "AsyncApi" tag; the token travels inside the PendingTask, and for
                // WaitServiceIdle it stays null.
                if (!cmdName.equals("WaitServiceIdle")) {
                    if (IdleGuard.instance == null) {
                        Log.e("IdleGuard", "Error: NOT inited");
                    }
                    token = IdleGuard.instance.acquire("AsyncApi");
                }

                Log.d("AsyncApiManager", "Do cmd id=" + cmdName);
                Bundle bundle = null;
                // The ack code is 0 on success, -1 when the remote core request returns null, and
                // 1 for an unknown command name; every branch leaves bundle non-null.
                switch (cmdName) {
                    case "HoldService":
                        // Each synchronized block locks the interned string literal of its command
                        // name. Two tasks running the same command therefore wait for each other,
                        // while different commands can run side by side.
                        synchronized ("HoldService") {
                            // Sleeps for the milliseconds in key "0", or 1000 when that key is
                            // absent, then acks with an empty Bundle.
                            SystemClock.sleep(params.getInt("0", 1000));
                            bundle = JsViewHelpers.createAckBundle(0, new Bundle());
                        }
                        break;
                    case "testCommandAsync":
                        synchronized ("testCommandAsync") {
                            bundle = JsViewHelpers.createAckBundle(0, ParamsBuilder.build(params.getString("0"), "msg1", 2.0f));
                        }
                        break;
                    case "RequestRemoteJsvCoreV4":
                        synchronized ("RequestRemoteJsvCoreV4") {
                            // The kind 11 RequestAckListener tied to the manager is passed to the
                            // remote core request; keys "2" and "3" default to null when absent.
                            RequestAckListener l = new RequestAckListener(11, mgr);
                            Bundle remoteJsvApkInfo = RemoteCoreRequest.requestRemoteCore(mgr.context,
                                    params.getString("0"), 
                                    params.getString("1"), 
                                    params.getString("2", null), 
                                    params.getString("3", null), 
                                    l);
                            if (remoteJsvApkInfo != null)
                                bundle = JsViewHelpers.createAckBundle(0, remoteJsvApkInfo);
                            else
                                bundle = JsViewHelpers.createAckBundle(-1, null);
                        }
                        break;
                    case "WaitServiceIdle":
                        // Touches the IdleGuard before and after a 25000 ms sleep and then waits
                        // 5000 ms more, so this command holds its lock for about 30 s before
                        // acking.
                        synchronized ("WaitServiceIdle") {
                            if (IdleGuard.instance == null) {
                                Log.e("IdleGuard", "Error: NOT inited");
                            }
                            IdleGuard.instance.touch();
                            SystemClock.sleep(25000L);
                            if (IdleGuard.instance == null) {
                                Log.e("IdleGuard", "Error: NOT inited");
                            }
                            IdleGuard.instance.touch();
                            SystemClock.sleep(5000L);
                            bundle = JsViewHelpers.createAckBundle(0, new Bundle());
                        }
                        break;
                    case "UpdateCoreUseTimeStamp":
                        // Calls waitForTimeReady with 15000 ms before reading the time; keys "0"
                        // and "1" go to CoreUpdater unchanged.
                        TimeOfWorld.waitForTimeReady(15000L);
                        final long systemTimeMillis = TimeOfWorld.getTimeMs();
                        CoreUpdater.getInstance().updateCoreUseTimeStamp(
                                mgr.context, 
                                systemTimeMillis, 
                                params.getString("0"), 
                                params.getString("1"));
                        bundle = JsViewHelpers.createAckBundle(0, new Bundle());
                        break;
                    default:
                        bundle = JsViewHelpers.createAckBundle(1, null);
                        break;
                }

                // The ack is delivered through mgr.handler, so the PendingTask runs on that
                // handler's thread rather than on the thread that ran the command.
                mgr.handler.post(new PendingTask(mgr, cmdName, asyncCmd, bundle, token, 6));
                break;
            }
            case 2: {
                RuleManager mgr = (RuleManager) owner;
                JSONArray data = (JSONArray) firstArg;
                ResultCallback coreRule = (ResultCallback) secondArg;
                String notice = (String) thirdArg;
                int state = intArg;
                // Rules load before either branch, so both onPassed and refreshOverlays see the
                // new data.
                mgr.loadRules(data);

                // For example, state 1 calls onPassed, while state 0 or 2 takes the forced-clear
                // branch.
                if(state == 1) {
                    coreRule.onPassed();
                }else {
                    // The value in coreRule.target must be a RuleManager, or this cast throws.
                    RuleManager ruleOwner = (RuleManager) coreRule.target;
                    // All three fields are set before refreshOverlays so that the refresh reads
                    // the forced state and the new notice.
                    ruleOwner.forceClear = true;
                    ruleOwner.clearOnRefresh = true; // views attached later get the verdict too
                    ruleOwner.notice = notice;
                    ruleOwner.refreshOverlays();
                }
                break;
            }
        }
    }
}
