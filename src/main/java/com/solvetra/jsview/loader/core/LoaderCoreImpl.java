/*
 * Service-side core of the loader. The constructor sets up process-wide helpers and the IdleGuard
 * and ShutdownTerminator singletons, then builds one MessengerManager shared by the async
 * dispatcher and the command router. Bind callbacks pause the terminator while a client is bound
 * and re-arm it on unbind. syncCall answers a few named commands inline under an IdleGuard hold,
 * asyncCall hands each request to a new thread, and registerEventListener stores a Messenger per
 * client name so events can be sent back through messengerManager.
 */
package com.solvetra.jsview.loader.core;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.Messenger;
import android.util.Log;

import com.solvetra.data_collector_common.DataCollectorBase;
import com.solvetra.data_collector_http.DataCollector;
import com.solvetra.jsview.common_tools.NetConnectionHelper;
import com.solvetra.jsview.common_tools.SystemInfo;
import com.solvetra.jsview.common_tools.TimeGapControl;
import com.solvetra.jsview.common_tools.TimeOfWorld;
import com.solvetra.jsview.loader.intf.ParamsBuilder;
import com.solvetra.proguard.annotation.DexExport;

import app.jsview.internal.ObjectPair;

import java.lang.reflect.Method;

import org.json.JSONException;
import org.json.JSONObject;

import app.jsview.internal.JsViewHelpers;

import asyncapi.AsyncApiManager;
import service.CommandRouter;
import asyncapi.IdleGuard;
import service.MessengerManager;
import service.ShutdownTerminator;

import app.jsview.item.ItemTask;

@DexExport
public class LoaderCoreImpl {
    public final Context context;
    public final MessengerManager messengerManager;
    public final AsyncApiManager asyncDispatcher;
    public final CommandRouter commandRouter;


    @DexExport
    public LoaderCoreImpl(Context ctx) {
        context = ctx;

        // Init helpers
        NetConnectionHelper.doInit(ctx);
        NetConnectionHelper.onResume();
        TimeOfWorld.init(ctx);
        // A second instance in the same process keeps the first IdleGuard and only logs, so all
        // instances share one guard.
        if (IdleGuard.instance == null) {
            IdleGuard.instance = new IdleGuard();
        } else {
            Log.d("IdleGuard", "Warning: Already inited");
        }
        if (ShutdownTerminator.instance == null) {
            // The check only logs; the terminator is still created on whatever thread runs the
            // constructor.
            if (Looper.getMainLooper() != Looper.myLooper()) {
                Log.e("SST", "ERROR: should int in main thread");
            }
            ShutdownTerminator.instance = new ShutdownTerminator(ctx);
        }

        // The same manager goes to both the dispatcher and the router, so messengers registered
        // later are visible to both.
        messengerManager = new MessengerManager();
        asyncDispatcher = new AsyncApiManager(ctx, messengerManager);
        commandRouter = new CommandRouter(messengerManager);

        logVersion();

        initDataCollector();
    }

    public static void logVersion() {
        Log.d("LoaderCoreImpl", "LoaderCore: VerName="
                + ServiceSdkGlobal.SERVICE_VERNAME
                + " VerCode="
                + ServiceSdkGlobal.SERVICE_VERCODE);
    }

    public final void initDataCollector() {
        // Any exception here is logged and swallowed, so a collector failure never stops the
        // constructor.
        try {
            TimeGapControl.init(context);
            DataCollectorBase collector = DataCollector.getInstance();
            collector.init(context, "jsview", SystemInfo.getWifiMac(context), SystemInfo.getWireMac(context),
                    SystemInfo.getDeviceType(), SystemInfo.getNewUUID(context));
        } catch (Exception e) {
            Log.e("LoaderCoreImpl", "init TimeGapControl error", e);
        }
    }

    @DexExport
    public void onBind() {
        if (ShutdownTerminator.instance == null) {
            Log.e("SST", "Need init()");
        }
        // Hold back the pending shutdown while bound
        ShutdownTerminator terminator = ShutdownTerminator.instance;
        // The paused flag makes repeated binds idempotent: removeCallbacks runs only on the first
        // transition to paused.
        if (!terminator.paused) {
            Log.d("SST", "Pause terminator");
            terminator.paused = true;
            terminator.handler.removeCallbacks(terminator.terminateTask);
        }
    }

