package com.solvetra.jsview.common_tools;

import android.os.SystemClock;

import com.solvetra.jsview.JsViewCoreSyncer;

import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.concurrent.CountDownLatch;

public final class SentryCallbackHandler implements FileUtils.DeleteFilter, JsViewCoreSyncer.NameFilter {
    public final int mode;

    public SentryCallbackHandler(int i) {
        this.mode = i;
    }

	@Override
    public boolean filterFile(String path) {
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
