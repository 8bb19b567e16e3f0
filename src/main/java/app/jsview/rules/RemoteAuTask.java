/*
 * Fetches rules from a remote server and hands the outcome to the main thread. Kind 0 re-posts a
 * kind-1 copy of itself to the manager's worker handler. Kind 1 checks a time gap keyed
 * "JsViewAu", builds the encrypted request body through RuleManager and posts it. It then decodes
 * the response and posts an ItemTask carrying the rules, state, message and callback to the main
 * handler. When the gap has not yet passed, it posts a kind-3 RuleApplyTask to the main handler
 * instead of contacting the server.
 */
package app.jsview.rules;

import android.os.Handler;
import android.util.Log;


import app.jsview.item.ItemTask;
import app.jsview.rules.JsViewRuntime;
import app.jsview.util.AuthorityTransport;

import com.solvetra.jsview.common_tools.TimeGapControl;
import com.solvetra.jsview.common_tools.TimeGapControlBase;


import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// 初始化后远程获取rules Runnable任务
public final class RemoteAuTask implements Runnable {

    public final RuleManager manager;
    public final String sdkVersion;
    public final int coreVersion;
    public final ResultCallback callback;

    /**
     * 0 only dispatches to the worker thread; any other value does the fetch.
     */
    public final int kind;

    public RemoteAuTask(RuleManager manager_new, String sdkVersion_new, int coreVersion_new,
                 ResultCallback callback_new, int kind_new) {
        kind = kind_new;
        manager = manager_new;
        sdkVersion = sdkVersion_new;
        coreVersion = coreVersion_new;
        callback = callback_new;
    }

    @Override
    public final void run() {
        int kind = this.kind;
        RuleManager manager = this.manager;
        switch (kind) {
            case 0:
                String sdkVersion = this.sdkVersion;
                int coreVersion = this.coreVersion;
                ResultCallback callback = this.callback;
                RemoteAuTask task = new RemoteAuTask(manager, sdkVersion, coreVersion, callback, 1);
                manager.workerHandler.post(task);
                break;
            default:
                sdkVersion = this.sdkVersion;
                coreVersion = this.coreVersion;
                callback = this.callback;
                String tag = "JsViewAu";
                Handler mainHandler = manager.mainHandler;
                // The attempt time is recorded before the request, so a failed request still
                // counts against the gap.
                if (TimeGapControl.ifOutGap(tag)) {
                    TimeGapControlBase.recordTime(tag);
                    Log.d("Athy", "load remote au");
                    // A configured alternative server replaces the built-in endpoint, with the
                    // path /jsview/log-collector appended to it.
                    String urlRes = JsViewRuntime.INSTANCE.netConfig.alterServer;
                    String defaultRemoteAu;
                    if (urlRes != null) {
                        Log.d("Athy", "alter server:".concat(urlRes));
                        defaultRemoteAu = urlRes + "/jsview/log-collector";
                    } else {
                        // The built-in endpoint is stored as bytes offset by 7, and the loop
                        // rebuilds its 53 characters by subtracting 7 from each unsigned byte.
                        byte[] encoded_bytes = new byte[]{
                                111, 123, 123, 119, 65, 54, 54, 115, 104, 124, 117, 106, 111, 108, 121, 53, 106,
                                115, 124, 122, 123, 108, 121, 53, 120, 106, 104, 122, 123, 53, 106, 117, 54, 113,
                                122, 125, 112, 108, 126, 54,
                                115, 118, 110, 52, 106, 118,
                                115, 115, 108, 106, 123, 118, 121
                        };
                        char[] decoded_chars = new char[53];
                        for (int i = 0; i < 53; ++i) {
                            decoded_chars[i] = (char) ((encoded_bytes[i] & 255) - 7);
                        }
                        defaultRemoteAu = new String(decoded_chars);
                    }

                    try {
                        String targetData = manager.buildRequestBody(coreVersion, sdkVersion);
                        // A null body means JSON building or encryption failed; nothing is sent
                        // and no task is posted.
                        if (targetData == null) {
                            Log.e("Athy", "getLog:target_data == null");
                        } else {
                            String resStr = AuthorityTransport.post(defaultRemoteAu, targetData);
                            // A null response, a non-zero code or data that decodes to null ends
                            // the task without posting anything to the main thread.
                            if (resStr != null) {
                                JSONObject resJson = new JSONObject(resStr);
                                if (resJson.getInt("code") == 0) {
                                    String dataJson = resJson.getString("data");
                                    String realResult = AuthorityTransport.decode(dataJson);
                                    if (realResult != null) {
                                        JSONObject realResultJson = new JSONObject(realResult);
                                        int state = realResultJson.getInt("state");
                                        JSONArray rules = null;
                                        // rules is optional and stays null when absent. state and
                                        // msg are required, and a missing one throws a
                                        // JSONException that is only logged.
                                        if (realResultJson.has("rules")) {
                                            rules = realResultJson.getJSONArray("rules");
                                        }

                                        String msg = realResultJson.getString("msg");
                                        mainHandler.post(new ItemTask(manager, rules, state, callback, msg));
                                    }
                                }
                            }
                        }
                    } catch (JSONException ex) {
                        Log.e("Athy", "Error:", ex);
                    }
                } else {
                    mainHandler.post(new RuleApplyTask(manager, callback, 3));
                }
                break;
        }
    }
}
