/*
 * Supplies app configuration values through the AppConfig interface, mixing live settings, Android
 * resources and fixed literals. Debug mode and the server address come from SettingsManager;
 * labels and several int identifiers come from the generated R class; the three file names are
 * constants. isTabletLayout is the only getter here that is not final, so it is the only one a
 * subclass can override.
 */
package unnamed;

import android.content.res.Configuration;

import com.ixlara.ecat.core.data.domainentities.dtos.SettingsDTO;
import com.ixlara.md.core.MDApplication;

public abstract class BaseAppConfig implements AppConfig {

    @Override
    public final boolean isDebugMode() {
        return SettingsManager.getBooleanSetting(SettingsDTO.SettingType.DEBUG_MODE);
    }

    @Override
    public final String getDeviceName() {
        return AppInitializer.getApplication().getString(R.string.company_email);
    }

    @Override
    public final int getBuildNumber() {
        return R.string.app_name;
    }

    @Override
    public final String getAppLabel() {
        return AppInitializer.getApplication().getString(R.string.app_name);
    }

    @Override
    public final String getServerUrl() {
        // Settings are read only once MDApplication reports ready; before that the bundled
        // common_server_root_uri string is used. A stored empty string is not null, so it is
        // returned as it is rather than replaced.
        String serverUrl;
        if (MDApplication.isReady()) {
            serverUrl = SettingsManager.getStringSetting(SettingsDTO.SettingType.SERVER_BASE_URI);
            // Fall back to the default when no server URI is stored in the settings
            if (serverUrl == null) {
                serverUrl = this.getTheme();
            }
        } else {
            serverUrl = AppInitializer.getApplication().getString(R.string.common_server_root_uri);
        }
        return serverUrl;
    }

    @Override
    public final int getPrimaryColor() {
        // This and the following int getters return drawable resource IDs from R, not
        // computed values.
        return R.drawable.ic_launcher_xxxhdpi;
    }

    @Override
    public final int getSecondaryColor() {
        return R.drawable.ic_app_notif;
    }

    @Override
    public final int getMinVersion() {
        return R.drawable.ic_app_downloaded;
    }

    @Override
    public final int getPageSize() {
        return R.drawable.ic_new_order_from_server;
    }

    @Override
    public final int getRetryCount() {
        return R.drawable.ic_modified_order_from_server;
    }

    @Override
    public final String getStorageDir() {
        return "user_images";
    }

    @Override
    public final String getAppId() {
        // Like the two getters below, this returns a bare file name with no host or path attached.
        return "listener.php";
    }

    @Override
    public final String getUpdateId() {
        return "apkupdater.php";
    }

    @Override
    public final String getLicenceKey() {
        return "index.php";
    }

    @Override
    public boolean isTabletLayout() {
        // Large and extra-large screens get the tablet layout.
        int size = AppInitializer.getApplication().getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
}
