/*
 * Finds or fetches the files of a JsView core version and hands their directories to callers as a
 * CoreInfo, one request at a time. enqueueSyncTask appends a PendingSyncTask, and startNextTask
 * runs the head of the queue. A debug archive under /data/local/tmp is used first, then a cached
 * local revision, then the embedded SDK; otherwise the loader service fetches the version over a
 * bound IPC connection. Unless no version can be resolved, the service is bound in every mode, and
 * dispatchSync then reports which revisions were used, unbinds once the service is idle and later
 * removes local revisions unused for cacheExpireMs. Each task's results and errors pass through
 * one invoker, which dequeues the task and starts the next.
 */
package com.solvetra.jsview;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.webkit.CookieManager;
import android.widget.Toast;

import com.solvetra.jsview.common_tools.FileUtils;
import com.solvetra.jsview.common_tools.LocalCoreDirs;
import com.solvetra.jsview.common_tools.LocalJscEngineDirs;
import com.solvetra.jsview.common_tools.SystemInfo;
import com.solvetra.jsview.common_tools.TimeOfWorld;
import com.solvetra.jsview.loader.coreupdater.CoreConfigParser;
import com.solvetra.jsview.loader.client.LoaderClient;
import com.solvetra.jsview.loader.intf.ParamsBuilder;
import app.jsview.internal.JsViewHelpers;
import app.jsview.rules.EmbeddedSdkProxy;
import app.jsview.rules.JsViewRuntime;
import util.StringUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsViewCoreSyncer {
    static final String TAG = "SdkSync";
    /**
     * Age limit for unused local revisions in cleanExpiredRevisions: 7 × 24 × 3600 × 1000 =
     * 604,800,000 ms, or 7 days. It is public and mutable, so each cleanup uses whatever value it
     * holds at that moment.
     */
    public static long cacheExpireMs = 7L * 24L * 3600L * 1000L;

    /**
     * A queued task ends when its invoker in startNextTask receives onCoreInfoReady or onFailed.
     * onProgress may fire any number of times before that while the service downloads.
     */
    public interface SyncCallback {
        void onCoreInfoReady(CoreInfo coreInfo);
        /**
         * The arguments come from the CoreDownload event bundle keys StepMax, StepNow, DownTotal,
         * DownNow and Info; missing numbers arrive as 0.
         */
        void onProgress(int stepMax, int stepNow, int downTotal, int downNow, String info);
        void onFailed(String errMsg);
    }

    /**
     * Called from onServiceConnected with the connection that just connected, so the callee can
     * use that connection's LoaderClient.
     */
    public interface ConnectCallback {
        void onConnected(SyncServiceConnection connection);
    }

    /**
     * Directories of one core revision. prepareCoreInfo fills them from LocalCoreDirs, and
     * prepareDebugCoreInfo fills them from the extracted debug archive, where forgeDir and v8Dir
     * hold the same ABI lib path.
     */
    public static class CoreInfo {
        public String version;
        public String dexDir;
        public String odexDir;
        public String forgeDir;
        public String v8Dir;
        public String jsDir;
    }

    /**
     * A null result means the proxy has no getVersionMethod, and callers treat that as no embedded
     * version.
     */
    public static String versionOf(EmbeddedSdkProxy proxy) {
        return (proxy.getVersionMethod != null) ? proxy.getSdkVersion() : null;
    }

    /**
     * Runs the APK-change cleanup of LocalCoreDirs before the lookup, in the same order
     * tryLoadRevision and listCachedVersions use.
     */
    public static boolean hasCachedRevision(Context context, String version) {
        LocalCoreDirs.removeForApkChanged(context);
        return LocalCoreDirs.hasRevision(context, version);
    }

    public Context context;
    public Handler handler;
    /**
     * Built up by putDebugFlag and sent through EnableDebugFlags before each remote request; while
     * null, nothing is sent.
     */
    public JSONObject debugFlags = null;
    /**
     * Set by init from the process-wide EmbeddedSdkProxy.instance. tryLoadRevision and
     * embeddedVersion dereference it without a null check, so init must run before any task
     * starts.
     */
    public EmbeddedSdkProxy embeddedSdk = null;

    /**
     * Holds every version passed to trackRevisionUse during this object's life. Nothing here
     * removes entries, so each access-time update and each cleanup treats all of them as used.
     */
    public HashSet<String> accessedRevisions = new HashSet<>();
    /**
     * Incremented by each trackRevisionUse. A delayed step compares the seq it captured with this
     * value, so only the newest tracking run updates access times and cleans.
     */
    public int revisionSeq = 0;
    /**
     * Shared by onConnected and onBindTimeout for one bind attempt, and whichever runs first
     * decides the outcome. If the connect comes first it sets synced, and the timeout does
     * nothing. If the timeout comes first it sets timedOut, and the late connect only unbinds.
     */
    public class ConnectState {
        public boolean synced = false;
        public boolean timedOut = false;
    }

    /**
     * Keyed by host, so a second putHostDns for the same host replaces the earlier entry. Both
     * putHostDns and requestRemoteSdk lock the map itself.
     */
    public HashMap<String, HostDnsEntry> hostDnsMap = new HashMap<String, HostDnsEntry>();
    /**
     * requestRemoteSdk serializes each entry as {"type": type, "ips": [...]} under its host name
     * inside the hostDns header.
     */
    public static class HostDnsEntry {
        public String host;
        public String[] ips;
        public int type;

        public HostDnsEntry(String host, int type, String[] ips) {
            this.host = host;
            this.ips = ips;
            this.type = type;
        }
    }

    /**
     * 以IPC方式绑定Loader服务，连接后结束同步
     */
    public void bindToLoaderService() {
        // getLoaderPackageName returns this app's own package, so the intent targets a service
        // inside the app.
        String loaderPkgName = getLoaderPackageName(context);
        Intent intent = buildConnectIntent(context, loaderPkgName);
        // No SyncCallback is passed, so progress has no receiver. On connect, unbindAndFinish
        // marks the connection synced and unbinds it once the service reports idle.
        boolean result = bindCoreService(intent, null, connection -> unbindAndFinish(connection));
        if (!result) {
            Log.e(TAG, "", new RuntimeException("Failed to start JsViewLoaderService."));
        }
    }

    /**
     * One queued request together with its callbacks; as a SyncCallback it passes each event on to
     * all of them. callbackLock guards addCallback and onProgress, while onCoreInfoReady and
     * onFailed iterate the list directly.
     */
    public class PendingSyncTask implements SyncCallback {
        public String version = null;
        public String sourceUrl = null;
        public ArrayList<SyncCallback> callbacks = new ArrayList<>();
        public Object callbackLock = new Object();

        public PendingSyncTask(String v, String url) {
            version = v;
            sourceUrl = url;
        }

        public void addCallback(SyncCallback cb) {
            synchronized (callbackLock) {
                callbacks.add(cb);
            }
        }

        public void onCoreInfoReady(CoreInfo coreInfo) {
            for (SyncCallback cb : callbacks) {
                cb.onCoreInfoReady(coreInfo);
            }
        }

        public void onProgress(int stepMax, int stepNow, int downTotal, int downNow, String info) {
            ArrayList<SyncCallback> list = null;
            SyncCallback cb = null;
            // With several callbacks the list is copied under the lock, so they are called outside
            // it. With one, only that one is taken. enqueueSyncTask adds a callback whenever it
            // creates a task, so get(0) finds an element for tasks made there.
            synchronized (callbackLock) {
                if (callbacks.size() > 1) {
                    list = new ArrayList<>();
                    for (SyncCallback cb1 : callbacks) {
                        list.add(cb1);
                    }
                } else {
                    cb = callbacks.get(0);
                }
            }

            if (cb != null) {
                cb.onProgress(stepMax, stepNow, downTotal, downNow, info);
                return;
            }

            for (SyncCallback cb1 : list) {
                cb1.onProgress(stepMax, stepNow, downTotal, downNow, info);
            }
        }

        public void onFailed(String errMsg) {
            for (SyncCallback cb : callbacks) {
                cb.onFailed(errMsg);
            }
        }
    }

    /**
     * Non-null while the head of taskQueue is running. startNextTask returns at once while it is
     * set, so tasks run strictly one after another. Both this field and taskQueue are guarded by
     * lock.
     */
    public PendingSyncTask currentTask = null;
    public LinkedList<PendingSyncTask> taskQueue = new LinkedList<>();
    public Object lock = new Object();

    public final void startNextTask() {
        PendingSyncTask task = null;
        synchronized (lock) {
            if (currentTask != null) return;
            if (taskQueue.size() <= 0) return;

            // peek rather than poll keeps the task at the head until the invoker's completion path
            // polls it off and compares it with currentTask.
            task = taskQueue.peek();
            currentTask = task;
        }

        String version = task.version;
        final String sourceUrl = task.sourceUrl;
        final PendingSyncTask started = task;
        // The one callback handed to every load path of this task, and the only code that polls
        // the queue and clears currentTask.
        SyncCallback invoker = new SyncCallback() {
            public void onCoreInfoReady(CoreInfo coreInfo) {
                PendingSyncTask task;
                synchronized (lock) {
                    // Unlike onFailed, this path does not check against started. The head is
                    // removed and currentTask cleared before the task's callbacks run, so work
                    // enqueued from a callback is picked up by the startNextTask below.
                    task = taskQueue.poll();
                    if (task != currentTask) {
                        Log.e(TAG, "onInfoReady: task mismatch");
                    }
                    currentTask = null;
                    if (task == null) {
                        Log.d(TAG, "onInfoReady: task queue empty");
                        return;
                    }
                }

                task.onCoreInfoReady(coreInfo);
                startNextTask();
            }

            public void onProgress(int stepMax, int stepNow, int downTotal, int downNow, String info) {
                synchronized (lock) {
                    // Progress goes, under lock, to whichever task is current at that moment.
                    if (currentTask != null) {
                        currentTask.onProgress(stepMax, stepNow, downTotal, downNow, info);
                    }
                }
            }

            public void onFailed(String errMsg) {
                PendingSyncTask task;
                synchronized (lock) {
                    // A task that already ended leaves the queue to the next one.
                    if (currentTask != started) return;
                    task = taskQueue.poll();
                    if (task != currentTask) {
                        Log.e(TAG, "onFailed: task mismatch");
                    }
                    currentTask = null;
                    if (task == null) {
                        Log.d(TAG, "onFailed: no task");
                        return;
                    }
                }

                // The task's callbacks run outside lock; after them the next queued task starts.
                task.onFailed(errMsg);
                startNextTask();
            }
        };

        int loadMode = 0;
        final Context ctx = context;
        // A debug archive replaces normal version handling: mode 1 skips both the embedded-version
        // fallback and tryLoadRevision. The version may then stay null, and dispatchSync later
        // takes its no-version path.
        loadMode = loadDebugCore(invoker) ? 1 : 0;

        // 未指定版本时使用内嵌SDK的版本
        if (loadMode == 0 && (version == null || version.isEmpty())) {
            String appUpdateVersion = versionOf(embeddedSdk);
            if (appUpdateVersion != null) {
                version = appUpdateVersion;
            } else {
                // reportError goes through the invoker, so this task is dequeued and the next one
                // started before this return.
                reportError(invoker, "no version");
                return;
            }
        }

        if (loadMode == 0) {
            // 1 means a local copy was found, 2 means the embedded SDK is loading on a worker
            // thread, and 0 means the service must fetch the version.
            loadMode = tryLoadRevision(version, invoker);
        }

        final String loaderPkgName = getLoaderPackageName(ctx);
        final int mode = loadMode;
        final String requestVersion = version;
        // The service is bound in every mode. Mode 0 needs it for the download, and modes 1 and 2
        // still end in dispatchSync on the connection.
        final Intent intent = buildConnectIntent(ctx, loaderPkgName);
        final ConnectState state = new ConnectState();

        Log.d(TAG, "start to bindService");
        boolean result = bindCoreService(intent, invoker,
                connection -> onConnected(state, mode, requestVersion, sourceUrl, invoker, connection));
        if (result) {
            Runnable bindTimeout = () -> onBindTimeout(state, invoker);
            // Runs on handler 15 s after a successful bind request; ConnectState settles the race
            // with onConnected.
            handler.postDelayed(bindTimeout, 15000L);
        } else {
            Log.e(TAG, "Failed to start JsViewLoaderService.");
            // No timeout is posted when the bind fails; the task ends here with BindServiceFailed.
            reportError(invoker, "BindServiceFailed");
        }
    }

    // 返回值: 0 本地无可用Core, 1 本地已有该版本, 2 使用内嵌SDK
    public final int tryLoadRevision(String version, SyncCallback invoker) {
        LocalCoreDirs.removeForApkChanged(context);
        // A local revision is preferred over the embedded SDK even when both match the version.
        if (LocalCoreDirs.hasRevision(context, version)) {
            loadRevision(version, invoker);
            return 1;
        }

        // The embedded SDK is used only when its version equals the requested one exactly.
        if (embeddedSdk.getVersionMethod != null) {
            String embeddedVersion = embeddedSdk.getSdkVersion();
            if (embeddedVersion != null && embeddedVersion.equals(version)) {
                EmbeddedSdkProxy proxy = embeddedSdk;
                boolean libOk = true;
                // When the SDK offers a lib check, its result decides whether the SDK is used. A
                // check that returns false still passes if a system copy of the lib exists. A
                // check that throws fails outright, without looking for a system lib.
                if (proxy.testLibFileValidMethod != null) {
                    boolean invokeFailed = false;
                    try {
                        libOk = (Boolean)proxy.testLibFileValidMethod.invoke(null, proxy.context);
                    } catch (Exception ex) {
                        android.util.Log.e("EmbeddedSdkProxy", "Error:", ex);
                        libOk = false;
                        invokeFailed = true;
                    }

                    // 调用失败时不再检查系统库
                    if (!invokeFailed) {
                        if (!libOk) {
                            if (proxy.cachedVersion != null) {
                                // For example, a cachedVersion of "5" makes the file
                                // /system/lib/libforge.5.so.
                                File sysLib = new File(StringUtils.buildPath(new StringBuilder("/system/lib/libforge."), proxy.cachedVersion, ".so"));
                                android.util.Log.d("EmbeddedSdkProxy", "test with system lib file:" + sysLib.getAbsolutePath());
                                if (sysLib.exists()) {
                                    android.util.Log.d("EmbeddedSdkProxy", "(outer)using system lib file:" + sysLib.getName() + " to full-fill check");
                                    libOk = true;
                                }
                            }
                        } else {
                            android.util.Log.d("EmbeddedSdkProxy", "testLibFileValid: test passed");
                        }
                    }
                }

                if (libOk) {
                    // Extraction runs off the caller's thread. The method returns 2 at once, and
                    // the result arrives later through invoker.
                    new Thread(() -> loadFromEmbeddedSdk(embeddedVersion, invoker)).start();
                    return 2;
                }
            }
        }

        // 0 is also returned when the embedded lib check fails, which sends the request to the
        // service.
        return 0;
    }

    /**
     * prepareCoreInfo reposts through this wrapper when it is called off the main looper.
     */
    private void loadRevision(String version, SyncCallback invoker) {
        prepareCoreInfo(version, invoker);
    }

    // Trampoline for DispatchTask kind 7: the process's one syncer.
    public static void runLoadFromEmbeddedSdk(String version, SyncCallback invoker) {
        JsViewRuntime.INSTANCE.sdkLoader.getDownloader().loadFromEmbeddedSdk(version, invoker);
    }

    /**
     * Runs on the worker thread started by tryLoadRevision, where the SDK extracts itself into the
     * core and engine root dirs. Success is judged only by whether the revision exists locally
     * afterwards, so an extraction exception leads to the failure branch unless files were already
     * written.
     */
    private void loadFromEmbeddedSdk(String version, SyncCallback invoker) {
        EmbeddedSdkProxy proxy = embeddedSdk;
        String coreDirName = LocalCoreDirs.getRootDirName();
        String jscEngineDirName = LocalJscEngineDirs.getRootDirName();
        if (proxy.extractSdkMethod != null) {
            try {
                proxy.extractSdkMethod.invoke(null, proxy.context, coreDirName, jscEngineDirName);
            } catch (Exception ex) {
                android.util.Log.e("EmbeddedSdkProxy", "Error:", ex);
            }
        }

        if (LocalCoreDirs.hasRevision(context, version)) {
            // prepareCoreInfo moves itself to handler when it is called off the main looper.
            prepareCoreInfo(version, invoker);
        } else {
            Log.e(TAG, "Error: load from embedded SDK failed!!");
            // On the main thread, as prepareCoreInfo answers.
            handler.post(() -> reportError(invoker, "LoadEmbeddedFailed"));
        }
    }

    // 初始化，设置context和handler并获取内嵌SDK代理
    public void init(Context ctx, Handler h) {
        // context, handler and embeddedSdk are used later without null checks. The proxy is a
        // process-wide singleton created lazily under the EmbeddedSdkProxy class lock, the same
        // lock listCachedVersions uses, so both see one instance.
        Log.d(TAG, "init Syncer with context=" + ctx);
        context = ctx;
        handler = h;
        synchronized (EmbeddedSdkProxy.class) {
            if (EmbeddedSdkProxy.instance == null) {
                EmbeddedSdkProxy.instance = new EmbeddedSdkProxy(context);
            }
            embeddedSdk = EmbeddedSdkProxy.instance;
        }
    }

    public void clearDebugFlags() {
        debugFlags = null;
    }

    /**
     * Flags accumulate until clearDebugFlags is called, and a second value for the same field
     * replaces the first. They are sent only from requestRemoteSdk, which runs only in mode 0.
     */
    public void putDebugFlag(String field, String value) {
        if (debugFlags == null) {
            debugFlags = new JSONObject();
        }

        try {
            debugFlags.put(field, value);
        } catch (JSONException ex) {
            Log.e(TAG, "JSON error:", ex);
        }
    }

    // 加入同步任务队列，完成后通过callback返回CoreInfo
    public void enqueueSyncTask(String version, String sourceUrl, SyncCallback callback) {
        // The task is created and appended under lock. startNextTask is called after the lock is
        // released and does nothing while another task is running.
        synchronized (lock) {
            PendingSyncTask task = new PendingSyncTask(version, sourceUrl);
            task.addCallback(callback);
            taskQueue.addLast(task);
        };
        startNextTask();
    }

    /**
     * 设置域名的DNS信息，请求远程Core时作为hostDns一并发送。
     * @param host 域名
     * @param typeFlag 类型标志
     * @param ips IP列表
     */
    public void putHostDns(String host, int typeFlag, String[] ips) {
        synchronized (hostDnsMap){
            HostDnsEntry entry = new HostDnsEntry(host, typeFlag, ips);
            hostDnsMap.put(host, entry);
        }
    }

    /**
     * One object per bindCoreService call. It owns the LoaderClient for that binding, rebinds with
     * the same intent after a disconnect until markSynced is called, and forwards CoreDownload
     * progress to its SyncCallback.
     */
    public class SyncServiceConnection implements ServiceConnection {
        public LoaderClient client;
        public ConnectCallback connectCallback;
        public SyncCallback syncCallback;
        public Handler handler;
        public Runnable timeoutTask;
        /**
         * Set by markSynced once the result no longer needs the service; after that a disconnect
         * is not followed by a rebind.
         */
        public boolean synced = false;

        public SyncServiceConnection(final Intent reconnIntent, SyncCallback syncCallback, ConnectCallback cb) {
            connectCallback = cb;
            this.syncCallback = syncCallback;
            // A main-looper handler of its own, separate from the syncer's, used only for the
            // delayed rebind.
            handler = new Handler(Looper.getMainLooper());
            timeoutTask = () -> rebind(reconnIntent);
        }

        public LoaderClient getClient() {
            return client;
        }

        public void markSynced() {
            synced = true;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.v(TAG, "JsView.JsViewAcServiceConnection.onServiceConnected() timestamp="+System.currentTimeMillis());
            // The client and its event listener are created on the first connect only. A reconnect
            // after rebind reuses them and just swaps in the new binder.
            if (client == null) {
                client = new LoaderClient(context);
                setEventListener();
            }

            client.setIBinder(service);
            // connectCallback runs again on every reconnect after rebind, so the same ConnectState
            // can reach onConnected more than once.
            connectCallback.onConnected(this);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.v(TAG, "JsView.JsViewAcServiceConnection.onServiceDisconnected() mJsViewCoreSynced=" + synced);
            // Before the sync is marked done, the binder is cleared and a rebind is scheduled 3 s
            // later. removeCallbacks first keeps at most one rebind pending.
            if (!synced) {
                try {
                    client.setIBinder(null);
                    handler.removeCallbacks(timeoutTask);
                    handler.postDelayed(timeoutTask, 3000L);
                } catch (Exception ex) {
                    Log.e(TAG, "Failed to disconnect to service.", ex);
                }
            }
        }

        // Trampoline for DispatchTask kind 8.
        public static void rebind(SyncServiceConnection connection, Intent intent) {
            connection.rebind(intent);
        }

        /**
         * Binds this same connection object again, so onServiceConnected reuses its client; a null
         * intent does nothing.
         */
        private void rebind(Intent intent) {
            if (intent != null) {
                try {
                    context.bindService(intent, this, Context.BIND_AUTO_CREATE);
                } catch (Exception ex) {
                    Log.e(TAG, "Rebind task failed:", ex);
                }
            }
        }

        /**
         * Only CoreDownload events with FormatRev 1 become onProgress calls; other events and
         * formats are ignored.
         */
        public final void setEventListener() {
            client.setGlobalEventListener(new LoaderClient.EventListener() {
                @Override
                public void onEventFire(String event, Bundle eventInfo) {
                    if ("CoreDownload".equals(event)) {
                        Log.d(TAG, "progress bundle=" + eventInfo);

                        int formatRev = eventInfo.getInt("FormatRev", 0);
                        if (formatRev == 1) {
                            if (syncCallback != null) {
                                syncCallback.onProgress(
                                    eventInfo.getInt("StepMax", 0), eventInfo.getInt("StepNow", 0),
                                    eventInfo.getInt("DownTotal", 0), eventInfo.getInt("DownNow", 0),
                                    eventInfo.getString("Info", null)
                                );
                            } else {
                                Log.e(TAG, "Error: SyncProgressListener not SET, current info=" + eventInfo.getString("Info", null));
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * A non-empty archive at this fixed path enables the debug core. A toast warns the user,
     * extraction starts on a new thread, and true is returned before it finishes. An absent or
     * empty file leaves normal loading in place.
     */
    public final boolean loadDebugCore(SyncCallback invoker) {
        String apkPath = "/data/local/tmp/jsview.core-embedded.full.aar";
        File jsvCoreArchive = new File(apkPath);
        boolean coreLoaded = false;
        if (jsvCoreArchive.exists() && jsvCoreArchive.length() != 0) {
            Toast.makeText(context, "Warning: Using debug Core sdk from /data/local/tmp", Toast.LENGTH_LONG).show();
            new Thread(() -> extractDebugCore(jsvCoreArchive, invoker)).start();
            coreLoaded = true;
        }
        return coreLoaded;
    }

    // Trampoline for ArgRunnable kind 2.
    static void extractDebugCoreFor(JsViewCoreSyncer syncer, File jsvCoreArchive, SyncCallback invoker) {
        syncer.extractDebugCore(jsvCoreArchive, invoker);
    }

    /**
     * The DONE marker is written after the unzip and compared by modification time, so an
     * extraction newer than the archive is reused. A missing marker reports lastModified 0, so the
     * first run always extracts, and pushing a newer archive triggers a fresh unzip.
     */
    private void extractDebugCore(File jsvCoreArchive, SyncCallback invoker) {
        String extractDir = context.getFilesDir() + "/jsview-debug-core";

        File refFile = new File(extractDir, "DONE");
        if (refFile.lastModified() > jsvCoreArchive.lastModified() ) {
            Log.d(TAG, "DebugJsViewCore: core is up to date, no need extract");
        } else {
            Log.d(TAG, "DebugJsViewCore: unzipping...");
            JsViewHelpers.ensureDirectory(extractDir);
            CoreConfigParser.unzip(jsvCoreArchive.getAbsolutePath(), extractDir);
            JsViewHelpers.writeStringToFile(refFile.getAbsolutePath(), String.valueOf(System.currentTimeMillis()));
            // CoreInfo.odexDir points at this directory, so it is created after every unzip.
            JsViewHelpers.ensureDirectory(extractDir + "/odex");
        }

        // The CoreInfo is built and delivered on handler's thread, as prepareCoreInfo does.
        handler.post(() -> prepareDebugCoreInfo(extractDir, invoker));
    }

    /**
     * Maps the extracted archive layout onto CoreInfo: dex and js come from under
     * assets/jsview_core, and both lib dirs are jni/<abi>/. With ABI arm64-v8a, forgeDir and v8Dir
     * are both <extractDir>/jni/arm64-v8a/. An exception is only logged, and invoker receives
     * nothing.
     */
    public static void prepareDebugCoreInfo(String extractDir, SyncCallback invoker) {
        try {
            String cpuAbi = SystemInfo.getCurrentRuntimeABI();
            String libsDir = null;
            if (cpuAbi == null) {
                // fallback to armeabi-v7a
                libsDir = extractDir + "/jni/armeabi-v7a/";
            } else {
                libsDir = extractDir + "/jni/" + cpuAbi + "/";
            }

            CoreInfo coreInfo = new CoreInfo();
            // A fixed version string for the debug core; nothing looks it up in LocalCoreDirs.
            coreInfo.version = "999999";
            coreInfo.dexDir = extractDir + "/assets/jsview_core/dex/";
            coreInfo.odexDir = extractDir + "/odex/";
            coreInfo.forgeDir = libsDir;
            coreInfo.v8Dir = libsDir;
            coreInfo.jsDir = extractDir + "/assets/jsview_core/js/jsviewcore/";
            Log.d(TAG, "debugCore dex=" + coreInfo.dexDir + "\nforge=" + coreInfo.forgeDir + "\nv8=" + coreInfo.v8Dir + "\njs=" + coreInfo.jsDir);
            invoker.onCoreInfoReady(coreInfo);
        } catch (Exception ex) {
            Log.e(TAG, "DebugJsViewCore prepare error:", ex);
        }
    }

    /**
     * Off the main looper, this method reposts itself through loadRevision on handler and returns.
     * The paths come from LocalCoreDirs for the version without checking that the revision exists.
     * An exception is only logged, so invoker receives nothing.
     */
    public final void prepareCoreInfo(String version, final SyncCallback invoker) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            handler.post(() -> loadRevision(version, invoker));
            return;
        }

        try {
            LocalCoreDirs localCoreDirs = new LocalCoreDirs(context, version);
            CoreInfo coreInfo = new CoreInfo();
            coreInfo.version = version;
            coreInfo.dexDir = localCoreDirs.getDexDir();
            coreInfo.odexDir = localCoreDirs.getOdexDir();
            coreInfo.forgeDir = localCoreDirs.getForgeLibsDir();
            coreInfo.v8Dir = localCoreDirs.getV8LibsDir();
            coreInfo.jsDir = localCoreDirs.getJsDir();
            Log.d(TAG, "dex=" + coreInfo.dexDir + "\nforge=" + coreInfo.forgeDir + "\nv8=" + coreInfo.v8Dir + "\njs=" + coreInfo.jsDir);
            invoker.onCoreInfoReady(coreInfo);
        } catch (Exception ex) {
            Log.e(TAG, "JsViewCoreInfo prepare error:", ex);
        }
    }

    // Trampoline for DownloadResultListener.
    static void onDownloadConnected(JsViewCoreSyncer syncer, ConnectState state, int mode, String version, String sourceUrl, SyncCallback invoker, SyncServiceConnection serviceConnection) {
        syncer.onConnected(state, mode, version, sourceUrl, invoker, serviceConnection);
    }

    // mode: 0 需从远程同步, 1 本地已有, 2 使用内嵌SDK
    private void onConnected(ConnectState state, int mode, String version, String sourceUrl, SyncCallback invoker, SyncServiceConnection serviceConnection) {
        // Set before the timeout check, so a timeout that has not run yet sees the connect and
        // does nothing.
        state.synced = true;

        // The timeout has already failed the task, so the late connection is only unbound.
        if (state.timedOut) {
            Log.e(TAG, "give up onConnected task when timeout");
            unbindService(serviceConnection, null);
            return;
        }

        if (mode == 0) {
            requestRemoteSdk(serviceConnection, version, sourceUrl, invoker);
        } else {
            // Modes 1 and 2 need no download, so the connection is marked synced at once and a
            // later disconnect is not followed by a rebind.
            serviceConnection.markSynced();
            if (mode != 2) {
                dispatchSync(serviceConnection, version);
            } else {
                // For the embedded SDK no version is tracked, so dispatchSync only holds the
                // service and then unbinds.
                dispatchSync(serviceConnection, null);
            }
        }
    }

    // Trampoline for ArgRunnable kind 4.
    static void handleBindTimeoutFor(JsViewCoreSyncer syncer, ConnectState state, SyncCallback invoker) {
        syncer.onBindTimeout(state, invoker);
    }

    /**
     * Only a bind that has not connected fails here. If the task has already ended, the invoker's
     * onFailed returns without touching the queue.
     */
    private void onBindTimeout(ConnectState state, SyncCallback invoker) {
        if (!state.synced) {
            state.timedOut = true;
            reportError(invoker, "BindServiceTimeout");
        } else {
            Log.d(TAG, "service in load ontime");
        }
    }

    /**
     * Builds one JSON headers object and asks the service for the version through
     * RequestRemoteJsvCoreV4; the reply arrives in onRemoteSdkInfo. Trace headers,
     * coreUpdateSuffix and the cookie are added only when sourceUrl is set, while hostDns and
     * cpuAbi are added either way.
     */
    public final void requestRemoteSdk(SyncServiceConnection serviceConnection, String version, final String sourceUrl, final SyncCallback invoker) {
        Log.d(TAG, "RequestSdk with core version:" + version);

        final LoaderClient client = serviceConnection.getClient();

        // Read once into a local, so a clearDebugFlags during this call cannot null it between the
        // check and the use.
        JSONObject debugFlagsVal = debugFlags;
        {
            if (debugFlagsVal != null) {
                // Sent synchronously, so the flags reach the service before the request below.
                client.syncCall("EnableDebugFlags", ParamsBuilder.build(debugFlagsVal.toString()));
            }
        }

        JSONObject headers = new JSONObject();
        if (sourceUrl != null) {
            Bundle headerBundle = JsViewRuntime.INSTANCE.netConfig.traceHeaders;
            if (headerBundle != null) {
                // Iteration holds the Bundle's monitor, which keeps out only writers that lock it
                // too.
                synchronized (headerBundle) {
                    for (String key : headerBundle.keySet()) {
                        try {
                            headers.put(key, headerBundle.get(key));
                        } catch (JSONException ex) {
                            Log.e(TAG, "json error trace header, key=" + key);
                        }
                    }
                }
            }

            String coreSuffix = JsViewRuntime.INSTANCE.coreUpdateSuffix;
            if (coreSuffix != null) {
                try {
                    headers.put("coreUpdateSuffix", coreSuffix);
                } catch (JSONException ex) {
                    Log.e(TAG, "json error coreUpdateSuffix");
                }
            }

            // The cookie for sourceUrl is attached unless the process runs as the system uid or
            // netConfig disables cookies. A null cookie leaves no entry, because JSONObject.put
            // with null removes the key.
            if (android.os.Process.myUid() != android.os.Process.SYSTEM_UID && !JsViewRuntime.INSTANCE.netConfig.cookieDisabled) {
                String cookie = CookieManager.getInstance().getCookie(sourceUrl);
                try {
                    headers.put("cookie", cookie);
                } catch (JSONException ex) {
                    Log.e(TAG, "json error cookie");
                }
            }
        }

        // For example, putHostDns("h", 4, {"ip1"}) yields
        // "hostDns":{"h":{"type":4,"ips":["ip1"]}}. A JSON error drops the whole hostDns field,
        // not just one host.
        synchronized (hostDnsMap) {
            if (!hostDnsMap.isEmpty()) {
                try {
                    JSONObject accum = new JSONObject();
                    for (String host : hostDnsMap.keySet()) {
                        HostDnsEntry ent = hostDnsMap.get(host);
                        JSONObject entJson = new JSONObject();
                        entJson.put("type", ent.type);
                        JSONArray ips = new JSONArray();
                        for (String ip: ent.ips) {
                            ips.put(ip);
                        }
                        entJson.put("ips", ips);
                        accum.put(host, entJson);
                    }
                    headers.put("hostDns", accum);
                } catch (JSONException ex) {
                    Log.e(TAG, "json error hostDns");
                }
            }
        }

        String cpuAbi = SystemInfo.getCurrentRuntimeABI();
        if (cpuAbi != null) {
            try {
                headers.put("cpuAbi", cpuAbi);
            } catch (JSONException ex) {
                Log.e(TAG, "json error cpuAbi");
            }
        }

        // The ack handler receives the requested version, which the reply's version must match.
        client.asyncCall("RequestRemoteJsvCoreV4", ParamsBuilder.build(version, context.getPackageName(), sourceUrl, headers.toString()),
                ackInfo -> onRemoteSdkInfo(invoker, version, serviceConnection, ackInfo));
    }

    /**
     * For status -3 nothing is reported and the connection is not marked synced. The task stays
     * current, and a disconnect still leads to a rebind.
     */
    private void onRemoteSdkInfo(SyncCallback invoker, String version, SyncServiceConnection serviceConnection, LoaderClient.AckInfo ackInfo) {
        if (ackInfo.status == -3) {
            Log.d(TAG, "Warning: lost connection");
            return;
        }

        if (ackInfo.status != 0) {
            Log.d(TAG, "RequestRemoteJsvCore failed");
            reportError(invoker, "SyncRemoteFail");
        } else {
            // Key "0" holds the version the service has. A mismatch with the request is reported
            // as NoInRemote.
            String remoteVersion = ackInfo.data.getString("0");
            boolean same = remoteVersion.equals(version);
            if (!same) {
                reportError(invoker, "NoInRemote");
            } else {
                boolean result = syncCoreFromBundle(context, remoteVersion, ackInfo.data);
                if (!result) {
                    reportError(invoker, "SyncCoreFailed");
                } else {
                    prepareCoreInfo(remoteVersion, invoker);
                }
            }
        }

        // After any reply other than -3, successful or not, the connection is marked synced and
        // the requested version goes to dispatchSync, so it counts as used even when the sync
        // failed.
        serviceConnection.markSynced();
        dispatchSync(serviceConnection, version);
    }

    /**
     * Reads the reply bundle by numbered keys. "1" is the shared flag; "2", "4" and "6" are the
     * dex, odex and forge lib dirs; "8" is the engine type and "9" the engine libs dir. Only a
     * non-shared reply is linked into LocalCoreDirs and returns true. A shared reply returns
     * false, which onRemoteSdkInfo reports as SyncCoreFailed.
     */
    public final boolean syncCoreFromBundle(Context ctx, String version, Bundle info) {
        boolean shared = info.getBoolean("1");
        LocalCoreDirs localCoreDirs = new LocalCoreDirs(ctx, version);
        if (!shared) {
            String dexDir = info.getString("2");
            String odexDir = info.getString("4");
            String forgeLibsDir = info.getString("6");
            localCoreDirs.linkDirs(dexDir, odexDir, forgeLibsDir);

            int v8EngineType = info.getInt("8");
            // The engine type, turned into a string, names the engine revision.
            String jscVersion = StringUtils.concat("", v8EngineType);

            LocalJscEngineDirs jscEngineDirs = new LocalJscEngineDirs(ctx, jscVersion);
            // Engine dirs are keyed by engine type, so when that revision already exists nothing
            // is linked again, and linkV8CacheDir still ties the core to it.
            if (!LocalJscEngineDirs.hasRevision(ctx, jscVersion)) {
                if (!shared) {
                    String engineLibsDir = info.getString("9");
                    jscEngineDirs.linkDirs(engineLibsDir);
                } else {
                    jscEngineDirs.createDirs(false);
                    String engineLibsDir = info.getString("9");

                    ArrayList<Bundle> infoList = info.getParcelableArrayList("10");
                    NameFilter libsFilter = fileName -> isLibForRevision(v8EngineType, fileName);
                    try {
                        copyFilesFromProvider(jscEngineDirs.getDir() + "/", engineLibsDir, infoList, libsFilter);
                    } catch (FileNotFoundException ex) {
                        Log.e(TAG, "Error:", ex);
                        return false;
                    }
                }
                jscEngineDirs.createDoneFile(shared);
            }

            localCoreDirs.linkV8CacheDir(jscEngineDirs);
            localCoreDirs.createDoneFile(shared);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Copies each listed file from a content provider. For the entry name libx.8.so, the source is
     * <soureUri>/libx.8.so and the target is destDir + libx.8.so, so destDir must end with a
     * separator. Entries the filter rejects are skipped. A missing source throws
     * FileNotFoundException out of the loop, and files already copied stay in place.
     */
    public final void copyFilesFromProvider(String destDir, String soureUri, ArrayList<Bundle> infoList, NameFilter filter) throws FileNotFoundException {
        InputStream inputStream = null;
        for (Bundle info : infoList) {
            String fileName = info.getString("name");
            if (filter != null && !filter.accept(fileName)) continue;
            String fileUri = StringUtils.concat(soureUri, "/", fileName);
            String filePath = StringUtils.concat(destDir, fileName);
            File file = new File(filePath);
            try {
                inputStream = context.getContentResolver().openInputStream(Uri.parse(fileUri));
                FileUtils.writeToFile(inputStream, file, true);
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException ex) {
                        android.util.Log.e("SdkSync", "Error:", ex);
                    }
                }
            }
        }
    }

    /**
     * With a version, its use is tracked and access times are reported before unbinding. Without
     * one, the service is only held and then unbound when idle. Each path ends in unbindService,
     * either directly or after an ack.
     */
    public final void dispatchSync(SyncServiceConnection serviceConnection, String version) {
        if (version != null && !version.isEmpty()) {
            // Posted to JsViewRuntime, so the tracking runs there rather than on the caller's
            // thread.
            JsViewRuntime.INSTANCE.post(() -> trackRevisionUse(version, serviceConnection));
        } else {
            holdServiceAndWait(serviceConnection);
        }
    }

    // Trampoline for ArgRunnable kind 3.
    static void trackRevisionUseFor(JsViewCoreSyncer syncer, String coreVersion, SyncServiceConnection serviceConnection) {
        syncer.trackRevisionUse(coreVersion, serviceConnection);
    }

    /**
     * Each call records the version and takes a new sequence number. The wait runs on a new thread
     * because waitForTimeReady can block for up to 30 s.
     */
    private void trackRevisionUse(String coreVersion, SyncServiceConnection serviceConnection) {
        accessedRevisions.add(coreVersion);
        int seq = ++(revisionSeq);
        new Thread(() -> waitForTimeThenSync(seq, serviceConnection)).start();
    }

    // Trampoline for IntArgRunnable kind 0 (argument order as called).
    static void runDelayedAccessUpdateFor(int seq, SyncServiceConnection serviceConnection, JsViewCoreSyncer s) {
        s.runDelayedAccessUpdate(seq, serviceConnection);
    }

    /**
     * Runs on handler 5 s after the time wait. A time of 0 means world time is still not ready, so
     * no stamps are written and the service is only held and then unbound. A seq that differs from
     * revisionSeq means a newer tracking run exists, so this connection is unbound and the newer
     * run does the update.
     */
    private void runDelayedAccessUpdate(int seq, SyncServiceConnection serviceConnection) {
        long time = TimeOfWorld.getTimeMs();
        boolean timeInitialed = time != 0;
        if (!timeInitialed) {
            holdServiceAndWait(serviceConnection);
            return;
        }

        if (seq != revisionSeq) {
            unbindService(serviceConnection, null);
            return;
        }
        updateAccessTimes(serviceConnection, accessedRevisions);
        Runnable checkSeq = () -> checkAccessSequence(seq);
        // Cleanup runs 20 s later, and only if no newer tracking has started in the meantime.
        handler.postDelayed(checkSeq, 20000L);
    }

    /**
     * First stamps each used revision locally, then sends every local revision with its stamp as
     * two parallel JSON arrays: versions ["a","b"] pair with times [t1,t2] index by index.
     * Unbinding waits for the ack to WaitServiceIdle.
     */
    public final void updateAccessTimes(SyncServiceConnection serviceConnection, HashSet<String> accessedRevisions) {
        for (String coreVersion : accessedRevisions) {
            LocalCoreDirs dirs = new LocalCoreDirs(context, coreVersion);
            dirs.updateAccessTime();
        }

        LoaderClient client = serviceConnection.getClient();
        JSONArray versions = new JSONArray();
        JSONArray times = new JSONArray();
        ArrayList<String> coreVersions = LocalCoreDirs.listRevisions(context);
        if (coreVersions != null) {
            for (String coreVersion : coreVersions) {
                versions.put(coreVersion);
                long stamp = LocalCoreDirs.getAccessTime(context, coreVersion);
                times.put(stamp);
            }
        }
        client.asyncCall("UpdateCoreUseTimeStamp", ParamsBuilder.build(versions.toString(), times.toString()),
                ackInfo -> Log.d(TAG, "sync core access time done"));

        client.asyncCall("WaitServiceIdle", null, ackInfo -> unbindService(serviceConnection, ackInfo));
    }

    // Trampoline for RetryTask's default kind.
    public static void checkAccessSequenceFor(JsViewCoreSyncer syncer, int seq) {
        syncer.checkAccessSequence(seq);
    }

    private void checkAccessSequence(int seq) {
        // A check from an older tracking run is dropped, so only the newest run cleans.
        if (seq != revisionSeq) return;
        cleanExpiredRevisions(accessedRevisions);
    }

    /**
     * Used revisions only get a fresh stamp. Any other revision is removed when its stamp is past
     * both one-day thresholds and its age exceeds cacheExpireMs. With the APK updated and stamped
     * on day 0, a revision last used on day 2 is removed once more than 7 days have passed, after
     * day 9. One last used at hour 12 of day 0 is never removed here, because its stamp falls
     * within the grace day.
     */
    public final void cleanExpiredRevisions(HashSet<String> accessedRevisions) {
        ArrayList<String> coreVersions = LocalCoreDirs.listRevisions(context);
        if (coreVersions == null) return;

        long curTime = TimeOfWorld.getTimeMs();
        long apkUpdateTime = JsViewHelpers.getApkVersionInfo(context).apkUpdateTime;
        long apkUpdateMs = apkUpdateTime + 24L * 3600L * 1000L;
        long outdateStampMs = LocalCoreDirs.getApkUpdateTimeStampTime(context) + 24L * 3600L  * 1000L;
        for (String coreVersion : coreVersions) {
            boolean accessed = false;
            for (String v1 : accessedRevisions) {
                if (v1.equals(coreVersion)) {
                    accessed = true;
                    break;
                }
            }
            if (accessed) {
                LocalCoreDirs dirs = new LocalCoreDirs(context, coreVersion);
                dirs.updateAccessTime();
            } else {
                long accessTimeMs = LocalCoreDirs.getAccessTime(context, coreVersion);
                if (accessTimeMs > apkUpdateMs && accessTimeMs > outdateStampMs) {
                    long delta = curTime - accessTimeMs;
                    Log.d(TAG, "Check date of version=" + coreVersion + " with gap=" + delta);
                    if (delta > cacheExpireMs) {
                        StringUtils.logInfo("Clear expired revision:", coreVersion, TAG);
                        LocalCoreDirs.cleanExpireCache(context, coreVersion);
                    }
                }
            } 
        }
    }

    /**
     * Sends HoldService with no reply handler, then unbinds this connection once the service acks
     * WaitServiceIdle.
     */
    public final void holdServiceAndWait(SyncServiceConnection serviceConnection) {
        LoaderClient client = serviceConnection.getClient();
        client.asyncCall("HoldService", ParamsBuilder.build(2000), null);
        client.asyncCall("WaitServiceIdle", null, ackInfo -> unbindService(serviceConnection, ackInfo));
    }

    /**
     * ConnectCallback for bindToLoaderService: it stops rebinds and goes straight to the
     * hold-and-unbind path.
     */
    private void unbindAndFinish(SyncServiceConnection serviceConnection) {
        serviceConnection.markSynced();
        dispatchSync(serviceConnection, null);
    }

    /**
     * ackInfo is not inspected; the connection is unbound whatever the reply says.
     */
    private void unbindService(final SyncServiceConnection serviceConnection, LoaderClient.AckInfo ackInfo) {
        android.util.Log.d("SdkSync", "unbind the jsview core service");
        context.unbindService(serviceConnection);
    }

    // Trampoline for IntArgRunnable kind 1 (argument order as called).
    static void waitForTimeThenSyncFor(int seq, SyncServiceConnection serviceConnection, JsViewCoreSyncer syncer) {
        syncer.waitForTimeThenSync(seq, serviceConnection);
    }

    /**
     * Blocks this worker thread for up to 30 s waiting for world time, then continues on handler 5
     * s later, where revisionSeq is compared.
     */
    private void waitForTimeThenSync(final int seq, SyncServiceConnection serviceConnection) {
        TimeOfWorld.waitForTimeReady(30000L);
        Runnable task = () -> runDelayedAccessUpdate(seq, serviceConnection);
        handler.postDelayed(task, 5000L);
    }

    /**
     * Returns null when there are no local revisions and no embedded version. The embedded version
     * is appended without a duplicate check, so it appears twice if it is also cached locally.
     */
    public static List<String> listCachedVersions(Context ctx) {
        LocalCoreDirs.removeForApkChanged(ctx);
        List<String> versions = LocalCoreDirs.listRevisions(ctx);
        EmbeddedSdkProxy proxy;
        synchronized (EmbeddedSdkProxy.class) {
            if (EmbeddedSdkProxy.instance == null) {
                EmbeddedSdkProxy.instance = new EmbeddedSdkProxy(ctx);
            }
            proxy = EmbeddedSdkProxy.instance;
        }
        String embedded = versionOf(proxy);
        if (embedded != null) {
            if (versions == null) {
                versions = new ArrayList<>();
            }
            versions.add(embedded);
        }
        return versions;
    }

    /**
     * Gives the same result as versionOf(embeddedSdk).
     */
    public String embeddedVersion() {
        String version = null;
        EmbeddedSdkProxy proxy = embeddedSdk;
        if (proxy.getVersionMethod != null) {
            version = proxy.getSdkVersion();
        }
        return version;
    }

    /**
     * Used by copyFilesFromProvider, where false skips that file.
     */
    public interface NameFilter {
        boolean accept(String name);
    }

    /**
     * Each call makes a new connection that keeps the same intent for its rebinds. Returns
     * bindService's result, where false means the service could not be bound.
     */
    public final boolean bindCoreService(Intent intent, SyncCallback invoker, ConnectCallback callback) {
        SyncServiceConnection serviceConnection = new SyncServiceConnection(intent, invoker, callback);
        return context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * A null pkg falls back to the app's own package. getLoaderPackageName already returns that
     * package, so for the callers here both branches target the same one.
     */
    public final Intent buildConnectIntent(Context ctx, String pkg) {
        Log.d(TAG, "buildConnectServiceIntent with context=" + ctx);

        Intent intent = new Intent("qcode.service.enable_jsview");
        if (pkg != null) {
            intent.setPackage(pkg);
        } else {
            intent.setPackage(ctx.getPackageName());
            Log.d(TAG, "buildConnectServiceIntent use fixed pacakge intent");
        }
        return intent;
    }

    public static String getLoaderPackageName(Context ctx) {
        String loaderServicePackage = ctx.getPackageName();
        StringUtils.logInfo("Loader serivce package name:", loaderServicePackage, TAG);
        return loaderServicePackage;
    }

    /**
     * With a null callback the error is only logged.
     */
    public final void reportError(SyncCallback callback, String errMsg) {
        Log.e(TAG, "JsViewError:No valid SDK!(errMsg " + errMsg + ")");
        if (callback != null) {
            callback.onFailed(errMsg);
        }
    }

    /**
     * For example, revision 8 accepts libx.8.so but rejects libx.so and libx.18.so, since the name
     * must end with a dot, the number and .so.
     */
    public static boolean isLibForRevision(int revision, String fileName) {
        return fileName.startsWith("lib") && fileName.endsWith("." + revision + ".so");
    }
}
