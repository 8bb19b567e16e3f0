/*
 * Keeps the locally installed JS engine cores on disk and a map of LocalConfig records describing
 * them, keyed by version strings and saved as JSON in jsview-coreupdate-config.json under baseDir.
 * Construction first wipes baseDir when the APK version or update time has changed. loadConfigInfo
 * then reads the JSON and registers any libv8 bundled with the app. downloadRemoteConfig fetches
 * the server's descriptor and, through downloadAndParseRemoteTarball, downloads and unpacks the v8
 * and core tarballs that fail local validation, then fills the caller's LocalConfig via
 * findLocalConfig. Validation walks directories with scanLocalFiles, and every method that edits
 * localConfigs rewrites the JSON file.
 */
package com.solvetra.jsview.loader.coreupdater;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.solvetra.utils.HttpClient;
import com.solvetra.utils.NetConfig;

import app.jsview.core.CoreVersionInfo;
import app.jsview.core.StreamWrapper;
import app.jsview.internal.JsViewHelpers;
import util.StringUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONException;
import org.json.JSONObject;

public final class CoreConfigParser {
  public final Context context;
  public final String baseDir;
  public final String downloadDir;
  public String cpuAbi;
  /**
   * Raw map from a version key to its LocalConfig. Entries written by this class use
   * JsViewHelpers.versionWithCpuAbi keys, so v8 and core records for different CPU ABIs sit side
   * by side. Entries loaded from JSON keep whatever keys the file had.
   */
  public final HashMap localConfigs = new HashMap();

  public CoreConfigParser(Context context, String base, String download, String cpuAbi) {
    this.context = context;
    this.baseDir = base;
    this.downloadDir = download;
    this.cpuAbi = cpuAbi;
    // Runs before any other method, so a store left by an older APK is deleted before
    // loadConfigInfo reads its JSON.
    resetCoreStoreWhenApkUpdate(context, base);
  }

  /**
   * Returns {version, directory}, with both null when nothing matches. A file named libv8.7.so
   * splits into three parts and gives revision 7, so the version is built from 7. Names such as
   * libv8.so or libv8.7.1.so have a different part count and are skipped. A non-numeric middle
   * part is logged and skipped. The app's own native library directory is searched before
   * /system/lib, and the first match wins.
   */
  private String[] findBuildinV8Version() {
    ApplicationInfo packageInfo = this.context.getApplicationInfo();
    String[] searchPathList = {packageInfo.nativeLibraryDir, "/system/lib"};
    String version = null;
    String path = null;
    for (String s : searchPathList) {
      File soFileList = new File(s);
      File[] files = soFileList.listFiles();
      // listFiles gives null for a missing or unreadable directory, and that search path is then
      // skipped.
      if (files != null)
        for (File file : files) {
          String name = file.getName();
          if (name.startsWith("libv8.")) {
            int revision = -1;
            try {
              String[] arr = name.split("\\.");
              if (arr.length == 3) {
                revision = Integer.parseInt(arr[1]);
              }
            } catch (Exception exception) {
              Log.e("JsViewCoreUpdater", "Error: getRevisionFromFileName:", exception);
            }
            if (revision != -1) {
              version = StringUtils.concat("", revision);
              path = file.getParentFile().getAbsolutePath();
              break;
            }
          }
        }
      if (version != null)
        break;
    }
    Log.i("JsViewCoreUpdater", "ConfigParser.findBuildinV8Version() found v8. version=" + version + " path=" + path);
    return new String[] { version, path };
  }

