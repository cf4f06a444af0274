/*
 * Resolves which license applies to the running app and whether it counts as valid. hasLicense and
 * getLicense use the app version type to choose which server license lists to search. findLicense
 * takes the latest-expiring matching license from each allowed list in the server license cache
 * and merges those candidates by expiration. The other helpers group results into premium, trial
 * and lite tiers for quotas, labels and descriptions. A license is valid only while it is
 * unexpired and isImageSynchronized passes; that check is throttled to five minutes through the
 * static lastSyncCheckTime and a per-user EntityImage record. All lookups share the LicenseCache
 * and ServerLicenseCache singletons.
 */
package unnamed;

import com.ixlara.ecat.core.data.domainentities.EntityImage;
import com.ixlara.ecat.core.data.domainentities.dtos.BusinessParamsDTO;
import com.ixlara.ecat.core.data.domainentities.dtos.LicensesFromServerDTO;
import com.ixlara.md.core.MDApplication;
import com.ixlara.md.core.data.domainentities.BaseLicense;
import com.ixlara.md.core.data.domainentities.BaseLicense.LicenseTypeEnum;
import com.ixlara.md.core.data.domainentities.Device;
import com.ixlara.md.core.data.domainentities.License;
import com.ixlara.md.core.data.domainentities.dtos.LicensesDTO;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

public class LicenseChecker {
    private static final String logTag = LicenseChecker.class.getSimpleName();

    private static LicenseChecker instance;

    DateTime lastCheckTime = new DateTime(0L);

    public static synchronized LicenseChecker getInstance() {
        if (LicenseChecker.instance == null) {
            LicenseChecker.instance = new LicenseChecker();
        }

        return LicenseChecker.instance;
    }

    private LicenseChecker() {
    }

    /**
     * Shop builds (neither custom nor finder) search the user and device lists and request a
     * refresh. Custom builds search only compilation licenses, and finder builds only business
     * licenses. Example: on ECAT_FINDER, isShopVersion is false, so only the business list is
     * consulted and no refresh happens.
     */
    public synchronized static boolean hasLicense(final BaseLicense.LicenseTypeEnum licenseTypeKey) {
        final boolean isCustomerVersion = MDApplication.getAppVersionType() == Device.AppVersionTypeEnum.ECAT_CUSTOM;
        final boolean isFinderVersion = MDApplication.getAppVersionType() == Device.AppVersionTypeEnum.ECAT_FINDER;
        final boolean isShopVersion = !(isCustomerVersion || isFinderVersion);

        return checkLicense(licenseTypeKey, isShopVersion, isShopVersion, isShopVersion, isCustomerVersion, isFinderVersion);
    }

    private synchronized static boolean checkLicense(final BaseLicense.LicenseTypeEnum licenseTypeKey, final boolean forceRefresh, final boolean includeUserLicense, final boolean includeDeviceLicense, final boolean includeCompilationLicense, final boolean includeBusinessLicense) {
        LicenseCache.getInstance();
        AppInitializer.getAppConfig();

        // Same list selection as getLicense, followed by the validity test.
        return isLicenseValid(findLicense(licenseTypeKey, forceRefresh, includeUserLicense, includeDeviceLicense, includeCompilationLicense, includeBusinessLicense));
    }

    /**
     * Returns the matching license whether or not it is valid; callers that need validity test it
     * with isLicenseValid.
     */
    public synchronized static License getLicense(final BaseLicense.LicenseTypeEnum licenseTypeKey) {
        final boolean isCustomerVersion = MDApplication.getAppVersionType() == Device.AppVersionTypeEnum.ECAT_CUSTOM;
        final boolean isFinderVersion = MDApplication.getAppVersionType() == Device.AppVersionTypeEnum.ECAT_FINDER;
        final boolean isShopVersion = !(isCustomerVersion || isFinderVersion);

        return findLicense(licenseTypeKey, isShopVersion, isShopVersion, isShopVersion, isCustomerVersion, isFinderVersion);
    }

