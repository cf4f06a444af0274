package unnamed;

import android.app.Activity;
import android.content.Context;

import com.ixlara.md.core.MDApplication;

/**
 * AppInitializer2 under its other name: the same static config holder (callers read the
 * application, its config, feature flags and update config through either). The per-screen calls
 * start the app-open ads, handed on to AppOpenAdsStartupManager.
 */
public final class AppInitializer {

    private AppInitializer() {
    }

    public static MDApplication getApplication() {
        return AppInitializer2.getApplication();
    }

    public static AppConfig getAppConfig() {
        return AppInitializer2.getAppConfig();
    }

    public static FeatureToggles getFeatureFlags() {
        return AppInitializer2.getFeatureFlags();
    }

    public static ApkUpdateConfig getUpdateConfig() {
        return AppInitializer2.getUpdateConfig();
    }

    public static void reportSilentException(Throwable exception) {
        AppInitializer2.reportSilentException(exception);
    }

    // App-open ads start-up, called by screens when they are created.

    public static AppOpenAdsStartupManager getInstance() {
        return AppOpenAdsStartupManager.getInstance();
    }

    public static AppOpenAdsStartupManager initialize() {
        return AppOpenAdsStartupManager.getInstance();
    }

    public static AppOpenAdsStartupManager prepare() {
        return AppOpenAdsStartupManager.getInstance();
    }

    public static AppOpenAdsStartupManager init() {
        return AppOpenAdsStartupManager.getInstance();
    }

    public static void initialize(Context context) {
        AppOpenAdsStartupManager.performAdsInitialization(context);
    }

    public static void preInitializeContext(Context context) {
        AppOpenAdsStartupManager.performAdsInitialization(context);
    }

    public static void onActivityCreated(Activity activity) {
        AppOpenAdsStartupManager.performAdsInitialization(activity);
    }

    public static void attach(Activity activity) {
        AppOpenAdsStartupManager.performAdsInitialization(activity);
    }

    public static void prepareFor(Activity activity) {
        AppOpenAdsStartupManager.performAdsInitialization(activity);
    }

    public static void initializeFor(Activity activity) {
        AppOpenAdsStartupManager.performAdsInitialization(activity);
    }
}
