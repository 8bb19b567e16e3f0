package com.solvetra.jsview.common_tools;

import android.os.SystemClock;

import io.sentry.a4;
import io.sentry.android.core.SentryAndroidOptions;
import io.sentry.android.core.j0_2;
import io.sentry.android.core.w0;
import io.sentry.f2;
import io.sentry.k0_2;
import io.sentry.l0_2;
import io.sentry.l3;
import io.sentry.s1;
import io.sentry.x1;
import io.sentry.y0_2;
import io.sentry.y1;

import com.solvetra.jsview.JsViewCoreSyncer;
import com.pelravo.js_view_app.util.http.HttpHelper;

import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.concurrent.CountDownLatch;

public final class SentryCallbackHandler implements FileUtils.DeleteFilter, y1, y0_2, io.sentry.util.a_2, io.sentry.transport.f, f2, JsViewCoreSyncer.NameFilter {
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
    public void c(k0_2 target) {
        switch (this.mode) {
            case 1:
                x1 scope = (x1) target;
                scope.a = null;
                scope.d = null;
                scope.e = null;
                scope.f.clear();
                a4 breadcrumbs = scope.g;
                breadcrumbs.clear();
                Iterator<l0_2> it = scope.k.getScopeObservers().iterator();
                while (it.hasNext()) {
                    it.next().setBreadcrumbs(breadcrumbs);
                }
                scope.h.clear();
                scope.i.clear();
                scope.j.clear();
                scope.a();
                scope.q.clear();
                return;
            default:
                x1 scope2 = (x1) target;
                synchronized (scope2.o) {
                    HttpHelper httpHelper = new HttpHelper(2);
                    ((x1) target).r = httpHelper;
                    Object value = scope2.r.value;
                }
        }
    }

	@Override
    public void a(l3 sentryOptions) {
        SentryAndroidOptions options = (SentryAndroidOptions) sentryOptions;
        int i = w0.b;
    }

	@Override
    public void accept(Object obj) {
        switch (this.mode) {
            case 3:
                j0_2 hybridSdkMarker = (j0_2) obj;
                Charset charset = s1.i;
                hybridSdkMarker.c_3 = new CountDownLatch(1);
                hybridSdkMarker.a = false;
                hybridSdkMarker.b = false;
                return;
            case 9:
                ((io.sentry.hints.j_2) obj).d(false);
                return;
            case 10:
                ((io.sentry.hints.g_2) obj).e(true);
                return;
            case 11:
                ((io.sentry.hints.g_2) obj).e(true);
                return;
            case 12:
                ((io.sentry.hints.j_2) obj).d(false);
                return;
            default:
        }
	}

	@Override
	public Object b() {
		return null;
	}

	@Override
	public boolean accept2(String str) {
        return JsViewCoreSyncer.filterName(this.mode, str);
    }

	@Override
    public long j() {
        int i = io.sentry.android.core.a_2.p;
        return SystemClock.uptimeMillis();
    }
}
