package app.jsview.rules;

import android.util.Log;

import java.lang.reflect.Method;

/** Calls one static method of StaticSettings.settingClass, resolved by name and types on first use. */
public final class StaticMethodInvoker {
    public Method method;
    public String methodName;
    public Class[] paramTypes;
    private final StaticSettings owner;

    StaticMethodInvoker(StaticSettings owner) {
        this.owner = owner;
    }

    /** Errors are logged, never thrown. */
    public void invoke(Object[] args) {
        try {
            if (method == null) {
                method = owner.settingClass.getMethod(methodName, paramTypes);
            }
            method.invoke(null, args);
        } catch (Exception e) {
            Log.e("StaticMethodInvoker", "invoke " + methodName + " failed", e);
        }
    }
}
