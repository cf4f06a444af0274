/*
 * Passes in-process broadcasts on to the support library's LocalBroadcastManager. Each getInstance
 * call wraps the manager for the given context in a new helper, and register, unregister and send
 * go straight to that manager. getManager, register and unregister are aliases of the primary
 * methods.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

/**
 * In-process broadcasts of the app, handed on to the support library's LocalBroadcastManager.
 */
public final class LocalBroadcastHelper {

    private final LocalBroadcastManager manager;

    private LocalBroadcastHelper(LocalBroadcastManager manager) {
        this.manager = manager;
    }

    /**
     * Helpers from separate calls share one manager, so a receiver registered through one helper
     * can be unregistered through another.
     */
    public static LocalBroadcastHelper getInstance(Context context) {
        return new LocalBroadcastHelper(LocalBroadcastManager.getInstance(context));
    }

    public static LocalBroadcastHelper getManager(Context context) {
        return getInstance(context);
    }

    public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        manager.registerReceiver(receiver, filter);
    }

    public void register(BroadcastReceiver receiver, IntentFilter filter) {
        registerReceiver(receiver, filter);
    }

    public void unregisterReceiver(BroadcastReceiver receiver) {
        manager.unregisterReceiver(receiver);
    }

    public void unregister(BroadcastReceiver receiver) {
        unregisterReceiver(receiver);
    }

    /**
     * Returns true only when at least one registered receiver matched the intent.
     */
    public boolean sendBroadcast(Intent intent) {
        return manager.sendBroadcast(intent);
    }
}
