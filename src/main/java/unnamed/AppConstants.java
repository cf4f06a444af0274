package unnamed;

import com.ixlara.md.core.data.domainentities.Device;

public final class AppConstants extends PaypalLicenseFlags {

     public static final Device.AppVersionTypeEnum appVersionType = Device.AppVersionTypeEnum.RESTO_MENU;
     /**
      * Null, so getPlatformVersion reports no id.
      */
     public static final Integer appId = null;

    /**
     * Evaluated when the class loads. The app config must already be available before AppConstants
     * is first touched.
     */
    public static final boolean isRelease = AppInitializer.getAppConfig().isDebugMode() == false;

    public static final BusinessManager.ColorTheme themeColor = BusinessManager.ColorTheme.FUCHSIA;

    /**
     * The theme of the app's screens unless a business sets another.
     */
    public static final int defaultTheme = R.style.Theme_MenuDroid;

    /**
     * Version of this edition's configuration.
     */
    public static final int version = 1;
}