  /**
   * Returns 0, or a negative code from saveConfigInfo. A missing or unreadable file, or a failed
   * parse, does not stop the method: it still goes on to the built-in v8 check.
   */
  public final int loadConfigInfo() {
    String filePath = StringUtils.buildPath(new StringBuilder(), this.baseDir, "jsview-coreupdate-config.json");
    if (!fileExists(filePath)) {
      Log.i("JsViewCoreUpdater", "ConfigParser.loadConfigInfo() local config file is not exists from: " + filePath);
    } else {
      String content = readFileContent(filePath);
      if (content == null) {
        Log.w("JsViewCoreUpdater", "ConfigParser.loadConfigInfo() Failed to read local config info from: " + filePath);
      } else {
        try {
          // The token gives Gson the map's generic type, so that the values can be cast to
          // LocalConfig below.
          Type type = new LocalConfigMapToken().getType();
          Gson gson = new Gson();
          HashMap map = gson.fromJson(content, type);
          for (String key : (Set<String>)map.keySet()) {
            // Keys that do not start with "v8" are core records. One without a v8Ver gets "v8-59",
            // so findLocalConfig can still look up a v8 record for it.
            if (!key.startsWith("v8")) {
              LocalConfig c = (LocalConfig)map.get(key);
              if (c.v8Ver == null || c.v8Ver.isEmpty())
                c.v8Ver = "v8-59";
            }
          }
          // The map is merged only after the whole loop succeeds, so a parse failure leaves
          // localConfigs untouched. An empty file makes Gson return null, and the keySet call then
          // throws and is handled as a parse failure.
          this.localConfigs.putAll(map);
          Log.i("JsViewCoreUpdater", "ConfigParser.parseLocalConfigInfo() Success to parse local config info.");
        } catch (Exception exception) {
          Log.e("JsViewCoreUpdater", "ConfigParser.parseLocalConfigInfo() Failed to parse local config json(consider as not local file): \n" + content, exception);
        }
        // This is logged after a parse failure too, because it reports the read, not the parse.
        Log.i("JsViewCoreUpdater", "ConfigParser.loadConfigInfo() Success to load local config info from: " + filePath);
      }
    }
    int ret = 0;
    String[] v8info = findBuildinV8Version();
    if (v8info[0] == null) {
      Log.w("JsViewCoreUpdater", "ConfigParser.loadLocalConfigInfo() Failed to found build in v8, ignore it.");
    } else {
      // For example, revision 7 gives the key "v8-7", which is then combined with cpuAbi to look
      // up the stored record.
      String versionKey = "v8-" + v8info[0];
      String versionWithCpu = JsViewHelpers.versionWithCpuAbi(versionKey, this.cpuAbi);
      LocalConfig localConfig = (LocalConfig)this.localConfigs.get(versionWithCpu);
      boolean changed = false;
      if (localConfig != null) {
        File v8LibFile = new File(StringUtils.buildPath((new StringBuilder()).append(localConfig.v8LibDir).append("/libv8."), v8info[0], ".so"));
        String buildInPath = StringUtils.buildPath((new StringBuilder()).append(v8info[1]).append("/libv8."), v8info[0], ".so");
        Log.d("JsViewCoreUpdater", "test v8_lib_file=" + v8LibFile.getAbsolutePath() + " buildInPath=" + buildInPath);
        // A stored record is dropped when its libv8.<rev>.so is gone, or when it points to a
        // directory other than the one just found. Either way the file is rewritten later.
        if (!v8LibFile.exists() || !v8LibFile.getAbsolutePath().equals(buildInPath)) {
          Log.w("JsViewCoreUpdater", "ConfigParser.loadLocalConfigInfo() v8 library missing origin=" + v8LibFile.getAbsolutePath());
          changed = true;
          this.localConfigs.remove(versionWithCpu);
          localConfig = null;
        } else {
          Log.d("JsViewCoreUpdater", "build-in v8 path recheck passed");
        }
      }
      // The built-in v8 is (re)registered when no valid record remains. /system/lib is accepted
      // without a scan. Any other directory needs every .so file in its tree to be non-empty.
      if (localConfig == null && v8info[0] != null && v8info[1] != null && (
        v8info[1].equals("/system/lib") || scanLocalFiles(new File(v8info[1]), "so", null) >= 0)) {
        LocalConfig c = new LocalConfig();
        c.v8Ver = versionKey;
        c.v8LibDir = v8info[1];
        this.localConfigs.put(versionWithCpu, c);
        changed = true;
      }
      if (changed) {
        // The file is rewritten only when a record was removed or added. Otherwise ret stays 0.
        ret = saveConfigInfo(filePath);
      }
      if (ret < 0) {
        Log.w("JsViewCoreUpdater", "ConfigParser.loadLocalConfigInfo() Failed to save v8 local config info from: " + filePath);
      } else {
        Log.i("JsViewCoreUpdater", "ConfigParser.loadLocalConfigInfo() Success to load local config info from: " + filePath);
      }
    }
    if (ret < 0) {
      Log.e("JsViewCoreUpdater", "ConfigParser.loadConfigJson() Failed to load local config json. ret = " + ret);
      return ret;
    }
    Log.i("JsViewCoreUpdater", "ConfigParser.loadConfigJson() Complete to load config json.");
    return 0;
  }

  /**
   * Records are removed and the file is saved before the directories are deleted. A failed save is
   * only logged, and deletion still goes ahead. Each directory path joins baseDir and the key with
   * no separator, the same layout downloadAndParseRemoteTarball uses when it installs into
   * baseDir.
   */
  public final void cleanExpiredCores(ArrayList needCleanList) {
    if (needCleanList != null && needCleanList.size() > 0) {
      for (String key : (ArrayList<String>)needCleanList)
        this.localConfigs.remove(key);
      String filePath = StringUtils.buildPath(new StringBuilder(), this.baseDir, "jsview-coreupdate-config.json");
      int ret = saveConfigInfo(filePath);
      if (ret < 0)
        Log.e("JsViewCoreUpdater", "ConfigParser.cleanExpireCore() Failed to save v8 remote config info to: " + filePath);
      for (String key : (ArrayList<String>)needCleanList) {
        String path = this.baseDir + key + "/";
        JsViewHelpers.deleteRecursively(path);
      }
    }
  }

  /**
   * Given the prefix "srv/base", the prefix becomes "srv/base/". The URL "/x.zip" becomes
   * "srv/base/x.zip", so the leading slash is taken relative to the prefix, not to a host root.
   * "./x.zip" and "../x.zip" go through StringUtils.resolveRelative. Any other form, such as an
   * absolute URL or a bare "x.zip", is returned unchanged and not logged.
   */
  public static String fixRelativeUrl(String urlPrefix, String url) {
    if (!urlPrefix.endsWith("/"))
      urlPrefix = urlPrefix + "/";
    if (url.startsWith("./") || url.startsWith("../")) {
      url = StringUtils.resolveRelative(urlPrefix, url);
    } else if (url.startsWith("/")) {
      url = StringUtils.baseBuilder(urlPrefix).append(url.substring(1)).toString();
    } else {
      return url;
    }
    StringUtils.logValue("fixRelativeUrl url=", url, "JsViewCoreUpdater");
    return url;
  }

