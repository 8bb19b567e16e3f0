/*
 * After launch, sends down and up for DPAD_CENTER and BACK, then drives the lifecycle through
 * pause, resume, pause, stop and destroy, and checks the order of the engine view's recorded
 * calls.
 */
package com.pelravo.chmarket;

import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import com.solvetra.jsview.core.JsViewCore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Keys and the activity's lifecycle reach the mini app's view. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityKeysTest extends AppRig {
    @Test
    public void keysAndLifecycleReachTheView() throws Exception {
        MainActivity activity = launch();
        until(() -> engine(appUrl) != null);
        JsViewCore core = engine(appUrl);

        for (int code : new int[] {KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_BACK}) {
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        }
        // The activity is destroyed here, so AppRig's teardown sees isDestroyed and skips its own.
        controller.pause().resume().pause().stop().destroy();

        String calls = core.calls.toString();
        // 23 and 4 are the key codes of DPAD_CENTER and BACK; each key appears for its down and
        // its up, in the order sent.
        assertTrue(calls, calls.contains("dispatchKeyEvent 23, dispatchKeyEvent 23, dispatchKeyEvent 4, dispatchKeyEvent 4"));
        // The pattern fixes only the order: lifecycle events as driven, with closeView after the
        // stop.
        assertTrue(calls, calls.matches(".*emitEvent onPause.*emitEvent onResume.*emitEvent onPause.*emitEvent onStop.*closeView.*"));
    }
}
