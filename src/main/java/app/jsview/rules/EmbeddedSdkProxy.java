/*
 * Reaches an optional embedded SDK class through reflection and caches its version string, both in
 * memory and in a file under the app's files directory. The constructor resolves the reflected
 * methods once. If the class or a required method is missing, the method fields stay null and
 * invokeGetVersion returns null. getSdkVersion reads a cache file whose name depends on the APK
 * version code and last update time. Only when that file is missing or empty does it call the SDK
 * and rewrite the cache.
 */
package app.jsview.rules;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.solvetra.jsview.common_tools.FileUtils;
import app.jsview.internal.JsViewHelpers;
import com.solvetra.jsview.common_tools.CacheNameFilter;

import java.io.File;
import java.lang.reflect.Method;

public final class EmbeddedSdkProxy {
    public final Context context;
    public Method getVersionMethod = null;
    public String cachedVersion = null;
    public static EmbeddedSdkProxy instance;
    public Method extractSdkMethod = null;
    public Method testLibFileValidMethod = null;

    public EmbeddedSdkProxy(Context context_new) {
        this.context = context_new;
        Class<?> embeddedSdkClass = null;
        try {
            // Both getVersion and extractSdk must exist. If either lookup fails, the SDK is
            // treated as absent and the constructor returns early, so testLibFileValid is never
            // looked up.
            embeddedSdkClass = this.context.getClassLoader().loadClass("com.solvetra.jsview.CoreEmbedded.EmbeddedSdk");
            getVersionMethod = embeddedSdkClass.getDeclaredMethod("getVersion", Context.class);
            extractSdkMethod = embeddedSdkClass.getDeclaredMethod("extractSdk", Context.class, String.class, String.class);
        } catch (Exception ex) {
            Log.d("EmbeddedSdkProxy", "No contain EmbeddedSdk");
            getVersionMethod = null;
            extractSdkMethod = null;
            testLibFileValidMethod = null;
            return;
        }

        // testLibFileValid is optional; if it is absent, only that field is null and the other two
        // methods stay usable.
        try {
            embeddedSdkClass = context.getClassLoader()
                    .loadClass("com.solvetra.jsview.CoreEmbedded.EmbeddedSdk");
            this.testLibFileValidMethod = embeddedSdkClass.getDeclaredMethod("testLibFileValid", Context.class);
        } catch (Exception ex) {
            Log.d("EmbeddedSdkProxy", "No testLibFileValid in EmbeddedSdk, old version");
            this.testLibFileValidMethod = null;
        }
    }

    // 获取EmbeddedSdk版本
    public final String getSdkVersion() {
        String cached_ver = null;

        Context context = this.context;
        cached_ver = this.cachedVersion;
        // Once set, the in-memory value wins. A null result from the SDK leaves it null, so the
        // next call tries the file and reflection again.
        if (cached_ver == null) {
            try {
                PackageManager pm = context.getPackageManager();
                PackageInfo pkg_info = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                // The version code of the APK file on disk is preferred, with the installed
                // package info as the fallback when the archive cannot be parsed.
                PackageInfo archive_info = pm.getPackageArchiveInfo(context.getApplicationInfo().sourceDir, 0);
                int version_code = archive_info != null ? archive_info.versionCode : pkg_info.versionCode;

                File cache_file = new File(context.getFilesDir(),
                        "EmbeddedSdkVer_" + version_code + "_" + pkg_info.lastUpdateTime);
                if (cache_file.exists() && cache_file.isFile() && cache_file.length() != 0L) {
                    cached_ver = FileUtils.readToString(cache_file.getAbsolutePath());
                    this.cachedVersion = cached_ver;
                } else {
                    Log.d("EmbeddedSdkProxy", "Need renew Embedded sdk version");
                    String ver_result = this.invokeGetVersion();
                    if (ver_result != null) {
                        File files_dir_file = context.getFilesDir();
                        String abs_path = files_dir_file.getAbsolutePath();
                        // Files selected by CacheNameFilter are deleted from the files directory
                        // before the new cache entry is written.
                        CacheNameFilter handler = new CacheNameFilter(16);
                        FileUtils.deleteFileWithChecker(abs_path, handler);
                        String cache_path = cache_file.getAbsolutePath();
                        JsViewHelpers.writeStringToFile(cache_path, ver_result);
                        this.cachedVersion = ver_result;
                    }
                }
            } catch (Exception ex) {
                // Any failure, including a missing package, is logged and leaves cachedVersion as
                // it was, and that value is returned.
                Log.e("EmbeddedSdkProxy", "Error: rebuildExpiredCache check failed,", ex);
            }

            cached_ver = this.cachedVersion;
        }

        return cached_ver;
    }

    // 反射获取sdk版本
    public final String invokeGetVersion() {
        String version_str = null;
        if (getVersionMethod != null) {
            try {
                // Static call: the receiver is null and the Context is the only argument; any
                // failure yields null.
                version_str = (String) getVersionMethod.invoke(null, context);
            } catch (Exception ex) {
                Log.e("EmbeddedSdkProxy", "Error:", ex);
            }
        }

        return version_str;
    }
}
