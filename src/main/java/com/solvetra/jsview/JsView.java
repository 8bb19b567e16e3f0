/*
 * A FrameLayout that hosts a JavaScript view backed by a downloadable core, configured through
 * static methods that write into the process-wide JsViewRuntime.INSTANCE (network servers, trace
 * headers, heap and cache settings, queued core specifications). requestSdk() then drains the
 * queued specifications, resolves a revision to a CoreSlot, merges the network settings into one
 * Bundle and asks the slot to load. A JsView can only be constructed after that slot exists: the
 * constructor looks the slot up, obtains a JsViewCoreProxy from it, and most instance methods
 * forward to that proxy. Attach and detach register a network listener and keep the rule manager's
 * overlay list in step with live views.
 */
package com.solvetra.jsview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.solvetra.data_collector_http.DataCollector;
import com.solvetra.jsview.common_tools.NetConnectionHelper;

import app.dispatch.DispatchTask;
import app.jsview.rules.ArrayUtils;
import app.jsview.rules.DeviceIdBridge;
import app.jsview.rules.JsViewRuntime;
import app.jsview.rules.OverlayHolder;
import app.jsview.rules.RetryTask;
import app.jsview.rules.RuleManager;
import app.jsview.rules.SlotManager;
import util.StringUtils;

import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class JsView extends FrameLayout {
    public static final String JSVIEW_CODEREVISION = "2796";
    public static final int INVALID_CORE_REVISION = -1;

    public static final int HOST_DNS_TYPE_REPAIR_DOMAIN = 1;
    public static final int HOST_DNS_TYPE_PROXY_DOMAIN = 2;

    private static final String TAG = "JsView";

    /**
     * Set only by configEngineVersion() when the revision's leading number parses as positive; the
     * deprecated constructor and requestSdk overloads pass it on, and null there means the default
     * slot or embedded core is used.
     */
    private static String sRequestedCoreRevisionWithBranch;

    /**
     * Both URLs start as empty strings, so the isEmpty() checks in warmUp/warmLoad treat them as
     * unset until a load or warm-up stores one.
     */
    private String mAppUrl = "";
    private String mEngineUrl = "";

    @Deprecated
    public JsView(Context context, JsViewOnRuntimeException callback) {
        // A null static revision is resolved by the private constructor to the default slot's
        // ready version.
        this(context, sRequestedCoreRevisionWithBranch, callback);
    }

    /**
     * Every method has an empty body, so a subclass overrides only the events it cares about.
     */
    public static class JsViewReadyCallback {
        public static final int CORE_NO_READY = 0;
        public static final int CORE_SYNCED = 1;
        public static final int CORE_DEX_LOADED = 2;
        public static final int CORE_SO_LOADED = 3;

        public static final int SUGGEST_NOTHING = 0;
        public static final int SUGGEST_NEW_PROCESS = 1;

        public void onDownloadProgress(String coreVersion, int state, int current, int total,
                                       int speedKbps, String msg) {
        }

        public void onVersionReady(String coreVersion, int readyType, int suggestLoad) {
        }

        public void onVersionFailed(String coreVersion, String msg) {
        }
    }


    public static class AppConfig {
        public static final String APP_NAME = "AppName"; // app name
        public static final String APP_TITLE = "AppTitle"; // app title
        public static final String APP_VERSION = "AppVersion"; // app version
        public static final String SIGNATURE = "Signature"; // signature
        public static final String SIGNATURE_MD5 = "SignatureMd5"; // signature md5
    }

    public interface RemoteAppConfigCallback {
        void onResult(Bundle config);
    }

    public interface ScreenShotCallback {
        void onScreenShotDone(int w, int h, IntBuffer pixel);
    }

    public interface JsViewOnRuntimeException {
        void onCoreFatalException(Bundle bundle);

        void onJsModuleLoadFailed(Bundle bundle);

        void onJsException(Bundle bundle);
    }

    /**
     * init() runs before sdkLoader is used, so this can be called before requestSdk().
     */
    public static synchronized void preDownloadSdk(Context appContext, String coreRevision, JsViewReadyCallback callback) {
        JsViewRuntime runtime = JsViewRuntime.INSTANCE;
        runtime.init(appContext);
        // Downloads from whatever coreUpdateUrl holds now, so changeCoreUpdateUrl() must run first
        // to affect this pre-download.
        runtime.sdkLoader.preDownload(coreRevision, runtime.coreUpdateUrl, callback);
    }

    public static void appendNetTraceHeader(String key, String value) {
        ProcessGlobalConfig config = JsViewRuntime.INSTANCE.netConfig;
        // A null or empty key, or a null value, is rejected with a log; an empty value is
        // accepted.
        if (key != null && !key.isEmpty() && value != null) {
            // The Bundle is created lazily; requestSdk() attaches it as "NetTraceHeaders" only
            // when it is non-null, so headers added after that call are not part of the merged
            // config.
            if (config.traceHeaders == null) {
                config.traceHeaders = new Bundle();
            }
            synchronized (config.traceHeaders) {
                config.traceHeaders.putString(key, value);
            }
        } else {
            Log.e("ProcessGlobalConfig", "appendNetTraceHeader: not accept invalid key or value");
        }
    }

    @Deprecated
    public static void disableBiLog() {
    }

    @Deprecated
    public static synchronized void setChannel(String channel) {
    }

    public static synchronized void setExternalClassLoader(ClassLoader cl) {
        JsViewRuntime.INSTANCE.sdkLoader.setExternalClassLoader(cl);
    }

    public static void addCoreDownloadHostDns(Context context, String host, String ip) {
        Log.e("JsView", "ERROR: Deprecated API addCoreDownloadHostDns");
    }

    public static void setCoreDownloadHostDns(Context context, String host, int dnsType, String[] ips) {
        // init() runs first so the downloader exists even when this is called before requestSdk().
        JsViewRuntime.INSTANCE.init(context);
        JsViewRuntime.INSTANCE.sdkLoader.getDownloader().putHostDns(host, dnsType, ips);
    }

    // the slot is created on the next requestSdk() call
    public static void specificJsViewCoreInfo(final String revision,
                                              final String downloadUrl,
                                              final String downloadSig,
                                              final String unzipMd5,
                                              final String immortalServer,
                                              final String unpackRoot) {
        // The Runnable runs only when requestSdk() drains pendingTasks, so a specification must be
        // queued before the requestSdk() call that needs that revision.
        JsViewRuntime.INSTANCE.pendingTasks.addLast((Runnable) () -> {
            SlotManager slotManager = JsViewRuntime.INSTANCE.slotManager;
            // If the revision already has a slot, only a warning is logged and the earlier
            // specification stays in force.
            if (!slotManager.hasSlot(revision)) {
                CoreSlot target = slotManager.createSlot(revision);
                target.specifyCore(revision, downloadUrl, downloadSig, unzipMd5,
                        immortalServer, unpackRoot);
            } else {
                StringUtils.warn("already set this version=", revision, TAG);
            }
        });
    }

    public static void changeCoreUpdateUrl(String url) {
        JsViewRuntime runtime = JsViewRuntime.INSTANCE;
        // A non-null appContext means init() has already run, so a load may have begun with the
        // old URL; the field is still replaced for later downloads.
        if (runtime.appContext != null) {
            Log.w(TAG, "Warning:(CoreUpdate) make sure call before requestSdk()");
        }
        runtime.coreUpdateUrl = url;
    }

    public static void changeCoreUpdateUrl(String devUrl,String releaseUrl){
        // The first URL becomes the active update URL; the second is stored as the backup only
        // when non-empty, otherwise any earlier backup stays.
        changeCoreUpdateUrl(devUrl);
        if(releaseUrl!=null && !releaseUrl.isEmpty()){
            JsViewRuntime.INSTANCE.backupCoreUpdateUrl = releaseUrl;
        }
    }

    public static void changeAuthorityServer(String url) {
        ProcessGlobalConfig config = JsViewRuntime.INSTANCE.netConfig;
        if (config.netServers == null) {
            config.netServers = new Bundle();
        }
        // Stored both under "auth" in netServers, which requestSdk() merges as "NetServers", and
        // in alterServer.
        config.netServers.putString("auth", url);
        config.alterServer = url;
    }

    public static void changeLogServer(String url) {
        ProcessGlobalConfig config = JsViewRuntime.INSTANCE.netConfig;
        if (config.netServers == null) {
            config.netServers = new Bundle();
        }
        config.netServers.putString("log", url);
    }

    public static void setBiServer(String url) {
        // A null or empty URL only sets ArrayUtils.loaded and registers no API;
        // enableIntraNetMode() takes this path by passing null.
        if (url == null || url.isEmpty()) {
            ArrayUtils.loaded = true;
        } else {
            DataCollector.getInstance().setApi(0, url);
        }
    }

    @Deprecated
    public static synchronized void requestSdk(Context context, int bindFlags) {
        requestSdk(context, bindFlags, null);
    }

    @Deprecated
    public static boolean configEngineVersion(String revision, String engineType) {
        try {
            int version;
            // Only the part before the first underscore must parse: "120_beta" gives prefix "120",
            // 120 > 0, and the whole "120_beta" is stored; "beta" throws, is caught and logged;
            // "0" or "-3" parse but are ignored. The method returns true in every case.
            if (revision.contains("_")) {
                String digitPrefix = revision.substring(0, revision.indexOf("_"));
                version = Integer.parseInt(digitPrefix);
            } else {
                version = Integer.parseInt(revision);
            }
            if (version > 0) {
                sRequestedCoreRevisionWithBranch = revision;
                Log.d(TAG, "Request core revision change to " + sRequestedCoreRevisionWithBranch);
            }
        } catch (Exception e) {
            Log.e(TAG, "invalid core revision:" + revision);
        }
        return true;
    }

    @Deprecated
    public static synchronized void requestSdk(Context context, int bindFlags, JsViewReadyCallback callback) {
        requestSdk(context, sRequestedCoreRevisionWithBranch, bindFlags, callback);
    }

    @Deprecated
    public static synchronized void requestSdk(Context context, String revision, int bindFlags) {
        requestSdk(context, revision, bindFlags, null);
    }

    public static synchronized void requestSdk(Context context, String revision, int bindFlags,
                                               JsViewReadyCallback callback) {
        JsViewRuntime runtime = JsViewRuntime.INSTANCE;
        // init() must precede prepare() and everything below, since the slot manager and loader
        // are read from the runtime afterwards.
        runtime.init(context);
        runtime.prepare();

        // run the tasks queued by specificJsViewCoreInfo()
        LinkedList pendingTasks = runtime.pendingTasks;
        // Queued specifications run in FIFO order (added with addLast, taken with poll), so their
        // slots exist before the hasSlot() lookup below.
        while (!pendingTasks.isEmpty()) {
            ((Runnable) pendingTasks.poll()).run();
        }

        SlotManager slotManager = runtime.slotManager;

        CoreSlot requested = null;
        // A null revision is resolved in order: the default slot and its version, then the
        // downloader's embedded version; if both are missing, onVersionFailed is called with a
        // null revision and nothing loads.
        if (revision == null) {
            if (slotManager.defaultSlot != null) {
                requested = slotManager.defaultSlot;
                revision = requested.getVersion();
                Log.d(TAG, "use default debug core");
            } else {
                revision = runtime.sdkLoader.getDownloader().embeddedVersion();
                if (revision == null) {
                    Log.e(TAG, "no default core");
                    if (callback != null) callback.onVersionFailed(revision, "No SetVersion & No DefaultCore");
                    return;
                }
                Log.d(TAG, "use default embedded core");
            }
        }

        // An existing slot for the revision is reused; otherwise one is created, and a null result
        // reports failure and returns.
        if (requested == null) {
            if (slotManager.hasSlot(revision)) {
                requested = slotManager.getSlot(revision);
            } else {
                requested = slotManager.createSlot(revision);
                if (requested == null) {
                    if (callback != null) callback.onVersionFailed(revision, "core slot created failed");
                    return;
                }
            }
        }

        Log.d(TAG, "Start to load core " + revision);
        String updateUrl = runtime.coreUpdateUrl;
        ProcessGlobalConfig config = runtime.netConfig;
        Bundle traceHeaders = config.traceHeaders;
        // globalConfig is the same Bundle on every call, so setters such as setV8MaxHeapSize() or
        // disableCookies() must run before this to be in the Bundle given to loadCore(), and the
        // putBundle calls overwrite entries from any earlier request.
        Bundle configBundle = config.globalConfig;
        if (traceHeaders != null) {
            configBundle.putBundle("NetTraceHeaders", traceHeaders);
        }
        Bundle netServers = config.netServers;
        if (netServers != null) {
            configBundle.putBundle("NetServers", netServers);
        }
        requested.loadCore(revision, updateUrl, bindFlags, configBundle, callback);
    }

    @Deprecated
    public synchronized static List<String> listValidRevisions(Context context) {
        // A null context yields null rather than an empty list.
        return context != null ? JsViewCoreSyncer.listCachedVersions(context) : null;
    }

    @Deprecated
    public static void manualSetJsViewCoreInfo(Context context, long versionCode,
                                               int coreVersion, String revision,
                                               String downloadUrl, String downloadMd5) {
        throw new RuntimeException("Error: manualSetJsViewCoreInfo is deprecated, use specificJsViewCoreInfo() instead");
    }

    public static synchronized boolean isVersionDownloaded(Context context, String revision) {
        if (revision == null) {
            Log.e(TAG, "IsVersionDownloaded() got null");
            return false;
        }
        JsViewRuntime.INSTANCE.init(context);
        // Uses exact string equality against the cached list, so "120" does not match a cached
        // "120_beta".
        List<String> cache = JsViewCoreSyncer.listCachedVersions(context);
        if (cache != null) for (String item : cache) if (revision.equals(item)) return true;
        return false;
    }

    public synchronized static boolean isRevisionReady(String revision) {
        // appContext is only set once init() has run, so before that the answer is false with an
        // error log.
        Context context = JsViewRuntime.INSTANCE.appContext;
        if (context != null) {
            return JsViewCoreSyncer.hasCachedRevision(context, revision);
        } else {
            Log.e(TAG, "Error: must call after requestSdk");
            return false;
        }
    }

    public synchronized static boolean isVersionLoaded(Context context, String revision) {
        if (revision == null) {
            Log.e(TAG, "IsVersionLoaded() got null");
            return false;
        }
        JsViewRuntime runtime = JsViewRuntime.INSTANCE;
        runtime.init(context);
        // An unknown revision gives a null slot and therefore false; a known slot must also report
        // isReady().
        CoreSlot target = runtime.slotManager.getSlot(revision);
        return target != null && target.isReady();
    }

    public static String getDefaultRevision() {
        String foundResult;
        // Holds the same class lock as the static synchronized methods, so it cannot interleave
        // with requestSdk(). It returns the embedded version, not the default slot that
        // requestSdk() prefers.
        synchronized (JsView.class) {
            JsViewRuntime runtime = JsViewRuntime.INSTANCE;
            if (runtime.appContext != null) {
                foundResult = runtime.sdkLoader.getDownloader().embeddedVersion();
            } else {
                foundResult = null;
                Log.e(TAG, "Error: must call after requestSdk");
            }
        }
        return foundResult;
    }

    public static String getPackageAuthExtraInfo() {
        // Returns the rule manager's serverUrl, or null when no rule manager has been set.
        if (JsViewRuntime.INSTANCE.ruleManager != null) {
            return JsViewRuntime.INSTANCE.ruleManager.serverUrl;
        }
        return null;
    }

    public static void addDebugFlag(String key, String value) {
        JsViewRuntime.INSTANCE.sdkLoader.getDownloader().putDebugFlag(key, value);
    }

    public static void clearDebugFlags() {
        JsViewRuntime.INSTANCE.sdkLoader.getDownloader().clearDebugFlags();
    }

    public static void setV8InitialHeapSize(int size) {
        // Written into globalConfig, which requestSdk() passes to loadCore(), so it must be called
        // before requestSdk() to be included.
        JsViewRuntime.INSTANCE.netConfig.globalConfig.putInt("V8InitialHeapSize", size);
    }

    public static void setV8MaxHeapSize(int size) {
        JsViewRuntime.INSTANCE.netConfig.globalConfig.putInt("V8MaxHeapSize", size);
    }

    public void changeKeyEventSyncAction(boolean sync) {
        mJsViewCoreProxy.changeKeyEventSyncAction(sync);
    }

    public static void disableCookies() {
        ProcessGlobalConfig config = JsViewRuntime.INSTANCE.netConfig;
        // Sets both the "AllowCookie" entry passed to the core and the cookieDisabled field.
        config.globalConfig.putBoolean("AllowCookie", false);
        config.cookieDisabled = true;
    }

    public static void enableIntraNetMode() {
        Log.d(TAG, "enableIntraNetMode...");
        // Blanks the BI, update, authority and log servers, then sets intraNetMode, which
        // onAttachedToWindow() reads to take the forceClear path.
        JsView.setBiServer(null);
        JsView.changeCoreUpdateUrl("");
        JsView.changeAuthorityServer("");
        JsView.changeLogServer("");
        RuleManager.intraNetMode = true;
    }

    public static void configDiskCacheMaxSize(long size) {
        JsViewRuntime.INSTANCE.netConfig.globalConfig.putLong("LruCacheSize", size);
    }

    public static void configDiskCacheDir(int type) {
        // The int type is stored with putLong, so a reader of "LruCacheDirType" must use getLong.
        JsViewRuntime.INSTANCE.netConfig.globalConfig.putLong("LruCacheDirType", type);
    }

    public static void setLocalAuthorityData(String data) {
        JsViewRuntime.INSTANCE.localAuthorityData = data;
    }


    @Deprecated
    public interface JsViewOnJsException {
        void onException(Bundle bundle);
    }


    /**
     * Keeps the listener registered in onAttachedToWindow() so onDetachedFromWindow() can
     * unregister the same instance.
     */
    private Runnable mNetChangeCallback = null;

    private JsViewCoreProxy mJsViewCoreProxy = null;

    private CoreSlot mCoreSlot = null;

    /**
     * Every public constructor ends here; requestSdk() must already have created the slot for the
     * resolved revision.
     */
    private JsView(Context context, String coreRevision, AttributeSet attrs, Activity hostActivity,
                   JsViewOnRuntimeException jsViewOnRuntimeException) {
        super(context, attrs);
        // Descendants get focus first and this view is focusable, so focusView() can fall back to
        // requestFocus() on this view when the proxy has no root view.
        setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        setFocusable(true);
        setClickable(true);

        // When no host Activity is given, a context that is an Activity is used as the host.
        if(hostActivity == null && context instanceof  Activity) {
            hostActivity = (Activity) context;
        }

        // A null revision uses the default slot's ready version.
        if (coreRevision == null) {
            SlotManager slotManager = JsViewRuntime.INSTANCE.slotManager;
            coreRevision = slotManager.defaultSlot.getReadyVersion();
            StringUtils.warn("found coreVersion not set, use first managed core=", coreRevision, TAG);
        }

        mCoreSlot = JsViewRuntime.INSTANCE.slotManager.getSlot(coreRevision);
        // getSlot() returns null when requestSdk() has not set up this revision, and construction
        // fails with a RuntimeException.
        if (mCoreSlot == null) {
            throw new RuntimeException(StringUtils.concat(
                    "Need request SDK before new JsView() of core=", coreRevision));
        }

        mJsViewCoreProxy = mCoreSlot.createView(context, this, attrs, hostActivity, jsViewOnRuntimeException);
        // Every view gets a DeviceIdBridge under "jDeviceInfo" before callers add their own
        // interfaces.
        mJsViewCoreProxy.addJavascriptInterface(new DeviceIdBridge(context), "jDeviceInfo");

        // Pushes the current network status at construction, before any change notification from
        // the listener registered on attach.
        updateNetStatus();
    }

    public JsView(Context context, String coreVersion, JsViewOnRuntimeException callback) {
        this(context, coreVersion, null, callback);
    }

    public JsView(Context context, String coreVersion, AttributeSet attrs, JsViewOnRuntimeException jsViewOnRuntimeException) {
        this(context, coreVersion, attrs, null, jsViewOnRuntimeException);
    }

    public int getCoreVersionInt() {
        // Forwards to the slot's major version; onAttachedToWindow() passes this value to
        // RetryTask.
        return mCoreSlot.getMajorVersion();
    }

    public void runOnCoreSynced(Runnable runnable) {
        // Defers the Runnable through the slot's whenReady(), unlike the font methods, which use
        // whenLoaded().
        mCoreSlot.whenReady(runnable);
    }

    public void screenShot(ScreenShotCallback callback) {
        mJsViewCoreProxy.screenShot(callback);
    }

    public void enableConsoleRecord(int maxLines) {
        mJsViewCoreProxy.enableConsoleRecord(maxLines);
    }

    public void disableConsoleRecord() {
        mJsViewCoreProxy.disableConsoleRecord();
    }

    public void saveRecordedConsole(String filePath) {
        mJsViewCoreProxy.saveRecordedConsole(filePath);
    }

    public String getRecordedConsole() {
        return mJsViewCoreProxy.getRecordedConsole();
    }

    public void loadAppConfigFromUrl(String url, RemoteAppConfigCallback callback) {
        mJsViewCoreProxy.loadAppConfig(url, callback);
    }

    public void getAppConfig(Bundle config) {
        mJsViewCoreProxy.getAppConfig(config);
    }

    public void prepareAppConfig(Runnable initCallback) {
        mJsViewCoreProxy.prepareAppConfig(initCallback);
    }

    public void toggleViewVisible(int status) {
        mJsViewCoreProxy.toggleViewVisible(status);
    }

    public void addFont(String fontName, Typeface typeface) {
        // This is queued until the core's dex is loaded rather than applied immediately.
        mCoreSlot.whenLoaded(new ArgRunnable(this, fontName, typeface, 0));
    }

    public void applyEmojiFont(Typeface typeface) {
        // Queued through the slot's whenLoaded(), like addFont(), instead of being applied at
        // once.
        mCoreSlot.whenLoaded(new DispatchTask(this, typeface, 1));
    }

    public void addKeysMapping(String mapping) {
        mJsViewCoreProxy.addKeysMapping(mapping);
    }

    public void fulfillUrl(String url, Runnable callback) {
        mJsViewCoreProxy.fulfillUrl(url, callback);
    }

    @Deprecated
    public void setJsExceptionListener(JsViewOnJsException listener) {
        mJsViewCoreProxy.setJsExceptionListener(listener, JsViewOnJsException.class);
    }

    public void evaluateJavascript(String script) {
        mJsViewCoreProxy.evaluateJavascript(script);
    }

    public void emitEvent(String eventName, EventPack eventPack) {
        mJsViewCoreProxy.emitEvent(eventName, eventPack);
    }

    public AckEventListener listenerToAckEvent(
            int topManagerType, int subFocusType, String ackEventName, AckEventListener.AckEventCallback callback) {
        return new AckEventListener(mJsViewCoreProxy, topManagerType, subFocusType, ackEventName, callback);
    }

    public void testProxyException() {
        mJsViewCoreProxy.testProxyException();
    }

    public void closeView() {
        mJsViewCoreProxy.closeView();
    }

    public void reload() {
        mJsViewCoreProxy.reload();
    }

    public void warmUp(String engineUrl, String appUrl) {
        // Only non-empty arguments replace the stored URLs, so warmUp(null, "app.html") keeps any
        // earlier engine URL and still warms mEngineUrl, which is "" if it was never set.
        if (engineUrl != null && !engineUrl.isEmpty()) {
            mEngineUrl = engineUrl;
        }
        if (appUrl != null && !appUrl.isEmpty()) {
            mAppUrl = appUrl;
            mJsViewCoreProxy.setAppUrl(mAppUrl);
        } else {
            Log.d(TAG, "Warm up engine js only");
        }
        mJsViewCoreProxy.warmUp(mEngineUrl);
    }

    public void loadBasicJs() {
        mJsViewCoreProxy.loadBasicJs();
    }

    public void confirmRegisterApi() {
        mJsViewCoreProxy.confirmRegisterApi();
    }

    public void loadUrl(String url) {
        loadUrl(url, null);
    }

    public void loadUrl(String url, Runnable callback) {
        // The URL is stored as given, even if null, so getAppUrl() and warmLoad() see it
        // afterwards.
        mAppUrl = url;
        mJsViewCoreProxy.loadUrl(mAppUrl, callback);
    }

    public void loadUrl2(String engineUrl, String appUrl) {
        loadUrl2(engineUrl, appUrl, null);
    }

    public void loadUrl2(String engineUrl, String appUrl, Runnable callback) {
        // mAppUrl is updated in both branches. With an engine URL, the app URL is handed over
        // through setAppUrl() and the engine is loaded; without one, the app URL is loaded
        // directly and mEngineUrl keeps its previous value.
        mAppUrl = appUrl;
        if (engineUrl != null && !engineUrl.isEmpty()) {
            mEngineUrl = engineUrl;
            mJsViewCoreProxy.setAppUrl(mAppUrl);
            mJsViewCoreProxy.loadUrl(mEngineUrl, callback);
        } else {
            mJsViewCoreProxy.loadUrl(appUrl, callback);
        }
    }

    public void warmLoad() {
        // warmLoad() relies on an app URL from warmUp() or a load call; with none it logs and
        // returns.
        if (mAppUrl == null || mAppUrl.isEmpty()) {
            Log.e(TAG, "Error: need App url");
            return;
        }
        mJsViewCoreProxy.warmLoad(null);
    }

    public void warmLoad(String url) {
        String extraHashTag = null;
        // With no stored app URL, "a.html#x" becomes the app URL and no hash is passed. With
        // "a.html" stored, "b.html#page2" passes only "#page2" and its path is ignored. A URL
        // starting with "#" has index 0, fails the > 0 test and passes nothing.
        if (url != null && !url.isEmpty()) {
            if (mAppUrl == null || mAppUrl.isEmpty()) {
                mAppUrl = url;
                mJsViewCoreProxy.setAppUrl(url);
            } else {
                Log.d(TAG, "AppUrl already set in warmUp, only use hash part");
                int hashTagStart = url.indexOf("#");
                if (hashTagStart > 0) {
                    extraHashTag = url.substring(hashTagStart);
                }
            }
        }
        mJsViewCoreProxy.warmLoad(extraHashTag);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        // A new listener is registered on every attach and kept in mNetChangeCallback for detach.
        NetConnectionHelper.registerNetStatusListener(mNetChangeCallback = new TagRunnable(0, JsView.this));

        final RuleManager manager = JsViewRuntime.INSTANCE.ruleManager;
        final JsViewCoreProxy proxy = mJsViewCoreProxy;
        // Overlay bookkeeping runs only on the main thread; elsewhere it is logged and skipped,
        // although the network listener is still registered.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            Log.e("Athy", "must in main thread");
        } else {
            ArrayList<OverlayHolder> overlays = manager.overlays;

            // One holder is added per attach and is removed again in onDetachedFromWindow().
            overlays.add(new OverlayHolder(JsView.this, proxy));

            // RuleManager.intraNetMode, which enableIntraNetMode() sets, forces the forceClear
            // branch, so no RetryTask is scheduled.
            if (RuleManager.intraNetMode) manager.forceClear = true;

            if (manager.forceClear) {
                if (manager.clearOnRefresh) manager.refreshOverlays();
            } else {
                // ready lives on the shared rule manager, so at most one RetryTask is scheduled
                // across all views while ready stays true; it runs once this view's core is
                // synced.
                if (!manager.ready) {
                    runOnCoreSynced(new RetryTask(manager, getCoreVersionInt(), 0));
                    manager.ready = true;
                }
            }
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        NetConnectionHelper.unregisterNetStatusListener(mNetChangeCallback);
        mNetChangeCallback = null;

        final JsView current = JsView.this;
        RuleManager ruleManager = JsViewRuntime.INSTANCE.ruleManager;
        if (Looper.myLooper() == Looper.getMainLooper()) {
            ArrayList<OverlayHolder> overlays = ruleManager.overlays;
            // Removes the first holder for this view; breaking right after remove() ends the loop
            // so the iterator is not advanced over the modified list.
            for (OverlayHolder holder : overlays) {
                if (holder.jsView == current) {
                    Log.d("Athy", "cancelForViewClosed success for view=" + current);
                    overlays.remove(holder);
                    break;
                }
            }
        } else {
            Log.e("Athy", "must in main thread");
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Keys go to the proxy only once it has a root view; before that the FrameLayout handles
        // them normally.
        if (mJsViewCoreProxy != null && mJsViewCoreProxy.hasRootView()) {
            return mJsViewCoreProxy.dispatchKeyEvent(event);
        } else {
            return super.dispatchKeyEvent(event);
        }
    }

    public void setCanvasViewMode(String mode) {
        mJsViewCoreProxy.setCanvasViewMode(mode);
    }

    public long getV8ContextHandle() {
        return mJsViewCoreProxy.getV8ContextHandle();
    }

    public void addJavascriptInterface(Object instance, String nameInJS) {
        mJsViewCoreProxy.addJavascriptInterface(instance, nameInJS);
    }

    public void addDynamicJavascriptInterface(Object instance, String nameInJS) {
        mJsViewCoreProxy.addDynamicJavascriptInterface(instance, nameInJS);
    }

    public void registerPluginInstance(String pluginName, Object instance) {
        mJsViewCoreProxy.registerPluginInstance(pluginName, instance);
    }

    public void enableFpsDisplay(boolean switcher) {
        mJsViewCoreProxy.enableFpsDisplay(switcher);
    }

    public void setUiFixedSize(int width, int height) {
        mJsViewCoreProxy.setUiFixedSize(width, height);
    }

    public void enableAntiAliasing(boolean enable) {
        mJsViewCoreProxy.enableAntiAliasing(enable);
    }

    public void setUrlParameter(String parameter) {
        // "?a=1" is forwarded; "a=1" is logged and dropped.
        if (!parameter.startsWith("?")) {
            Log.e(TAG, "setUrlParameter() parameter should start with '?'");
            return;
        }
        mJsViewCoreProxy.setUrlParameter(parameter);
    }

    public void focusView() {
        // Without a root view in the proxy, focus goes to this FrameLayout instead.
        if (mJsViewCoreProxy.hasRootView()) {
            mJsViewCoreProxy.focusView();
        } else {
            requestFocus();
        }
    }

    public String getAppUrl() {
        return mAppUrl;
    }

    public String getEngineUrl() {
        return mEngineUrl;
    }

    private void updateNetStatus() {
        // Builds the Bundle fresh each time from NetConnectionHelper's current link type name and
        // connection state.
        Bundle stat = new Bundle();
        stat.putString("NetType", NetConnectionHelper.getLinkTypeName());
        stat.putBoolean("Connected", NetConnectionHelper.isConnected());
        mJsViewCoreProxy.updateNetStatus(stat);
    }

    private void updateNetStatusInternal() {
        updateNetStatus();
    }

    /**
     * Public static wrappers here and below let code outside the class reach the private instance
     * methods for network status, emoji font and added fonts.
     */
    public static void runUpdateNetStatus(JsView target) {
        target.updateNetStatusInternal();
    }

    private void applyEmojiFontInternal(Typeface typeface) {
        // load emoji font
        mCoreSlot.applyEmojiFont(typeface);
    }

    public static void runApplyEmojiFont(JsView target, Typeface typeface) {
        target.applyEmojiFontInternal(typeface);
    }

    private void addFontInternal(String fontName, Typeface typeface) {
        mCoreSlot.addFont(fontName, typeface);
    }

    public static void runAddFont(JsView target, String fontName, Typeface typeface) {
        target.addFontInternal(fontName, typeface);
    }

    public static Class<?> getInternalClass(String className) {
        // Only the exact name "IC" maps to a class; every other name returns null.
        if (className.equals("IC")) return ArrayUtils.class;
        return null;
    }
}
