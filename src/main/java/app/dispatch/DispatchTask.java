/*
 * Runs one deferred action chosen by an integer kind, casting a stored target and payload to the
 * types that action needs. Kind 0 installs a plugin zip: it first looks for a bundled asset zip
 * whose MD5 matches the plugin's expected digest and copies it into app storage, and otherwise
 * asks the plugin server for a download URL and hands the plugin to the plugin manager for
 * download. Kinds 1 to 14 each forward the pair to one static helper or view method, so a task is
 * built once and run later, for example on another thread or queue.
 */
package app.dispatch;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.Log;
import android.view.Choreographer;
import android.webkit.CookieManager;

import com.solvetra.jsview.JsView;
import com.solvetra.jsview.JsViewCoreProxy;
import com.solvetra.jsview.JsViewCoreSyncer;
import com.solvetra.jsview.CoreSlot;
import com.pelravo.js_view_app.bean.MiniAppParams;
import com.pelravo.js_view_app.localization.SyncJSLocalizationUtil;
import com.pelravo.js_view_app.util.http.JSViewHttpRequester;
import com.pelravo.js_view_app.view.MiniAppView;
import com.pelravo.js_view_app.view.MiniAppViewCallback;

import app.jsview.internal.ObjectPair;

import http.HttpRequest;
import app.jsview.internal.JsViewHelpers;
import plugin.PluginInfo;
import util.Md5Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.security.MessageDigest;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * Runs one of several deferred actions on {@code target} with {@code payload}, selected by {@code kind}.
 */
public final class DispatchTask implements Runnable {
    /**
     * Selects the branch in run; it also fixes which runtime types target and payload must have,
     * because each branch casts them without checks.
     */
    public final int kind;
    /**
     * Receiver of the action, such as a PluginManager for kind 0 or a JsView for kind 1; it is
     * cast according to kind.
     */
    public final Object target;
    /**
     * Argument of the action, such as a PluginInfo for kind 0; a payload whose type does not match
     * kind makes run throw ClassCastException.
     */
    public final Object payload;
    /**
     * Parameters come in the order target, payload, kind, which differs from the order in which
     * the fields are declared.
     */
    public DispatchTask(Object target, Object payload, int kind) { this.kind = kind; this.target = target; this.payload = payload; }

