package app.jsview.rules;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.solvetra.jsview.JsView;
import com.solvetra.jsview.core.JsViewCore;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.AuthorityServer;
import standin.BiEndpoint;

/** Set-up shared by the authority and BI tests: the two stand-ins, a loaded core and attached views. */
public abstract class AuthorityRig {
    /**
     * Static, so revisions keep rising across the tests in one JVM: loads give 300_a, then 301_a,
     * and so on, each with its own folder.
     */
    static int nextRev = 300;
    Application app;
    Activity activity;
    AuthorityServer authority;
    BiEndpoint bi;

    @Before
    public void startStandIns() throws Exception {
        app = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        authority = new AuthorityServer();
        bi = new BiEndpoint();
        JsView.changeCoreUpdateUrl(authority.url() + "/no-core-server");
        JsView.changeAuthorityServer(authority.url());
        JsView.setBiServer(bi.url());
    }

    @After
    public void stopStandIns() {
        authority.stop();
        bi.stop();
    }

    String loadCore() {
        // For example, the first call in a run gives "300_a" and paths under files/given/300_a.
        String rev = (nextRev++) + "_a";
        File root = new File(app.getFilesDir(), "given/" + rev);
        JsView.specificJsViewCoreInfo(rev, null, new File(root, "odex").getPath(),
                new File(root, "forge").getPath(), new File(root, "v8").getPath(), new File(root, "js").getPath());
        JsView.requestSdk(app, rev, 0, null);
        // Idling runs whatever requestSdk posted to the main thread before the revision is handed
        // back.
        shadowOf(Looper.getMainLooper()).idle();
        return rev;
    }

    JsView attach(String rev) {
        JsView view = new JsView(activity, rev, null);
        ((FrameLayout) activity.findViewById(android.R.id.content)).addView(view);
        shadowOf(Looper.getMainLooper()).idle();
        return view;
    }

    static JsViewCore core(JsView view) {
        // Takes the core to be the view's first child; the cast throws if it is not.
        return (JsViewCore) view.getChildAt(0);
    }

    /** Idles the main looper (and lets worker threads run) until the condition holds, 10 s at most. */
    static void await(BooleanSupplier done) throws InterruptedException {
        // 200 rounds give 100 s of looper time (500 ms each) but only about 10 s of real time (50
        // ms sleeps).
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(50);
        }
        // Asserting after the loop turns a timeout into a failure instead of a silent pass.
        assertTrue(done.getAsBoolean());
    }

    /** Lets the first attached view's check come (36 s later) and waits until the server had it. */
    void runCheck(int requests) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(36));
        await(() -> authority.bodies.size() >= requests);
        // Once the server has the request, the sleep and idle let the reply thread post its result
        // and run it on the main thread.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String noticeOn(JsView view) {
        // Only the core as child means no notice is shown.
        if (view.getChildCount() < 2) {
            return null;
        }
        // The notice overlay is the last child, and its text view is the overlay's first child.
        FrameLayout overlay = (FrameLayout) view.getChildAt(view.getChildCount() - 1);
        return ((TextView) overlay.getChildAt(0)).getText().toString();
    }
}