  /**
   * Downloads into a temporary file in downloadDir named after the URL's last path segment. It
   * checks the MD5, renames the file to targetTarball and unzips it into downloadDir/<version>/.
   * That tree then replaces baseDir/<version>/, and localTarball is filled with the .so, .dex and
   * .js directories found there. Returns 0, -1006 for any download, checksum or rename failure,
   * -34 for a failed unzip, and -10 when the final move fails.
   */
  public final int downloadAndParseRemoteTarball(NetConfig conf, RemoteConfig c, RemoteConfig.Info remoteTarball, AarConfig localTarball, String event, CoreUpdater.CoreDownloadCallback callback) {
    int flow_ret = 0;
    String version = remoteTarball.version;
    if (version.startsWith("v8-"))
      version = JsViewHelpers.versionWithCpuAbi(version, this.cpuAbi);
    String targetDir = this.downloadDir + version + "/";
    // With version V, MD5 M and a URL ending in core.zip, the name is downloadDir +
    // "V-M-core.zip". Different checksums of one version therefore never share a file name.
    String targetTarball = this.downloadDir + version + "-" + remoteTarball.md5 + "-" + (new File(remoteTarball.url)).getName();
    JsViewHelpers.ensureDirectory(targetDir);
    HttpClient httpClient = new HttpClient(remoteTarball.url, conf);
    File tmpCache = new File(this.downloadDir + (new File(remoteTarball.url)).getName());
    StreamWrapper streamWrapper = new StreamWrapper(tmpCache);
    CallbackHolder callbackHolder = (callback != null) ? new CallbackHolder(callback, event) : null;
    int ret = httpClient.syncGet(streamWrapper, callbackHolder);
    if (ret < 0) {
      Log.e("JsViewCoreUpdater", "ConfigParser.downloadRemoteTarballs() Failed to download jsview config json file.");
      Log.e("JsViewCoreUpdater", "ConfigParser.downloadRemoteTarballs() " + httpClient.errorInfo);
      // This shifted code is only logged through the branch below, which returns -1006 for every
      // download failure.
      ret -= 20000;
    } else {
      String destPath = tmpCache.getAbsolutePath();
      String destPathMd5 = remoteTarball.md5;
      String value = getMD5Sum(destPath);
      boolean res = false;
      if (value != null) {
        Log.i("JsViewCoreUpdater", "checkMD5Sum() md5sum=" + value + ", expect=" + destPathMd5 + ", file=" + destPath);
        // The comparison ignores case. A null digest, from a read failure, counts as a mismatch.
        res = value.compareToIgnoreCase(destPathMd5) == 0;
      }
      if (!res) {
        Log.e("JsViewCoreUpdater", "ConfigParser.downloadRemoteTarballs() Failed to check md5 for " + remoteTarball.url);
        ret = -1;
      } else if (!JsViewHelpers.moveFile(tmpCache.getAbsolutePath(), targetTarball)) {
        Log.e("JsViewCoreUpdater", "ConfigParser.downloadRemoteTarballs() Failed to move to " + targetTarball);
        ret = -10;
      } else {
        Log.i("JsViewCoreUpdater", "ConfigParser.downloadRemoteTarballs() Success to download " + remoteTarball.url);
        ret = 0;
      }
    }
    if (ret < 0) {
      Log.e("JsViewCoreUpdater", "ConfigParser.downloadAndParseRemoteTarball() Failed to download tarball from: " + remoteTarball);
      flow_ret = -1006;
      return flow_ret;
    }
    JsViewHelpers.chmod(755, targetDir);
    if (unzip(targetTarball, targetDir) < 0) {
      Log.e("JsViewCoreUpdater", "ConfigParser.downloadAndParseRemoteTarball() Failed to unzip v8 tarball from: " + remoteTarball);
      flow_ret = -34;
      return flow_ret;
    }
    String parentDir = this.baseDir + version + "/";
    // Any earlier install of the same version is removed first, so the move into parentDir does
    // not meet an existing directory.
    JsViewHelpers.deleteRecursively(parentDir);
    if (!JsViewHelpers.moveFile(targetDir, parentDir)) {
      Log.e("JsViewCoreUpdater", "ConfigParser.downloadAndParseRemoteTarball() Failed to move to " + parentDir);
      flow_ret = -10;
      return flow_ret;
    }
    JsViewHelpers.deleteRecursively(targetTarball);
    // For each kind of file, only names in the tarball's file list with that suffix are searched
    // for. The search starts under parentDir plus the config's subdirectory and then falls back as
    // in findLibraryDir. An empty filtered list matches the first candidate directory at once.
    String[] files = filterBySuffix(".so", remoteTarball.files);
    localTarball.libDir = findLibraryDir(StringUtils.baseBuilder(parentDir).append(c.libDir).toString(), files);
    files = filterBySuffix(".dex", remoteTarball.files);
    localTarball.dexDir = findLibraryDir(StringUtils.baseBuilder(parentDir).append(c.dexDir).toString(), files);
    files = filterBySuffix(".js", remoteTarball.files);
    localTarball.jsDir = findLibraryDir(StringUtils.baseBuilder(parentDir).append(c.jsDir).toString(), files);
    Log.i("JsViewCoreUpdater", "ConfigParser.downloadAndParseRemoteTarball() Success to download and parse " + remoteTarball.url);
    return 0;
  }

