package app.jsview.rules;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import com.solvetra.jsview.ProcessGlobalConfig;
import com.solvetra.jsview.SdkLoader;
import com.solvetra.jsview.common_tools.NetConnectionHelper;
import com.solvetra.jsview.common_tools.TimeOfWorld;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * The SDK state of this process: settings made through JsView's static API, the core slots, the
 * core syncer and the licence manager. One instance per process.
 */
public final class JsViewRuntime {
    private static final String TAG = "JsViewRuntime";

    public static final JsViewRuntime INSTANCE = new JsViewRuntime();

    /** Static so that SlotManager's reflective entry points reach it without the instance. */
    public static final SlotManager slotManager = new SlotManager();

    // Eager: setters of JsView use these before init().
    public final SdkLoader sdkLoader = new SdkLoader();
    public final ProcessGlobalConfig netConfig = new ProcessGlobalConfig();
    public final LinkedList pendingTasks = new LinkedList();
    public final Map sharedObjectMap = Collections.synchronizedMap(new HashMap());

    public String coreUpdateUrl = null;
    public String backupCoreUpdateUrl = null;
    public String coreUpdateSuffix = null;
    public Context appContext = null;
    public RuleManager ruleManager = null;
    public String localAuthorityData = null;

    private Handler mainHandler;
    private Handler workerHandler;
    private String handedAuthorityData = null;

    private JsViewRuntime() {
    }

    /** Once per process; later calls keep the first context. */
    public synchronized void init(Context context) {
        if (appContext != null) {
            return;
        }
        Context app = context.getApplicationContext();
        appContext = app != null ? app : context;
        mainHandler = new Handler(Looper.getMainLooper());
        slotManager.handler = mainHandler;
        sdkLoader.init(appContext, mainHandler);
        NetConnectionHelper.doInit(appContext);
        TimeOfWorld.init(appContext);
        Log.d(TAG, "runtime initialized");
    }

    /** Starts the licence manager once; hands on local authority data not yet applied. */
    public synchronized void prepare() {
        if (ruleManager == null) {
            HandlerThread worker = new HandlerThread("JsViewRuntime");
            worker.start();
            workerHandler = new Handler(worker.getLooper());
            ruleManager = new RuleManager(appContext, mainHandler, workerHandler);
            ruleManager.loadRules(null);
        }
        String data = localAuthorityData;
        if (data != null && !data.equals(handedAuthorityData)) {
            handedAuthorityData = data;
            new RuleTask(ruleManager, null, data, 0).run();
        }
    }

    /** Runs inline on the main thread (keeps the slot queue order), else posts to it. */
    public void post(Runnable task) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            Handler handler = mainHandler;
            if (handler == null) {
                handler = new Handler(Looper.getMainLooper());
            }
            handler.post(task);
        }
    }
}
