package com.solvetra.jsview;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Plugin (core extension) types shared by JsViewPlugin and the code that registers creators.
 */
public interface JsViewPluginInterface {

    /** Makes the host object of one extension type when the core asks for it. */
    interface Creator {
        Object newInstance(Type type);
    }

    /**
     * One extension kind the host knows. Each Type records itself by value when constructed; the
     * code that calls JsViewPlugin.registerCreator defines the constants.
     */
    final class Type {
        private static final Map<Integer, Type> TYPES = new ConcurrentHashMap<Integer, Type>();

        public final int value;
        private final String name;

        public Type(int value, String name) {
            this.value = value;
            this.name = name;
            TYPES.put(value, this);
        }

        /** The Type made for this value, or null if none was made. */
        public static Type get(int value) {
            return TYPES.get(value);
        }

        /** The values of every Type made so far. */
        public static Set<Integer> sets() {
            return new HashSet<Integer>(TYPES.keySet());
        }

        @Override
        public String toString() {
            return name + "(" + value + ")";
        }
    }
}
