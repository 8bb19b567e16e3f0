/*
 * The program's start under Robolectric, its host here (not project code): it does the host's
 * part and no more. It starts the stand-ins (update server, engine, mini-app host, authority
 * server, BI endpoint), points the project's own settings at them, launches the real
 * com.pelravo.chmarket.MainActivity, lets its main looper run, then prints what the screen shows
 * (view tree, the url the engine stand-in loaded, overlay text) and saves a screenshot PNG.
 * Run by the README's start command (mvn ... -Dtest=Start); the normal test run skips it.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelravo.chmarket.BuildConfig;
import com.pelravo.chmarket.MainActivity;
import com.pelravo.js_view_app.JSViewApp;
import com.solvetra.jsview.JsView;
import com.solvetra.jsview.core.JsViewCore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
public class Start {
    public static final String APP_ID = "APPID_hmxmb_sf_514";
    public static final String KEY = "start-localization-key";
    static final java.util.List<String> LOG_TAGS = java.util.Arrays.asList("MainActivity", "JSViewItem", "Athy");

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // update server: the core the start app asks for
        CoreUpdateServer cores = new CoreUpdateServer();
        cores.addCore("1234_release_build", 77, bytes("dex 1234"), bytes("forge 1234"), bytes("js 1234"));
        // mini-app host: the start app's files
        MiniAppHost host = new MiniAppHost();
        String appUrl = host.publish(APP_ID, "1.0.0", "1234", KEY,
                "index.html", "<html><body>Market home</body></html>", "main.js", "console.log('market');");
        // authority (licence) server: always refuses; BI endpoint: keeps the reports
        AuthorityServer authority = new AuthorityServer();
        BiEndpoint bi = new BiEndpoint();
        // the project's settings
        LoaderHost.install(app);
        JsView.setExternalClassLoader(app.getClassLoader());
        JsView.changeCoreUpdateUrl(cores.updateUrl());
        JsView.changeAuthorityServer(authority.url());
        JsView.setBiServer(bi.url());
        JSViewApp.getInstance().putConfig("jsvappid." + APP_ID, appUrl);
        JSViewApp.getInstance().putConfig("localizationKey", KEY);

        System.out.println("START " + BuildConfig.DEFAULT_MINIAPP_URL + " -> " + appUrl);
        // a TV has no touch screen: its windows are not in touch mode
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        activity.getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true); // the window is shown
        until(() -> loaded(appUrl), 400);
        // the licence check starts 36 s after the first view is attached: let that time pass, then
        // give the check and its overlay time to come
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(37));
        until(() -> !authority.bodies.isEmpty(), 100);
        until(() -> false, 20);

        View root = activity.getWindow().getDecorView();
        System.out.println("SCREEN view tree:");
        dump(root, "  ");
        for (JsViewCore core : JsViewCore.views) {
            System.out.println("ENGINE view " + Integer.toHexString(System.identityHashCode(core))
                    + " url=" + core.url + " appUrl=" + core.appUrl + " authority=" + core.authority);
            System.out.println("ENGINE calls " + core.calls);
        }
        for (org.robolectric.shadows.ShadowLog.LogItem item : org.robolectric.shadows.ShadowLog.getLogs()) {
            if (item.type >= android.util.Log.INFO || LOG_TAGS.contains(item.tag)) {
                System.out.println("LOG " + item.tag + ": " + item.msg + (item.throwable != null ? " (" + item.throwable + ")" : ""));
            }
        }
        System.out.println("UPDATE SERVER requests " + cores.requests);
        System.out.println("MINI-APP HOST requests " + host.requests);
        System.out.println("AUTHORITY SERVER checks " + authority.bodies.size() + " (all refused)");
        System.out.println("BI ENDPOINT reports " + bi.reports);
        File png = new File(System.getProperty("start.png", "target/start-screen.png")).getAbsoluteFile();
        png.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("SCREENSHOT " + png + " " + root.getWidth() + "x" + root.getHeight());
        cores.stop();
        host.stop();
        authority.stop();
        bi.stop();
    }

    private static boolean loaded(String appUrl) {
        for (JsViewCore core : JsViewCore.views) {
            if (appUrl.equals(core.appUrl) || appUrl.equals(core.url)) {
                return true;
            }
        }
        return false;
    }

    /** Idles the main looper (the SDK's threads work meanwhile) until cond holds, at most n rounds. */
    static void until(java.util.function.BooleanSupplier cond, int n) throws InterruptedException {
        for (int i = 0; i < n && !cond.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(25);
        }
    }

    private static void dump(View v, String indent) {
        StringBuilder line = new StringBuilder(indent).append(v.getClass().getName())
                .append(" [").append(v.getLeft()).append(',').append(v.getTop()).append(' ')
                .append(v.getWidth()).append('x').append(v.getHeight()).append(']');
        if (v.getVisibility() != View.VISIBLE) {
            line.append(v.getVisibility() == View.GONE ? " gone" : " invisible");
        }
        if (v.isFocused()) {
            line.append(" focused");
        }
        if (v instanceof TextView) {
            line.append(" text=\"").append(((TextView) v).getText()).append('"');
        }
        if (v instanceof JsView) {
            line.append(" appUrl=").append(((JsView) v).getAppUrl()).append(" engineUrl=").append(((JsView) v).getEngineUrl());
        }
        System.out.println(line);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                dump(g.getChildAt(i), indent + "  ");
            }
        }
    }

    private static byte[] bytes(String s) {
        return s.getBytes(java.nio.charset.StandardCharsets.UTF_8);
    }
}
