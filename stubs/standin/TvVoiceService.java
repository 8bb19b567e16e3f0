/*
 * Stand-in for the TV voice service behind VoiceConnectClient (PendingTask kind 0), another process
 * on a TV, which can't be had here. It keeps the registered callbacks and the intercept list in
 * process, and fire() delivers one event on a thread of its own, as the service does: name = the
 * decimal VoiceConnect.VOICE_EVENT_* code, data = the payload text (for ASR the recognised text),
 * context and callback passed through unchanged.
 */
package standin;

import com.solvetra.tvvoicehelp.VoiceConnectClient;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class TvVoiceService implements VoiceConnectClient.VoiceService {
    public final List<VoiceConnectClient.VoiceCallback> callbacks = new CopyOnWriteArrayList<>();
    public volatile int[] intercept = new int[0];

    @Override
    public void registerCallback(VoiceConnectClient.VoiceCallback callback) {
        callbacks.add(callback);
    }

    @Override
    public void unregisterCallback(VoiceConnectClient.VoiceCallback callback) {
        callbacks.remove(callback);
    }

    @Override
    public void setIntercept(int[] types) {
        intercept = types == null ? new int[0] : types.clone();
    }

    /** Delivers one event to every registered callback on a service thread; returns when delivered. */
    public void fire(int eventCode, String data, String context, String callback) throws InterruptedException {
        Thread t = new Thread(() -> {
            for (VoiceConnectClient.VoiceCallback cb : callbacks) {
                cb.onVoiceEvent(Integer.toString(eventCode), data, context, callback);
            }
        }, "tv-voice-service");
        t.start();
        t.join(5000);
    }
}
