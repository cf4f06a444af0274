/*
 * Feeds the licence cache an encrypted, empty licence list and reads back what the cache stored in
 * secure preferences. The payload is Gson JSON encrypted with the primary cipher, the form
 * loadLicenses is given here. After loading, the stored copy must carry the app version key, a
 * device id and an expiry later than its timestamp.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;

import com.google.gson.Gson;
import com.ixlara.md.core.MDApplication;
import com.ixlara.md.core.data.domainentities.License;
import com.ixlara.md.core.data.domainentities.dtos.LicensesDTO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/**
 * Licences sent by the server (encrypted) are kept, stamped with this device and app version.
 * The list here is empty: no licence is granted.
 */
@RunWith(RobolectricTestRunner.class)
public class LicenseCacheTest {

    @Test
    public void loadedLicencesAreStoredForThisDevice() {
        // ANDROID_ID is set first so that the device has an id before the cache stamps its stored
        // copy.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "5a17c0ffee42d00d");
        LicensesDTO sent = new LicensesDTO();
        sent.licenseList = new ArrayList<License>();
        String raw = CredentialStore.getPrimaryCipher().encrypt(new Gson().toJson(sent));

        LicenseCache.getInstance().loadLicenses(raw);

        // The stored copy is read back by the preference key the cache writes under, as a
        // LicensesDTO.
        LicensesDTO stored = SecurePrefs.getPref(LicensesDTO.class, "LPK");
        assertNotNull(stored);
        assertEquals(0, stored.licenseList.size());
        assertEquals(MDApplication.getAppVersionKey(), stored.appVersionType);
        assertNotNull(stored.deviceUUID);
        assertTrue(stored.expiration > stored.timeStamp);
    }
}
