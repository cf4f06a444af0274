/*
 * Static access point for the app's configuration, application object and callbacks, all set up by
 * init. Only the first init call has effect: it runs AppInitializer and stores the callbacks, and
 * later calls are ignored, so getCallbacks returns null until init has run.
 */
package unnamed;

import com.ixlara.md.core.MDApplication;

public class AppContext {
	private static final String TAG = AppContext.class.getSimpleName();

    private static AppCallbacks callbacks;
	private static boolean initialized = false;

    public static AppConfig getAppCore() {
        return AppInitializer.getAppConfig();
    }

    /**
     * The cast requires the config's feature flags to be an AppVersionChecks.
     */
    public static AppVersionChecks getApp() {
        return (AppVersionChecks) AppInitializer.getAppConfig().getFeatureFlags();
    }

    public static AppCallbacks getCallbacks() {
        return callbacks;
    }

    public static MDApplication getApplication() {
        return AppInitializer.getApplication();
    }

    public static MDApplication getMDApplication() {
        return AppInitializer.getApplication();
    }

	public synchronized static void init(MDApplication application, AppConfig config, AppCallbacks callbacks) {
		if(!initialized) {
			initialized = true;
			AppInitializer.init(application, config);
            AppContext.callbacks = callbacks;
		}
	}
}
