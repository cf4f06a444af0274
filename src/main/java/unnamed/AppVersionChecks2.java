package unnamed;

import com.ixlara.md.core.data.domainentities.Device;

/**
 * Edition checks on appVersionType, which comes from DeviceFeatureFlags.
 */
public abstract class AppVersionChecks2 extends DeviceFeatureFlags {

	public static boolean isRestoOrManager() {
		return appVersionType == Device.AppVersionTypeEnum.RESTO_MENU || appVersionType == Device.AppVersionTypeEnum.ECAT_MANAGER;
	}

	/**
	 * Returns true for every edition.
	 */
	public static boolean isAllowed() {
		return true;
	}

	/**
	 * Widens the menu and manager editions with the slide player and TV sale types.
	 */
	public static boolean hasSlideOrTv() {
		return appVersionType == Device.AppVersionTypeEnum.RESTO_MENU || appVersionType == Device.AppVersionTypeEnum.ECAT_MANAGER || appVersionType == Device.AppVersionTypeEnum.SLIDE_PLAYER || appVersionType == Device.AppVersionTypeEnum.TV_SALE;
	}

	public static boolean hasMenuFeatures() {
		return appVersionType == Device.AppVersionTypeEnum.RESTO_MENU || appVersionType == Device.AppVersionTypeEnum.ECAT_MANAGER;
	}

	public static boolean hasManagerFeatures() {
		return appVersionType == Device.AppVersionTypeEnum.RESTO_MENU || appVersionType == Device.AppVersionTypeEnum.ECAT_MANAGER;
	}

	public static boolean isAllowedAnyway() {
		return true;
	}

	public static boolean hasCustomOrManager() {
		return appVersionType == Device.AppVersionTypeEnum.RESTO_MENU || appVersionType == Device.AppVersionTypeEnum.ECAT_MANAGER || appVersionType == Device.AppVersionTypeEnum.ECAT_CUSTOM;
	}
	
	/**
	 * Same test as isRestoOrManager, callable on the instance from AppContext.getApp().
	 */
	public boolean isRestoOrManagerInstance() {
		return appVersionType == Device.AppVersionTypeEnum.RESTO_MENU || appVersionType == Device.AppVersionTypeEnum.ECAT_MANAGER;
	}

	/**
	 * Also true when appVersionType is null.
	 */
	public static boolean isNotCustom() {
		return appVersionType != Device.AppVersionTypeEnum.ECAT_CUSTOM;
	}
	
	public static boolean isCustom() {
		return appVersionType == Device.AppVersionTypeEnum.ECAT_CUSTOM;
	}
	
	public static boolean isCustomEdition() {
		return appVersionType == Device.AppVersionTypeEnum.ECAT_CUSTOM;
	}


}
