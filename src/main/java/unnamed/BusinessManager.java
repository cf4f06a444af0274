/*
 * Keeps a process-wide cached current business, found by the device's user and business guids in
 * the session, with a fallback to the business flagged isTheCurrent in the database. When there is
 * none, a lazily built default business supplies the params. setCurrentBusiness saves the chosen
 * guid on the device, moves the isTheCurrent flag and clears the cache, so the next
 * getCurrentBusiness reloads. The class also deletes the per-business synced tables, orders, order
 * items and the cart, and maps color theme codes to enum values.
 */
package unnamed;

import android.text.TextUtils;
import android.util.SparseArray;

import com.ixlara.ecat.core.data.domainentities.BaseEntity;
import com.ixlara.ecat.core.data.domainentities.Business;
import com.ixlara.ecat.core.data.domainentities.Order;
import com.ixlara.ecat.core.data.domainentities.OrderItem;
import com.ixlara.ecat.core.data.domainentities.Table;
import com.ixlara.ecat.core.data.domainentities.Tax;
import com.ixlara.ecat.core.data.domainentities.dtos.BusinessParamsDTO;
import com.ixlara.ecat.core.data.domainentities.dtos.DeviceDTO;
import com.ixlara.ecat.core.data.domainentities.dtos.SettingsDTO;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Business related stuff.
 */
public final class BusinessManager {
	/**
	 * Cached result of getCurrentBusiness, checked on each call against the device's userGuid and
	 * businessGuid; markCurrentBusiness and restoreCurrentBusiness set it to null to force a
	 * reload.
	 */
	private static Business currentBusiness;
	/**
	 * Built once and never rebuilt, so it keeps the user guid and menu that were current at its
	 * first use.
	 */
	private static Business defaultBusiness;

	/**
	 * Synchronized so that two first callers cannot each build a separate default instance.
	 */
	public static synchronized Business getDefaultBusiness() {
		if (defaultBusiness == null) {
			defaultBusiness = createDefaultBusiness();
		}
		return defaultBusiness;
	}

	public static synchronized Business getCurrentBusiness() {
		DeviceDTO device = AppSession.getInstance().getDevice();
		// Reloads when nothing is cached or the device now points at another user or business;
		// while no business exists the cache stays null, so every call repeats the queries.
		if (currentBusiness == null || !currentBusiness.userGuid.equals(device.userGuid) || !currentBusiness.guid.equals(device.businessGuid)) {
			List<QueryParam> queryParamList = new ArrayList<QueryParam>();
			queryParamList.add(new QueryParam("userGuid", device.userGuid));
			queryParamList.add(new QueryParam("guid", device.businessGuid));
			List<Business> businessList = EntityRepository.query(Business.class, queryParamList);
			// Only the first row matching both userGuid and guid is used.
			Business business = businessList.size() > 0 ? businessList.get(0) : null;
			if (business == null) {
				// The flagged business is used even if its guid differs from device.businessGuid;
				// the guid check above then fails again on the next call, which queries again.
				business = findCurrentBusinessInDb();
			}
			currentBusiness = business;
			if (currentBusiness != null) {
				// add the current business guid to the crash data collection
				AppInitializer.putCrashData(AppInitializer.CrashDataKey.BUSINESS_GUID, currentBusiness.guid);
			} else {
				// Overwrites any earlier business guid in the crash data so reports do not name a
				// stale business.
				AppInitializer.putCrashData(AppInitializer.CrashDataKey.BUSINESS_GUID, "");
			}
		}
		return currentBusiness;
	}

	public static BusinessParamsDTO getCurrentBusinessParams() {
		// With no current business the default business's params are returned, so callers always
		// get a non-null params object.
		return getCurrentBusiness() != null ? getCurrentBusiness().getBusinessParams() : getDefaultBusiness().getBusinessParams();
	}

	public static String getBusinessParam(BusinessParamsDTO.ParamType param) {
		return getCurrentBusiness() != null ? getCurrentBusiness().getBusinessParams().getStringParam(param) : getDefaultBusiness().getBusinessParams().getStringParam(param);
	}

	public static boolean hasBusinessParam(BusinessParamsDTO.ParamType param) {
		return getCurrentBusiness() != null ? getCurrentBusiness().getBusinessParams().getBooleanParam(param) : getDefaultBusiness().getBusinessParams().getBooleanParam(param);
	}

