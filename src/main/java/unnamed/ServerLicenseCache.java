/*
 * Holds, as a lazily created singleton, the license lists the server sent, backed by secure prefs
 * under "LFSPK". getServerLicenses loads them on first use or creates an empty set stamped with
 * the device. saveServerLicenses re-stamps and writes them back, and isDeviceMatching decides
 * whether LicenseChecker may use them.
 */
package unnamed;

import android.text.TextUtils;

import com.ixlara.ecat.core.data.domainentities.dtos.LicensesFromServerDTO;
import com.ixlara.md.core.MDApplication;

/**
 * This cache contains the licenses received from the server.<br/>
 */
public class ServerLicenseCache {
    private static final String logTag = ServerLicenseCache.class.getSimpleName();

    private static ServerLicenseCache instance;

    public static synchronized ServerLicenseCache getInstance() {
        if (ServerLicenseCache.instance == null) {
            ServerLicenseCache.instance = new ServerLicenseCache();
        }

        return ServerLicenseCache.instance;
    }

    private ServerLicenseCache() {
    }

    /**
     *  The licenses received from the server.<br/>
     */
    public LicensesFromServerDTO serverLicenses;

    /**
     * Never returns null. When nothing is stored, a new stamped DTO is kept in memory but not
     * persisted until saveServerLicenses runs.
     */
    public final LicensesFromServerDTO getServerLicenses() {
        if (serverLicenses == null) {
            serverLicenses = SecurePrefs.getPref(LicensesFromServerDTO.class, "LFSPK");
        }

        // Nothing stored yet, start with an empty one
        if (serverLicenses == null) {
            serverLicenses = new LicensesFromServerDTO();

            serverLicenses.updateDevice(AppInitializer.getApplication());
        }

        return serverLicenses;
    }

    public final void saveServerLicenses() {
        if (serverLicenses != null) {
            serverLicenses.updateDevice(AppInitializer.getApplication());
        }

        SecurePrefs.saveEntity("LFSPK", serverLicenses);
    }


    public static boolean isDeviceMatching() {
        final String licensesDeviceId = ServerLicenseCache.getInstance().getServerLicenses().deviceUUID;
        final String sessionDeviceId = AppSession.getInstance().getDevice().deviceUUID;
        // Four conditions must all hold: both ids are present, the session device equals the id
        // computed for this installation, and it equals the id stored with the licenses.
        final boolean deviceMatches = !TextUtils.isEmpty(licensesDeviceId) && !TextUtils.isEmpty(sessionDeviceId) && sessionDeviceId.equals(DeviceIdentifier.getDeviceId(AppInitializer.getApplication()).deviceUUID) && sessionDeviceId.equals(licensesDeviceId);

        // The stored app version type must also equal this build's key, so licenses stored under a
        // different key are not used.
        return deviceMatches && !TextUtils.isEmpty(ServerLicenseCache.getInstance().getServerLicenses().appVersionType) && ServerLicenseCache.getInstance().getServerLicenses().appVersionType.equals(MDApplication.getAppVersionKey());
    }

}