  /**
   * Never returns null: a null input gives an empty array, and null entries are skipped.
   */
  public static String[] filterBySuffix(String suffix, String[] files) {
    ArrayList resultList = new ArrayList();
    if (files == null)
      return (String[])resultList.toArray(new String[0]);
    for (int i = 0; i < files.length; i++) {
      if (files[i] != null && files[i].endsWith(suffix))
        resultList.add(files[i]);
    }
    return (String[])resultList.toArray(new String[0]);
  }

  /**
   * Candidate directories are the given one, the app's native library directory, then /system/lib.
   * A directory qualifies only if every name in it exists with a positive size, and the inner loop
   * stops at the first miss. Returns null for a null name list or when no candidate qualifies. A
   * null nativeLibDir becomes "", so the first candidate then checks paths such as "/libforge.so".
   */
  public final String findLibraryDir(String nativeLibDir, String[] libnames) {
    if (libnames == null) {
      Log.w("JsViewCoreUpdater", "ConfigParser.findFilesDir() Failed to found library libnames is null");
      return null;
    }
    if (nativeLibDir == null)
      nativeLibDir = "";
    String libpath = null;
    String[] checkPath = { nativeLibDir, this.context.getApplicationInfo().nativeLibraryDir, "/system/lib" };
    for (int i = 0; i < checkPath.length; i++) {
      ArrayList neededFounded = new ArrayList();
      for (String libname : libnames) {
        String fullpath = checkPath[i] + "/" + libname;
        if (fileSize(fullpath) <= 0L)
          break;
        neededFounded.add(libname);
      }
      if (neededFounded.size() == libnames.length) {
        libpath = checkPath[i];
        break;
      }
    }
    Log.i("JsViewCoreUpdater", "ConfigParser.findFilesDir() found library dir=" + libpath);
    return libpath;
  }

  /**
   * The marker file name joins the APK version and update time. If the marker is missing, is not a
   * file or is empty, the whole store is deleted, recreated and stamped with a non-empty marker,
   * so later runs with the same APK keep the store. Exceptions are logged and swallowed, leaving
   * the store as it was.
   */
  public static void resetCoreStoreWhenApkUpdate(Context androidContext, String serviceCoreStoreRoot) {
    try {
      CoreVersionInfo vinfo = JsViewHelpers.getApkVersionInfo(androidContext);
      File autoCreateFile = new File(serviceCoreStoreRoot, "AppVer_Parser_" + vinfo.version + "_" + vinfo.apkUpdateTime);
      if (!autoCreateFile.exists() || !autoCreateFile.isFile() || autoCreateFile.length() == 0L) {
        Log.d("JsViewCoreUpdater", "Removing service core store:" + serviceCoreStoreRoot);
        JsViewHelpers.deleteRecursively(serviceCoreStoreRoot);
        JsViewHelpers.ensureDirectory(serviceCoreStoreRoot);
        JsViewHelpers.writeStringToFile(autoCreateFile.getAbsolutePath(), vinfo.version + "_" + vinfo.apkUpdateTime);
      }
    } catch (Exception e) {
      Log.e("JsViewCoreUpdater", "Error: resetCoreStoreWhenApkUpdate check failed,", e);
    }
  }

  /**
   * Returns the marker's modification time, which is when the store was last reset.
   * File.lastModified gives 0 when the marker is missing.
   */
  public final long getCacheTimestamp() {
    CoreVersionInfo vinfo = JsViewHelpers.getApkVersionInfo(this.context);
    File autoCreateFile = new File(this.baseDir, "AppVer_Parser_" + vinfo.version + "_" + vinfo.apkUpdateTime);
    return autoCreateFile.lastModified();
  }

