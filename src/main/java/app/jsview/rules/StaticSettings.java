package app.jsview.rules;

import android.util.SparseArray;

/** The core's static setting class (JsViewStaticSetting) and one cached invoker per method index. */
public final class StaticSettings {
    public Class<?> settingClass;
    private final SparseArray<StaticMethodInvoker> invokers = new SparseArray<>();

    public synchronized StaticMethodInvoker getInvoker(int index) {
        StaticMethodInvoker invoker = invokers.get(index);
        if (invoker == null) {
            invoker = new StaticMethodInvoker(this);
            invokers.put(index, invoker);
        }
        return invoker;
    }
}
