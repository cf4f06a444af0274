/*
 * Tracks whether the screen is on or off and when it last changed, and hands that state out on
 * request. A ScreenReceiver registered in onCreate updates a single ScreenState on each screen-on
 * or screen-off broadcast. onStartCommand reads the same object: the GET action bumps its counter
 * and sends it in a local broadcast, and the RESET action puts it back to its starting values. The
 * receiver is unregistered in onDestroy.
 */
package com.ixlara.ecat.commonui;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import java.io.Serializable;

import org.joda.time.DateTime;

import unnamed.AppInfo;
import unnamed.AppInitializer;
import unnamed.LocalBroadcastHelper;
import unnamed.Logger;
import unnamed.TrueTimeHelper;

public class ScreenMonitorService extends Service {

	private static final String LOG_TAG = ScreenMonitorService.class.getSimpleName();

	/**
	 * Both actions are accepted as start commands, and GET is also the action of the reply
	 * broadcast, so listeners filter on the same string they send.
	 */
	public static final String ACTION_GET_SCREEN_STATUS = AppInfo.getIntentActionPrefix(AppInitializer.getApplication()) + "GET_SCREEN_STATUS";
	public static final String ACTION_RESET_SCREEN_STATUS = AppInfo.getIntentActionPrefix(AppInitializer.getApplication()) + "RESET_SCREEN_STATUS";

	/**
	 * The one receiver instance owns the ScreenState, which is shared by receiver callbacks and
	 * start commands.
	 */
	private ScreenReceiver screenReceiver = new ScreenReceiver();

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		IntentFilter screenStateFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		screenStateFilter.addAction(Intent.ACTION_SCREEN_OFF);
		registerReceiver(screenReceiver, screenStateFilter);
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The service is sticky, so the system may restart it with a null intent; such starts and
		// intents without an action are ignored.
		if (intent != null && intent.getAction() != null) {
			if (intent.getAction().equals(ACTION_GET_SCREEN_STATUS)) {
				screenReceiver.state.count++;
				Intent result = new Intent(ACTION_GET_SCREEN_STATUS);
				// The extra is keyed by the ScreenState class name, so a reader must use that same
				// key.
				result.putExtra(ScreenMonitorService.ScreenState.class.getName(), screenReceiver.state);
				LocalBroadcastHelper.getInstance(this)
						.sendBroadcast(result);
			} else if (intent.getAction().equals(ACTION_RESET_SCREEN_STATUS)) {
				screenReceiver.state.reset();
			}
		}
		// START_STICKY asks the system to recreate the service after it is killed, which keeps the
		// receiver registered.
		return Service.START_STICKY;
	}

	@Override
	public void onDestroy() {
		try {
			unregisterReceiver(screenReceiver);
		} catch (Exception ex) {
			Logger.logError(LOG_TAG, ex);
		}
		super.onDestroy();
	}

	static final class ScreenReceiver extends BroadcastReceiver {

		ScreenState state = new ScreenState();

		public ScreenReceiver() {
		}

		@Override
		public final void onReceive(Context context, Intent intent) {
			// Catch the Screen Off Event
			if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
				state.screenOn = false;
				state.screenOffTime = TrueTimeHelper.now();
			} else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
				state.screenOn = true;
				state.screenOnTime = TrueTimeHelper.now();
			}
		}
	}

	public static class ScreenState implements Serializable {

		private static final long serialVersionUID = 1L;
		public boolean screenOn;
		public int count = 0;
		public DateTime screenOnTime;
		public DateTime screenOffTime;

		public ScreenState() {
			this.reset();

		}

		/**
		 * Marks the screen as on and sets both times to now; count is not touched, so it keeps
		 * growing across resets.
		 */
		private void reset() {
			this.screenOn = true;
			this.screenOnTime = TrueTimeHelper.now();
			this.screenOffTime = TrueTimeHelper.now();
		}
	}

}