  /**
   * Returns 0 and fills c on success. Failures return a download code shifted by -20000, -1 when
   * there is no "data" object, -1006 for a bad descriptor, or -8 for a version mismatch. Other
   * failures return codes from the tarball step, -1013 for an invalid v8, -1009 for invalid core
   * files, save errors, or findLocalConfig codes with -1001 mapped to -1005. The v8 record is
   * handled first, because the core record copies its library directory.
   */
  public final int downloadRemoteConfig(String serverUrl, NetConfig netConfig, String defaultCoreVersion, LocalConfig c, CoreUpdater.CoreDownloadCallback callback) {
    if (serverUrl == null || serverUrl.isEmpty()) {
      // The default server url is stored encoded, each byte shifted up by its index.
      byte[] urlBytes = {104, 117, 118, 115, 119, 63, 53, 54, 116, 106, 127, 121, 111, 117, 115, -127, 62, 116, 126, -120,
          -121, -119, 123, -119, 70, -118, 125, 124, -113, -111, 76, -126, -114, 80, -116, -106, -102, -114, -117,
          -98, 87, -97, -113, -99, -97, -106, -99, -99, 95};
      for (int i = 0; i < 49; i++)
        urlBytes[i] -= i;
      String urlPrefix = new String(urlBytes);
      // This prefix is also the base that fixRelativeUrl uses for the tarball URLs below.
      serverUrl = urlPrefix;
    } else {
      Log.d("JsViewCoreUpdater", "Change server url to " + serverUrl);
    }
    String coreUpdateKey = JsViewHelpers.versionWithCpuAbi(defaultCoreVersion, this.cpuAbi);
    // The request URL joins the server prefix, the ABI-qualified core version and an optional
    // suffix. A null suffix becomes "".
    String url = StringUtils.buildUrl(serverUrl, coreUpdateKey, netConfig.coreUpdateSuffix == null ? "" : netConfig.coreUpdateSuffix);
    Log.d("JsViewCoreUpdater", "download " + url);
    HttpClient httpClient = new HttpClient(url, netConfig);
    StringBuilder stringBuilder = new StringBuilder();
    StreamWrapper streamWrapper = new StreamWrapper(stringBuilder);
    int ret = httpClient.syncGet(streamWrapper, null);
    if (ret < 0) {
      Log.e("JsViewCoreUpdater", "ConfigParser.downloadRemoteConfig() Failed to download jsview config json file.");
      Log.e("JsViewCoreUpdater", "ConfigParser.downloadRemoteConfig() " + httpClient.errorInfo);
      ret -= 20000;
      return ret;
    }
    String configJsonString = null;
    String str = stringBuilder.toString();
    try {
      // The body must be a JSON object holding a "data" object. The descriptor is parsed from that
      // object's text, and malformed JSON or a missing "data" both lead to -1.
      JSONObject json = (new JSONObject(str)).optJSONObject("data");
      if (json != null)
        configJsonString = json.toString();
    } catch (JSONException jSONException) {
      Log.e("JsViewCoreUpdater", "JSON failed str=" + str);
    }
    if (configJsonString == null)
      return -1;
    RemoteConfig remoteConfig = new RemoteConfig();
    int flow_ret = 0;
    RemoteConfig tempConfig = null;
    try {
      Gson gson = new Gson();
      tempConfig = (RemoteConfig)gson.fromJson(configJsonString, RemoteConfig.class);
    } catch (Exception exception) {
      Log.e("JsViewCoreUpdater", "ConfigParser.parseRemoteConfigInfo() Failed to parse remote config json.", exception);
      flow_ret = -1006;
    }
    if (flow_ret == 0) {
      // Both the core and v8 sections are required, since each supplies a tarball below.
      if (tempConfig == null || tempConfig.core == null || tempConfig.v8 == null) {
        Log.e("JsViewCoreUpdater", "ConfigParser.parseRemoteConfigInfo() Failed to parse remote config json content.");
        flow_ret = -1006;
      } else {
        tempConfig.core.url = fixRelativeUrl(serverUrl, tempConfig.core.url);
        tempConfig.v8.url = fixRelativeUrl(serverUrl, tempConfig.v8.url);
        remoteConfig.assign(tempConfig);
        Log.i("JsViewCoreUpdater", "ConfigParser.parseRemoteConfigInfo() Success to parse remote config info.");
        flow_ret = 0;
      }
    }
    if (flow_ret < 0) {
      ret = flow_ret;
      return ret;
    }
    // The server must answer for exactly the key that was requested. Otherwise nothing is
    // downloaded and -8 is returned.
    if (!coreUpdateKey.equals(remoteConfig.core.version)) {
      Log.e("JsViewCoreUpdater", "ConfigParser.downloadRemoteConfig() " + httpClient.errorInfo);
      flow_ret = -8;
      ret = flow_ret;
      return ret;
    }
    LocalConfig localConfig = new LocalConfig();
    String configFilePath = StringUtils.buildPath(new StringBuilder(), this.baseDir, "jsview-coreupdate-config.json");
    String versionKey = JsViewHelpers.versionWithCpuAbi(remoteConfig.v8.version, this.cpuAbi);
    LocalConfig localTmp = (LocalConfig)this.localConfigs.get(versionKey);
    // A stored v8 record that passes checkLocalV8Valid is reused. In that case the progress step
    // is reported without a download, under the same event name the download would use.
    if (checkLocalV8Valid(localTmp) < 0) {
      AarConfig localV8Info = new AarConfig();
      ret = downloadAndParseRemoteTarball(netConfig, remoteConfig, remoteConfig.v8, localV8Info, "downJSC", callback);
      if (ret < 0) {
        Log.e("JsViewCoreUpdater", "ConfigParser.ensureRemoteTarballs() Failed to ensure remote tarball.");
        return ret;
      }
      localTmp = new LocalConfig();
      localTmp.v8LibDir = localV8Info.libDir;
      localTmp.v8Ver = remoteConfig.v8.version;
      this.localConfigs.put(versionKey, localTmp);
    } else if (callback != null) {
      callback.onProgress(5, 2, 0L, 0L, "downJSC");
    }
    // Checked again after a download, because findLibraryDir may have left v8LibDir null or
    // pointing at a directory without libv8.
    ret = checkLocalV8Valid(localTmp);
    if (ret < 0) {
      Log.e("JsViewCoreUpdater", "ConfigParser.ensureRemoteTarballs() Failed to ensure v8 remote tarball. parsed local config: " + localTmp + " ret=" + ret);
      if (this.localConfigs.containsKey(versionKey)) {
        Log.e("JsViewCoreUpdater", "Error: Detect broken core of version=" + versionKey);
        this.localConfigs.remove(versionKey);
        flow_ret = saveConfigInfo(configFilePath);
      }
      // A broken record has already been removed and the file rewritten. The code returned is
      // -1013 in every case.
      flow_ret = -1013;
      return flow_ret;
    }
    localConfig.v8LibDir = localTmp.v8LibDir;
    localConfig.v8Ver = remoteConfig.v8.version;
    localTmp = (LocalConfig)this.localConfigs.get(coreUpdateKey);
    // The stored core record is reused when it has a non-empty forgeLibDir, and its dex and js
    // directories are then taken as stored.
    if (localTmp != null && localTmp.forgeLibDir != null && !localTmp.forgeLibDir.isEmpty()) {
      if (callback != null)
        callback.onProgress(5, 3, 0L, 0L, "downForge");
    } else {
      AarConfig forgeLocalInfo = new AarConfig();
      ret = downloadAndParseRemoteTarball(netConfig, remoteConfig, remoteConfig.core, forgeLocalInfo, "downForge", callback);
      if (ret < 0) {
        Log.e("JsViewCoreUpdater", "ConfigParser.ensureRemoteTarballs() Failed to ensure remote tarball.");
        return ret;
      }
      localTmp = new LocalConfig();
      localTmp.forgeLibDir = forgeLocalInfo.libDir;
      localTmp.dexDir = forgeLocalInfo.dexDir;
      localTmp.jsDir = forgeLocalInfo.jsDir;
    }
    localConfig.forgeLibDir = localTmp.forgeLibDir;
    localConfig.dexDir = localTmp.dexDir;
    localConfig.jsDir = localTmp.jsDir;
    // The combined record is checked across all four directories before it is stored, so an
    // invalid one is never saved under coreUpdateKey.
    if (checkLocalFilesValid(localConfig) < 0) {
      Log.e("JsViewCoreUpdater", "ConfigParser.ensureRemoteTarballs() Failed to ensure remote tarball. parsed local config: " + localConfig);
      if (this.localConfigs.containsKey(coreUpdateKey)) {
        Log.e("JsViewCoreUpdater", "Error: Detect broken core of version=" + coreUpdateKey);
        this.localConfigs.remove(coreUpdateKey);
        flow_ret = saveConfigInfo(configFilePath);
      }
      flow_ret = -1009;
      ret = flow_ret;
      return ret;
    }
    // This save writes the new v8 record and the core record together. findLocalConfig then reads
    // the core record back, resolves its v8 directory, validates it again and copies it into c.
    this.localConfigs.put(coreUpdateKey, localConfig);
    flow_ret = saveConfigInfo(configFilePath);
    if (flow_ret < 0) {
      Log.e("JsViewCoreUpdater", "ConfigParser.ensureRemoteTarballs() Failed to save v8 remote config info to: " + configFilePath);
      ret = flow_ret;
    } else {
      if (callback != null)
        callback.onProgress(5, 4, 0L, 0L, "saveConfig");
      ret = 0;
    }
    if (ret < 0)
      return ret;
    ret = findLocalConfig(coreUpdateKey, c);
    // "Not found or invalid" from findLocalConfig is reported as -1005 here.
    if (ret == -1001)
      ret = -1005;
    if (ret < 0)
      return ret;
    return 0;
  }