	/**
	 * Returns an unsaved Business; it needs the session device and reads
	 * MenuManager.getCurrentMenu, which may itself query the database.
	 */
	public static Business createDefaultBusiness() {
		Business defaultBusiness = new Business();
		defaultBusiness.userGuid = AppSession.getInstance().getDevice().userGuid;
		defaultBusiness.name = AppInitializer.getApplication().getString(R.string.default_business_name);
		defaultBusiness.fancyName = "";
		defaultBusiness.description = AppInitializer.getApplication().getString(R.string.default_business_description);
		defaultBusiness.address = "";
		defaultBusiness.setMenu(MenuManager.getCurrentMenu());

		BusinessParamsDTO params = new BusinessParamsDTO();
		params.putParam(BusinessParamsDTO.ParamType.CATALOG_NAME_TO_SHOW, AppInitializer.getApplication().getString(R.string.our_catalog));
		params.putParam(BusinessParamsDTO.ParamType.COLOR_THEME, AppInitializer.getAppConfig().getDefaultColorTheme().value);
		params.putParam(BusinessParamsDTO.ParamType.CATALOG_LAYOUT, 2);
		params.putParam(BusinessParamsDTO.ParamType.ROWS_OF_ITEMS_PER_CATEGORY, 2);
		params.putParam(BusinessParamsDTO.ParamType.SHOW_SPLASH_BUSINESS_DESCRIPTION, true);
		params.putParam(BusinessParamsDTO.ParamType.SHOW_SPLASH_BUSINESS_ICON, true);
		params.putParam(BusinessParamsDTO.ParamType.CURRENCY_SYMBOL, ValueFormatter.getCurrencySymbol() + " ");
		params.putParam(BusinessParamsDTO.ParamType.DECIMAL_SEPARATOR, ".");
		params.putParam(BusinessParamsDTO.ParamType.DECIMAL_DIGITS, 2);
		params.putParam(BusinessParamsDTO.ParamType.THOUSANDS_SEPARATOR, ",");
		params.putParam(BusinessParamsDTO.ParamType.CONTACT_EMAIL, "");
		params.putParam(BusinessParamsDTO.ParamType.SHOW_PRICES_PRIVATE_PROFILE, true);
		params.putParam(BusinessParamsDTO.ParamType.SHOW_PRICES_PUBLIC_PROFILE, false);
		params.putParam(BusinessParamsDTO.ParamType.WORKFLOW_FOR_TAKING_ORDERS_PRIVATE_PROFILE, 0);
		params.putParam(BusinessParamsDTO.ParamType.WORKFLOW_FOR_TAKING_ORDERS_PUBLIC_PROFILE, 0);
		params.putParam(BusinessParamsDTO.ParamType.ALLOW_TAKING_ORDERS_BY_GUESTS_PRIVATE_PROFILE, true);
		params.putParam(BusinessParamsDTO.ParamType.ALLOW_TAKING_ORDERS_BY_GUESTS_PUBLIC_PROFILE, false);
		params.putParam(BusinessParamsDTO.ParamType.ALLOW_ENTERING_GUEST_IDENTIFIER_PRIVATE_PROFILE, true);
		params.putParam(BusinessParamsDTO.ParamType.ALLOW_ENTERING_GUEST_IDENTIFIER_PUBLIC_PROFILE, true);
		params.putParam(BusinessParamsDTO.ParamType.ALLOW_ENTERING_DELIVERY_DATE_PRIVATE_PROFILE, true);
		params.putParam(BusinessParamsDTO.ParamType.ALLOW_ENTERING_DELIVERY_DATE_PUBLIC_PROFILE, true);

		defaultBusiness.setBusinessParams(params);

		return defaultBusiness;
	}

	public static void setCurrentBusiness(Business business) {
		// Only a saved entity (id > 0) can become current; selecting the business that is already
		// current does nothing, so location settings survive.
		if (business != null && business.id > 0) {
			Business currentBusiness = getCurrentBusiness();
			if (currentBusiness == null || !business.guid.equals(currentBusiness.guid)) {
				// The flag and device guid are updated before the location setting is reset.
				markCurrentBusiness(business);
				// reset all location settings
				resetLocationSettings();
			}
		}
	}

	public static void resetLocationSettings() {
		// Clears the stored guest-order location and saves settings at once, since the old
		// location belonged to the previous business.
		SettingsManager.putSetting(SettingsDTO.SettingType.LOCATION_FOR_GUEST_ORDERS_GUID, null);
		SettingsManager.getInstance().save();
	}

	/**
	 * Marks the business as being current (only the given business is marked) and clears the cached currentBusiness field.
	 */
	private synchronized static void markCurrentBusiness(Business business) {
		// Cleared first so the next getCurrentBusiness reloads using the new device guid saved
		// below.
		currentBusiness = null;
		AppSession.getInstance().getDevice().businessGuid = business.guid;
		AppSession.getInstance().getDevice().businessLastSyncTs = 0;
		AppSession.getInstance().saveDevice();
		Business oldCurrentBusiness = null;
		// Unflags only the first business flagged current, then flags the new one, so exactly one
		// flag remains when at most one was set before.
		List<Business> resList = EntityRepository.queryByFilter(Business.class, new QueryParam("isTheCurrent", Boolean.valueOf(true)));
		oldCurrentBusiness = resList.size() > 0 ? resList.get(0) : null;
		if (oldCurrentBusiness != null) {
			oldCurrentBusiness.isTheCurrent = false;
			EntityRepository.saveEntity(oldCurrentBusiness, false);
		}
		if (business != null) {
			business.isTheCurrent = true;
			EntityRepository.saveEntity(business, false);
		}
	}

