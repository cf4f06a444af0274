/*
 * Callable handed to the image download tracker: each call posts a CacheStatusUpdater to the
 * stored Handler, so the caching-images summary is rewritten on that Handler's thread, and returns
 * null.
 */
package com.ixlara.ecat.fragment.prefs;

import android.app.Activity;
import android.os.Handler;

import java.util.concurrent.Callable;

final class CacheStatusCallable implements Callable {
    final Handler handler;
    final Activity activity;
    final PrefsSyncBehavior.SyncBinder.SyncRefs refs;

    CacheStatusCallable(Handler handler1, Activity activity1, PrefsSyncBehavior.SyncBinder.SyncRefs refs1) {
        handler = handler1;
        activity = activity1;
        refs = refs1;
    }

    @Override
    public Object call() throws Exception {
        handler.post(new CacheStatusUpdater(this));
        return null;
    }
}