  /**
   * Requires a non-empty v8LibDir whose tree can be listed and whose .so files are all non-empty.
   * One .so name, cut at its first dot, must equal "libv8", as libv8.7.so does. Every failure
   * returns -1001.
   */
  public static int checkLocalV8Valid(LocalConfig local) {
    if (local == null || local.v8LibDir == null || local.v8LibDir.isEmpty()) {
      Log.e("JsViewCoreUpdater", "ConfigParser.checkLocalV8Valid() Failed to check local config: " + local);
      return -1001;
    }
    if (local.v8LibDir == null)
      return -1012;
    HashSet set = new HashSet();
    int ret = scanLocalFiles(new File(local.v8LibDir), "so", set);
    if (ret < 0) {
      Log.e("JsViewCoreUpdater", "ConfigParser.checkLocalV8Valid() Failed to check local files: " + local + " ret=" + ret);
      return -1001;
    }
    if (!set.contains("libv8")) {
      Log.e("JsViewCoreUpdater", "ConfigParser.checkLocalV8Valid() Missing required so prefix libv8" + ", prefixes=" + set + ", config=" + local);
      return -1001;
    }
    return 0;
  }

  /**
   * local must be non-null. All four directory fields must be non-empty. Files of any extension in
   * the dex and js trees must be non-empty. Each .so tree must hold non-empty .so files and a
   * "libforge" or "libv8" prefix, and either prefix is accepted in either directory.
   */
  public static int checkLocalFilesValid(LocalConfig local) {
    if (local.v8LibDir == null || local.v8LibDir.isEmpty() || local.forgeLibDir == null || local.forgeLibDir.isEmpty() || local.dexDir == null || local.dexDir.isEmpty() || local.jsDir == null || local.jsDir.isEmpty()) {
      Log.e("JsViewCoreUpdater", "ConfigParser.checkLocalFilesValid() Failed to check local config: " + local);
      return -1001;
    }
    String[] dirs = { local.dexDir, local.jsDir };
    int i;
    for (i = 0; i < dirs.length; i++) {
      String d = dirs[i];
      if (d == null)
        return -1012;
      int ret = scanLocalFiles(new File(d), null, null);
      if (ret < 0) {
        Log.e("JsViewCoreUpdater", "ConfigParser.checkLocalFilesValid() Failed to check local files: " + local);
        return -1001;
      }
    }
    String[] soDirs = { local.v8LibDir, local.forgeLibDir };
    for (i = 0; i < soDirs.length; i++) {
      String d = soDirs[i];
      if (d == null)
        return -1012;
      HashSet set = new HashSet();
      int ret = scanLocalFiles(new File(d), "so", set);
      if (ret < 0) {
        Log.e("JsViewCoreUpdater", "ConfigParser.checkLocalFilesValid() Failed to check local files: " + local);
        return -1001;
      }
      if (!set.contains("libforge") && !set.contains("libv8")) {
        Log.e("JsViewCoreUpdater", "ConfigParser.checkLocalFilesValid() Missing required so prefix" + ", dir=" + d + ", prefixes=" + set + ", config=" + local);
        return -1001;
      }
    }
    return 0;
  }

