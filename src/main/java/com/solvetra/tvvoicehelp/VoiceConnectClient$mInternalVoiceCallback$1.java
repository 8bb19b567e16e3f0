package com.solvetra.tvvoicehelp;

/**
 * Main-thread half of VoiceConnectClient's internal callback (name kept as the code uses it).
 */
public final class VoiceConnectClient$mInternalVoiceCallback$1 {
    private VoiceConnectClient$mInternalVoiceCallback$1() {
    }

    public static void dispatch(VoiceConnectClient client, String name, String data, String context, String callback) {
        VoiceConnectClient.VoiceCallback listener = client.listener;
        if (listener != null) {
            listener.onVoiceEvent(name, data, context, callback);
        }
    }
}
