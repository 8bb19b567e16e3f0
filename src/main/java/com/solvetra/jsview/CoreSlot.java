/*
 * Manages one JS view core version, from the load request to live views. loadCore posts each
 * request to the runtime thread. There, doLoad runs requests one at a time using busy and
 * pendingRequests, and hands the work to the SDK loader. specifyCore or fulfillCoreInfo then
 * supply the core paths and release the tasks queued by whenReady. loadDex builds a class loader
 * for the core dex, calls the core's preload entry point by reflection and advances state to
 * CORE_SO_LOADED, after which the view tasks queued by whenLoaded run. VersionCallback delivers
 * one outcome per request and calls release to start the next request.
 */
package com.solvetra.jsview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.FrameLayout;

import com.solvetra.jsview.common_tools.NetConnectionHelper;

import dalvik.system.DexClassLoader;

import com.solvetra.jsview.JsViewCoreSyncer.CoreInfo;
import app.jsview.internal.JsViewHelpers;
import app.jsview.rules.ArrayUtils;
import app.jsview.rules.BlsReporter;
import app.jsview.rules.JsViewRuntime;
import app.jsview.rules.SlotManager;
import app.jsview.rules.StaticMethodInvoker;
import app.jsview.rules.StaticSettings;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class CoreSlot {
	public static String TAG = "CoreSlot";
	/**
	 * The requested version; loadDex only logs when the version the core reports is not a prefix
	 * of it.
	 */
	public String version = null;
	/**
	 * Set by loadDex to the four-argument (Context, AttributeSet, Object, Class) constructor when
	 * the core has one, else to the two-argument one.
	 */
	public Constructor coreConstructor;
	/**
	 * Null until specifyCore or fulfillCoreInfo sets it, and each takes effect only once;
	 * whenReady treats a non-null value as ready.
	 */
	public CoreInfo coreInfo = null;
	/**
	 * Only specifyCore sets this; fulfillCoreInfo leaves it false even for a null dexDir.
	 */
	public boolean useContextClassLoader = false;
	/**
	 * Tasks queued by whenReady before coreInfo is set; they are drained and cleared once core
	 * info arrives.
	 */
	public List pendingTasks = new ArrayList();
	/** View tasks waiting for the dex (state 3), run by loadDex in arrival order. */
	public List loadedTasks = new ArrayList();
	/**
	 * Used by whenReady to repost calls made off the main thread, and passed to each
	 * JsViewCoreProxy.
	 */
	public Handler handler = null;
	public boolean hasExtendedConstructor = false;
	/** 0: none, 1: core info set, 2: dex loader built, 3: ready */
	public int state = JsView.JsViewReadyCallback.CORE_NO_READY;
	/**
	 * When true, doLoad answers at once with the current state and failCode instead of requesting
	 * the core again.
	 */
	public boolean loaded = false;
	/**
	 * Set to SUGGEST_NEW_PROCESS by loadDex when the core cannot be loaded in this process;
	 * reported to onVersionReady along with state.
	 */
	public int failCode = 0;
	/**
	 * True while one load request is in flight; set by doLoad and cleared by finishTask.
	 */
	public boolean busy = false;
	/**
	 * FIFO of PendingRequest objects for doLoad calls that arrive while busy; finishTask starts
	 * the oldest one.
	 */
	public LinkedList pendingRequests = new LinkedList();
	/**
	 * Its antVersion field is read and written by loadDex to tie every later core to the first
	 * core's ant version.
	 */
	public SlotManager slotManager = null;
	/**
	 * Null until loadDex finds JsViewStaticSetting; while null, addFont and applyEmojiFont do
	 * nothing.
	 */
	public StaticSettings staticSettings = null;

	public CoreSlot(String version,SlotManager slotManager,Handler handler)
	{
		Log.d(TAG, "new CoreSlot version=" + version);
		this.version = version;
		this.handler = handler;
		this.slotManager = slotManager;
	}

	public String getVersion() {
        return version;
    }

	public boolean isReady(){
		return state == JsView.JsViewReadyCallback.CORE_SO_LOADED;
	}

	public String getReadyVersion(){
	    if(!isReady()){
	        return null;
        }
		return version;
	}

	/**
	 * Reports 0 until the core has fully loaded, even when version is set.
	 */
	public int getMajorVersion(){
		if(version == null){
			return 0;
		}
		if(!isReady()){
			return 0;
		}
		return parseMajorVersion(version);
	}
	
	/**
	 * Takes the text before the first underscore, so "12_3" gives 12, and "12" also gives 12. Text
	 * that is not a number, such as "abc_1", is logged and yields 0, as do null and empty input.
	 */
	public static int parseMajorVersion(String versionText){
		if(versionText==null || versionText.isEmpty()){
			return 0;
		}
		int ver = 0;
		String verText = versionText;
		try {
			int index = versionText.indexOf("_");
			if(index >= 0){
				verText = (String) versionText.subSequence(0, index);	
			}
			ver = Integer.parseInt(verText);
		} catch (java.lang.NumberFormatException e) {
			Log.e(TAG, "parseInt error of " + verText, e);
		}
		return ver;
	}
	/**
	 * Copies the fields of info rather than keeping the instance, sets state to CORE_SYNCED and
	 * runs the queued tasks right away on the calling thread. specifyCore, by contrast, routes
	 * them through whenReady. A second call is ignored.
	 */
	public void fulfillCoreInfo(CoreInfo info){
		if (coreInfo == null) {
			Log.d(TAG, "CoreSlot fulfillCoreInfo version=" + this.version);
			coreInfo = new CoreInfo();
			coreInfo.version = info.version;
			coreInfo.jsDir = info.jsDir;
			coreInfo.odexDir = info.odexDir;
			coreInfo.forgeDir = info.forgeDir;
			coreInfo.v8Dir = info.v8Dir;
			coreInfo.dexDir = info.dexDir;
			state = JsView.JsViewReadyCallback.CORE_SYNCED;
			// Each task already sees coreInfo set, so any whenReady call it makes runs or reposts
			// its task instead of adding to this list.
			for (int i = 0; i < pendingTasks.size(); i++) {
				Runnable task = (Runnable) pendingTasks.get(i);
				task.run();
			}
			pendingTasks.clear();
		} else {
			Log.d(TAG, "fulfillCoreInfo already processed");
		}
	}

	public CoreInfo getCoreInfo(){
		return coreInfo;
	}

	/**
	 * Runs on the main thread only. Calls from other threads are reposted through handler. "Ready"
	 * here means coreInfo is set, not state 3, so tasks may run before the dex is loaded; view
	 * tasks use whenLoaded.
	 */
	public void whenReady(Runnable task) {
		if(Looper.myLooper() != Looper.getMainLooper()){
			handler.post(() -> runOnReady(task));
			return;
		}
		if (coreInfo != null) {
			task.run();
		} else {
			pendingTasks.add(task);
		}

	}

	/** Like whenReady, but a task that comes before the dex is loaded waits for loadDex. */
	public void whenLoaded(Runnable task) {
		// The state is checked when the whenReady task runs, not when whenLoaded is called; parked
		// tasks later run on the thread that calls loadDex.
		whenReady(() -> {
			if (state == JsView.JsViewReadyCallback.CORE_SO_LOADED) task.run(); else loadedTasks.add(task);
		});
	}

    /** Specify the core info
     *
     * @param dexPath  directory of jsviewcore.dex, null to use the context class loader
     * @param optimizedDir  optimized dex output directory
     * @param forge_lib  core lib path
     * @param v8_lib  v8 lib path
     * @param sysjs  system lib path
     */
	public void specifyCore(String version,String dexPath,String optimizedDir,String forge_lib,String v8_lib,String sysjs) {
		// Serializes specifyCore across all slots; the null check inside makes the first call win
		// for this slot.
		synchronized (CoreInfo.class) {
			if (this.coreInfo == null) {
				coreInfo = new CoreInfo();
				coreInfo.version = version;
				coreInfo.jsDir = sysjs;
				coreInfo.odexDir = optimizedDir;
				coreInfo.forgeDir = forge_lib;
				coreInfo.v8Dir = v8_lib;
				coreInfo.dexDir = dexPath;
				// A null dexPath makes loadDex use the context's class loader instead of building
				// a DexClassLoader.
				if(dexPath == null){
				    useContextClassLoader = true;
                }
				state = JsView.JsViewReadyCallback.CORE_SYNCED;
				// The tasks queued by whenReady now run, on the main thread.
				for (Object task : pendingTasks) whenReady((Runnable) task);
				pendingTasks.clear();

				Log.d(TAG, "specify v=" + version
						+ " forge_lib=" + forge_lib
						+ " v8_lib=" + v8_lib
						+ " sysjs=" + sysjs);
			} else {
				Log.e(TAG, "ERROR: specify failed, core info is already set.");
			}
		}
	}
	
	/**
	 * Posts to the runtime thread so doLoad always runs there; returns before any loading happens.
	 */
	public void loadCore(final String version,final String updateUrl,final int launchMode,final Bundle globalConfig,final JsView.JsViewReadyCallback callback){
		JsViewRuntime.INSTANCE.post(new Runnable() {
			public void run() {
                doLoad(version,callback,updateUrl,launchMode,globalConfig);
			}
		});
	}
	/**
	 * A call made while busy is queued as a PendingRequest and replayed through loadCore by
	 * finishTask. The VersionCallback gets onReady through whenReady as soon as coreInfo is set,
	 * so onVersionReady reports whatever state and failCode hold at that moment.
	 */
	private void doLoad(String version,JsView.JsViewReadyCallback callback,final String updateUrl,final int launchMode,final Bundle globalConfig){
	    if(loaded){
	    	Log.d(TAG,"core version "+version+" is already loaded");
            // Reports this.version, not the argument, together with the current state and
            // failCode.
            if(callback!=null){
                callback.onVersionReady(this.version,state,failCode);
            }
            return;
        }
	    if(busy){
	    	pendingRequests.addLast(new PendingRequest(version,updateUrl,launchMode,globalConfig,callback));
	    	Log.d(TAG,"pending new request of "+version);
            return;
        }else{
	    	busy = true;
        }
		VersionCallback versionCb = createVersionCallback(callback);
		JsViewRuntime.INSTANCE.sdkLoader.request(this,version,updateUrl,slotManager,launchMode,globalConfig,versionCb);
		whenReady(() -> notifyVersion(versionCb));
	}

	/**
	 * Clears busy and starts at most one queued request. That request goes back through loadCore,
	 * so it is posted again and may find the slot loaded or busy.
	 */
	private void finishTask(){
	    if(!busy){
	        Log.e(TAG,"ASSERT: no task running?");
        }
	    busy = false;
	    if(!pendingRequests.isEmpty()){
	        PendingRequest req = (PendingRequest) pendingRequests.poll();
	        req.doSchedule();
        }
    }
	// Trampoline for TagRunnable tag 1: starts the next queued request.
	public static void processPendingTasks(CoreSlot slot){
		slot.finishTask();
	}
	private void notifyVersion(VersionCallback cb){
		cb.onReady(version);
	}
	// Trampoline for DispatchTask kind 2.
	public static void notifyVersionCallback(CoreSlot slot, VersionCallback cb){
		slot.notifyVersion(cb);
	}
	private void runOnReady(Runnable r){
		whenReady(r);
	}
	// Trampoline for DispatchTask kind 3.
	public static void runOnReady(CoreSlot slot, Runnable r){
		slot.runOnReady(r);
	}

	/**
	 * Moves state from CORE_SYNCED to CORE_DEX_LOADED once a class loader exists, then to
	 * CORE_SO_LOADED once preload succeeds, and then runs loadedTasks. Errors while building the
	 * loader or loading classes go to cb.onFailed when cb is non-null. Ant or preload problems
	 * only set failCode to SUGGEST_NEW_PROCESS and return without calling cb.
	 */
	public void loadDex(Context context, ClassLoader loader,String cacheDir, 
			SlotManager slotManager, int launchMode,Bundle globalConfig, VersionCallback cb) {
		// Any call after the loader was built returns here, including after a failed preload left
		// state at CORE_DEX_LOADED.
		if (state >= JsView.JsViewReadyCallback.CORE_DEX_LOADED) {
			Log.d(TAG, "loadDex(): dex already loaded core=" + version);
			return;
		}
		// Resets to CORE_SYNCED, so a failure before the loader is built leaves the slot at that
		// level.
		state = JsView.JsViewReadyCallback.CORE_SYNCED;
		// Null until some core has loaded through this slot manager; an old core sets it to "x.x".
		String ant = this.slotManager.antVersion;
		ClassLoader dexClassLoader;
		try {
			if(!useContextClassLoader){
				// The ant version is shared through slotManager.antVersion. Once the first core
				// fixes it, every later core must ship a matching libant lib in forgeLib or report
				// failCode 1 (new process needed).
				if(ant != null && !hasAntLib(this.coreInfo.forgeDir,ant) ){
					//need new process
					Log.d(TAG,"need new process(ant mismatch) for core="+version);
					failCode = JsView.JsViewReadyCallback.SUGGEST_NEW_PROCESS;
					return;
				}
				File coreDexFile = new File(coreInfo.dexDir + "/jsviewcore.dex");
				// Recent Android releases refuse to load a dex file the app can still write, so
				// the file is marked read-only before the loader opens it.
				coreDexFile.setWritable(false);
				// forgeDir also serves as the native library search path, which is where hasAntLib
				// looks for libant.
				dexClassLoader = new DexClassLoader(coreInfo.dexDir + "/jsviewcore.dex", coreInfo.odexDir, coreInfo.forgeDir, loader);
			}else{
				// With the context loader, the core classes must already be on the app's class
				// path, and the ant check is skipped.
				dexClassLoader = context.getClassLoader();
			}				
		} catch (Exception e) {
			if(cb!=null){
				cb.onFailed(coreInfo.version, JsViewHelpers.buildErrorJson("loadDex-buildLoader", e));
			}
			return;
		}
		// From here on, a repeat loadDex returns at once even if the steps below fail.
		state = JsView.JsViewReadyCallback.CORE_DEX_LOADED;
		String version = null;
        try {
            // Hands the JsPromise class to the core's promise manager through a static setter
            // before any core class is constructed.
            Class<?> c = dexClassLoader.loadClass("com.solvetra.enhance.JavaInterfaces.JsPromiseManager");
            java.lang.reflect.Method method1 = c.getDeclaredMethod("setPromiseClass",new Class[]{Class.class});
            method1.invoke(null,JsPromise.class);
            Class<?> coreClass  = dexClassLoader.loadClass("com.solvetra.jsview.core.JsViewCore");
            boolean success = false;
            try {
                // A core without this constructor falls back to (Context, AttributeSet) and gets
                // no runtime-exception callback.
                coreConstructor = coreClass.getConstructor(new Class[] {Context.class, AttributeSet.class,Object.class,Class.class});
                hasExtendedConstructor = true;
            }catch (NoSuchMethodException e){
                coreConstructor = coreClass.getConstructor(new Class[] {Context.class, AttributeSet.class});
            }
            // A null globalConfig throws here and is reported through cb as loadDex-loadClass. An
            // empty bundle skips the call, and a core without setGlobalConfig is only logged.
            if(!globalConfig.isEmpty()){
                try {
                    java.lang.reflect.Method config = coreClass.getMethod("setGlobalConfig",new Class[]{Bundle.class});
                    config.invoke(null,globalConfig);
                }catch (Exception ex){
                    Log.d(TAG,"Warning: No support setGlobalConfig");
                }
            }
            boolean newCore = true;
            try {
                // preloadWithAnt receives this slot as the target of the manager's
                // run-on-view-ready method. It also gets the cache, v8, forge and js directories,
                // the launch mode and the known ant version, which is null for the first core.
                java.lang.reflect.Method method = slotManager.getRunOnViewReadyMethod();
                java.lang.reflect.Method method2 = coreClass.getMethod("preloadWithAnt", new Class[]{Context.class,Method.class, Object.class,String.class,String.class, String.class,
                        String.class,int.class,String.class});
                success = (Boolean) method2.invoke(null, new Object[]{context,method, this, cacheDir, coreInfo.v8Dir, coreInfo.forgeDir,coreInfo.jsDir, launchMode,ant});
                if(!success){
                    failCode = JsView.JsViewReadyCallback.SUGGEST_NEW_PROCESS;
                    return;
                }
                // The first core to load fixes the ant version for the slot manager, and hasAntLib
                // checks each later core against it.
                if(ant == null){
                    java.lang.reflect.Method method3 = coreClass.getMethod("getAntVersion");
                    //success with default ant
                    ant = (String)method3.invoke(null);
                    this.slotManager.antVersion = ant;
                    Log.d(TAG,"Ant loaded success with version="+ant);
                }
            } catch (NoSuchMethodException e){
                //old version
                newCore = false;
            }

            // newCore is false when the core class lacks either preloadWithAnt or getAntVersion.
            if(newCore){
                try {
                    java.lang.reflect.Method setSharedMap = coreClass.getMethod("setSharedObjectMap",new Class[]{Map.class});
                    // Only cores with the ant entry point receive the runtime's shared object map.
                    setSharedMap.invoke(null,JsViewRuntime.INSTANCE.sharedObjectMap);
                    Log.d(TAG,"setSharedObjectMap success");
                }catch (NoSuchMethodException e){
                    Log.d(TAG,"Warning: No support setSharedObjectMap");
                }
            }else {
                Log.d(TAG,"found old version core");
                // An old core cannot take part in an ant version another core already fixed, so a
                // new process is suggested.
                if(ant != null){
                    //no support ant;
                    failCode = JsView.JsViewReadyCallback.SUGGEST_NEW_PROCESS;
                    return;
                }
                java.lang.reflect.Method noTargetMethod;
                try {
                    // Looked up by name on the manager's runtime class and made accessible; if it
                    // is absent, the error is only logged and preload gets a null method.
                    noTargetMethod = slotManager.getClass().getDeclaredMethod("staticNoTargetOnViewReady",new Class[]{Runnable.class});
                    noTargetMethod.setAccessible(true);
                } catch (NoSuchMethodException e) {
                    Log.e("SlotManager", "Error:", e);
                    noTargetMethod = null;
                }
                java.lang.reflect.Method method = coreClass.getMethod("preload", new Class[]{Context.class,Method.class, String.class,String.class,
					String.class,String.class,int.class});
                method.invoke(null, new Object[]{context,noTargetMethod, cacheDir, coreInfo.v8Dir, coreInfo.forgeDir,coreInfo.jsDir, launchMode});
                this.slotManager.antVersion = "x.x";
            }
            java.lang.reflect.Method method3 = coreClass.getMethod("getCoreVersion");
            version = (String) method3.invoke(null);
            // Passes when the requested version starts with the reported one, for example
            // requested "12_3" and reported "12"; a mismatch is only logged and loading goes on.
            if (version != null && !this.version.startsWith(version)) {
                Log.e(TAG, "load core mismatch request="+this.version+" loaded="+version+ " ++");
            }
            state = JsView.JsViewReadyCallback.CORE_SO_LOADED;
			// Sends a BlsReporter with the reported version, the requested version and 0 once the
			// network is connected. Setting lastSuccess keeps later loads from sending another.
			if(!ArrayUtils.loaded && !ArrayUtils.lastSuccess){
				ArrayUtils.lastSuccess = true;
				String minor = coreInfo.version;
				NetConnectionHelper.callWhenNetworkConnected(new BlsReporter(context,version,minor,0));
			}
		} catch (Exception e) {
            Log.e(TAG, "Failed to load class com.solvetra.jsview.core.JsViewCore", e);
            if(cb!=null){
            	cb.onFailed(coreInfo.version, JsViewHelpers.buildErrorJson("loadDex-loadClass", e));
            }
            return;
        }try {
            // A missing JsViewStaticSetting is only logged: staticSettings stays null and the font
            // calls do nothing, but the core still counts as loaded.
            Class<?> c3 = dexClassLoader.loadClass("com.solvetra.jsview.core.JsViewStaticSetting");
            staticSettings = new StaticSettings();
            staticSettings.settingClass = c3;
        } catch (Exception e) {
            Log.e(TAG, "Failed to load class com.solvetra.jsview.core.JsViewStaticSetting", e);
        }
        JsViewPlugin.initial(dexClassLoader);
		JsViewDevToolsProxy.initialize(dexClassLoader);
		// Runs the view tasks parked by whenLoaded, in order, on this thread; reached only when
		// every earlier step succeeded.
		for (Object task : loadedTasks) ((Runnable) task).run();
		loadedTasks.clear();
	}

	
	
	public JsViewCoreProxy createView(final Context context, final JsView parent, final AttributeSet attrs,
			final Activity activity, final JsView.JsViewOnRuntimeException onRuntimeException) {
		// The proxy is returned at once. The core view is attached later, once whenLoaded runs the
		// task.
		final JsViewCoreProxy proxy = new JsViewCoreProxy(this,handler);
        whenLoaded(new Runnable() {
            @Override
            public void run() {
            	instantiateView(context,attrs,onRuntimeException,proxy,activity,parent);
            }
        });
        return proxy;
    }
	
	/**
	 * The extended constructor also receives the runtime-exception callback and its interface
	 * class. The view is attached to the proxy first, then added to parent to fill it. Any failure
	 * is only logged, which leaves the proxy without a view.
	 */
	private void instantiateView(Context context, AttributeSet attrs,
			JsView.JsViewOnRuntimeException onRuntimeException, JsViewCoreProxy proxy,final Activity activity,
			final JsView parent) {
		try {
			FrameLayout core = (FrameLayout) (hasExtendedConstructor?
					coreConstructor.newInstance(new Object[] { context, attrs,onRuntimeException,JsView.JsViewOnRuntimeException.class })
					: coreConstructor.newInstance(new Object[] { context, attrs }));
			proxy.attachView(core, activity);
			parent.addView(core, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		} catch (Exception e) {
			Log.e(TAG, "Failed to new instance com.solvetra.jsview.core.JsViewCore", e);
		}
	}

	/**
	 * Invoker slot 0 is set up on first use: the first call fills in the method name and parameter
	 * types, and later calls reuse them. Fonts added before staticSettings exists are dropped.
	 */
	public void addFont(String path, Typeface typeface) {
		if (this.staticSettings != null) {
			StaticMethodInvoker i = this.staticSettings.getInvoker(0);
			if (i.method != null || i.methodName != null) {
				i.invoke(new Object[] { path, typeface });
			} else {
				i.paramTypes = new Class[] { String.class, Typeface.class };
				i.methodName = "addFont";
				i.invoke(new Object[] { path, typeface });
			}
		}
	}

	/**
	 * Same first-use setup as addFont, on invoker slot 1.
	 */
	public void applyEmojiFont(Typeface typeface) {
		if (this.staticSettings != null) {
			StaticMethodInvoker i = this.staticSettings.getInvoker(1);
			if (i.method != null || i.methodName != null) {
				i.invoke(new Object[] { typeface });
			} else {
				i.paramTypes = new Class[] { Typeface.class };
				i.methodName = "applyEmojiFont";
				i.invoke(new Object[] { typeface });
			}
		}
	}

	public void setFailCode(int failCode){
		this.failCode = failCode;
	}

	/**
	 * Looks for a regular file named libant.<ver>.so directly in path. For "libant.2.1.so", the
	 * text between the 7-character prefix and the 3-character suffix is "2.1". A path that is not
	 * a directory gives false.
	 */
	public final boolean hasAntLib(String path,String ver){
		// "x.x" is the key an old core leaves in antVersion. No lib ever matches it, so later dex
		// cores fail with failCode 1.
		if(ver.equals("x.x")){
			return false;
		}
		File ant = new File(path);
		if(ant.isDirectory()){
			for(File file : ant.listFiles()){
				final String name = file.getName();
				if(file.isFile() && name.startsWith("libant.")
						&& name.endsWith(".so")){
					String version = name.substring(7, name.length() - 3);
					if(version.equals(ver)){
						return true;
					}
				}
			}
		}
		return false;
	}

	public final VersionCallback createVersionCallback(JsView.JsViewReadyCallback blockCallback){
		return new VersionCallback(this,blockCallback);
    }

	/**
	 * Guards one load request: lock and finished make the first of onReady or onFailed the only
	 * outcome delivered, and release runs once with it. Progress after that is dropped, and a null
	 * callback still releases the slot.
	 */
	public class VersionCallback {
		public JsView.JsViewReadyCallback callback;
		public CoreSlot core;
		public boolean finished = false;
		public Object lock = new Object();
		public VersionCallback(CoreSlot coreSlot,JsView.JsViewReadyCallback callback){
			this.callback = callback;
			this.core = coreSlot;
		}
		public void onProgress(String version,int stepMax,int stepNow,int downTotal,int downNow, String info){
			synchronized (lock) {
				if(callback!=null && !finished){
					callback.onDownloadProgress(version,stepMax,stepNow,downTotal,downNow,info);
				}
			}
		}
		public void onFailed(String version, String errorCause){
			synchronized (lock) {
				if(!finished){
					finished = true;
					if(callback!=null){
						callback.onVersionFailed(version, errorCause);
					}
					CoreSlot.this.release();
				}
			}
		}
		public void onReady(String version){
			synchronized (lock) {
				if(!finished){
					finished = true;
					if(callback!=null){
						callback.onVersionReady(version,core.state,core.failCode);
					}
					CoreSlot.this.release();
				}
			}
		}
	}

	/** Finishes the running task on the runtime thread and schedules the next pending request. */
	public final void release(){
		JsViewRuntime.INSTANCE.post(() -> finishTask());
	}

	/**
	 * Snapshot of a doLoad call that arrived while busy; doSchedule replays it through loadCore,
	 * so it is posted to the runtime thread again.
	 */
	public class PendingRequest {
		public String version;
		public JsView.JsViewReadyCallback callback;
		public String updateUrl;
		public int mode;
		public Bundle options;
		public PendingRequest(String version,String updateUrl,int mode,Bundle options,JsView.JsViewReadyCallback callback){
			this.version = version;
			this.updateUrl = updateUrl;
			this.mode = mode;
			this.options = options ;
			this.callback = callback;
		}
		public void doSchedule(){
			Log.d(TAG,"doSchedule with core="+version);
			loadCore(version,updateUrl,mode,options,callback);
		}
	}
}
