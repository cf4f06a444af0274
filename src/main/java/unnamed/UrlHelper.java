package unnamed;

import android.text.TextUtils;

import com.ixlara.ecat.core.data.domainentities.Server;
import com.ixlara.ecat.core.data.domainentities.Table;
import com.ixlara.ecat.core.data.domainentities.UserRoles;
import com.ixlara.ecat.core.data.domainentities.dtos.BusinessParamsDTO;
import com.ixlara.ecat.core.data.domainentities.dtos.SettingsDTO;
import com.ixlara.md.core.MDApplication;
import com.ixlara.md.core.data.domainentities.BaseLicense;

import java.util.Locale;

/**
 * Url helper class.
 */
public final class UrlHelper {

    /**
     * Returns the portal url.
     *
     * @return the portal url.
     */
    public static String getDataPortalUrl() {
        // The path is appended directly, so the configured server url has to end with '/'.
        return AppInitializer.getAppConfig().getServerUrl() + "menudroid/dataportal.php";
    }

    /**
     * Returns the main server url for the current portal (useful for custom main servers).
     *
     * @return the main server url for the current portal.
     */
    public static String getMainServerUrl() {
        // A registered MAIN server url wins; a null or empty one falls back to the app config url.
        String serverUrl = ServerRegistry.getInstance().getServerUrl(Server.ServerType.MAIN);
        if (TextUtils.isEmpty(serverUrl)) {
            serverUrl = AppInitializer.getAppConfig().getServerUrl();
        }
        return serverUrl;
    }

    /**
     * Returns the portal url for the current main server (useful for custom main servers).
     *
     * @return the portal url for the current main server.
     */
    public static String getDataPortalUrlForMain() {
        return getMainServerUrl() + "menudroid/dataportal.php";
    }

    /**
     * Returns the backend url.
     *
     * @return the backend url.
     */
    public static String getBackendUrl() {
        String customUrl = ServerRegistry.getInstance().getServerUrl(Server.ServerType.YII_BACKEND);
        // Before MDApplication is ready, the main server lookup is not used and the fixed backend
        // host is the prefix.
        String upstreamPrefix = MDApplication.isReady() ? getMainServerUrl() + "yiimdreports/" : "http://backend.catalog.example/";
        // A custom YII_BACKEND url replaces either prefix entirely; the backend path is appended
        // in every case.
        String prefix = TextUtils.isEmpty(customUrl) ? upstreamPrefix : customUrl;
        return prefix + AppInitializer.getAppConfig().getBackendPath();
    }

    /**
     * Returns the resources url.
     *
     * @return the resources url.
     */
    public static String getResourcesUrl() {
        return getMainServerUrl() + "menudroid/res/";
    }

    /**
     * Returns the help page url.
     *
     * @return the help page url.
     */
    public static String getHelpUrl() {
        String format = AppInitializer.getApplication().getString(R.string.help_resource_url);
        return formatLocalizedUrl(format);
    }

    /**
     * Returns the help page url with the device, compilation type and the next tip id.
     *
     * @return the help page url with the tip parameters.
     */
    public static String getHelpUrlWithTip() {
        // The %s in this format receives the language code from formatLocalizedUrl.
        String baseUrl = getResourcesUrl() + "pages/help.php?lang=%s";
        String url = formatLocalizedUrl(baseUrl);
        url += "&deviceUUID=" + AppSession.getInstance().getDevice().deviceUUID;
        url += "&compilationType=" + MDApplication.getAppVersionKey();
        // The LTIDPK counter goes up by one on every call and is stored before it is used. A
        // missing value counts as 0, so the first call asks for tip 1.
        Integer tipIdPK = (Integer) PlainPrefs.getValue("LTIDPK", 0) + 1;

        // The stored value never reaches Integer.MAX_VALUE, so the next +1 cannot overflow into a
        // negative id.
        if (tipIdPK == Integer.MAX_VALUE) {
            tipIdPK = 1;
        }

        PlainPrefs.setValue("LTIDPK", tipIdPK);

        url += "&tipId=" + String.valueOf(tipIdPK);
        url += "&action=current";

        return url;
    }

    /**
     * Returns the privacy policy page url.
     *
     * @return the privacy policy page url.
     */
    public static String getPrivacyPolicyUrl() {
        String format = AppInitializer.getApplication().getString(R.string.privacy_policy_resource_url);
        return formatLocalizedUrl(format);
    }

