/*
 * Checks that VoiceConnectClient passes its intercept list to TvVoiceService and hands service
 * events to its listener later on the main looper. After release, events the service fires no
 * longer reach the listener.
 */
package com.solvetra.tvvoicehelp;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import android.os.Looper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import java.util.*;
import standin.TvVoiceService;

/** Voice events from the TV voice service (stand-in) reach the client's listener on the main thread. */
@RunWith(RobolectricTestRunner.class)
public class VoiceEventTest {
    @Test
    public void serviceEventsReachTheListenerOnTheMainThread() throws Exception {
        TvVoiceService service = new TvVoiceService();
        VoiceConnectClient client = new VoiceConnectClient(RuntimeEnvironment.getApplication(), service);
        List<String> heard = new ArrayList<>();
        // Each entry records the event's four values and whether the listener ran on the main
        // looper.
        client.setListener((name, data, context, callback) -> heard.add(name + "|" + data + "|" + context + "|" + callback
                + "|" + (Looper.myLooper() == Looper.getMainLooper())));
        client.setIntercept(new int[]{VoiceConnect.VOICE_INTERCEPT_ASR, VoiceConnect.VOICE_INTERCEPT_TTS});
        assertArrayEquals(new int[]{1, 3}, service.intercept);

        service.fire(VoiceConnect.VOICE_EVENT_ASR, "open the market", "ctx-1", "cb-1");
        service.fire(VoiceConnect.VOICE_EVENT_VOICE_KEY_DOWN, "", null, null);
        // fire only posts the delivery, so nothing arrives until the main looper is idled.
        assertTrue(heard.isEmpty()); // posted to the main thread
        shadowOf(Looper.getMainLooper()).idle();
        // Both events arrive in firing order; null context and callback come through as null.
        assertEquals("[1|open the market|ctx-1|cb-1|true, 7||null|null|true]", heard.toString());

        client.release();
        // release leaves the service with no callbacks, so the TTS-end event after it is never
        // heard.
        assertTrue(service.callbacks.isEmpty());
        service.fire(VoiceConnect.VOICE_EVENT_TTS_END, "", "", "");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, heard.size());
    }
}
