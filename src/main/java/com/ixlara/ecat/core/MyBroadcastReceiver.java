/*
 * Takes the LDATA string extra from a broadcast and loads it into the shared LicenseCache on a new
 * thread, so onReceive returns without waiting.
 */
package com.ixlara.ecat.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import unnamed.LicenseCache;

public class MyBroadcastReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        // A missing extra gives null, which is passed on as is.
        var request = intent.getStringExtra("LDATA");
        new Thread(new Runnable()
        {
            public void run()
            {
                LicenseCache.getInstance().loadLicenses(request);
            }
        }).start();
    }
}
