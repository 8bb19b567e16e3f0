/*
 * Builds the shared setup for bridge tests: a Robolectric activity holding a JSViewParent, a core
 * revision registered from local directories, a polling helper that drives the main looper, and a
 * recorder whose promises log how they settle. The constructor must run before open, because open
 * relies on the registered revision and the attached parent.
 */
package com.pelravo.js_view_app.bridge;
import static org.robolectric.Shadows.shadowOf;
import android.app.*;
import android.os.Looper;
import com.pelravo.js_view_app.MiniApp;
import com.pelravo.js_view_app.bean.MiniAppParams;
import com.pelravo.js_view_app.view.*;
import com.solvetra.jsview.*;
import com.solvetra.jsview.core.JsViewCore;
import org.robolectric.*;
import java.net.*;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** Bridge tests' setup: a given core, a JSViewParent, promises that record. */
public final class BridgeRig {
    public final Application app = RuntimeEnvironment.getApplication();
    public final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    public final JSViewParent parent = new JSViewParent(activity);
    public final String rev;

    public BridgeRig(String rev) throws Exception {
        String closed;
        // Binds a free loopback port and closes it at once, so update and authority requests go to
        // an address with no listener.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) { closed = "http://127.0.0.1:" + s.getLocalPort(); }
        JsView.changeCoreUpdateUrl(closed);
        JsView.changeAuthorityServer(closed);
        JsView.setBiServer(null);
        this.rev = rev;
        String root = app.getFilesDir() + "/given/" + rev + "/";
        // Points the revision at four directories under files/given/<rev>/, and requestSdk then
        // asks for that revision with no callback.
        JsView.specificJsViewCoreInfo(rev, null, root + "odex", root + "forge", root + "v8", root + "js");
        JsView.requestSdk(app, rev, 0, null);
        activity.setContentView(parent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    public JSViewItem open(String url, JSViewItem.ItemLoadListener l) throws Exception {
        MiniAppParams p = new MiniAppParams();
        p.setUrl(url);
        p.setCoreVersionRange(rev);
        JSViewItem item = parent.getRootItem();
        item.mItemLoadListener = l;
        parent.openMiniApp(p);
        until(() -> item.getMiniApp() != null && item.getMiniApp().getState() == MiniApp.STATE_LOADED);
        return item;
    }

    public static JsViewCore core(JSViewItem item) {
        return (JsViewCore) item.getJsView().getChildAt(0);
    }

    public static void until(BooleanSupplier cond) throws InterruptedException {
        // Runs at most 200 rounds of 50 ms main-looper time plus a 10 ms real sleep. On timeout it
        // just returns, so callers assert afterwards.
        for (int i = 0; i < 200 && !cond.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }

    public static final class Rec {
        public final List<String> settled = new CopyOnWriteArrayList<>();

        public void settle(boolean isReject, String value) {
            settled.add((isReject ? "reject " : "resolve ") + value);
        }

        public JsPromise promise() throws Exception {
            // JsPromise calls settle through reflection, so its signature must stay (boolean,
            // String). Tests compare the recorded "resolve x" or "reject x" strings.
            return new JsPromise(this, Rec.class.getMethod("settle", boolean.class, String.class));
        }
    }
}
