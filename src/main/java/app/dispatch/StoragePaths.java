package app.dispatch;

import android.content.Context;

import java.io.File;

/** Where plugins are stored: <basePath><appPkg>/plugins_dir/... */
public final class StoragePaths {
    /** Ends with a separator; <basePath><appPkg> is the app's data dir. */
    public static String basePath;

    private StoragePaths() {
    }

    public static synchronized void init(Context context) {
        if (basePath == null) {
            File dataDir = new File(context.getApplicationInfo().dataDir);
            File parent = dataDir.getParentFile();
            basePath = (parent != null ? parent.getAbsolutePath() : dataDir.getAbsolutePath()) + File.separator;
        }
    }
}
