package unnamed;

import com.google.gson.Gson;
import com.ixlara.md.core.MDApplication;
import com.ixlara.md.core.data.domainentities.dtos.LicensesDTO;

/**
 * Process-wide singleton holding the stored LicensesDTO. findLicense fills licenses lazily from
 * secure prefs under "LPK".
 */
public class LicenseCache  {
    private static final String logTag = LicenseCache.class.getSimpleName();

    private static LicenseCache instance;

    public static synchronized LicenseCache getInstance() {
        if (LicenseCache.instance == null) {
            LicenseCache.instance = new LicenseCache();
        }

        return LicenseCache.instance;
    }

    private LicenseCache() {
    }

    LicensesDTO licenses;

    private boolean changed = true;

    /**
     * Decrypts rawLicenses with the primary cipher and parses the JSON into licenses. The parsed
     * result, stamped with this device, app version and a 24-hour expiry, is written to secure
     * prefs under "LPK", the key findLicense reads.
     */
    public synchronized final void loadLicenses(final String rawLicenses) {
        final String decryptedLicenses = CredentialStore.getPrimaryCipher().decrypt(rawLicenses);

        licenses = new Gson().fromJson(decryptedLicenses, LicensesDTO.class);

        changed = true;

        AppInitializer.getAppConfig();

        if (licenses != null) {
            final LicensesDTO licensesDto = licenses;

            licensesDto.deviceUUID = DeviceIdentifier.getDeviceId(AppInitializer.getApplication()).deviceUUID;
            licensesDto.appVersionType = MDApplication.getAppVersionKey();
            licensesDto.timeStamp = TrueTimeHelper.now().getMillis();
            licensesDto.expiration = TrueTimeHelper.now().plusHours(24).getMillis();
        }

        SecurePrefs.saveEntity("LPK", licenses);
    }

    public static boolean resetLicenses() {
        AppInitializer.getAppConfig();
        return false;
    }
}
