package com.solvetra.jsview.loader.intf;

import android.os.Bundle;

/** Packs IPC call arguments into a Bundle: argument i is stored under the key "i" by its type. */
public final class ParamsBuilder {
    private ParamsBuilder() {
    }

    public static Bundle build(Object... args) {
        Bundle bundle = new Bundle();
        for (int i = 0; i < args.length; i++) {
            String key = String.valueOf(i);
            Object arg = args[i];
            if (arg instanceof Integer) {
                bundle.putInt(key, (Integer) arg);
            } else if (arg instanceof Float) {
                bundle.putFloat(key, (Float) arg);
            } else if (arg == null || arg instanceof String) {
                bundle.putString(key, (String) arg);
            } else {
                throw new IllegalArgumentException("unsupported param type at " + i + ": " + arg.getClass());
            }
        }
        return bundle;
    }
}
