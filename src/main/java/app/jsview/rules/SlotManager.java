/*
 * Keeps a registry of CoreSlot objects keyed by strings that begin with a positive integer,
 * guarded by one lock. The first slot created becomes the default. Two static entry points, marked
 * for reflective calls, queue a job until a given slot is ready, or until the default slot of
 * JsViewRuntime.slotManager is ready. getRunOnViewReadyMethod resolves the first entry point by
 * reflection and caches the Method.
 */
package app.jsview.rules;

import android.os.Handler;
import android.util.Log;

import app.jsview.rules.JsViewRuntime;

import com.solvetra.jsview.CalledByReflect;
import com.solvetra.jsview.CoreSlot;

import java.lang.reflect.Method;
import java.util.HashMap;

public final class SlotManager {
    /**
     * Guards slots and the first assignment of defaultSlot in createSlot.
     */
    public final Object lock = new Object();
    public final HashMap slots = new HashMap();
    public String antVersion = null;
    public Method runOnViewReadyMethod = null;
    public Handler handler = null;
    public CoreSlot defaultSlot = null;

    @CalledByReflect
    public static void staticRunOnViewReady(Object slot_obj, Runnable job) {
        CoreSlot slot = (CoreSlot) slot_obj;
        slot.whenReady(job);
    }

    @CalledByReflect
    public static void staticNoTargetOnViewReady(Runnable job) {
        // Requires at least one slot to have been created on the global manager, because
        // defaultSlot is null until then.
        JsViewRuntime.slotManager.defaultSlot.whenReady(job);
    }

    /**
     * The part before the first underscore, or the whole key, must parse to a positive int.
     * Example: "12_main" gives 12 and succeeds, "0_x" gives 0 and returns null, and "main" throws
     * NumberFormatException and returns null.
     */
    public final CoreSlot createSlot(String key) {
        boolean valid = false;

        try {
            int version_int = 0;
            String match_str;
            if (key.contains("_")) {
                int end = key.indexOf("_");
                match_str = key.substring(0, end);
            } else {
                match_str = key;
            }

            version_int = Integer.parseInt(match_str);
            if (version_int > 0) {
                valid = true;
            } else {
                Log.e("SlotManager", "failed to get version int with " + key);
            }
        } catch (Exception ex) {
            Log.e("SlotManager", "format error with " + key, ex);
        }

        if (!valid) {
            return null;
        }

        synchronized (this.lock) {
            // A duplicate key returns null and leaves the existing slot in place.
            if (this.slots.containsKey(key)) {
                Log.e("SlotManager", "Error: duplicated createSlot");
                return null;
            } else {
                CoreSlot slot_item = new CoreSlot(key, this, this.handler);
                this.slots.put(key, slot_item);
                // Only the first successful creation sets the default; later slots never replace
                // it.
                if (this.defaultSlot == null) {
                    this.defaultSlot = slot_item;
                }
                return slot_item;
            }
        }
    }

    public final CoreSlot getSlot(String key) {
        CoreSlot slot;
        synchronized (this.lock) {
            slot = (CoreSlot) this.slots.get(key);
        }
        return slot;
    }

    public final boolean hasSlot(String key) {
        boolean has;
        synchronized (this.lock) {
            has = this.slots.containsKey(key);
        }
        return has;
    }

    public final Method getRunOnViewReadyMethod() {
        Method result_Method = this.runOnViewReadyMethod;
        // The lookup runs only while the field is null. A failed lookup leaves it null and returns
        // null, so the next call tries again.
        if (this.runOnViewReadyMethod == null) {
            try {
                Method method_alert;
                this.runOnViewReadyMethod = method_alert
                        = SlotManager.class.getDeclaredMethod("staticRunOnViewReady",
                        Object.class, Runnable.class);
                method_alert.setAccessible(true);
                result_Method = this.runOnViewReadyMethod;
            } catch (NoSuchMethodException ex) {
                Log.e("SlotManager", "Error:", ex);
            }
        }

        return result_Method;
    }
}
