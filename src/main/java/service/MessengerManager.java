package service;

import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The registered clients of the loader service: client name -> the client's Messenger.
 */
public final class MessengerManager {
    public final HashMap<String, Messenger> messengers = new HashMap<>();

    public MessengerManager() {
    }

    // Sends the event to every registered client: what = 1, data {"id": event, "data": details}.
    public void sendEvent(Bundle details, String event) {
        ArrayList<Messenger> targets = new ArrayList<>(messengers.values());
        for (Messenger messenger : targets) {
            Bundle data = new Bundle();
            data.putString("id", event);
            data.putBundle("data", details);
            Message message = Message.obtain();
            message.what = 1;
            message.setData(data);
            try {
                messenger.send(message);
            } catch (RemoteException e) {
                Log.e("MessengerManager", "Lost connection warning:", e);
            }
        }
    }
}
