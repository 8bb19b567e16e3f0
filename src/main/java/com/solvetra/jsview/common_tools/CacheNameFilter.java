/*
 * Matches cache entry names by prefix for deletion, and library names by revision, both selected
 * by one mode.
 */
package com.solvetra.jsview.common_tools;

import com.solvetra.jsview.JsViewCoreSyncer;

public final class CacheNameFilter implements FileUtils.DeleteFilter, JsViewCoreSyncer.NameFilter {
    public final int mode;

    public CacheNameFilter(int mode) {
        this.mode = mode;
    }

	@Override
    public boolean filterFile(String path) {
        // Mode 0 matches AppVer_ names; every other mode matches EmbeddedSdkVer_.
        switch (this.mode) {
            case 0:
                return path.startsWith("AppVer_");
            default:
                return path.startsWith("EmbeddedSdkVer_");
        }
    }

	@Override
	public boolean accept(String str) {
        return JsViewCoreSyncer.isLibForRevision(this.mode, str);
    }

}