    private synchronized static License findLicense(final BaseLicense.LicenseTypeEnum licenseTypeKey, final boolean forceRefresh, final boolean includeUserLicense, final boolean includeDeviceLicense, final boolean includeCompilationLicense, final boolean includeBusinessLicense) {
        final LicenseCache licenseCache = LicenseCache.getInstance();

        // Lazily loads the parsed license set from the same key that LicenseCache.loadLicenses
        // writes.
        if (licenseCache.licenses == null) {
            licenseCache.licenses = SecurePrefs.getPref(LicensesDTO.class, "LPK");
        }

        final LicensesDTO licenses = licenseCache.licenses;

        // It is a forced refresh?
        if (forceRefresh) {
            // Only LicenseCache.resetLicenses is involved here; the server lists below are read
            // from the cache either way.
            LicenseCache.resetLicenses();
        }

        final ServerLicenseCache serverLicenseCache = ServerLicenseCache.getInstance();

        // getServerLicenses never returns null, so the list fields below need no null check on the
        // DTO itself.
        final LicensesFromServerDTO serverLicenses = serverLicenseCache.getServerLicenses();
        License newLicense;
        License newUserLicense = null;
        License newDeviceLicense = null;
        License newCompilationLicense = null;
        License newBusinessLicense = null;

        // Are user licenses allowed?
        if (includeUserLicense) {
            // Each list is searched only when the stored server licenses belong to this device and
            // app version; otherwise its candidate stays null.
            if (ServerLicenseCache.isDeviceMatching()) {
                if (serverLicenses.userLicenseList == null) {
                    serverLicenses.userLicenseList = new ArrayList<License>();
                }

                // The list is converted to License instances and written back into the cached DTO,
                // so later calls work on the converted list. A list that was absent becomes empty
                // and yields no candidate.
                serverLicenses.userLicenseList = (List<License>) SerializationUtils.convertList(License.class, serverLicenses.userLicenseList);

                // Find the suitable user license.
                newUserLicense = findLatestLicense(licenseTypeKey, serverLicenses.userLicenseList);

            }
        }

        // Are device licenses allowed?
        if (includeDeviceLicense) {
            if (ServerLicenseCache.isDeviceMatching()) {
                if (serverLicenses.deviceLicenseList == null) {
                    serverLicenses.deviceLicenseList = new ArrayList<License>();
                }

                serverLicenses.deviceLicenseList = (List<License>) SerializationUtils.convertList(License.class, serverLicenses.deviceLicenseList);

                // Find the suitable device license.
                newDeviceLicense = findLatestLicense(licenseTypeKey, serverLicenses.deviceLicenseList);

            }
        }

        // Are compilation licenses allowed?
        if (includeCompilationLicense) {
            if (ServerLicenseCache.isDeviceMatching()) {
                if (serverLicenses.compilationLicenseList == null) {
                    serverLicenses.compilationLicenseList = new ArrayList<License>();
                }

                serverLicenses.compilationLicenseList = (List<License>) SerializationUtils.convertList(License.class, serverLicenses.compilationLicenseList);

                // Find the suitable compilation license.
                newCompilationLicense = findLatestLicense(licenseTypeKey, serverLicenses.compilationLicenseList);

            }
        }

        // Are business licenses allowed?
        if (includeBusinessLicense) {
            if (ServerLicenseCache.isDeviceMatching()) {

                if (serverLicenses.businessLicenseList == null) {
                    serverLicenses.businessLicenseList = new ArrayList<License>();
                }

                serverLicenses.businessLicenseList = (List<License>) SerializationUtils.convertList(License.class, serverLicenses.businessLicenseList);

                // Find the suitable business license.
                newBusinessLicense = findLatestLicense(licenseTypeKey, serverLicenses.businessLicenseList);

            }
        }

        // Is there a newer device license?
        if (newUserLicense == null || (newDeviceLicense != null && newDeviceLicense.getExpiration().getMillis() > newUserLicense.getExpiration().getMillis())) {
            // Candidates are merged in the order user, device, compilation, business. A later
            // candidate replaces the current winner when the winner is null or the candidate
            // expires strictly later. Example: user expiring at 2000 and device at 3000 gives the
            // device license. A compilation license also at 3000 does not replace it, because ties
            // keep the earlier winner.
            newUserLicense = newDeviceLicense;
        }

        // Not (or an older) new user/device license? Then we check if there is a newer compilation license?
        if (newUserLicense == null || (newCompilationLicense != null && newCompilationLicense.getExpiration().getMillis() > newUserLicense.getExpiration().getMillis())) {
            newUserLicense = newCompilationLicense;
        }

        // Not (or an older) new user/device/compilation license? Then we check if there is a newer business license?
        if (newUserLicense == null || (newBusinessLicense != null && newBusinessLicense.getExpiration().getMillis() > newUserLicense.getExpiration().getMillis())) {
            // When nothing earlier was found, this assigns the business candidate, which may
            // itself be null.
            newUserLicense = newBusinessLicense;
        }

        // We may have a new license now.
        newLicense = newUserLicense;

        // Null when no allowed list held a license whose type includes the requested key.
        return newLicense;
    }

