/*
 * Stand-in for the engine's extension registry (part of the downloaded core): it takes the
 * project's extension factory and supports every type the host knows.
 */
package com.solvetra.jsi.JSIPlugin;

import java.lang.reflect.Method;
import java.util.LinkedHashSet;
import java.util.Set;

public final class JSIPlugin {
    private static Method factory;
    private static Set<Integer> enabled;

    public static Set<Integer> syncSupportedExtensions(Method newExtension, Set<Integer> known, Set<Integer> shared) {
        factory = newExtension;
        enabled = shared;
        return new LinkedHashSet<>(known);
    }

    /** Asks the project for an extension of an enabled type, as the core does when a page needs one. */
    public static Object newExtension(int type) throws Exception {
        if (factory == null || !enabled.contains(type)) {
            return null;
        }
        return factory.invoke(null, type);
    }
}
