/*
 * Registers factories for extension types and links them to a core library loaded through a
 * supplied class loader, using reflection. initial hands the core a Method for newExtension
 * together with the known type values and the enabled-type set, and stores the type values the
 * core returns as supported. The core can then call newExtension with a type value to get an
 * instance from the registered Creator.
 */
package com.solvetra.jsview;

import android.util.Log;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class JsViewPlugin implements JsViewPluginInterface {
    private static final String TAG = "JsViewPlugin";
    private static final String JSVIEW_CORE_EXTENSION_CLASS_NAME = "com.solvetra.jsi.JSIPlugin.JSIPlugin";

    /**
     * Keyed by the int value of a Type; a later registration for the same type replaces the
     * earlier handler.
     */
    private static HashMap<Integer, Creator> creatorMethodMap = new HashMap<Integer, Creator>();
    /**
     * Null means initial has not succeeded, and registerCreator then accepts every type.
     */
    private static Set<Integer> coreSupportedTypes = null;
    private static Set<Integer> sharedEnabledTypes = new HashSet<Integer>();

    private static Object newExtension(int type) {
        final Creator handler = creatorMethodMap.get(type);
        if (handler == null) {
            return null;
        }
        return handler.newInstance(Type.get(type));
    }

    public static void initial(ClassLoader cls) {
        // Auto detect plugin supported.
        try {
            Class<?> jsvcoreClass = cls.loadClass(JSVIEW_CORE_EXTENSION_CLASS_NAME);
            Method snc = jsvcoreClass.getDeclaredMethod("syncSupportedExtensions", Method.class, Set.class, Set.class);
            Method ne  = JsViewPlugin.class.getDeclaredMethod("newExtension", int.class);
            snc.setAccessible(true);
            ne.setAccessible(true);
            // The core receives sharedEnabledTypes as an argument, and the set it returns is
            // merged into coreSupportedTypes.
            Set<Integer> ret = (Set<Integer>)snc.invoke(null, ne, Type.sets(), sharedEnabledTypes);
            if (coreSupportedTypes == null) {
                coreSupportedTypes = new HashSet<Integer>();
            }
            for (int e : ret) {
                coreSupportedTypes.add(e);
            }
        } catch (Exception e) {
            Log.d(TAG, "JsView core is not support plugin.", e);
        }
    }

    public static boolean registerCreator(Type type, Creator handler) {
        sharedEnabledTypes.add(type.value);

        creatorMethodMap.put(type.value, handler);
        // The handler stays registered even when false is returned.
        if (coreSupportedTypes != null && !coreSupportedTypes.contains(type.value)) {
            Log.w(TAG, "JsView: Not supported extension `" + type + "` in JsViewCore.");
            return false;
        }
        return true;
    }

    private JsViewPlugin() {}
}