  /**
   * Walks the tree depth-first and returns the first error. -1002 means a directory, or a nested
   * one, cannot be listed, and -1010 means a matching file has size zero or less. A file matches
   * when ext is null or its name ends with ext, so "so" also matches names like "iso". A prefix is
   * the name up to its first dot, or the whole name without one, and it is recorded before the
   * size check. An empty tree returns 0.
   */
  public static int scanLocalFiles(File file, String ext, HashSet prefixSet) {
    File[] childList = file.listFiles();
    if (childList == null)
      return -1002;
    for (File child : childList) {
      if (child.isDirectory()) {
        int ret = scanLocalFiles(child, ext, prefixSet);
        if (ret < 0)
          return ret;
        continue;
      }
      if (ext == null || child.getName().endsWith(ext)) {
        if (prefixSet != null) {
          String name = child.getName();
          int pos = name.indexOf('.');
          if (pos >= 0)
            name = name.substring(0, pos);
          prefixSet.add(name);
        }
        long fileSize = fileSize(child.getAbsolutePath());
        if (fileSize <= 0L) {
          Log.e("JsViewCoreUpdater", "ConfigParser.checkFileValid() Failed to check local files: " + child.getAbsolutePath() + ". ret=" + fileSize);
          return -1010;
        }
      }
    }
    return 0;
  }

  /**
   * Returns -1000 for a null output record, and -1001 when the version is unknown or its files
   * fail validation. An invalid record is removed and the file is rewritten.
   */
  public final int findLocalConfig(String forgeVersion, LocalConfig local) {
    if (local == null) {
      Log.e("JsViewCoreUpdater", "ConfigParser.findLocalConfig() Failed to find local config. input is null.");
      return -1000;
    }
    LocalConfig localConfig = (LocalConfig)this.localConfigs.get(forgeVersion);
    if (localConfig == null) {
      Log.w("JsViewCoreUpdater", "ConfigParser.findLocalConfig() Failed to find local config. not found.");
      return -1001;
    }
    String v8Ver = JsViewHelpers.versionWithCpuAbi(localConfig.v8Ver, this.cpuAbi);
    LocalConfig v8Local = (LocalConfig)this.localConfigs.get(v8Ver);
    if (v8Local != null) {
      Log.d("JsViewCoreUpdater", "Use v8lib=" + v8Local.v8LibDir + " for core=" + forgeVersion);
      // This changes the record held in localConfigs in place, so the next saveConfigInfo writes
      // the resolved v8 directory too.
      localConfig.v8LibDir = v8Local.v8LibDir;
    } else {
      Log.e("JsViewCoreUpdater", "V8Ver unknown " + v8Ver);
    }
    int ret = checkLocalFilesValid(localConfig);
    if (ret < 0) {
      Log.w("JsViewCoreUpdater", "ConfigParser.findLocalConfig() Failed to check local config. ret=" + ret);
      Log.w("JsViewCoreUpdater", "ConfigParser.findLocalConfig() remove invalid core version " + forgeVersion);
      this.localConfigs.remove(forgeVersion);
      saveConfigInfo(this.baseDir + "jsview-coreupdate-config.json");
      return -1001;
    }
    // The caller's object receives the values, so the caller does not share the map's record.
    local.assign(localConfig);
    Log.i("JsViewCoreUpdater", "ConfigParser.findLocalConfig() Complete to find config: " + local);
    return 0;
  }

  /**
   * Serializes the whole map on every call. Returns -3 when the parent directory cannot be made,
   * -1003 when the write fails, and 0 otherwise.
   */
  public final int saveConfigInfo(String filePath) {
    File file = new File(filePath);
    String parentPath = file.getParent();
    if (!JsViewHelpers.ensureDirectory(parentPath)) {
      Log.w("JsViewCoreUpdater", "ConfigParser.saveConfigInfo() Failed to mkdir: " + parentPath);
      return -3;
    }
    Gson gson = new Gson();
    String json = gson.toJson(this.localConfigs);
    if (!JsViewHelpers.writeStringToFile(filePath, json)) {
      Log.w("JsViewCoreUpdater", "ConfigParser.saveConfigInfo() Failed to write to : " + parentPath);
      return -1003;
    }
    Log.i("JsViewCoreUpdater", "ConfigParser.saveConfigInfo() Success to save local config info from: " + filePath);
    return 0;
  }