    /**
     * Find the maximum amount of catalog items, which are allowed for the current session or null if unlimited.<br/>
     */
    public static Long getCatalogItemsMaxQuantity() {
        // The returned license may be of a broader type whose includes check matched this key.
        final License license = LicenseChecker.getLicense(LicenseTypeEnum.CATALOG_ITEMS_MAX_QUANTITY);

        // Only a license of exactly this type supplies its own longValue. A valid broader premium
        // or trial license means no limit, returned as null. Any other valid license, or no valid
        // license, caps the quantity at 100.
        return LicenseChecker.isLicenseValid(license)
                ? (LicenseTypeEnum.fromCodeValue(license.type) == LicenseTypeEnum.CATALOG_ITEMS_MAX_QUANTITY
                ? Long.valueOf(license.longValue)
                : (LicenseChecker.isPremiumLicense(license) || LicenseChecker.isTrialLicense(license) ? null : Long.valueOf(100L)))
                : Long.valueOf(100L);
    }

    /**
     * Find the maximum amount of catalog price items, which are allowed for the current session or null if unlimited.<br/>
     */
    public static Long getCatalogItemPricesMaxQuantity() {
        final License license = LicenseChecker.getLicense(LicenseTypeEnum.CATALOG_ITEM_PRICES_MAX_QUANTITY);

        // Same rules as getCatalogItemsMaxQuantity, with a default cap of 3.
        return LicenseChecker.isLicenseValid(license)
                ? (LicenseTypeEnum.fromCodeValue(license.type) == LicenseTypeEnum.CATALOG_ITEM_PRICES_MAX_QUANTITY
                ? Long.valueOf(license.longValue)
                : (LicenseChecker.isPremiumLicense(license) || LicenseChecker.isTrialLicense(license) ? null : Long.valueOf(3L)))
                : Long.valueOf(3L);
    }

    /**
     * Keeps the license with the latest expiration among those whose type includes the key. Ties
     * keep the earlier entry, and a null list gives null.
     */
    private synchronized static License findLatestLicense(final BaseLicense.LicenseTypeEnum licenseTypeKey, final List<License> licenseList) {
        License newLicense = null;

        // Use the matching license with the latest expiration date.
        if (licenseList != null) {
            for (final License license : licenseList) {
                if (LicenseTypeEnum.fromCodeValue(license.type).includes(licenseTypeKey) && (newLicense == null || license.getExpiration().getMillis() > newLicense.getExpiration().getMillis())) {
                    newLicense = license;
                }
            }
        }

        return newLicense;
    }

    public static boolean isLicenseValid(final License license) {
        // The null test comes first so the short-circuit protects the other checks. The image
        // synchronization check runs only for an unexpired license.
        return license != null && license.getExpiration().isAfterNow() && isImageSynchronized();
    }

    private static boolean isImageSynchronized() {
        // Without a connection the check always passes.
        if (SignInManager.isDisconnected()) {
            return true;
        }
        else if (TrueTimeHelper.now().isAfter(LicenseChecker.lastSyncCheckTime.plusMinutes(5))) {
            final String userGuid = AppSession.getInstance().getDevice().userGuid;
            // The record shares its guid with the user, so there is one per user. A new record
            // gets a created date one millisecond before the epoch and the current time as its
            // last synchronization.
            EntityImage image = EntityRepository.findOrCreateByGuid(EntityImage.class, userGuid);

            if (image == null) {
                image = new EntityImage();

                image.userGuid = userGuid;
                image.guid = userGuid;

                image.setCreated(new DateTime(-1));
                image.setLastSynchronizationDate(TrueTimeHelper.now());

                EntityRepository.saveEntity(image, false);
            }

            // Fails when the stored date lies ahead of the current time, for example stored 10:06
            // while now reads 10:01. Otherwise both the record and the throttle move forward to
            // now.
            if (TrueTimeHelper.now().getMillis() >= new DateTime(image.lastSynchronizationDate).getMillis()) {
                LicenseChecker.lastSyncCheckTime = TrueTimeHelper.now();

                image.setLastSynchronizationDate(TrueTimeHelper.now());

                EntityRepository.saveEntity(image, false);

                return true;
            }
            else {
                // lastSyncCheckTime is not advanced on failure, so the next call checks again.
                return false;
            }
        }
        else {
            return true;
        }
    }

