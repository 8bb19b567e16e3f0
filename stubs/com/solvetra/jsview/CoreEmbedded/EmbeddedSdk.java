/*
 * Stand-in for the embedded core ("jsview.core-embedded" AAR), which can't be had here: the class
 * that EmbeddedSdkProxy finds by name. It embeds no core unless a run gives it one with
 * embed(version, v8Revision); then getVersion answers that version and extractSdk writes it to the
 * app's core cache in the layout the SDK reads (dex, odex, forge, js beside dex, v8 linked to the
 * JS-engine cache), with the engine stand-in as its classes.
 */
package com.solvetra.jsview.CoreEmbedded;

import android.content.Context;

import com.solvetra.jsview.common_tools.LocalCoreDirs;
import com.solvetra.jsview.common_tools.LocalJscEngineDirs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public final class EmbeddedSdk {
    private static String version;
    private static int v8Revision;

    private EmbeddedSdk() {
    }

    /** What the run embeds; a null version embeds none. */
    public static void embed(String coreVersion, int v8Rev) {
        version = coreVersion;
        v8Revision = v8Rev;
    }

    public static String getVersion(Context context) {
        return version;
    }

    public static void extractSdk(Context context, String coreRoot, String jscRoot) throws IOException {
        String v = version;
        if (v == null) {
            return;
        }
        File core = new File(new File(context.getFilesDir(), coreRoot), v);
        write(new File(core, "dex/jsviewcore.dex"), "dex " + v);
        new File(core, "odex").mkdirs();
        write(new File(core, "forge/libforge.so"), "forge " + v);
        write(new File(core, "js/jsviewcore/jsviewcore.js"), "js " + v);
        String v8 = String.valueOf(v8Revision);
        File libs = new File(new File(new File(context.getFilesDir(), jscRoot), v8), "libs");
        write(new File(libs, "libv8." + v8 + ".so"), "v8 " + v8);
        LocalJscEngineDirs jsc = new LocalJscEngineDirs(context, v8);
        jsc.createDoneFile(false);
        LocalCoreDirs dirs = new LocalCoreDirs(context, v);
        dirs.linkV8CacheDir(jsc);
        dirs.createDoneFile(false);
    }

    private static void write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }
}
