package com.solvetra.tvvoicehelp;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * App side of the TV voice service: events arrive off the main thread and reach the listener on
 * the main thread (PendingTask kind 0).
 */
public class VoiceConnectClient {

    /** The voice service (another process). */
    public interface VoiceService {
        void registerCallback(VoiceCallback callback);

        void unregisterCallback(VoiceCallback callback);

        void setIntercept(int[] types);
    }

    /** One voice event: name = VoiceConnect.VOICE_EVENT_* code as text. */
    public interface VoiceCallback {
        void onVoiceEvent(String name, String data, String context, String callback);
    }

    public final Context context;
    public final VoiceService service;
    public VoiceCallback listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public final VoiceCallback mInternalVoiceCallback = new VoiceCallback() {
        @Override
        public void onVoiceEvent(String name, String data, String context, String callback) {
            mainHandler.post(new PendingTask(VoiceConnectClient.this, name, data, context, callback, 0));
        }
    };

    public VoiceConnectClient(Context context, VoiceService service) {
        this.context = context;
        this.service = service;
        service.registerCallback(mInternalVoiceCallback);
    }

    public void setListener(VoiceCallback listener) {
        this.listener = listener;
    }

    /** Event kinds (VoiceConnect.VOICE_INTERCEPT_*) the JS side takes over. */
    public void setIntercept(int[] types) {
        service.setIntercept(types);
    }

    public void release() {
        service.unregisterCallback(mInternalVoiceCallback);
        listener = null;
    }

    /** Main-thread half of mInternalVoiceCallback: hands the event to the listener. */
    public static void dispatch(VoiceConnectClient client, String name, String data, String context, String callback) {
        VoiceConnectClient.VoiceCallback listener = client.listener;
        if (listener != null) {
            listener.onVoiceEvent(name, data, context, callback);
        }
    }
}
