/*
 * Handles two broadcasts. After the device boots, it opens the app's home activity when the
 * autostart setting is on. On the kiosk restart action, it starts KioskService again, which pairs
 * with the broadcast KioskService sends from onDestroy.
 */
package com.ixlara.ecat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ixlara.ecat.core.data.domainentities.dtos.SettingsDTO;

import unnamed.AppContext;
import unnamed.AppInitializer;
import unnamed.SettingsManager;

public class BootCompletedIntentReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
			if (!SettingsManager.isEnabled(SettingsDTO.SettingType.AUTOSTART_AT_BOOT_TIME)) {
				return;
			}

			Runnable launcher = new Runnable() {
				public void run() {
					Context ctx = AppInitializer.getApplication();
					Intent appIntent = new Intent(ctx, AppContext.getCallbacks().getHomeClass());
					// FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from the
					// application context rather than from an activity.
					appIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					ctx.startActivity(appIntent);
				}
				
			};
			new Thread(launcher).run();
		} else if (KioskService.restartAction.equals(intent.getAction()))
			AppInitializer.getApplication().startService(new Intent(AppInitializer.getApplication(), KioskService.class));
	}
}