    /**
     * Starts five minutes in the past, so a first isImageSynchronized call made after class
     * initialization performs the lookup.
     */
    private static DateTime lastSyncCheckTime = TrueTimeHelper.now().minusMinutes(5);

    /**
     * Stamps the current user's record with the current time, so a later lookup in
     * isImageSynchronized passes once now has reached that time. The five-minute throttle is left
     * as it is, and nothing happens while disconnected.
     */
    public static void resetImageSyncDate() {
        if (!SignInManager.isDisconnected()) {
            final String userGuid = AppSession.getInstance().getDevice().userGuid;
            EntityImage image = EntityRepository.findOrCreateByGuid(EntityImage.class, userGuid);

            if (image == null) {
                image = new EntityImage();

                image.userGuid = userGuid;
                image.guid = userGuid;
            }

            image.setCreated(new DateTime(-1));
            image.setLastSynchronizationDate(TrueTimeHelper.now());

            EntityRepository.saveEntity(image, false);
        }
    }

    public static String getLicenseDescription(final boolean shortTexts) {
        // Lite licenses count here, so a valid lite license is described when no premium or trial
        // one is valid.
        final License license = getActiveLicense(true);
        final String licenseName = LicenseChecker.getLicenseTypeLabel(license);

        if (license == null) {
            return AppInitializer.getApplication().getString(R.string.no_valid_license_has_been_found);
        }
        else if (LicenseChecker.isLicenseValid(license)) {
            // An expiry more than 50 years ahead gets the open-ended text instead of a date.
            return license.getExpiration().isAfter(TrueTimeHelper.now().plusYears(50))
                    ? String.format(AppInitializer.getApplication().getString(shortTexts ? R.string.license_expires_very_late_short : R.string.license_expires_very_late), licenseName)
                    : String.format(AppInitializer.getApplication().getString(shortTexts ? R.string.license_has_not_expired_short : R.string.license_has_not_expired), licenseName, formatDate(license.getExpiration()));
        }
        else if (license != null && license.getExpiration().isAfterNow() && !isImageSynchronized()) {
            // Reached for an unexpired license that failed only the image synchronization check.
            // This calls isImageSynchronized again, which may run its lookup.
            return String.format(AppInitializer.getApplication().getString(shortTexts ? R.string.license_is_invalid_short : R.string.license_is_invalid), licenseName);
        }
        else {
            // Remaining case: the active license has expired.
            return String.format(AppInitializer.getApplication().getString(shortTexts ? R.string.license_has_expired_short : R.string.license_has_expired), licenseName);
        }
    }

    /**
     * Several enum values share one label. A type not listed falls back to its enum name with
     * underscores replaced by spaces, so CATALOG_ITEMS_MAX_QUANTITY becomes CATALOG ITEMS MAX
     * QUANTITY.
     */
    public static String getLicenseTypeLabel(final License license) {
        if (license == null) {
            return "UNDEFINED";
        }
        else {
            final LicenseTypeEnum licenseType = LicenseTypeEnum.fromCodeValue(license.type);

            switch (licenseType) {
                case LITE:
                case ECAT_FINDER_LITE:
                case ECAT_CUSTOM_LITE:
                    return "LITE";

                case TRIAL:
                    return "TRIAL";

                case PREMIUM_CATALOG_VIEWER:
                    return "PREMIUM CV";

                case PREMIUM_CATALOG_EDITION:
                    return "PREMIUM CE";

                case PREMIUM_ORDER_EDITION:
                    return "PREMIUM OE";

                case PREMIUM_TAKING_ORDERS_BY_GUESTS:
                    return "PREMIUM TO";

                case PREMIUM_FULL:
                case ECAT_FINDER_PREMIUM:
                case ECAT_CUSTOM_PREMIUM:
                    return "PREMIUM";

                case PREMIUM_SLIDE_PLAYER:
                    return "PREMIUM SP";

                default:
                    return licenseType.name().replace("_", " ");
            }
        }
    }

