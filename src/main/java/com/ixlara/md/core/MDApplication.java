/*
 * Application object that wires up shared configuration at startup, starts time sync, and holds
 * process-wide static state: the app variant, a custom app id and a readiness flag.
 * getAppVersionKey combines the variant and the id, so both setters should run before a key is
 * needed. Low-memory events fan out to listeners held by weak reference, and clearAppCache empties
 * the cache directory.
 */
package com.ixlara.md.core;

import android.app.Application;
import android.content.Context;

import com.ixlara.md.core.data.domainentities.Device;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import unnamed.AppBootstrap;
import unnamed.AppInfo;
import unnamed.AppInstance;
import unnamed.DefaultAppConfig;
import unnamed.Logger;
import unnamed.ServerConfig;
import unnamed.TrueTimeHelper;

public class MDApplication extends Application {
    public interface LowMemoryListener {
        void releaseMemory();
    }

    private static final String TAG = MDApplication.class.getSimpleName();

    /**
     * Numbers threads from one shared counter starting at 1, so they read "MenuDroid thread #1",
     * "#2" and so on across every pool using this factory. The AtomicInteger keeps the numbers
     * distinct when threads are created concurrently.
     */
    public static final ThreadFactory threadFactory = new ThreadFactory() {
        private final AtomicInteger threadCounter = new AtomicInteger(1);

        @Override
        public final Thread newThread(final Runnable r) {
            return new Thread(r, "MenuDroid thread #" + threadCounter.getAndIncrement());
        }
    };

    public ExecutorService executor;
    public ExecutorService backgroundExecutor;

    private static Device.AppVersionTypeEnum appVersionType = null;
    private static Integer customAppId = null;

    public static void setAppVersionType(final Device.AppVersionTypeEnum v) {
        appVersionType = v;
    }

    public static Device.AppVersionTypeEnum getAppVersionType() {
        return appVersionType;
    }

    public static void setCustomAppId(final Integer v) {
        customAppId = v;
    }

    public static Integer getCustomAppId() {
        return customAppId;
    }

    public static String getAppVersionKey() {
        return AppInfo.buildVersionKey(appVersionType, customAppId);
    }

    private static boolean ready = false;

    public static void setReady(final boolean v) {
        ready = v;
    }

    public static boolean isReady() {
        return ready;
    }

    private ArrayList<WeakReference<LowMemoryListener>> listeners =
            new ArrayList<WeakReference<LowMemoryListener>>();

    /**
     * Null is ignored. Adding the same listener twice stores two entries, so it is called twice
     * per event.
     */
    public final void addLowMemoryListener(final LowMemoryListener listener) {
        if (listener != null) {
            listeners.add(new WeakReference<LowMemoryListener>(listener));
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Logger.logInfo(TAG, "onLowMemory raised!");

        LowMemoryListener listener;
        // The index only advances after a live listener is called, because remove shifts later
        // entries down. With [A, cleared, B], A runs at 0, the cleared entry is removed at 1, and
        // B, now at 1, runs next.
        for (int i = 0; i < listeners.size(); ) {
            listener = listeners.get(i).get();
            if (listener == null) {
                listeners.remove(i);
                continue;
            }
            listener.releaseMemory();
            i++;
        }
    }

    public static void clearAppCache(final Context context) {
        try {
            final File f = context.getCacheDir();
            if (f != null && f.isDirectory()) {
                deleteRecursive(f);
            }
        } catch (Exception ex) {
            Logger.logError(TAG, ex);
        }
    }

    /**
     * Deletes depth-first because File.delete fails on a non-empty directory. The first entry that
     * cannot be deleted stops the walk and returns false, leaving the rest in place. The directory
     * passed in is deleted too, not just emptied.
     */
    private static boolean deleteRecursive(final File dir) {
        if (dir != null && dir.isDirectory()) {
            final String[] children = dir.list();
            for (String child : children) {
                boolean success = deleteRecursive(new File(dir, child));
                if (!success) {
                    return false;
                }
            }
        }
        return dir != null && dir.delete();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The wiring comes first: every static config holder reads what it sets up.
        AppBootstrap.initialize(this, new ServerConfig(), DefaultAppConfig.getInstance(), AppInstance.getInstance());

        TrueTimeHelper.initTrueTimeAsync(this);
    }

}