  private static boolean fileExists(String path) {
    if (path == null) {
      Log.i("JsViewCoreUpdater", "FileUtils.exists(): parameter is null");
      return false;
    }
    return new File(path).exists();
  }

  // Returns -1 when the file is missing or its size cannot be read.
  private static long fileSize(String path) {
    if (!fileExists(path))
      return -1L;
    try {
      return new File(path).length();
    } catch (Exception e) {
      Log.e("JsViewCoreUpdater", "FileUtils.size() failed", e);
      return -1L;
    }
  }

  // Reads the whole file as UTF-8, each line followed by a space; null on read failure.
  private static String readFileContent(String filePath) {
    InputStreamReader reader = null;
    BufferedReader bufferedReader = null;
    try {
      reader = new InputStreamReader(new FileInputStream(new File(filePath)), "UTF-8");
      bufferedReader = new BufferedReader(reader);
      String content = "";
      String line;
      while ((line = bufferedReader.readLine()) != null)
        content = content + line + " ";
      return content;
    } catch (Exception e) {
      Log.e("JsViewCoreUpdater", "Failed to read file: " + filePath, e);
      return null;
    } finally {
      try {
        // Closing the BufferedReader also closes the wrapped reader, so the second close has no
        // further effect.
        if (bufferedReader != null)
          bufferedReader.close();
        if (reader != null)
          reader.close();
      } catch (IOException e) {
        Log.e("JsViewCoreUpdater", "Unable to close file reader.", e);
      }
    }
  }

  /**
   * Streams the file through MD5 in 8 KiB chunks and returns 32 lowercase hex digits, or null if
   * opening or reading fails.
   */
  private static String getMD5Sum(String filePath) {
    byte[] buffer = new byte[8192];
    MessageDigest digest;
    try {
      digest = MessageDigest.getInstance("MD5");
      FileInputStream stream = new FileInputStream(filePath);
      int read;
      while ((read = stream.read(buffer)) > 0)
        digest.update(buffer, 0, read);
      stream.close();
    } catch (Exception e) {
      Log.e("JsViewCoreUpdater", "FileUtils.getMD5Sum() failed", e);
      return null;
    }
    byte[] md5 = digest.digest();
    char[] hexDigits = "0123456789abcdef".toCharArray();
    char[] hex = new char[md5.length * 2];
    for (int i = 0; i < md5.length; i++) {
      // The mask removes the sign extension from the shift. For the byte -1 (0xff), both nibbles
      // are 15, which gives "ff".
      hex[i * 2] = hexDigits[md5[i] >> 4 & 0xf];
      hex[i * 2 + 1] = hexDigits[md5[i] & 0xf];
    }
    return new String(hex);
  }

  /**
   * Extracts every accepted entry under targetDir and returns 0, or -1 on any exception. Files
   * written before a failure stay on disk. Directory entries are only chmod'ed, and parents of
   * file entries are created as needed.
   */
  public static int unzip(String zipPath, String targetDir) {
    Pattern pattern = Pattern.compile(".*");
    long startTime = System.currentTimeMillis();
    ZipFile zipFile = null;
    FileOutputStream stream = null;
    try {
      zipFile = new ZipFile(zipPath);
      String basePath = new File(targetDir).getCanonicalPath();
      Enumeration entries = zipFile.entries();
      while (entries.hasMoreElements()) {
        ZipEntry entry = (ZipEntry)entries.nextElement();
        if (!pattern.matcher(entry.getName()).matches())
          continue;
        String path = targetDir + "/" + entry.getName();
        String entryPath = new File(path).getCanonicalPath();
        // Each entry's canonical path must equal, or lie under, the canonical target. With
        // targetDir "/d", the entry "../x" resolves to "/x", which throws and makes unzip return
        // -1.
        if (!entryPath.equals(basePath) && !entryPath.startsWith(basePath + File.separator))
          throw new IOException("Zip entry outside of target directory: " + entry.getName());
        if (entry.isDirectory()) {
          JsViewHelpers.chmod(755, path);
          continue;
        }
        JsViewHelpers.ensureDirectory(new File(path).getParent());
        stream = new FileOutputStream(new File(path));
        InputStream inputStream = zipFile.getInputStream(entry);
        byte[] buffer = new byte[524288];
        int read;
        while ((read = inputStream.read(buffer)) != -1)
          stream.write(buffer, 0, read);
        inputStream.close();
        // Forces the file's data to storage before the stream is closed.
        stream.getFD().sync();
        stream.close();
      }
      Log.v("JsViewCoreUpdater", "ZipUtils.unzip() Done to unzip file " + zipPath);
    } catch (Exception e) {
      Log.e("JsViewCoreUpdater", "ZipUtils.unzip() Failed to unzip file " + zipPath, e);
      return -1;
    } finally {
      if (zipFile != null) {
        try {
          zipFile.close();
        } catch (Exception e) {}
      }
      // This closes a stream left open when an exception hit mid-copy. Closing a stream that is
      // already closed has no effect.
      if (stream != null) {
        try {
          stream.close();
        } catch (Exception e) {}
      }
    }
    Log.d("JsViewCoreUpdater", "ZipUtils.unzip() costTime=" + (System.currentTimeMillis() - startTime) + "ms. Done to unzip file " + zipPath);
    return 0;
  }
}
