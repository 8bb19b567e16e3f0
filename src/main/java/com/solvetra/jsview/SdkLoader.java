/*
 * Loads a core into a CoreSlot. request first makes sure the slot has core info, queuing a sync on
 * JsViewCoreSyncer when it has none. It then registers a whenReady action that picks a class
 * loader and calls slot.loadDex. init must run first, since it sets the context, handler and cache
 * directory and initialises the syncer. preDownload uses the same syncer only to fetch and report
 * a version, without any slot.
 */
package com.solvetra.jsview;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import app.jsview.rules.JsViewRuntime;
import app.jsview.rules.SlotManager;

public class SdkLoader {
    public Context context;
    public ClassLoader classLoader = null;
    public String cacheDir;

    /**
     * A null loader is ignored, so once set, the external loader cannot be cleared back to the
     * system loader through this method.
     */
    public synchronized void setExternalClassLoader(ClassLoader loader) {
        if (loader != null) {
            classLoader = loader;
        }
    }

    public static class CoreConfig {
        public String name;
        public String url;
        public String version;
        public String path;
        public String desc;
        public String md5;
    }

    public Handler handler;
    public JsViewCoreSyncer downloader = new JsViewCoreSyncer();

    public void init(Context context, Handler handler) {
        this.handler = handler;
        this.context = context;
        downloader.init(context, handler);
        // getCacheDir's File is converted to its path string, so cacheDir is that path followed by
        // /jsviewcore.
        cacheDir = context.getCacheDir() + "/jsviewcore";
    }

    public void request(final CoreSlot slot, final String name, final String url, final SlotManager slotManager, final int launchMode, final Bundle globalConfig, final CoreSlot.VersionCallback callback) {
        // Only a slot without core info triggers a sync; a slot that already has it just binds the
        // loader service.
        if (slot.getCoreInfo() == null) {
            downloader.enqueueSyncTask(name, url, new JsViewCoreSyncer.SyncCallback() {
                @Override
                public void onCoreInfoReady(JsViewCoreSyncer.CoreInfo revision) {
                    // A second revision arriving after the slot was filled is logged and ignored,
                    // so the first version fulfilled wins.
                    if (slot.getCoreInfo() == null) {
                        slot.fulfillCoreInfo(revision);
                    } else {
                        Log.e("SdkLoader", "WARNING: CoreInfo is ready(version:"+slot.getCoreInfo().version+"), can't reset to new version "+revision.version);
                    }
                }
                @Override
                public void onProgress(int stepMax, int stepNow, int downTotal, int downNow, String info) {
                    // callback may be null, in which case progress and failure reports are
                    // dropped.
                    if (callback != null) {
                        callback.onProgress(name, stepMax, stepNow, downTotal, downNow, info);
                    }
                }
                @Override
                public void onFailed(String errMsg) {
                    if (callback != null) {
                        callback.onFailed(name, errMsg);
                    }
                }
            });
        } else {
            downloader.bindToLoaderService();
        }
        // load the core once the slot is ready
        slot.whenReady(() -> {
            SdkLoader.this.loadWithClassLoader(name, slot, slotManager, launchMode, globalConfig, callback);
        });
    }

    /**
     * Load core dex with the external class loader, or the system class loader if none is set
     *
     */
    private void loadWithClassLoader(final String name, final CoreSlot slot, final SlotManager slotManager, final int launchMode, final Bundle globalConfig, final CoreSlot.VersionCallback callback) {
        ClassLoader loader = null;
        if (classLoader != null) {
            // The external loader is used whenever one is set, though the check below can still
            // abort the load before loadDex.
            loader = classLoader;
            // With a core already loaded in this process, an external loader that can already
            // resolve the core class would share it. Such a load fails with code 1 and loadDex is
            // skipped.
            // A slot whose own dex is loaded (state 2 or more) is that core: a repeat request, no new process.
            if (slotManager.antVersion != null && slot.state < JsView.JsViewReadyCallback.CORE_DEX_LOADED) {
                // with another core present, the external loader must not already
                // contain the core classes
                Class<?> jsviewcoreClass = null;
                try {
                    // Only the class's presence matters; a ClassNotFoundException means the loader
                    // does not already hold the core, and loading proceeds.
                    jsviewcoreClass = classLoader.loadClass("com.solvetra.jsview.core.JsViewCore");
                } catch (ClassNotFoundException ignore) {
                }
                if (jsviewcoreClass != null) {
                    Log.e("SdkLoader", "exClassLoader should be isolateLoader(SystemLoader) for multi-core in one process core="+name);
                    slot.setFailCode(JsView.JsViewReadyCallback.SUGGEST_NEW_PROCESS);
                    return;
                }
            }
        } else {
            // Without an external loader, the system class loader is used and the multi-core check
            // is skipped.
            loader = ClassLoader.getSystemClassLoader();
        }

        // Elapsed-realtime timestamps bracket loadDex, so wall-clock changes do not distort the
        // logged cost.
        long currentCoreTimeMills = SystemClock.elapsedRealtime();
        slot.loadDex(context, loader, cacheDir, slotManager, launchMode, globalConfig, callback);
        Log.d("SdkLoader", "Dex load time cost=" + (SystemClock.elapsedRealtime() - currentCoreTimeMills));
    }

    public void preDownload(final String name, final String url, final JsView.JsViewReadyCallback callback) {
        downloader.enqueueSyncTask(name, url, new JsViewCoreSyncer.SyncCallback() {
            @Override
            public void onCoreInfoReady(JsViewCoreSyncer.CoreInfo info) {
                if (callback != null) {
                    // Reports the fetched version with the fixed values 1 and 0; nothing is loaded
                    // into any slot.
                    callback.onVersionReady(info.version, 1, 0);
                }
            }
            @Override
            public void onProgress(int stepMax, int stepNow, int downTotal, int downNow, String info) {
                if (callback != null) {
                    callback.onDownloadProgress(name, stepMax, stepNow, downTotal, downNow, info);
                }
            }
            @Override
            public void onFailed(String errMsg) {
                if (callback != null) {
                    callback.onVersionFailed(name, errMsg);
                }
            }
        });
    }

    public JsViewCoreSyncer getDownloader() {
        return downloader;
    }
}