    public static String formatDate(final DateTime date) {
        // The pattern comes from the business DATE_FORMAT parameter; a null date gives null.
        return date != null
                ? date.toString(BusinessManager.getBusinessParam(BusinessParamsDTO.ParamType.DATE_FORMAT))
                : null;
    }

    /**
     * Input lists hold one entry per license type, and entries are null where nothing matched.
     * isLicenseValid rejects null before the expiration is read, and ties keep the earlier entry.
     */
    private static License getLatestValidLicense(final List<License> licenses) {
        License license = null;

        for (final License currentLicense : licenses) {
            if (LicenseChecker.isLicenseValid(currentLicense) && (license == null || currentLicense.getExpiration().getMillis() > license.getExpiration().getMillis())) {
                license = currentLicense;
            }
        }

        return license;
    }

    /**
     * Get the premium license which is valid to the largest extent.<br/>
     */
    public static License getPremiumLicense() {
        return LicenseChecker.getLatestValidLicense(LicenseChecker.getPremiumLicenses());
    }

    /**
     * Get the trial license which is valid to the largest extent.<br/>
     */
    public static License getTrialLicense() {
        return LicenseChecker.getLatestValidLicense(LicenseChecker.getTrialLicenses());
    }

    /**
     * Get the lite license which is valid to the largest extent.<br/>
     */
    public static License getLiteLicense() {
        return LicenseChecker.getLatestValidLicense(LicenseChecker.getLiteLicenses());
    }

    /**
     * Returns the active license.<br/>
     */
    public static License getActiveLicense(final boolean liteLicenseEnabled) {
        // Preference order: latest valid premium, then trial, then lite when enabled. Only when
        // none of these is valid does the method return the latest-expiring invalid license.
        License license = null;
        final License premiumLicense = LicenseChecker.getLatestValidLicense(LicenseChecker.getPremiumLicenses());
        final License trialLicense = LicenseChecker.getLatestValidLicense(LicenseChecker.getTrialLicenses());
        final License liteLicense = liteLicenseEnabled ? LicenseChecker.getLatestValidLicense(LicenseChecker.getLiteLicenses()) : null;

        // getPremiumLicenses builds a new list, so appending to it changes nothing shared. The
        // fallback pool includes lite licenses even when liteLicenseEnabled is false, and each
        // getLicense call repeats the full findLicense search.
        final List<License> licenses = LicenseChecker.getPremiumLicenses();
        licenses.addAll(LicenseChecker.getTrialLicenses());
        licenses.addAll(LicenseChecker.getLiteLicenses());

        // Fallback: the invalid license with the latest expiration date
        for (final License currentLicense : licenses) {
            if (currentLicense != null && !LicenseChecker.isLicenseValid(currentLicense) && (license == null || currentLicense.getExpiration().getMillis() > license.getExpiration().getMillis())) {
                license = currentLicense;
            }
        }

        if (premiumLicense != null) {
            return premiumLicense;
        }
        else if (trialLicense != null) {
            return trialLicense;
        }
        else if (liteLicense != null) {
            return liteLicense;
        }
        else {
            return license;
        }
    }

    /**
     * One entry per premium type, in getPremiumLicenseTypes order, with null where no license
     * matched.
     */
    private static List<License> getPremiumLicenses() {
        final List<License> licenses = new ArrayList<License>();

        for (final LicenseTypeEnum licenseType : LicenseChecker.getPremiumLicenseTypes()) {
            licenses.add(LicenseChecker.getLicense(licenseType));
        }

        return licenses;
    }

    private static List<License> getTrialLicenses() {
        final List<License> licenses = new ArrayList<License>();

        for (final LicenseTypeEnum licenseType : LicenseChecker.getTrialLicenseTypes()) {
            licenses.add(LicenseChecker.getLicense(licenseType));
        }

        return licenses;
    }

    private static List<License> getLiteLicenses() {
        final List<License> licenses = new ArrayList<License>();

        for (final LicenseTypeEnum licenseType : LicenseChecker.getLiteLicenseTypes()) {
            licenses.add(LicenseChecker.getLicense(licenseType));
        }

        return licenses;
    }

