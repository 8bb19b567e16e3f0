package asyncapi;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import service.MessengerManager;

/**
 * Runs the loader's async commands (ItemTask kind 1) and posts their acks (PendingTask) on the
 * main looper through the client messengers.
 */
public final class AsyncApiManager {
    public final Context context;
    public final Handler handler;
    public final MessengerManager messengerManager;

    public AsyncApiManager(Context context, MessengerManager messengerManager) {
        this.context = context;
        this.messengerManager = messengerManager;
        this.handler = new Handler(Looper.getMainLooper());
    }
}
