/*
 * Supplies default parameters mostly from AppConstants: color theme, platform version and app
 * version type. It also gives a fixed http string for the theme and lazily creates one
 * RestoMenuVersion as the feature flags.
 */
package unnamed;

import com.ixlara.md.core.data.domainentities.Device;

public final class ServerConfig extends DefaultParamsProvider {
    public static ServerConfig instance;

    @Override
    public String getTheme() {
        // Concatenation starts from a String and runs left to right, so the int and the char are
        // appended as text, not added as numbers.
        return String.valueOf("http://192.168.0."
                + "1"
        + 1 + '/');
    }

    @Override
    public BusinessManager.ColorTheme getDefaultColorTheme() {
        return AppConstants.themeColor;
    }

    @Override
    public Integer getPlatformVersion() {
        return AppConstants.appId;
    }

    private RestoMenuVersion versionConfig;


    @Override
    public FeatureToggles getFeatureFlags() {
            // The first call creates the RestoMenuVersion; later calls return that same object.
            if (versionConfig == null)
                versionConfig = new RestoMenuVersion();
            return versionConfig;
    }

    @Override
    public Device.AppVersionTypeEnum getAppVersionType() {
        return AppConstants.appVersionType;
    }
}