    @DexExport
    public void onRebind() {
        if (ShutdownTerminator.instance == null) {
            Log.e("SST", "Need init()");
        }
        ShutdownTerminator terminator = ShutdownTerminator.instance;
        if (!terminator.paused) {
            Log.d("SST", "Pause terminator");
            terminator.paused = true;
            terminator.handler.removeCallbacks(terminator.terminateTask);
        }
    }

    @DexExport
    public void onUnbind() {
        if (ShutdownTerminator.instance == null) {
            Log.e("SST", "Need init()");
        }
        // Schedule the terminator again after 60 s
        ShutdownTerminator terminator = ShutdownTerminator.instance;
        // Only a paused terminator is re-posted, so an unbind without a prior bind does not queue
        // a second terminate task.
        if (terminator.paused) {
            Log.d("SST", "Resume terminator");
            terminator.paused = false;
            terminator.handler.postDelayed(terminator.terminateTask, ShutdownTerminator.IDLE_MS);
        }
    }

    @DexExport
    public void onTearDown() {
    }

    @DexExport
    public void setHostPid(int pid) {
        if (ShutdownTerminator.instance == null) {
            Log.e("SST", "Need init()");
        }
        ShutdownTerminator.instance.hostPid = pid;
    }

    @DexExport
    public Bundle syncCall(String command, Bundle args) {
        if (IdleGuard.instance == null) {
            Log.e("IdleGuard", "Error: NOT inited");
        }
        // Released in the finally block, so the hold ends on every return and on any exception
        // thrown by a case.
        ObjectPair guard = IdleGuard.instance.acquire("SyncApi");
        try {
            switch (command) {
                case "testCommand":
                    // Ack status 0 means the command was handled; the reply echoes the string
                    // under key "0" together with fixed extra values.
                    return JsViewHelpers.createAckBundle(0, ParamsBuilder.build(args.getString("0"), "msg0", 1.0F));
                case "testCommandRequestEvent": {
                    Bundle event = ParamsBuilder.build(args.getString("1"));
                    // Key "1" supplies the event payload, and key "0" names the client whose
                    // registered messenger receives it.
                    commandRouter.messengerManager.sendEvent(event, args.getString("0"));
                    return JsViewHelpers.createAckBundle(0, null);
                }
                case "EnableDebugFlags": {
                    String flags = args.getString("0");
                    try {
                        Log.d("JsViewCoreManager2", "setDebugFlags: flags=" + flags);
                        // Only checks that the flags parse as JSON; the parsed object is discarded
                        // and status 0 is returned either way.
                        new JSONObject(flags);
                    } catch (JSONException e) {
                        Log.e("JsViewCoreManager2", "Debug flags parse failed:", e);
                    }
                    return JsViewHelpers.createAckBundle(0, null);
                }
                default:
                    // Status 1 marks an unrecognized command.
                    return JsViewHelpers.createAckBundle(1, null);
            }
        } finally {
            guard.release();
        }
    }

    @DexExport
    public void asyncCall(String command, Bundle args, String clientName, int token) {
        // Returns at once; the ItemTask carries the client name and token so the result can be
        // addressed to the calling client and its token.
        new Thread(new ItemTask(asyncDispatcher, command, args, clientName, token)).start();
    }

    @DexExport
    public void registerEventListener(String clientName, IBinder iBinder) {
        if (clientName == null && iBinder == null) {
            Log.e("MessengerManager", "Invalid params client_name=" + clientName + " binder=" + iBinder);
        } else {
            messengerManager.messengers.put(clientName, new Messenger(iBinder));
        }
    }

    @DexExport
    public void registerMethod(String purpose, Object obj, Method method) {
        final String TAG = "LoaderCoreImpl";
        // Every purpose reaches this log, so no method is ever registered.
        Log.e(TAG, "Error:registerMethod() unknown purpose:".concat(purpose));
    }
}