	public static Business findCurrentBusinessInDb() {
		Business currentBusiness = null;
		// Returns the first business flagged current, or null if none is flagged.
		List<Business> resList = EntityRepository.queryByFilter(Business.class, new QueryParam("isTheCurrent", Boolean.valueOf(true)));
		currentBusiness = resList.size() > 0 ? resList.get(0) : null;

		return currentBusiness;
	}

	/**
	 * A new list on each call; the casts are unchecked, so callers only get BaseEntity subclasses.
	 */
	public static <T extends BaseEntity> List<Class<T>> getSyncEntityClasses() {
		List<Class<T>> syncEntityClasses = new ArrayList<>();
		syncEntityClasses.add((Class<T>) Table.class);
		syncEntityClasses.add((Class<T>) Order.class);
		syncEntityClasses.add((Class<T>) OrderItem.class);
		return syncEntityClasses;
	}

	public static void clearBusinessData() {
		// Deletes every row of each class, not only rows tied to one business.
		for (Class<? extends BaseEntity> cls : getSyncEntityClasses()) {
			List entities = EntityRepository.getAll(cls);
			EntityRepository.deleteAll((Collection<? extends BaseEntity>) entities);
		}
		Cart.clear();
	}

	public static void deleteBusiness(Business business) {
		// Local order data is wiped only when the business being deleted is the current one.
		if (getCurrentBusiness() != null && getCurrentBusiness().guid.equals(business.guid)) {
			clearBusinessData();
		}
		EntityRepository.deleteEntity(business, true);
	}

	public static Tax getDefaultTax() {
		Tax defaultTax = null;
		// Returns the first tax marked default, or null when the list is missing or no tax is
		// marked.
		if (getCurrentBusinessParams().getTaxList() != null) {
			for (Tax tax : getCurrentBusinessParams().getTaxList()) {
				if (tax.isDefault) {
					defaultTax = tax;
					break;
				}
			}
		}
		return defaultTax;
	}

	public static String getCurrencySymbol(Business business) {
		String result = null;
		if (business != null) {
			result = business.getBusinessParams().getStringParam(BusinessParamsDTO.ParamType.CURRENCY_SYMBOL);
		}
		// A null or empty stored symbol falls back to the formatter's symbol plus a space, the
		// same form the default business uses.
		if (TextUtils.isEmpty(result)) {
			result = ValueFormatter.getCurrencySymbol() + " ";
		}
		return result;
	}

	/**
	 * @return true if there is a current business, false if there is not
	 */
	public static boolean restoreCurrentBusiness() {
		boolean isLocalBusinessDataAvailable = false;
		// Clears the cache so getCurrentBusiness reads from the database instead of returning a
		// stale object.
		currentBusiness = null;
		if (getCurrentBusiness() != null) {
			isLocalBusinessDataAvailable = true;
		} else {
			// try to find a business
			List<Business> businessList = EntityRepository.queryActiveByFilter(Business.class, (QueryParam) null);
			if (businessList.size() == 1) {
				// if there is only one, it becomes the current business
				Business business = businessList.get(0);
				// Stores the menu guid on the device before the business is marked current.
				MenuManager.setCurrentMenu(business.getMenu());
				setCurrentBusiness(business);
				isLocalBusinessDataAvailable = true;
			} else if (businessList.size() > 1) {
				// more than one business: none is chosen
			}
		}
		return isLocalBusinessDataAvailable;
	}

	public enum ColorTheme {
		BRICK(0), GRAY(1), FUCHSIA(2), RED(3), BLUE(4), VIOLET(5), GREEN(6), ORANGE(7);
		/**
		 * Keyed by each constant's int code; fromValue returns null for a code that no constant
		 * has.
		 */
		private static SparseArray<ColorTheme> valueLookup = new SparseArray<>(ColorTheme.values().length);

		static {
			for (ColorTheme colorTheme : ColorTheme.values()) {
				valueLookup.put(colorTheme.value, colorTheme);
			}
		}

		/**
		 * Numeric code stored as the COLOR_THEME business param, as in createDefaultBusiness.
		 */
		int value;

		ColorTheme(int value) {
			this.value = value;
		}

		public static ColorTheme fromValue(int value) {
			return valueLookup.get(value);
		}
	}
}
