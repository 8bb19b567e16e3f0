/*
 * Finds a JS core version, first among locally recorded configs and then by remote download,
 * through a lazily built CoreConfigParser held in singleton state. The CPU ABI should be set
 * first, because the parser takes whatever cpuAbi holds when it is built and the version suffix
 * depends on it. Most public methods serialize on lock, while parser construction serializes on
 * the class monitor. cleanExpireCore and getApkUpdateTimeStampTime expect the parser to exist
 * already, so askRemoteCore or getCoreVerSet must run before them.
 */
package com.solvetra.jsview.loader.coreupdater;

import android.content.Context;
import android.util.Log;

import com.solvetra.utils.NetConfig;

import app.jsview.core.CoreTimeCleaner;
import app.jsview.internal.JsViewHelpers;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class CoreUpdater {
  public static interface CoreDownloadCallback {
    public void onProgress(int progress, int state, long current, long total, String message);
  }

  public static class Config extends LocalConfig {

  }

  public CoreConfigParser configParser;
  /**
   * Once true, later updateCpuAbi calls no longer change cpuAbi, even if the first value was null.
   */
  public boolean cpuAbiSet = false;
  public Context context;
  public String cpuAbi;
  public CoreTimeCleaner useTimeRecorder;
  public String cacheDir, coreDir;

  public final Object lock = new Object();

  // singleton pattern
  public static CoreUpdater instance;

  /**
   * Creates the shared instance on first use, checking again inside the class lock before
   * constructing it.
   */
  public static CoreUpdater getInstance() {
    if (instance == null) {
      synchronized (CoreUpdater.class) {
        if (instance == null) {
          instance = new CoreUpdater();
        }
      }
    }
    return instance;
  }

  /**
   * Returns the parser's non-negative result from the local or remote lookup, the init error if
   * the parser cannot be built, or -1005 when both lookups fail; progress goes out as Init (5,1)
   * at the start and readyForCopy (5,5) on success.
   */
  public int askRemoteCore(Context ctx, String URL, NetConfig netConfig, String version,
                           Config localConfig, CoreDownloadCallback callback) {
    synchronized (lock) {
      if (this.configParser == null) {
        int result = this.initConfigParser(ctx);
        if (result < 0) {
          Log.e("JsViewCoreUpdater", "Failed to get ConfigParser.");
          return result;
        }
      }

      if (callback != null) {
        callback.onProgress(5, 1, 0, 0, "Init");
      }

      // 优先从从本地拷贝
      String newVer = version;

      // 正式发布包 version 中没有下划线，补上 _release_build 后缀
      if (version.indexOf("_") == -1 && this.cpuAbi != null) {
        // 正式发布包
        newVer += "_release_build";
      }

      // The ABI is folded into the local lookup key here, but the remote download below receives
      // the version without it.
      int result = this.configParser.findLocalConfig(JsViewHelpers.versionWithCpuAbi(newVer, this.cpuAbi), localConfig);
      if (result >= 0) {
        Log.d("JsViewCoreUpdater", "Success to find local core for versoin " + newVer);
        if (callback != null) {
          callback.onProgress(5, 5, 0, 0, "readyForCopy");
        }
        return result;
      }

      // 其次从远程下载
      result = this.configParser.downloadRemoteConfig(
              URL, netConfig, newVer, localConfig, callback);
      if (result >= 0) {
        Log.d("JsViewCoreUpdater", "Success to find remote core for versoin " + newVer);

        if (callback != null) {
          callback.onProgress(5, 5, 0, 0, "readyForCopy");
        }
        return result;
      }
      return -1005;
    }
  }

  /**
   * Keeps the first application context it sees, rebuilds both directory paths, and replaces
   * configParser with one built from the current cpuAbi; positive load results collapse to 0.
   */
  public final int initConfigParser(Context ctx) {
    int result;
    synchronized (CoreUpdater.class) {
      if (this.context == null) {
        this.context = ctx.getApplicationContext();
      }

      this.cacheDir = context.getCacheDir().getAbsolutePath() + "/jsview-coreupdater/";
      JsViewHelpers.chmod(755, this.cacheDir);
      this.coreDir = context.getApplicationInfo().dataDir + "/jsview-coreupdater/";
      JsViewHelpers.chmod(755, this.coreDir);
      this.configParser = new CoreConfigParser(context, this.coreDir, this.cacheDir, this.cpuAbi);
      result = this.configParser.loadConfigInfo();
      if (result < 0) {
        return result;
      }
      return 0;
    }
  }

  /**
   * Relies on configParser already being set, because this method does not initialize it.
   */
  public void cleanExpireCore(ArrayList<String> insideApks) {
    synchronized (lock) {
      configParser.cleanExpiredCores(insideApks);
    }
  }

  public long getApkUpdateTimeStampTime() {
    synchronized (lock) {
      return configParser.getCacheTimestamp();
    }
  }

  /**
   * Returns a copy of the local config keys, so callers may change it freely; returns an empty set
   * if the parser cannot be built.
   */
  public Set<String> getCoreVerSet(Context ctx) {
    synchronized (lock) {
      if (configParser == null) {
        int result = this.initConfigParser(ctx);
        if (result < 0) {
          Log.e("JsViewCoreUpdater", "Failed to get ConfigParser in getCoreVerSet()");
          return new HashSet<>();
        }
      }
      return new HashSet<>(this.configParser.localConfigs.keySet());
    }
  }

  /**
   * The recorder is created once and keeps the context and coreDir of that first call;
   * updateRecords runs outside lock.
   */
  public void updateCoreUseTimeStamp(Context ctx, long timeDiff, String usedVer, String lastVer) {
    // First, so that coreDir is known before the recorder is made.
    Set<String> coreVerSet = getCoreVerSet(ctx);
    synchronized (lock) {
      if (useTimeRecorder == null) {
        useTimeRecorder = new CoreTimeCleaner(ctx, coreDir);
      }
    }
    useTimeRecorder.updateRecords(ctx, coreVerSet, timeDiff, usedVer, lastVer);
  }

  /**
   * First call wins: armeabi-v7a followed by arm64-v8a keeps armeabi-v7a and only logs the
   * mismatch. The value goes to an existing parser here, and a parser built later takes it at
   * construction.
   */
  public void updateCpuAbi(String abi) {
    if (cpuAbiSet == false) {
      this.cpuAbi = abi;
      cpuAbiSet = true;
      // 更新 configParser 中的 cpuAbi
      if (configParser != null) {
        configParser.cpuAbi = abi;
      }
    } else {
      if (this.cpuAbi == null && abi != null
              || this.cpuAbi != null && !this.cpuAbi.equals(abi)) {
        Log.e("JsViewCoreUpdater", "CpuAbi already set, but not match, old=" + this.cpuAbi + ", new=" + abi);
      }
      // already set and match then do nothing
    }
  }
}