    /**
     * Returns null for a null or empty format. Only "es" is passed through; every other language,
     * e.g. "fr", becomes "en".
     */
    private static String formatLocalizedUrl(String format) {
        String url = null;

        if (!TextUtils.isEmpty(format)) {
            String lang = Locale.getDefault().getLanguage().equals("es") ? "es" : "en";
            url = String.format(format, lang);
        }

        return url;
    }

    /**
     * Used to get the name of the catalog, depending on every business configuration and menu defined.
     *
     * @return the name of the catalog
     */
    public static String getCatalogName() {
        // With no current menu, the generic catalog string is used. Otherwise the business param
        // is used, or the root folder name when that param is empty.
        String result = null;

        if (MenuManager.getCurrentMenu() == null) {
            result = AppInitializer.getApplication().getString(R.string.catalog);
        } else if (TextUtils.isEmpty(BusinessManager.getBusinessParam(BusinessParamsDTO.ParamType.CATALOG_NAME_TO_SHOW))) {
            result = FolderUtils.getRootFolder().name;
        } else {
            result = BusinessManager.getBusinessParam(BusinessParamsDTO.ParamType.CATALOG_NAME_TO_SHOW);
        }

        return result;
    }

    /**
     * Used to know if prices will be displayed.
     *
     * @return true if prices will be displayed, false in otherwise.
     */
    public static boolean shouldShowPrices() {
        // In a public profile, the public business param decides. In a private profile, the
        // private business param decides only when inheriting from the business; otherwise the
        // local setting does.
        boolean result = false;

        if (AppInitializer.getFeatureFlags().isPublicProfile()) {
            result = BusinessManager.hasBusinessParam(BusinessParamsDTO.ParamType.SHOW_PRICES_PUBLIC_PROFILE);
        } else if (SettingsManager.getBoolean(SettingsDTO.SettingType.INHERIT_BEHAVIOUR_FROM_CURRENT_BUSINESS)) {
            result = BusinessManager.hasBusinessParam(BusinessParamsDTO.ParamType.SHOW_PRICES_PRIVATE_PROFILE);
        } else {
            result = SettingsManager.getBoolean(SettingsDTO.SettingType.SHOW_PRICES);
        }

        return result;
    }

    /**
     * Ordering must be enabled. A guest follows the same three sources as shouldShowPrices and
     * also needs the guest-ordering license. Any other role except anonymous is always allowed,
     * and anonymous never is.
     */
    public static boolean isGuestOrderingAllowed() {
        boolean showGuestOrders = false;

        if (AppVersionChecks.isOrderingEnabled()) {
            if (AccessControl.hasRole(UserRoles.Role.GUEST)) {
                if (AppInitializer.getFeatureFlags().isPublicProfile()) {
                    showGuestOrders = BusinessManager.hasBusinessParam(BusinessParamsDTO.ParamType.ALLOW_TAKING_ORDERS_BY_GUESTS_PUBLIC_PROFILE);
                } else if (SettingsManager.getBoolean(SettingsDTO.SettingType.INHERIT_BEHAVIOUR_FROM_CURRENT_BUSINESS)) {
                    showGuestOrders = BusinessManager.hasBusinessParam(BusinessParamsDTO.ParamType.ALLOW_TAKING_ORDERS_BY_GUESTS_PRIVATE_PROFILE);
                } else {
                    showGuestOrders = SettingsManager.getBoolean(SettingsDTO.SettingType.ALLOW_TAKING_ORDERS_BY_GUESTS);
                }

                if (showGuestOrders) {
                    showGuestOrders = LicenseChecker.hasLicense(BaseLicense.LicenseTypeEnum.TAKING_ORDERS_BY_GUESTS);
                }
            } else if (!AccessControl.hasRole(UserRoles.Role.ANONYMOUS)) {
                showGuestOrders = true;
            }
        }

        return showGuestOrders;
    }

    /**
     * Falls back to the default table when the setting is empty or its GUID matches no table.
     */
    public static Table getGuestOrdersTable() {
        String guid = SettingsManager.getString(SettingsDTO.SettingType.LOCATION_FOR_GUEST_ORDERS_GUID);
        Table table = EntityRepository.getByGuid(Table.class, guid);

        if (table == null) {
            table = TableQueries.getDefaultTable();
        }

        return table;
    }

}
