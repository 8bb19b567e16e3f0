/*
 * The Android host's part for the loader service under Robolectric (not project code): it does
 * what the system would do for a bound service in another process. It creates the real
 * LoaderService and hands its own onBind binder to bindService for the loader action, so the
 * SDK's client reaches the real service. It also gives the process a pid and the app a native
 * library folder, which Robolectric leaves unset.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;

import com.solvetra.jsview.loader.LoaderService;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;

public final class LoaderHost {
    public static final String ACTION = "qcode.service.enable_jsview";

    private LoaderHost() {
    }

    /** Makes the service and registers its binder; returns the service. */
    public static LoaderService install(Application app) {
        ShadowProcess.setPid(4242);
        File libs = new File(app.getFilesDir().getParentFile(), "native-libs");
        libs.mkdirs();
        app.getApplicationInfo().nativeLibraryDir = libs.getPath();
        Intent intent = new Intent(ACTION).setPackage(app.getPackageName());
        LoaderService service = Robolectric.buildService(LoaderService.class, intent).create().get();
        IBinder binder = service.onBind(intent);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, LoaderService.class), binder);
        return service;
    }
}
