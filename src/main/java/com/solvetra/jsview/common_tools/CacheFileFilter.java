/*
 * Filters directory entries through LocalCoreDirs, with the check fixed at construction: kind 0
 * accepts revision entries, and any other kind accepts app-version markers.
 */
package com.solvetra.jsview.common_tools;

import java.io.File;
import java.io.FilenameFilter;
import java.nio.charset.Charset;

public final class CacheFileFilter implements FilenameFilter {
    public final int kind;

    public CacheFileFilter(int kind) {
        this.kind = kind;
    }

    @Override
    public final boolean accept(File dir, String name) {
        switch (this.kind) {
            case 0:
                return LocalCoreDirs.isRevisionEntry(dir, name);
            default:
                return LocalCoreDirs.isAppVerMarker(dir, name);
        }
    }
}