    @Override
    public void run() {
        // A kind outside 0 to 14 matches no case, so run returns without doing anything.
        switch (kind) {
            case 0: {
                // Copies the bundled plugin zip when its MD5 matches, otherwise asks the server for the plugin
                PluginManager pluginManager = (PluginManager) target;
                PluginInfo pluginInfo = (PluginInfo) payload;
                // Set only after a successful copy from assets; while it stays false, the code
                // falls through to the server request below.
                boolean assetReady = false;

                // An empty or null expected digest skips the asset check entirely and goes
                // straight to the server request.
                if (TextUtils.isEmpty(pluginInfo.md5)) {
                    Log.d("PluginManager", "checkAndRequestAsset: empty md5");
                } else {
                    StringBuilder pathBuilder = new StringBuilder();
                    // Builds an asset path such as jsviewPlugin/com.x.demo/1.2/12 for package
                    // com.x.demo, versionName 1.2 and versionCode 12.
                    pathBuilder.append("jsviewPlugin").append("/").append(pluginInfo.packageName).append("/").append(pluginInfo.versionName).append("/").append(pluginInfo.versionCode);
                    String assetDir = pathBuilder.toString();
                    Context context = pluginManager.context;
                    AssetManager assets = context.getAssets();
                    try {
                        String hexString = null;
                        // Any IOException from listing, opening or copying is caught below, which
                        // leaves assetReady false.
                        String[] fileNames = assets.list(assetDir);
                        int length = fileNames.length;
                        int i = 0;
                        while (true) {
                            if (i < length) {
                                String fileName = fileNames[i];
                                // Only the first name ending in zip is examined; every branch
                                // inside this block breaks out of the scan loop, so later zip
                                // files are never checked.
                                if (fileName.endsWith("zip")) {
                                    InputStream assetStream = assets.open(assetDir + "/" + fileName);
                                    byte[] digestBuffer = new byte[1024];
                                    try {
                                        MessageDigest messageDigest = MessageDigest.getInstance("MD5");
                                        while (true) {
                                            int read = assetStream.read(digestBuffer);
                                            // A return of -1 at end of stream (or 0) ends the
                                            // digest loop; the stream is then left at its end.
                                            if (read <= 0) {
                                                break;
                                            }
                                            messageDigest.update(digestBuffer, 0, read);
                                        }
                                        // If MessageDigest fails, hexString stays null, and the
                                        // equals test below then counts it as a mismatch.
                                        hexString = Md5Utils.toHexString(messageDigest.digest());
                                    } catch (Exception ignored) {
                                        // without a digest the asset never matches
                                    }
                                    // A mismatch closes the stream and stops the scan, which sends
                                    // control to the server request.
                                    if (!pluginInfo.md5.equals(hexString)) {
                                        assetStream.close();
                                        break;
                                    }
                                    DownloadCallbackAdapter callback = new DownloadCallbackAdapter(pluginManager);
                                    // Rewinds the stream that the digest loop consumed, so the
                                    // copy loop writes the same bytes that were hashed instead of
                                    // reading nothing.
                                    assetStream.reset();
                                    StringBuilder dirBuilder = new StringBuilder();
                                    // The target directory is basePath followed directly by the
                                    // app package name, then plugins_dir, the plugin package and
                                    // the versionCode. For example, with plugin com.x.demo and
                                    // versionCode 12 it ends in plugins_dir/com.x.demo/12, and the
                                    // file is com.x.demo.zip.
                                    dirBuilder.append(StoragePaths.basePath).append(context.getPackageName()).append(File.separator).append("plugins_dir").append(File.separator).append(pluginInfo.packageName).append(File.separator).append(pluginInfo.versionCode);
                                    String targetDir = dirBuilder.toString();
                                    String zipName = pluginInfo.packageName + ".zip";
                                    File file = new File(targetDir, zipName);
                                    // Creates targetDir, the zip's parent, so the FileOutputStream
                                    // can open the file.
                                    file.getParentFile().mkdirs();
                                    // Reports progress as 0 of 100 before copying; onComplete
                                    // later reports 100, so listeners see the same start and end
                                    // as a download.
                                    callback.onProgress(pluginInfo.downloadUrl, 0L, 100L, pluginInfo.silent);
                                    // Try-with-resources closes the output even if a write fails;
                                    // the IOException then reaches the outer catch and the server
                                    // request runs.
                                    try (FileOutputStream output = JsViewHelpers.wrapWriteStream(new FileOutputStream(file), file)) {
                                        byte[] copyBuffer = new byte[8192];
                                        while (true) {
                                            int count = assetStream.read(copyBuffer, 0, 8192);
                                            if (count == -1) {
                                                break;
                                            }
                                            output.write(copyBuffer, 0, count);
                                        }
                                        output.flush();
                                    }
                                    assetStream.close();
                                    Log.d("PluginManager", "checkAndRequestAsset: asset copy success");
                                    // The callback gets the directory and the file name
                                    // separately, matching the layout built above.
                                    callback.onComplete(pluginInfo.downloadUrl, 100L, targetDir, zipName, pluginInfo.silent);
                                    assetReady = true;
                                    break;
                                }
                                i++;
                            } else {
                                break;
                            }
                        }
                    } catch (IOException e) {
                        Log.e("PluginManager", "checkAndRequestAsset error.", e);
                    }
                }

                if (assetReady) {
                    Log.d("PluginManager", "checkAndRequestAsset: true");
                    return;
                }
                Log.d("PluginManager", "checkAndRequestAsset: false");
                StringBuffer requestUrl = new StringBuffer();
                DownloadCallbackAdapter requestCallback = new DownloadCallbackAdapter(pluginManager);
                // Declared outside the try so the catch and finally blocks can use them for
                // failure reporting and cleanup.
                String packageName = null;
                boolean silent = false;
                InputStream inputStream = null;
                InputStreamReader inputStreamReader = null;
                BufferedReader bufferedReader = null;
                try {
                    packageName = pluginInfo.packageName;
                    silent = pluginInfo.silent;
                    String versionName = pluginInfo.versionName;
                    int versionCode = pluginInfo.versionCode;
                    String platform = pluginInfo.platform;
                    // For example, package com.x.demo, versionName 1.2, versionCode 12 and
                    // platform tv give
                    // .../plugin/version?packageName=com.x.demo&versionName=1.2&versionCode=12&platform=tv.
                    requestUrl.append("https://plugin-server.example/plugin/version?").append("packageName=").append(packageName).append("&versionName=").append(versionName).append("&versionCode=").append(versionCode).append("&platform=").append(platform);
                    Log.d("PluginManager", "::requestPlugin requestUrl = " + requestUrl.toString());
                    HttpRequest request = new HttpRequest();
                    request.method = "GET";
                    request.url = requestUrl.toString();
                    String cookie;
                    // A failed cookie lookup is logged and treated as having no cookie, so the
                    // request still goes out.
                    try {
                        cookie = CookieManager.getInstance().getCookie(requestUrl.toString());
                    } catch (Exception e) {
                        Log.e("PluginManager", "getCookie error.", e);
                        cookie = null;
                    }
                    // The Cookie header is added only when the CookieManager has a non-empty value
                    // for this URL.
                    if (cookie != null && !cookie.isEmpty()) {
                        request.headers.put("Cookie", cookie);
                    }
                    ObjectPair response = PluginManager.httpClient.doRequest(request);
                    // Any status other than 200 is reported as failure code -3.
                    if (response.status() == HttpURLConnection.HTTP_OK) {
                        inputStream = response.body();
                        inputStreamReader = new InputStreamReader(inputStream, "UTF-8");
                        bufferedReader = new BufferedReader(inputStreamReader, 8192);
                        StringBuffer body = new StringBuffer();
                        while (true) {
                            String line = bufferedReader.readLine();
                            if (line == null) {
                                break;
                            }
                            // Lines are joined without separators; this is enough for parsing the
                            // JSON response.
                            body.append(line);
                        }
                        Log.d("PluginManager", "::requestPlugin = " + body.toString());
                        JSONObject json = new JSONObject(body.toString());
                        // A missing code or data field throws JSONException, which the catch below
                        // reports as -3.
                        if (json.getInt("code") == 0) {
                            String downloadUrl = json.getJSONObject("data").getString("url");
                            // An empty URL in a successful response is reported with its own code,
                            // -2, to tell it apart from request failures.
                            if (downloadUrl.isEmpty()) {
                                Log.e("PluginManager", "::requestPlugin downloadUrl is " + downloadUrl);
                                requestCallback.onFailure(requestUrl.toString(), null, packageName, silent, -2);
                            } else {
                                // The new md5 is the hex MD5 of the URL text itself, not of any
                                // file contents; it replaces the expected digest before the
                                // download starts.
                                String md5 = Md5Utils.md5Hex(downloadUrl);
                                Log.d("PluginManager", "downloadUrl = " + downloadUrl + ",md5 = " + md5);
                                pluginInfo.downloadUrl = downloadUrl;
                                pluginInfo.md5 = md5;
                                // Hands the updated downloadUrl and md5 to the manager's download
                                // path; this method does not call requestCallback on that path.
                                pluginManager.downloadPlugin(pluginInfo);
                            }
                        } else {
                            requestCallback.onFailure(requestUrl.toString(), null, packageName, silent, -3);
                        }
                    } else {
                        requestCallback.onFailure(requestUrl.toString(), null, packageName, silent, -3);
                    }
                } catch (Exception e) {
                    Log.e("PluginManager", "::requestPlugin error.", e);
                    requestCallback.onFailure(requestUrl.toString(), null, packageName, silent, -3);
                } finally {
                    // Each close is guarded by a null check because any of the three may not have
                    // been created before a failure; a close error is only logged.
                    try {
                        if (inputStream != null) {
                            inputStream.close();
                        }
                        if (inputStreamReader != null) {
                            inputStreamReader.close();
                        }
                        if (bufferedReader != null) {
                            bufferedReader.close();
                        }
                    } catch (Exception e) {
                        Log.e("PluginManager", "::requestPlugin close stream error.", e);
                    }
                }
            }
            // Ends the kind 0 branch; both the asset path and the server path finish here.
            return;
            case 1:
                // Casts target and payload to JsView and Typeface and forwards them to the static
                // helper; kinds 2 to 12 follow the same cast-and-forward pattern.
                JsView.runApplyEmojiFont((JsView) target, (Typeface) payload);
                return;
            case 2:
                CoreSlot.notifyVersionCallback((CoreSlot) target, (CoreSlot.VersionCallback) payload);
                return;
            case 3:
                CoreSlot.runOnReady((CoreSlot) target, (Runnable) payload);
                return;
            case 4:
                JsViewCoreProxy.callRunOnCoreAsync((JsViewCoreProxy) target, (Runnable) payload);
                return;
            case 5:
                JsViewCoreProxy.callLoadScreenShot((JsViewCoreProxy) target, (JsView.ScreenShotCallback) payload);
                return;
            case 6:
                JsViewCoreProxy.ProxyMethodCall.callInvokeMethod((JsViewCoreProxy.ProxyMethodCall) target, (Object[]) payload);
                return;
            case 7:
                // Here the target is a String rather than an object that receives the call.
                JsViewCoreSyncer.runLoadFromEmbeddedSdk((String) target, (JsViewCoreSyncer.SyncCallback) payload);
                return;
            case 8:
                JsViewCoreSyncer.SyncServiceConnection.rebind((JsViewCoreSyncer.SyncServiceConnection) target, (Intent) payload);
                return;
            case 9:
                SyncJSLocalizationUtil.onLocalizationSynced((SyncJSLocalizationUtil) target, (String) payload);
                return;
            case 10:
                JSViewHttpRequester.notifyDownloadSuccess((JSViewHttpRequester.HttpProgressDownloadCallback) target, (File) payload);
                return;
            case 11:
                JSViewHttpRequester.notifyDownloadFailure((JSViewHttpRequester.HttpProgressDownloadCallback) target, (Exception) payload);
                return;
            case 12:
                JSViewHttpRequester.notifyResponseFailure((JSViewHttpRequester.HttpResponseCallback) target, (Exception) payload);
                return;
            case 13:
                // Forwards the backup parameter list to the MiniAppView held by the callback; the
                // raw List cast does not check the element types.
                MiniAppViewCallback delegate = (MiniAppViewCallback) target;
                List backUpParams = (List) payload;
                delegate.miniAppView.loadBackUpParams(backUpParams);
                return;
            case 14:
                // The builder (SwitchedCallback) passes the MiniAppView itself.
                ((MiniAppView) target).reload((MiniAppParams) payload);
                return;
        }
    }
}
