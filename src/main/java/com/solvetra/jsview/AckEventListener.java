/*
 * Delivers events from the JS core to a Java callback. Each listener registers itself with a
 * JsViewCoreProxy under a type, subtype and name, and the core calls back through a reflected
 * method.
 */
package com.solvetra.jsview;

import android.os.Bundle;
import android.util.Log;

import java.lang.reflect.Method;

/**
 * 事件监听器, 用于接收从 JS core 接收到的事件.
 */
public class AckEventListener {
    public int eventType;
    public int eventSubtype;
    public String eventName;
    public AckEventCallback callback;
    public JsViewCoreProxy hub;
    public static Method eventMethod = null;
    /**
     * Registration runs last, after every field is set; recycle later removes the listener using
     * these same key fields.
     */
    public AckEventListener(JsViewCoreProxy h, int type, int subtype, String name, AckEventCallback c) {
        hub = h;
        callback = c;
        eventType = type;
        eventSubtype = subtype;
        eventName = name;
        h.addAckEventListener(type, subtype, name, this, getEventMethod());
    }
    // 通过反射取得 onEventFromCore, 供 core 回调
    public static Method getEventMethod() {
        // Cached in a static field shared by all instances; if lookup fails, null stays cached and
        // is returned, so each later call retries.
        if (eventMethod == null) {
            try {
                eventMethod = AckEventListener.class.getDeclaredMethod("onEventFromCore", Bundle.class);
                eventMethod.setAccessible(true);
            } catch (NoSuchMethodException e) {
                Log.e("EventListener", "Error: failed get method, may cause by minify");
            }
        }
        return eventMethod;
    }
    /**
     * Called by the core through the reflected Method; with a null callback the event is dropped.
     */
    public void onEventFromCore(Bundle msg) {
        if (callback != null)
            callback.onEvent(msg);
    }
    public void recycle() {
        hub.removeAckEventListener(eventType, eventSubtype, eventName, this);
    }

    public static interface AckEventCallback {
        public void onEvent(Bundle msg);
    }
}
