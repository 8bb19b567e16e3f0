/*
 * Serves as both the folder-clean and the version-check callback of LocalSdkCacheDirs, sending
 * each call to LocalCoreDirs or LocalJscEngineDirs according to kind.
 */
package com.solvetra.jsview.common_tools;

import android.content.Context;

public final class VersionedCacheCleaner implements
		LocalSdkCacheDirs.FolderClean, LocalSdkCacheDirs.VersionValidChecker {
	public final Context context;
    public final int kind;

    public VersionedCacheCleaner(Context context, int kind) {
        this.kind = kind;
        this.context = context;
    }

	@Override
	public final void doClean() {
        // Kind 0 removes core revisions, and any other kind removes JSC engine revisions.
        switch (kind) {
            case 0:
                LocalCoreDirs.removeAllRevisions(context);
                return;
            default:
                LocalJscEngineDirs.removeAllRevisions(context);
        }
    }

	@Override
	public final boolean hasVersion(Context context, String version) {
        // Here kind 1 selects LocalCoreDirs and every other kind selects LocalJscEngineDirs; the
        // stored context is passed first, then the caller's.
        switch (kind) {
            case 1:
                return LocalCoreDirs.hasVersion(this.context, context, version);
            default:
                return LocalJscEngineDirs.hasVersion(this.context, context, version);
        }
    }
}
