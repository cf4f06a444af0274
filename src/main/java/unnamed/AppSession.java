/*
 * Holds the process-wide session state, mainly the device record, and offers static helpers that
 * wipe and reset app data. getInstance lazily creates one shared instance. getDevice loads the
 * device from SecurePrefs on first use, or builds a new one if none is stored, and saveDevice
 * refreshes it and writes it back under the same key. resetSession saves and then drops the
 * in-memory device. resetAppData deletes every sync entity, clears the caches, and resets the
 * user, token, licenses and settings before saving a reset device.
 */
package unnamed;

import android.text.TextUtils;

import com.ixlara.ecat.core.data.domainentities.User;
import com.ixlara.ecat.core.data.domainentities.dtos.DeviceDTO;
import com.ixlara.ecat.core.data.domainentities.dtos.SettingsDTO;
import com.ixlara.md.core.MDApplication;

import java.util.Collection;
import java.util.Locale;

public class AppSession {

    private static final String TAG = AppSession.class.getSimpleName();

    private static AppSession instance;

    /**
     * Cached device record. It stays null until getDevice first runs and becomes null again after
     * resetSession, so the next getDevice reads storage again.
     */
    private DeviceDTO device;


    private AppSession() {

    }

    public static synchronized AppSession getInstance() {
        if (instance == null) {
            instance = new AppSession();
        }
        return instance;
    }

    /**
     * Three cases. If nothing is in memory or storage, a new DeviceDTO is filled by
     * refreshDeviceInfo. If a stored device has an empty deviceUUID, it gets updateDeviceId.
     * Otherwise the cached or stored copy is returned unchanged. A newly built device reaches
     * storage only through a later saveDevice. Every call also records the current UUID in the
     * crash data.
     */
    public final DeviceDTO getDevice() {
        if (device == null) {
            device = SecurePrefs.getPref(DeviceDTO.class, "DPK");
        }
        if (device == null) {
            device = new DeviceDTO();
            device.refreshDeviceInfo();
        } else if (TextUtils.isEmpty(device.deviceUUID)) {
            device.updateDeviceId();
        }
        AppInitializer.putCrashData(AppInitializer.CrashDataKey.DEVICE_UUID, device.deviceUUID);
        return device;
    }


    /**
     * Refreshes the device info just before writing, so the stored copy matches the current
     * device. It uses the same key that getDevice reads.
     */
    public final void saveDevice() {
        if (device != null) {
            device.refreshDeviceInfo();
        }
        SecurePrefs.saveEntity("DPK", device);
    }

    /**
     * Ends this process's session before the app exits: the device is written back and the
     * in-memory copies are dropped, so the next start reads everything from storage.
     */
    public final synchronized void resetSession() {
        // Saving only when the device is loaded avoids reading it from storage just to write it
        // back.
        if (device != null) {
            saveDevice();
        }
        device = null;
        SessionCache.clearInstance();
    }

    public static long getCurrentTimeMillis() {
        return TrueTimeHelper.now().getMillis();
    }

    public static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    public static int getVersionCode() {
        return AppInfo.getVersionCode(AppInitializer.getApplication());
    }


    /**
     * The device steps call getDevice, which reloads the device from storage if none is in memory.
     * saveDevice then refreshes it once more before writing. SessionCache is cleared only after
     * the user, device, licenses and token have been reset.
     */
    public static void resetAppData() {
        for (Class type : SyncManager.getSyncEntityClasses()) {
            EntityRepository.deleteAll((Collection) EntityRepository.getAll(type));
        }
        Cart.clear();
        ImageManager.getInstance().clearAll();
        ImageDownloadTracker.getInstance().reset();
        EntityCache.getInstance().clearCaches();

        SignInManager.getInstance().setUser((User) null);
        // The user is set to null and then stored as two separate steps.
        SignInManager.getInstance().saveUser();
        getInstance().getDevice().resetDefaults();
        getInstance().getDevice().refreshDeviceInfo();
        getInstance().saveDevice();
        ServerLicenseCache.getInstance().serverLicenses = null;
        ServerLicenseCache.getInstance().saveServerLicenses();
        TokenHolder.getInstance().clearToken();
        TokenHolder.getInstance().saveToken();

        SessionCache.clearInstance();

        resetSettingsToDefaults();
        BusinessManager.resetLocationSettings();

        NotificationHelper.cancelAll();

        MDApplication.clearAppCache(AppInitializer.getApplication());
    }

    public static void resetSettingsToDefaults() {
        SettingsManager.getInstance().getSettings().catalogBrowserViewType = SettingsDTO.CatalogBrowserViewTypeEnum.TAKE_DEFAULT_FROM_BUSINESS;
        SettingsManager.getInstance().getSettings().catalogBrowserForSelectViewType = SettingsDTO.CatalogBrowserViewTypeEnum.LIST_VIEW;
        SettingsManager.getInstance().getSettings().orderLocationViewType = SettingsDTO.OrderLocationViewTypeEnum.LIST_VIEW;

        SettingsManager.getInstance().getSettings().tableListFilter = SettingsDTO.OrderLocationListFilter.ALL;

        SettingsManager.getInstance().getSettings().orderListFilter = new SettingsDTO.OrderListFilter();
        SettingsManager.getInstance().getSettings().orderListSort = SettingsDTO.OrderListSort.TIMESTAMP_DESC;

        SettingsManager.getInstance().getSettings().orderItemListFilter = new SettingsDTO.OrderItemListFilterForOrderItems();
        SettingsManager.getInstance().getSettings().orderItemListSort = SettingsDTO.OrderItemListSort.TIMESTAMP_DESC;

        SettingsManager.getInstance().getSettings().orderItemListFilterForOrder = new SettingsDTO.OrderItemListFilterForOrder();
        SettingsManager.getInstance().getSettings().orderItemListSortForOrder = SettingsDTO.OrderItemListSort.TIMESTAMP_DESC;

        SettingsManager.getInstance().getSettings().licenseExpirationMsgShownDays = 0L;

        SettingsManager.getInstance().getSettings().resetSyncIntervalIfInvalid();

        SettingsDTO settings = SettingsManager.getInstance().getSettings();
        AppInitializer.getAppConfig();
        // The sync interval goes back to the default, 20 seconds.
        settings.syncInterval = SettingsDTO.DEFAULT_SYNC_INTERVAL;

        SettingsManager.getInstance().saveSettings();  // SAVE
    }


    /**
     * Removes all square brackets, keeps the last 10 characters and wraps the result in brackets.
     * Null or empty input gives "". For example, "0123456789ABCDEF" becomes "[6789ABCDEF]", and
     * "[abc]" stays "[abc]".
     */
    public static String abbreviate(String sessionGuid) {
        return TextUtils.isEmpty(sessionGuid) ? "" : "[" + (((sessionGuid = sessionGuid.replace("[", "").replace("]", "")).length() > 10) ? sessionGuid.substring(sessionGuid.length() - 10) : sessionGuid) + "]";
    }

}
