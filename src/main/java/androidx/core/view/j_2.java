package androidx.core.view;

import android.content.Context;
import android.content.Intent;

/**
 * Start helpers for API 26 and later.
 */
public final class j_2 {
    private j_2() {
    }

    // Starts the service as a foreground service (the service then calls startForeground).
    public static void g(Context context, Intent intent) {
        context.startForegroundService(intent);
    }
}
