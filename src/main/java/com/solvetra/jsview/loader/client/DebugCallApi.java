package com.solvetra.jsview.loader.client;

import android.os.Bundle;
import android.util.Log;

/**
 * Hands loader events on to a debug caller. The only channel to it is logcat: the first name is
 * the tag, the second names the caller.
 */
public final class DebugCallApi {
    private DebugCallApi() {
    }

    public static void dispatchEvent(String tag, String caller, String event, Bundle details) {
        Log.d(tag, "[" + caller + "] event=" + event + " details=" + details);
    }
}
