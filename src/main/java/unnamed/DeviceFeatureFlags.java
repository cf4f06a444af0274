/*
 * Derives feature switches from the app variant. The variant is read once, when the class is
 * initialised, from AppInitializer's config, so that config must exist before first use and later
 * changes are not seen. Sync and isMenuOrManagerVersion share one test, and catalogue and public
 * profile share another. Print is on only for SLIDE_PLAYER and TV_SALE, while order, menu, table,
 * payment, discount and business are on for every variant except those two.
 */
package unnamed;

import com.ixlara.md.core.data.domainentities.Device;

public abstract class DeviceFeatureFlags implements FeatureToggles {

    /**
     * If the config returns null, every != flag here is true and every == flag is false.
     */
    protected static final Device.AppVersionTypeEnum appVersionType = AppInitializer.getAppConfig().getAppVersionType();

    public static boolean isMenuOrManagerVersion() {
        return appVersionType == Device.AppVersionTypeEnum.RESTO_MENU || appVersionType == Device.AppVersionTypeEnum.ECAT_MANAGER;
    }

    @Override
    public final boolean isSyncEnabled() {
        // This is the same test as the static isMenuOrManagerVersion, given again as the instance
        // method that FeatureToggles requires.
        return appVersionType == Device.AppVersionTypeEnum.RESTO_MENU || appVersionType == Device.AppVersionTypeEnum.ECAT_MANAGER;
    }

    @Override
    public final boolean isCatalogEnabled() {
        return appVersionType == Device.AppVersionTypeEnum.ECAT_FINDER || appVersionType == Device.AppVersionTypeEnum.ECAT_CUSTOM;
    }

    @Override
    public final boolean isOrderEnabled() {
        return appVersionType != Device.AppVersionTypeEnum.SLIDE_PLAYER && appVersionType != Device.AppVersionTypeEnum.TV_SALE;
    }

    @Override
    public final boolean isMenuEnabled() {
        return appVersionType != Device.AppVersionTypeEnum.SLIDE_PLAYER && appVersionType != Device.AppVersionTypeEnum.TV_SALE;
    }

    @Override
    public final boolean isTableEnabled() {
        return appVersionType != Device.AppVersionTypeEnum.SLIDE_PLAYER && appVersionType != Device.AppVersionTypeEnum.TV_SALE;
    }

    @Override
    public final boolean isPaymentEnabled() {
        return appVersionType != Device.AppVersionTypeEnum.SLIDE_PLAYER && appVersionType != Device.AppVersionTypeEnum.TV_SALE;
    }

    @Override
    public final boolean isPrintEnabled() {
        return appVersionType == Device.AppVersionTypeEnum.SLIDE_PLAYER || appVersionType == Device.AppVersionTypeEnum.TV_SALE;
    }

    @Override
    public final boolean isDiscountEnabled() {
        return appVersionType != Device.AppVersionTypeEnum.SLIDE_PLAYER && appVersionType != Device.AppVersionTypeEnum.TV_SALE;
    }

    @Override
    public final boolean isBusinessEnabled() {
        return appVersionType != Device.AppVersionTypeEnum.SLIDE_PLAYER && appVersionType != Device.AppVersionTypeEnum.TV_SALE;
    }

    @Override
    public final boolean isPublicProfile() {
        // The catalogue-viewer variants show a business's public profile.
        return appVersionType == Device.AppVersionTypeEnum.ECAT_FINDER || appVersionType == Device.AppVersionTypeEnum.ECAT_CUSTOM;
    }
}
