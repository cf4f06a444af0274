/*
 * Runs a loop that checks the task in front every two seconds while the always-in-the-foreground
 * setting is on, and brings the app's home activity back when another package is on top.
 * onStartCommand starts the loop thread unless one is alive. onDestroy stops it through the shared
 * volatile running flag and an interrupt, then broadcasts the restart action that
 * BootCompletedIntentReceiver answers by starting the service again. Once running is false, the
 * loop ends by calling stopSelf.
 */
package com.ixlara.ecat;

import android.app.ActivityManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.ixlara.ecat.core.data.domainentities.dtos.SettingsDTO;

import java.util.List;
import java.util.concurrent.TimeUnit;

import unnamed.AppContext;
import unnamed.AppInfo;
import unnamed.AppInitializer;
import unnamed.Logger;
import unnamed.SettingsManager;

public class KioskService extends Service {
	private static final String TAG = KioskService.class.getSimpleName();
	private static final long CHECK_INTERVAL_MS = TimeUnit.SECONDS.toMillis(2);
	/**
	 * Built when the class loads, so AppInitializer must already hold the application by then.
	 */
	public static String restartAction = 
		AppInfo.getIntentActionPrefix(AppInitializer.getApplication()) + "RESTART_KIOSK_SERVICE";

	private Thread thread = null;
	private Context context = null;
	/**
	 * Written on the main thread by onStartCommand and onDestroy and read by the polling thread,
	 * so it is volatile to make the change visible to the loop.
	 */
	private volatile boolean running = false;

	@Override
	public void onDestroy() {
		Logger.logInfo(TAG, "Stopping service '" + KioskService.class.getSimpleName() + "'");
		running = false;
		if (thread != null) {
			// The interrupt wakes the thread from its sleep, so the loop re-checks running without
			// waiting out the rest of the two-second interval.
			thread.interrupt();
		}
		this.sendBroadcast(new Intent(restartAction));
		super.onDestroy();
	}

	@SuppressWarnings("deprecation")
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Logger.logInfo(TAG, "Starting service '" + KioskService.class.getSimpleName() + "'");
		running = true;
		context = this;

		// A new polling thread is created unless one is already running.
		if (thread != null && thread.isAlive()) {
			return START_NOT_STICKY;
		}
		thread = new Thread(new Runnable() {
			public void run() {
				do {
					if (SettingsManager.isEnabled(SettingsDTO.SettingType.ALWAYS_IN_THE_FOREGROUND)) {
						ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
						// Only one entry, the task in front, is requested; getRunningTasks is
						// deprecated, hence the suppression on this method.
						List<ActivityManager.RunningTaskInfo> rtis = am.getRunningTasks(1);
						boolean moveBackFlag = false;
						if (rtis.size() != 0) {
							ComponentName ca = rtis.get(0).topActivity;
							String packageName = ((Context) context).getApplicationContext().getPackageName();
							// A top activity from any other package sets the flag; an empty task
							// list leaves it false, so nothing is launched.
							if (!packageName.equals(ca.getPackageName())) {
								moveBackFlag = true;
							}
						}

						if (moveBackFlag) {
							Intent i = new Intent(context, AppContext.getCallbacks().getHomeClass());
							i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							context.startActivity(i);
						}
					}
					try {
						Thread.sleep(CHECK_INTERVAL_MS);
					} catch (InterruptedException e) {
						Logger.logInfo(TAG, "Thread interrupted: '" + KioskService.class.getSimpleName() + "'");
					}
				} while (running);
				stopSelf();
			}
		});
		thread.start();

		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		//Not used
		return null;
	}

}
