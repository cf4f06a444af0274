/*
 * Checks two paths of the stored settings. One test saves the general settings screen's checkboxes
 * and reads the raw JSON back from shared preferences, as a new process would, parsing it with
 * Gson. It then fills a second, blank set of checkboxes from the stored settings. The other test
 * marks the in-memory settings as left by an older version and expects the data upgrade to reset
 * several of them.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.preference.CheckBoxPreference;

import com.google.gson.Gson;
import com.ixlara.ecat.core.data.domainentities.dtos.SettingsDTO;
import com.ixlara.ecat.fragment.prefs.PrefsGeneral;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Settings written by the general settings screen are stored and read back; settings stored by
 * an older version are upgraded.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class AppSettingsTest {

    @Test
    public void generalSettingsAreStoredAndReadBack() {
        Application app = RuntimeEnvironment.getApplication();
        PrefsGeneral.GeneralBinder.GeneralRefs refs = new PrefsGeneral.GeneralBinder.GeneralRefs();
        refs.lowLightPreference = new CheckBoxPreference(app);
        refs.immersiveModePreference = new CheckBoxPreference(app);
        refs.lowLightPreference.setChecked(true);
        refs.immersiveModePreference.setChecked(true);

        PrefsGeneral.GeneralBinder.saveToSettings(refs);

        // What a new process would load.
        String stored = AppInitializer.getApplication()
                .getSharedPreferences(SettingsManager.PREFS_NAME, Context.MODE_PRIVATE)
                .getString(SettingsManager.PREF_KEY, null);
        // Immersive mode is read from the generic settings map, keyed by the setting type's value,
        // while low light is a field of its own.
        SettingsDTO reloaded = new Gson().fromJson(stored, SettingsDTO.class);
        assertTrue(reloaded.lowLight);
        assertEquals(Boolean.TRUE, reloaded.getSettings().get(SettingsDTO.SettingType.IMMERSIVE_MODE.value));

        // A fresh holder with unchecked boxes shows that the checked state comes from storage, not
        // from the first holder.
        PrefsGeneral.GeneralBinder.GeneralRefs shown = new PrefsGeneral.GeneralBinder.GeneralRefs();
        shown.lowLightPreference = new CheckBoxPreference(app);
        shown.immersiveModePreference = new CheckBoxPreference(app);
        PrefsGeneral.GeneralBinder.refreshFromSettings(shown);
        assertTrue(shown.lowLightPreference.isChecked());
        assertTrue(shown.immersiveModePreference.isChecked());

        // Unchecking both boxes and saving again puts the two settings back to off after the
        // checks.
        refs.lowLightPreference.setChecked(false);
        refs.immersiveModePreference.setChecked(false);
        PrefsGeneral.GeneralBinder.saveToSettings(refs);
    }

    @Test
    public void settingsStoredByAnOlderVersionAreUpgraded() {
        // The fields are changed on the object SettingsManager returns and are read from that same
        // object after the upgrade. The upgrade is therefore expected to work on that instance
        // rather than on a copy.
        SettingsDTO settings = SettingsManager.getSettings();
        settings.lastAppVersionCode = 146;
        settings.lowLight = true;
        settings.sounds = false;
        settings.orderListFilter.useNonCountableStatuses = false;
        settings.launchCount = 5;

        // Expected result: the stored version code becomes the running one, low light goes off,
        // sounds and the non-countable status filter go on, and the launch count restarts at zero.
        DataMigration.upgradeStoredData();

        assertEquals(AppSession.getVersionCode(), settings.lastAppVersionCode);
        assertFalse(settings.lowLight);
        assertTrue(settings.sounds);
        assertTrue(settings.orderListFilter.useNonCountableStatuses);
        assertEquals(0, settings.launchCount);
    }
}
