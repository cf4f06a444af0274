/*
 * Shows the general settings screen and keeps it in step with the app's stored settings. onCreate
 * inflates the XML, and GeneralBinder.bindPreferences finds each entry by key into the fragment's
 * GeneralRefs. It attaches click listeners and removes the entries that the current role, debug
 * mode or feature flags do not allow. Each onResume copies stored values into the widgets through
 * refreshFromSettings, and each onPause copies them back through saveToSettings, which ends by
 * calling save on the SettingsManager instance. Removed entries keep their refs, so refresh and
 * save still read and write them; only entries whose key is absent from the XML are skipped.
 */
package com.ixlara.ecat.fragment.prefs;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;

import com.ixlara.ecat.core.data.domainentities.UserRoles.Role;
import com.ixlara.ecat.core.data.domainentities.dtos.SettingsDTO.SettingType;

import unnamed.AccessControl;
import unnamed.AppBootstrap;
import unnamed.AppInitializer;
import unnamed.R;
import unnamed.Navigator;
import unnamed.SettingsManager;
import unnamed.UserRoleDialog;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class PrefsGeneral extends PreferenceFragment {

    /**
     * Shared by bindPreferences, refreshFromSettings and saveToSettings; it is filled once in
     * onCreate, so resume and pause work on the same preference objects.
     */
    private GeneralBinder.GeneralRefs refs = new GeneralBinder.GeneralRefs();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences_general);
        GeneralBinder.bindPreferences(
                getActivity(), refs,
                getPreferenceScreen() );
    }

    @Override
    public void onResume()
    {
        // Loads stored values into the widgets before the screen is shown again, so the widgets
        // start from the saved state on every resume.
        GeneralBinder.refreshFromSettings(refs);
        getActivity().setTitle(R.string.pref_md_general_settings);
        super.onResume();
    }

    @Override
    public void onPause() {
        // Writes the widget values back before the screen leaves view; this is the only place in
        // the file that saves them.
        GeneralBinder.saveToSettings(refs);
        super.onPause();
    }

    public static final class GeneralBinder
    {
        public static final class GeneralRefs
        {
            public PreferenceScreen userRolePreference;
            public ListPreference lockInactivityIntervalPreference;
            public CheckBoxPreference lowLightPreference;
            public CheckBoxPreference showInformationDialogsPreference;
            public CheckBoxPreference soundsPreference;
            public CheckBoxPreference vibratePreference;
            public CheckBoxPreference notificationsPreference;
            public CheckBoxPreference autostartPreference;
            public CheckBoxPreference alwaysInForegroundPreference;
            public CheckBoxPreference immersiveModePreference;
            public EditTextPreference serverBaseUriPreference;
            public Preference syncBehaviorPreference;
            public Preference errorsTreatmentPreference;

            public GeneralRefs() { }
        }

        public static void bindPreferences(
                final Activity activity, GeneralRefs refs,
                PreferenceScreen screen )
        {
            // Find preference fields
            refs.userRolePreference = (PreferenceScreen)screen.findPreference("user_role");
            refs.lockInactivityIntervalPreference = (ListPreference)screen.findPreference("lock_app_for_inactivity_interval");
            refs.lowLightPreference = (CheckBoxPreference)screen.findPreference("low_light");
            refs.showInformationDialogsPreference = (CheckBoxPreference)screen.findPreference("show_information_dialogs");
            refs.soundsPreference = (CheckBoxPreference)screen.findPreference("sounds");
            refs.vibratePreference = (CheckBoxPreference)screen.findPreference("vibrate");
            refs.notificationsPreference = (CheckBoxPreference)screen.findPreference("notifications");
            refs.autostartPreference = (CheckBoxPreference)screen.findPreference("autostart_at_boot_time");
            refs.alwaysInForegroundPreference = (CheckBoxPreference)screen.findPreference("always_in_the_foreground");
            refs.immersiveModePreference = (CheckBoxPreference)screen.findPreference("immersive_mode");
            refs.serverBaseUriPreference = (EditTextPreference)screen.findPreference("server_base_uri");
            // These two entries are kept as plain Preference because they are only ever removed,
            // never read or written.
            refs.syncBehaviorPreference = screen.findPreference("sync_behavior");
            refs.errorsTreatmentPreference = screen.findPreference("errors_treatment");

            // Assign on click listeners to preferences that need it
            if (refs.userRolePreference != null) {
                refs.userRolePreference.setOnPreferenceClickListener(
                    new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            UserRoleDialog.showRoleDialogIfAllowed(activity);
                            // UserRoleDialog decides whether the dialog appears; returning false
                            // leaves the click unhandled, so default handling continues.
                            return false;
                        }
                    }
                );
            }

            if (refs.lockInactivityIntervalPreference != null) {
                // Only a superuser sees the inactivity-lock interval. For other roles the entry is
                // removed, but its ref stays set, so refresh and save still round-trip its stored
                // value.
                if (!AccessControl.hasRole(Role.SUPERUSER))
                    screen.removePreference(refs.lockInactivityIntervalPreference);
            }

            if (refs.lowLightPreference != null) {
                // Low light and immersive mode both open the same display options page on tap;
                // their checked state is still stored separately by saveToSettings on pause.
                refs.lowLightPreference.setOnPreferenceClickListener(
                    new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            Navigator.showDisplayOptions((Activity)activity);
                            return false;
                        }
                    }
                );
            }

            if (refs.immersiveModePreference != null) {
                refs.immersiveModePreference.setOnPreferenceClickListener(
                    new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            Navigator.showDisplayOptions((Activity)activity);
                            return false;
                        }
                    }
                );
            }

            // Outside debug mode, the information-dialog, server base URI and errors-treatment
            // entries are removed, so they appear only in debug mode.
            if (!AppBootstrap.getAppContext().isDebugMode()) {
                if (refs.showInformationDialogsPreference != null) {
                    screen.removePreference(refs.showInformationDialogsPreference);
                }

                if (refs.serverBaseUriPreference != null) {
                    screen.removePreference(refs.serverBaseUriPreference);
                }

                if (refs.errorsTreatmentPreference != null) {
                    screen.removePreference(refs.errorsTreatmentPreference);
                }
            }

            // A guest or anonymous user loses every device-behaviour toggle; each removal is
            // guarded, so a key missing from the XML is skipped.
            if (AccessControl.hasRole(Role.GUEST)
                || AccessControl.hasRole(Role.ANONYMOUS) )
            {
                if (refs.lowLightPreference != null) {
                    screen.removePreference(refs.lowLightPreference);
                }

                if (refs.soundsPreference != null) {
                    screen.removePreference(refs.soundsPreference);
                }

                if (refs.vibratePreference != null) {
                    screen.removePreference(refs.vibratePreference);
                }

                if (refs.notificationsPreference != null) {
                    screen.removePreference(refs.notificationsPreference);
                }

                if (refs.autostartPreference != null) {
                    screen.removePreference(refs.autostartPreference);
                }

                if (refs.alwaysInForegroundPreference != null) {
                    screen.removePreference(refs.alwaysInForegroundPreference);
                }

                if (refs.immersiveModePreference != null) {
                    screen.removePreference(refs.immersiveModePreference);
                }
            }

            // Feature flags remove entries independently of role. If the role block above already
            // removed an entry, removePreference finds nothing and returns false. For example, a
            // guest with the menu flag off reaches this line with low light already gone.
            if (!AppInitializer.getFeatureFlags().isMenuEnabled() &&
                refs.lowLightPreference != null) {
                screen.removePreference(refs.lowLightPreference);
            }

            if (!AppInitializer.getFeatureFlags().isTableEnabled() &&
                refs.soundsPreference != null) {
                screen.removePreference(refs.soundsPreference);
            }

            if (!AppInitializer.getFeatureFlags().isPaymentEnabled() &&
                refs.vibratePreference != null) {
                screen.removePreference(refs.vibratePreference);
            }

            // Remove synchronization behavior preferences if user is not superuser
            if (!AccessControl.hasRole(Role.SUPERUSER) &&
                refs.syncBehaviorPreference != null)
            {
                screen.removePreference(refs.syncBehaviorPreference);
            }
        }

        /**
         * Copies stored values into the widgets. The role entry's summary becomes the role names
         * plus a tap hint. The interval's int is turned into a string, because ListPreference
         * values are strings, so 300 becomes "300" to match an entry value. Low light through
         * notifications are read from fields on the settings object, and autostart onward are read
         * by SettingType; saveToSettings mirrors the same split.
         */
        public static void refreshFromSettings(GeneralRefs refs)
        {
            // Update settings summary
            if (refs.userRolePreference != null)
                refs.userRolePreference.setSummary(AccessControl.getRoleNames() +
                    "   -   " + AppInitializer.getApplication().getString(R.string.tap_to_change_user_role));

            // Populate with settings' saved values

            if (refs.lockInactivityIntervalPreference != null)
                refs.lockInactivityIntervalPreference.setValue(
                    String.valueOf(SettingsManager.getSettingInt(SettingType.LOCK_APP_FOR_SCREEN_INACTIVITY_MIN_SECONDS)));

            // The checkbox flags here come straight from fields of the settings object returned by
            // getSettings.
            if (refs.lowLightPreference != null)
                refs.lowLightPreference.setChecked(
                    SettingsManager.getInstance().getSettings().lowLight);

            if (refs.showInformationDialogsPreference != null)
                refs.showInformationDialogsPreference.setChecked(
                    SettingsManager.getInstance().getSettings().showInformationDialogs);

            if (refs.soundsPreference != null)
                refs.soundsPreference.setChecked(
                    SettingsManager.getInstance().getSettings().sounds);

            if (refs.vibratePreference != null)
                refs.vibratePreference.setChecked(
                    SettingsManager.getInstance().getSettings().vibrate);

            if (refs.notificationsPreference != null)
                refs.notificationsPreference.setChecked(
                    SettingsManager.getInstance().getSettings().notifications);

            if (refs.autostartPreference != null)
                refs.autostartPreference.setChecked(
                    SettingsManager.getBoolean(SettingType.AUTOSTART_AT_BOOT_TIME));

            if (refs.alwaysInForegroundPreference != null)
                refs.alwaysInForegroundPreference.setChecked(
                    SettingsManager.getBoolean(SettingType.ALWAYS_IN_THE_FOREGROUND));

            if (refs.immersiveModePreference != null) {
                refs.immersiveModePreference.setChecked(
                    SettingsManager.getBoolean(SettingType.IMMERSIVE_MODE));
            }

            if (refs.serverBaseUriPreference != null)
                refs.serverBaseUriPreference.setText(
                    SettingsManager.getString(SettingType.SERVER_BASE_URI));
        }

        /**
         * Writes each present widget's value back to SettingsManager, then calls save once at the
         * end, after all the values are set.
         */
        public static void saveToSettings(GeneralRefs refs)
        {
            // Retrieve values from preferences and save them in settings

            if (refs.lockInactivityIntervalPreference != null) {
                // The selected entry value must be a decimal number string such as "300", which
                // parses to 300L; any other text makes parseLong throw NumberFormatException.
                long value = Long.parseLong(refs.lockInactivityIntervalPreference.getValue());
                SettingsManager.setValue(SettingType.LOCK_APP_FOR_SCREEN_INACTIVITY_MIN_SECONDS, value);
            }

            // These field assignments change the settings object only; they rely on the save call
            // at the end.
            if (refs.lowLightPreference != null)
                SettingsManager.getInstance().getSettings().lowLight =
                    refs.lowLightPreference.isChecked();

            if (refs.showInformationDialogsPreference != null)
                SettingsManager.getInstance().getSettings().showInformationDialogs =
                    refs.showInformationDialogsPreference.isChecked();

            if (refs.soundsPreference != null)
                SettingsManager.getInstance().getSettings().sounds =
                    refs.soundsPreference.isChecked();

            if (refs.vibratePreference != null)
                SettingsManager.getInstance().getSettings().vibrate =
                    refs.vibratePreference.isChecked();

            if (refs.notificationsPreference != null)
                SettingsManager.getInstance().getSettings().notifications =
                    refs.notificationsPreference.isChecked();

            if (refs.autostartPreference != null)
                SettingsManager.setValue(SettingType.AUTOSTART_AT_BOOT_TIME,
                    refs.autostartPreference.isChecked() );

            if (refs.alwaysInForegroundPreference != null)
                SettingsManager.setValue(SettingType.ALWAYS_IN_THE_FOREGROUND,
                    refs.alwaysInForegroundPreference.isChecked() );

            if (refs.immersiveModePreference != null)
                SettingsManager.setValue(SettingType.IMMERSIVE_MODE,
                    refs.immersiveModePreference.isChecked() );

            if (refs.serverBaseUriPreference != null)
                SettingsManager.setValue(SettingType.SERVER_BASE_URI,
                    refs.serverBaseUriPreference.getText() );

            // Reached even when every ref is null, so save is called on every pause.
            SettingsManager.getInstance().save();
        }
    }
}
