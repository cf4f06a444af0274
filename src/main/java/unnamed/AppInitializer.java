/*
 * Runs the app's one-time start-up and keeps what it sets up in static fields. init stores the
 * application and config and passes config values to MDApplication. It then configures ACRA crash
 * reporting, upgrades stored data, counts the launch, creates notification channels on API 26 and
 * up, and points the ApkUpdateConfig singleton at its service. The getters return null until init
 * has run. The crash helpers wrap ACRA calls and log anything they throw. The remaining static
 * methods forward to AppOpenAdsStartupManager.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import com.ixlara.ecat.core.data.domainentities.Server;
import org.acra.sender.HttpSenderFactory;
import com.ixlara.ecat.core.util.MyEmailIntentSenderFactory;
import com.ixlara.md.core.MDApplication;

import org.acra.ACRA;
import org.acra.ReportField;
import org.acra.ReportingInteractionMode;
import org.acra.config.ConfigurationBuilder;

public class AppInitializer {

    /**
     * Tag for logging purposes.
     */
    private static final String logTag = AppInitializer.class.getSimpleName();

    /**
     * True if the app initializer has been called, false otherwise.
     */
    private static boolean initialized = false;

    /**
     * The ApkUpdateConfig.
     */
    private static ApkUpdateConfig updateConfig;

    /**
     * The AppConfig.
     */
    private static AppConfig appConfig;

    /**
     * The application.
     */
    private static MDApplication application;

    /**
     * @return the updateConfig
     */
    public static ApkUpdateConfig getUpdateConfig() {
        return updateConfig;
    }

    public static AppConfig getAppConfig() {
        return appConfig;
    }

    public static FeatureToggles getFeatureFlags(){
        // Requires init to have run; before that appConfig is null and this throws
        // NullPointerException.
        return appConfig.getFeatureFlags();
    }

    /**
     * @return the application
     */
    public static MDApplication getApplication() {
        return application;
    }

    /**
     * @return the application, as the context for app-wide resources.
     */
    public static MDApplication getAppContext() {
        return application;
    }


    /**
     * Initializes the config, the crash reporter and other components required for the app to run.
     *
     * @param app       The application instance.
     * @param appConfig The AppConfig.
     */
    public static synchronized void init(MDApplication app, AppConfig appConfig) {

        if (!initialized) {

            // Set before the steps below, so a later call returns at once even if a step here
            // threw partway.
            initialized = true;

            application = app;
            AppInitializer.appConfig = appConfig;
            MDApplication.setReady(appConfig.isDebugMode());
            MDApplication.setAppVersionType(appConfig.getAppVersionType());
            MDApplication.setCustomAppId(appConfig.getPlatformVersion());

            // A failure in crash-reporter setup is logged, and start-up goes on without it.
            try {
                // ACRA initialization
                final ConfigurationBuilder configBuilder = new ConfigurationBuilder(application);
                // CUSTOM_DATA carries the values stored through putCrashData.
                configBuilder
                        .setCustomReportContent(ReportField.APP_VERSION_NAME, ReportField.APP_VERSION_CODE, ReportField.PHONE_MODEL, ReportField.CUSTOM_DATA, ReportField.BRAND, ReportField.ANDROID_VERSION, ReportField.USER_APP_START_DATE, ReportField.STACK_TRACE, ReportField.LOGCAT)
                        .setMailTo("crash.reports@mail.example");

                final String server = ServerRegistry.getInstance().getServerUrl(Server.ServerType.CRASH_REPORTS);
                // TextUtils.isEmpty treats both null and "" as missing, so either falls back to
                // the main server; the app id ends the report path.
                final String crashReportServer = (TextUtils.isEmpty(server) ? UrlHelper.getMainServerUrl() : server)
                        + "menudroid/crash_reports/" + AppInitializer.appConfig.getAppId();
                configBuilder.setFormUri(crashReportServer);
                configBuilder.setResToastText(R.string.crash_toast_text);
                configBuilder.setResNotifTickerText(R.string.crash_notif_ticker_text);
                configBuilder.setResNotifTitle(R.string.crash_notif_title);
                configBuilder.setResNotifText(R.string.crash_notif_text);
                configBuilder.setResNotifIcon(android.R.drawable.stat_notify_error);
                configBuilder.setResDialogText(R.string.crash_dialog_text);
                configBuilder.setResDialogIcon(android.R.drawable.ic_dialog_info);
                configBuilder.setResDialogTitle(R.string.crash_dialog_title);
                configBuilder.setResDialogCommentPrompt(R.string.crash_dialog_comment_prompt);
                configBuilder.setResDialogOkToast(R.string.crash_dialog_ok_toast);
                // TOAST mode tells the user about a crash with a toast.
                configBuilder.setMode(ReportingInteractionMode.TOAST);

                // The email sender is added only when some installed app can send a message/rfc822
                // intent; otherwise reports go over HTTP only.
                if (AppUtils.canHandleIntent(application, Intent.ACTION_SEND, "message/rfc822")) {
                    configBuilder.setReportSenderFactoryClasses(MyEmailIntentSenderFactory.class, HttpSenderFactory.class);
                } else {
                    configBuilder.setReportSenderFactoryClasses(HttpSenderFactory.class);
                }
                ACRA.init(application, configBuilder);
            } catch (NoSuchFieldError e) {
                Logger.logError(logTag, e);
            } catch (Exception e) {
                Logger.logError(logTag, e);
            }
            // Runs even when ACRA setup failed; in that case putCrashData logs the failure.
            AppInitializer.putCrashData(CrashDataKey.COMPILATION_TYPE, MDApplication.getAppVersionKey());

            // The data upgrade runs before the settings are read and saved below.
            DataMigration.upgradeStoredData();
            // Reads the launch count, adds one and saves it, so each process start that reaches
            // this point counts once.
            SettingsManager.getInstance().getSettings().launchCount = SettingsManager.getInstance().getSettings().launchCount + 1;
            SettingsManager.getInstance().save();

            // Create the notification channels
            MDApplication application1 = application;
            String appLabel = appConfig.getAppLabel();
            // Notification channels exist only from API 26, so older devices skip this block.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { // only call for API >= 26
                final String GROUP_PREFIX = " \u16eb ";
                // Every channel joins one group, named from the app label, the prefix and
                // "notifications".
                String group = appLabel + GROUP_PREFIX + "notifications";

                // Six channels are created; each one's id is its NotificationChannelType name,
                // with a fixed English description.
                NotificationUtils.NotificationChannelType name = NotificationUtils.NotificationChannelType.SYNC;
                String des = "Sync process notifications";
                NotificationUtils.createNotificationChannel(application1, name.name(), des, group);

                name = NotificationUtils.NotificationChannelType.CATALOG;
                des = "Catalog notifications";
                NotificationUtils.createNotificationChannel(application1, name.name(), des, group);

                name = NotificationUtils.NotificationChannelType.ORDER;
                des = "Order notifications";
                NotificationUtils.createNotificationChannel(application1, name.name(), des, group);

                name = NotificationUtils.NotificationChannelType.APP_UPDATES;
                des = "App updates notifications";
                NotificationUtils.createNotificationChannel(application1, name.name(), des, group);

                name = NotificationUtils.NotificationChannelType.LICENCES;
                des = "Licences notifications";
                NotificationUtils.createNotificationChannel(application1, name.name(), des, group);

                name = NotificationUtils.NotificationChannelType.OTHER;
                des = "Other notifications";
                NotificationUtils.createNotificationChannel(application1, name.name(), des, group);
            }

            // Update service.
            final ApkUpdateConfig appUpdateConfig = ApkUpdateConfig.getInstance();
            updateConfig = appUpdateConfig;

            final String updaterServer = ServerRegistry.getInstance().getServerUrl(Server.ServerType.APK_UPDATER);
            // ApkUpdateConfig appends its pkgname and version query to this address, so the update
            // id must end the path.
            appUpdateConfig.updateUrl = (TextUtils.isEmpty(updaterServer) ? UrlHelper.getMainServerUrl() : updaterServer) + "apkupdater/"
                    + AppInitializer.appConfig.getUpdateId();
            appUpdateConfig.minVersion = AppInitializer.appConfig.getMinVersion();

            try {
                // Gives the updater the application context; this must happen before a check
                // starts, because the check reads the package name and version through it.
                updateConfig.init(application);
            } catch (final Exception e) {
                Logger.logError(logTag, e);
            }
        }
    }

    /**
     * Each key's name becomes the key of its custom data in crash reports.
     */
    public enum CrashDataKey {
        COMPILATION_TYPE,
        DEVICE_UUID,
        USER_GUID,
        USER_NAME,
        BUSINESS_GUID,
        DEVICE_DTO_SERIALIZED,
    }


    /**
     * Reports a silent exception through the crash reporter.
     *
     * @param exception The exception.
     */
    public static void reportSilentException(Throwable exception) {
        try {
            // skipCount is raised first, only when a CrashReportSender instance exists.
            if (CrashReportSender.getInstance() != null) {
                CrashReportSender.getInstance().skipCount++;
            }
            // ACRA sends a silent report without crash UI and keeps the app running.
            ACRA.getErrorReporter().handleSilentException(exception);
        } catch (NoSuchFieldError e) {
            Logger.logError(logTag, e);
        } catch (Exception e) {
            Logger.logError(logTag, e);
        }
    }

    /**
     * Stores custom data (key-value pair strings) in the crash report.
     */
    public static void putCrashData(CrashDataKey key, String value) {
        try {
            // A later call with the same key replaces the stored value.
            ACRA.getErrorReporter().putCustomData(key.name(), value);
        } catch (NoSuchFieldError e) {
            Logger.logError(logTag, e);
        } catch (Exception e) {
            Logger.logError(logTag, e);
        }
    }

    // App-open ads start-up, called by screens when they are created.

    public static AppOpenAdsStartupManager getInstance() {
        // These four no-argument methods all return the same AppOpenAdsStartupManager singleton.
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

    /**
     * These six methods all run performAdsInitialization with the context or activity they get.
     */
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