    /**
     * Get the premium session license which is valid or null if there is no valid license.<br/>
     */
    public static License getValidPremiumLicense() {
        // Because getActiveLicense prefers a valid premium license, this returns the latest valid
        // premium license, or null when there is none.
        final License license = LicenseChecker.getActiveLicense(false);

        return license != null && LicenseChecker.isPremiumLicense(license) && LicenseChecker.isLicenseValid(license)
                ? license
                : null;
    }

    /**
     * Get the trial session license which is valid or null if there is no valid license.<br/>
     */
    public static License getValidTrialLicense() {
        // Null whenever a valid premium license exists, because getActiveLicense then returns that
        // one instead.
        final License license = LicenseChecker.getActiveLicense(false);

        return license != null && LicenseChecker.isTrialLicense(license) && LicenseChecker.isLicenseValid(license)
                ? license
                : null;
    }

    /**
     * Get the lite session license which is valid or null if there is no valid license.<br/>
     */
    public static License getValidLiteLicense() {
        // Non-null only when no valid premium or trial license exists and a valid lite license
        // does.
        final License license = LicenseChecker.getActiveLicense(true);

        return license != null && LicenseChecker.isLiteLicense(license) && LicenseChecker.isLicenseValid(license)
                ? license
                : null;
    }

    /**
     * A fresh list on each call, so callers may modify it.
     */
    private static List<LicenseTypeEnum> getLiteLicenseTypes() {
        final List<LicenseTypeEnum> licenses = new ArrayList<LicenseTypeEnum>();
        licenses.add(LicenseTypeEnum.LITE);
        licenses.add(LicenseTypeEnum.ECAT_CUSTOM_LITE);
        licenses.add(LicenseTypeEnum.ECAT_FINDER_LITE);

        return licenses;
    }

    /**
     * Compares the exact type, not the includes relation that findLatestLicense uses; a null
     * license gives false.
     */
    public static boolean isLiteLicense(final License license) {
        final List<LicenseTypeEnum> licenses = getLiteLicenseTypes();

        if (license != null) {
            for (final LicenseTypeEnum licenseType : licenses) {
                if (LicenseTypeEnum.fromCodeValue(license.type) == licenseType) {
                    return true;
                }
            }

            return false;
        }
        else {
            return false;
        }
    }

    private static List<LicenseTypeEnum> getPremiumLicenseTypes() {
        final List<LicenseTypeEnum> licenses = new ArrayList<LicenseTypeEnum>();
        licenses.add(LicenseTypeEnum.PREMIUM_CATALOG_VIEWER);
        licenses.add(LicenseTypeEnum.PREMIUM_CATALOG_EDITION);
        licenses.add(LicenseTypeEnum.PREMIUM_ORDER_EDITION);
        licenses.add(LicenseTypeEnum.PREMIUM_TAKING_ORDERS_BY_GUESTS);
        licenses.add(LicenseTypeEnum.PREMIUM_FULL);
        licenses.add(LicenseTypeEnum.PREMIUM_SLIDE_PLAYER);
        licenses.add(LicenseTypeEnum.ECAT_CUSTOM_PREMIUM);
        licenses.add(LicenseTypeEnum.ECAT_FINDER_PREMIUM);

        return licenses;
    }

    /**
     * Exact type match against the eight premium types; a null license gives false.
     */
    public static boolean isPremiumLicense(final License license) {
        final List<LicenseTypeEnum> licenses = getPremiumLicenseTypes();

        if (license != null) {
            for (final LicenseTypeEnum licenseType : licenses) {
                if (LicenseTypeEnum.fromCodeValue(license.type) == licenseType) {
                    return true;
                }
            }

            return false;
        }
        else {
            return false;
        }
    }

    private static List<LicenseTypeEnum> getTrialLicenseTypes() {
        final List<LicenseTypeEnum> licenses = new ArrayList<LicenseTypeEnum>();
        licenses.add(LicenseTypeEnum.TRIAL);

        return licenses;
    }

    /**
     * Exact match against TRIAL only; a null license gives false.
     */
    public static boolean isTrialLicense(final License license) {
        final List<LicenseTypeEnum> licenses = getTrialLicenseTypes();

        if (license != null) {
            for (final LicenseTypeEnum licenseType : licenses) {
                if (LicenseTypeEnum.fromCodeValue(license.type) == licenseType) {
                    return true;
                }
            }

            return false;
        }
        else {
            return false;
        }
    }
}
