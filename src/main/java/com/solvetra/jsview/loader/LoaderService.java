/*
 * An Android service that holds the shared LoaderStub singleton and passes bind, unbind, rebind
 * and teardown events on to the LoaderCoreImpl behind the stub's proxy. Both onCreate and onBind
 * create the stub lazily, so whichever runs first builds it, and onBind hands out that instance's
 * binder. From Android O on, onCreate posts a foreground notification. On destroy, the process
 * exits unless it is the host process recorded in the stub.
 */
package com.solvetra.jsview.loader;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.IBinder;
import android.os.Process;
import android.util.Log;

import com.solvetra.jsview.loader.core.LoaderCoreImpl;

import stub.LoaderStub;

public class LoaderService extends Service {

	@Override
	public final void onCreate() {
		Log.d("LoaderService", "onCreate()'ed");
		super.onCreate();
		if (LoaderStub.instance == null) {
			LoaderStub.instance = new LoaderStub(this);
		}
		// A service started with startForegroundService must call startForeground soon after; if
		// any step below throws, the exception is only logged and the service runs on without a
		// foreground notification.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			try
			{
				String CHANNEL_ONE_ID = "com.solvetra.jsview.loader";
				String CHANNEL_ONE_NAME = "JsViewService";
				NotificationChannel notificationChannel;
				notificationChannel = new NotificationChannel(CHANNEL_ONE_ID,
						CHANNEL_ONE_NAME, NotificationManager.IMPORTANCE_NONE);
				notificationChannel.setLightColor(Color.BLUE);
				notificationChannel
						.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
				NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				assert manager != null;
				manager.createNotificationChannel(notificationChannel);
				Notification notification = new Notification.Builder(this, CHANNEL_ONE_ID)
						.setContentTitle("H5引擎服务")
						.setContentText("运行中...")
						.setWhen(System.currentTimeMillis())
						.setSmallIcon(R.drawable.logo_notify_min)
						.setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.logo_notify_large))
						.build();
				startForeground(1, notification);
			} catch (Exception ex) {
				Log.w("LoaderService", "startForgroundService failed ", ex);
			}
		}
	}

	@Override
	public final int onStartCommand(Intent intent, int flags, int startId) {
		Log.i("LoaderService", "Received start id " + startId + ": " + intent);
		// START_STICKY asks the system to recreate the service after it is killed; onStartCommand
		// may then be called again with a null intent.
		return START_STICKY;
	}

	@Override
	public final IBinder onBind(Intent intent) {
		Log.d("LoaderService", "onBind()'ed from");
		// The cast requires the stub's core to be a LoaderCoreImpl; any other type throws
		// ClassCastException. The same holds in onUnbind, onRebind and onDestroy.
		if (LoaderStub.instance != null) {
			((LoaderCoreImpl) LoaderStub.instance.proxy.core).onBind();
		}
		if (LoaderStub.instance == null) {
			LoaderStub.instance = new LoaderStub(this);
		}
		return LoaderStub.instance.asBinder();
	}

	@Override
	public final boolean onUnbind(Intent intent) {
		Log.d("LoaderService", "onUnbind()'ed");
		if (LoaderStub.instance != null) {
			((LoaderCoreImpl) LoaderStub.instance.proxy.core).onUnbind();
		}
		super.onUnbind(intent);
		// Returning true makes the system call onRebind instead of onBind when clients bind again.
		return true;
	}

	@Override
	public final void onRebind(Intent intent) {
		Log.d("LoaderService", "onRebind()'ed");
		if (LoaderStub.instance != null) {
			((LoaderCoreImpl) LoaderStub.instance.proxy.core).onRebind();
		}
		super.onRebind(intent);
	}

	@Override
	public final void onDestroy() {
		// hostPid stays 0 when there is no stub, which sends control to the exit branch below.
		int hostPid = 0;
		if (LoaderStub.instance != null) {
			hostPid = LoaderStub.instance.hostPid;
		}
		Log.d("LoaderService", "onDestroy()'ed myPid=" + Process.myPid()
				+ " hostPid=" + hostPid);

		if (LoaderStub.instance != null) {
			((LoaderCoreImpl) LoaderStub.instance.proxy.core).onTearDown();
		}
		super.onDestroy();
		// System.exit(0) ends the whole process, including any other components running in it, so
		// it runs only when this process is not the recorded host process.
		if (hostPid != 0 && Process.myPid() == hostPid) {
			Log.d("LoaderService", "keep process");
		} else {
			Log.d("LoaderService", "self kill in standalone process mode");
			System.exit(0);
		}
	}
}
