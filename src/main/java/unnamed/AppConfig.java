package unnamed;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Process;

import com.ixlara.ecat.core.data.domainentities.ParamsContainerBase;
import com.ixlara.md.core.data.domainentities.Device;

import java.io.Serializable;
import java.util.List;

/**
 * Represents the application configuration specific to a particular app.
 *
 */
public interface AppConfig {

    /**
     * @return the app params.
     */
    ParamsContainerBase getParams();

    /**
     * @return the server url.
     */
    String getServerUrl();

    /**
     * Gets the primary color.
     *
     * @return The primary color.
     */
    int getPrimaryColor();

    /**
     * Gets the secondary color.
     *
     * @return The secondary color.
     */
    int getSecondaryColor();

    /**
     * Gets the minimum version.
     *
     * @return The minimum version.
     */
    int getMinVersion();

    /**
     * Get page size.
     * @return the page size
     */
    int getPageSize();

    /**
     * Get retry count.
     * @return the retry count
     */
    int getRetryCount();

    /**
     * @return the storage dir
     */
    String getStorageDir();
    /**
     * @return the appId
     */
    String getAppId();

    /**
     * Gets the update id.
     *
     * @return the updateId
     */
    String getUpdateId();

    /**
     * @return the app label name
     */
    String getAppLabel();

    /**
     * @return the build number
     */
    int getBuildNumber();

    /**
     * @return true if in debug mode, false otherwise.
     */
    boolean isDebugMode();

    /**
     * @return the licence key
     */
    String getLicenceKey();

    /**
     * @return the color theme
     */
    BusinessManager.ColorTheme getDefaultColorTheme();

    /**
     * @return the theme name
     */
    String getTheme();

    /**
     * @return the appVersionType
     */
    Device.AppVersionTypeEnum getAppVersionType();

    /**
     * @return the device name
     */
    String getDeviceName();

    /**
     * @param context the context
     * @param notifType the notification type
     * @param messageTitle the message title
     * @param messageText the message text
     * @param object the object
     * @return the intent.
     */
    Intent createIntent(Context context, NotificationHelper.NotificationType notifType, String messageTitle, String messageText, Serializable object);

    /**
     * @return the platformVersion
     */
    Integer getPlatformVersion();

    /**
     * @return the feature flags for the app.
     */
    FeatureToggles getFeatureFlags();

    /**
     * @return true when the screen is large enough for the tablet layout.
     */
    boolean isTabletLayout();

    /** Same as isDebugMode(). */
    default boolean isDebugEnabled() {
        return isDebugMode();
    }

    /** Same as isDebugMode(). */
    default boolean isDebug() {
        return isDebugMode();
    }

    /** The app-wide default params, the same as getParams(). */
    default ParamsContainerBase getParent() {
        return getParams();
    }

    /**
     * The server address used when the settings hold none: the default that getServerUrl falls
     * back to (getTheme() in BaseAppConfig).
     */
    default String getServerBaseUri() {
        return getTheme();
    }

    /**
     * The key the video player is started with (string youtube_developer_key). This build's player
     * is a stand-in that needs no key of the maker's.
     */
    default String getYouTubeDeveloperKey() {
        return AppInitializer.getApplication().getString(R.string.youtube_developer_key);
    }

    /**
     * The entry script of the reports backend, appended to its url (UrlHelper.getBackendUrl).
     */
    default String getBackendPath() {
        return "index.php";
    }

    /**
     * True would make purchases use the store's test product. Billing here is a stand-in that
     * never sells anything, so there is no test mode.
     */
    default boolean isTestPurchaseMode() {
        return false;
    }

    /** The server folder of the users' images (menudroid/<it>/<userGuid>/...): getStorageDir(). */
    default String getCatalogName() {
        return getStorageDir();
    }

    /** The business name shown while no business of the account is known. */
    default String getDefaultBusinessName() {
        return AppInitializer.getApplication().getString(R.string.default_business_name);
    }

    /** The app's logo, shown where the business has no image of its own. */
    default int getDefaultLogoResId() {
        return R.drawable.ic_launcher_xxxhdpi;
    }

    /**
     * True while the app's process is the one the user sees (a screen of it is in the
     * foreground); screens then show blocking progress dialogs for user-started syncs.
     */
    default boolean isInForeground() {
        ActivityManager manager = (ActivityManager)
                AppInitializer.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes =
                manager == null ? null : manager.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                if (process.pid == Process.myPid()) {
                    return process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
                }
            }
        }
        return false;
    }
}
