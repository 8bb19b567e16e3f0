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
        int i = kind;
        Context context = this.context;
        switch (i) {
            case 0:
                LocalCoreDirs.c(context);
                return;
            default:
                LocalJscEngineDirs.b(context);
        }
    }

	@Override
	public final boolean hasVersion(Context context, String version) {
        int i = this.kind;
        Context context2 = this.context;
        switch (i) {
            case 1:
                return LocalCoreDirs.d(context2, context, version);
            default:
                return LocalJscEngineDirs.a(context2, context, version);
        }
    }
}
