/*
 * On a received broadcast, finds the installed services that answer the
 * qcode.service.enable_jsview action and starts one of them by explicit package. A single match is
 * used as is. Among several matches, the loader package wins and the app's own package is the
 * fallback. Before Android O the service is started with a plain start; from O on it is started as
 * a foreground service.
 */
package com.solvetra.jsview.loader;

import util.StringUtils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.util.Log;

import java.util.List;

public class BootCompleteReceiver extends BroadcastReceiver {
	private static final String TAG = "BootCompleteReceiver";

	@Override
	public final void onReceive(Context context, Intent intent) {
		Log.d(TAG, "receive boot completed.");
		Intent startServiceIntent = new Intent("qcode.service.enable_jsview");
		PackageManager pm = context.getPackageManager();
		List<ResolveInfo> list = pm.queryIntentServices(startServiceIntent, 0);
		ServiceInfo serviceInfo = null;
		String packageName = null;
		if (list.size() == 1) {
			serviceInfo = list.get(0).serviceInfo;
		} else {
			// prefer the loader package, otherwise fall back to our own package
			for (ResolveInfo resolveInfo : list) {
				// A loader match replaces any earlier pick, so it wins whatever the list order; an
				// own-package match is taken only while nothing is chosen yet.
				if (resolveInfo.serviceInfo.packageName
						.equals("com.solvetra.jsview.loader")) {
					serviceInfo = resolveInfo.serviceInfo;
				} else if (serviceInfo == null
						&& resolveInfo.serviceInfo.packageName
								.equals(context.getPackageName())) {
					serviceInfo = resolveInfo.serviceInfo;
				}
			}
		}
		// This happens with an empty list, or with several matches where none is the loader or the
		// own package.
		if (serviceInfo == null) {
			Log.e(TAG, "", new RuntimeException("No found jsview engine"));
		} else {
			StringUtils.appendAndLog(new StringBuilder("Loader serivce package name:"),
					serviceInfo.packageName, TAG);
			packageName = serviceInfo.packageName;
		}
		// A fresh intent is restricted to the chosen package; when no service was found,
		// packageName is still null here.
		startServiceIntent = new Intent("qcode.service.enable_jsview");
		// explicit intent
		startServiceIntent.setPackage(packageName);

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            	context.startService(startServiceIntent);
		} else {
            	context.startForegroundService(startServiceIntent);
		}
	}
}
