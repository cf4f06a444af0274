/*
 * Shows the information screen: privacy policy, license status, app version with an update check,
 * and the device ID. onCreate inflates the XML and creates a Handler on the calling thread. It
 * then registers the fragment as an Observer of the update config and lets InfoBinder bind the
 * entries, which also starts a version check. Whenever the update config notifies observers,
 * update posts refreshSummaries to that Handler, and onResume rebuilds the summaries as well;
 * onDestroy unregisters the observer. Tapping the device ID copies it, and a static counter of
 * those taps opens a password prompt once it reaches its threshold.
 */
package com.ixlara.ecat.fragment.prefs;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.widget.EditText;
import android.widget.Toast;

import java.util.Observable;
import java.util.Observer;

import unnamed.AppInfo;
import unnamed.AppInitializer;
import unnamed.R;
import unnamed.AppSession;
import unnamed.AppVersionChecks;
import unnamed.LicenseChecker;
import unnamed.LicenseNotifier;
import unnamed.Navigator;
import unnamed.PasswordConfirmListener;
import unnamed.PasswordEditorActionListener;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class PrefsInfo extends PreferenceFragment implements Observer {

    /**
     * Created in onCreate on the thread running the lifecycle, so posted refreshes run on that
     * thread rather than on the thread that notifies the observer.
     */
    private Handler handler;
    /**
     * Filled by bindPreferences and read by every refresh, including the ones posted from update.
     */
    private InfoBinder.InfoRefs refs = new InfoBinder.InfoRefs();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences_info);
        handler = new Handler();
        AppInitializer.getUpdateConfig().addObserver(this);
        InfoBinder.bindPreferences(getActivity(), refs,
            getPreferenceScreen() );
    }

    @Override
    public void onResume() {
        InfoBinder.refreshSummaries(refs);
        getActivity().setTitle(R.string.information);
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Pairs with addObserver in onCreate; without it the update config would keep notifying,
        // and keep a reference to, a destroyed fragment.
        AppInitializer.getUpdateConfig().deleteObserver(this);
        super.onDestroy();
    }

    @Override
    public void update(Observable updateConfig, Object status)
    {
        // Observable.notifyObservers calls update on the notifying thread, so the refresh is
        // posted to the handler instead of run inline. The status argument is ignored, because
        // refreshSummaries reads the status itself.
        handler.post(new Runnable() {
            @Override
            public void run() {
                InfoBinder.refreshSummaries(refs);
            }
        });
    }


    public static final class InfoBinder
    {
        public static final class InfoRefs
        {
            public PreferenceScreen privacyPolicyPreference;
            public PreferenceScreen appLicensesPreference;
            public PreferenceScreen appVersionPreference;
            public PreferenceScreen deviceIdPreference;

            public InfoRefs() { }
        }

        /**
         * Static, so the count is shared by every instance of the fragment and survives
         * recreation; bindPreferences resets it to 0 only when a device ID entry exists.
         */
        protected static int copyClickCount = 0;


        public static void bindPreferences(
                final Activity activity, InfoRefs refs,
                PreferenceScreen screen )
        {
            // Find preference fields
            refs.privacyPolicyPreference = (PreferenceScreen)screen.findPreference("privacy_policy");
            refs.appLicensesPreference = (PreferenceScreen)screen.findPreference("app_licenses");
            refs.appVersionPreference = (PreferenceScreen)screen.findPreference("current_app_version");
            refs.deviceIdPreference = (PreferenceScreen)screen.findPreference("device_id");

            // Assign on click listeners to preferences that need it
            if (refs.privacyPolicyPreference != null) {
                refs.privacyPolicyPreference.setOnPreferenceClickListener(
                    new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            Navigator.showPrivacyPolicy(activity);
                            return false;
                        }
                    }
                );
            }

            if (refs.appLicensesPreference != null) {
                refs.appLicensesPreference.setOnPreferenceClickListener(
                    new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            LicenseNotifier.openLicensePurchase((Context) activity);
                            return false;
                        }
                    }
                );
            }

            if (refs.deviceIdPreference != null) {
                copyClickCount = 0;
                AppSession appSession = AppSession.getInstance();
                // A null or empty UUID is replaced by the server-unreachable text, and a tap then
                // copies that text; otherwise the abbreviated form is both shown and copied.
                String deviceId = appSession.getDevice().deviceUUID;
                if (TextUtils.isEmpty(deviceId)) {
                    deviceId = activity.getString(
                        R.string.server_unreachable );
                } else {
                    deviceId = AppSession.abbreviate(deviceId);
                }

                refs.deviceIdPreference.setSummary(deviceId + "   -   " +
                    activity.getString(R.string.tap_to_copy_to_clipboard) );

                // Captured as final for the listener; the tap hint in the summary is not included
                // in the copied text.
                final String copiedText = deviceId;
                refs.deviceIdPreference.setOnPreferenceClickListener(
                        new Preference.OnPreferenceClickListener()
                        {
                            @Override
                            public boolean onPreferenceClick(Preference preference)
                            {
                                Navigator.copyToClipboard(copiedText);
                                String message = String.format( activity.getString(
                                    R.string.resource_copied ),
                                    activity.getString(R.string.device_id) );

                                Toast.makeText(activity, message,
                                    Toast.LENGTH_SHORT).show();

                                // Repeated taps open a password prompt
                                if (++copyClickCount >= 12) {
                                    // After reaching 12 the counter drops to 4 instead of 0. The
                                    // first prompt therefore takes 12 taps and each later one 8
                                    // more: tap 12 resets the count to 4, and taps 13 through 20
                                    // bring it back to 12, so the prompt opens again at tap 20.
                                    copyClickCount = 4;

                                    AlertDialog.Builder builder =
                                        new AlertDialog.Builder(activity);

                                    EditText passBox = new EditText(activity);
                                    passBox.setHint("Password");
                                    passBox.setWidth(200);
                                    passBox.setTransformationMethod(
                                        new PasswordTransformationMethod() );

                                    passBox.setId(1);
                                    builder.setView(passBox);
                                    builder.setPositiveButton(
                                        "OK",
                                        new PasswordConfirmListener(passBox, activity)
                                    );

                                    // The editor listener is attached after create because it is
                                    // given the built dialog; it and the OK button's listener both
                                    // receive the same EditText and activity.
                                    Dialog dialog = builder.create();
                                    dialog.show();
                                    passBox.setOnEditorActionListener(
                                        new PasswordEditorActionListener(
                                            dialog, passBox, activity )
                                    );
                                }

                                // Returning true marks the click as handled, so the framework's
                                // default handling does not run for this entry.
                                return true;
                            }
                        }
                );

            }

            AppInitializer.getFeatureFlags();

            // Check for app updates
            AppVersionChecks.checkVersion();
        }

        /**
         * Rebuilds the license summary and the version entry's summary and click listener from the
         * current update status. It is called on resume and after each observer notification, so
         * the listener is replaced each time.
         */
        public static void refreshSummaries(final InfoRefs refs)
        {
            // Licensing
            if (refs.appLicensesPreference != null)
                refs.appLicensesPreference.setSummary(
                    LicenseChecker.getLicenseDescription(true) );

            // App version
            if (refs.appVersionPreference != null) {
                // A null status, the got-update and error statuses, and any status outside the
                // four names all give the tap-to-search hint; checking gives the searching text
                // and no-update gives the latest-version text. For example, "AUTOUPDATE_NO_UPDATE"
                // yields the version text, the separator, then the latest-version text.
                String status = AppInitializer.getUpdateConfig().getStatus();
                boolean isChecking = status != null &&
                    status.equals("AUTOUPDATE_CHECKING");

                boolean gotUpdate = status != null &&
                    status.equals("AUTOUPDATE_GOT_UPDATE");

                boolean noUpdate = status != null &&
                    status.equals("AUTOUPDATE_NO_UPDATE");

                boolean error = status != null &&
                    status.equals("AUTOUPDATE_ERROR");

                // The version name and code are filled into the summary format string; the result
                // is final so the click listener can reuse it.
                final String summaryPart1 = AppInitializer.getApplication().getString(
                    R.string.current_app_version_pref_summary,
                    AppInfo.getVersionName(AppInitializer.getApplication()),
                    String.valueOf(AppInfo.getVersionCode(AppInitializer.getApplication())) );

                String summaryPart2 = "";
                if (status == null || gotUpdate || error) {
                    summaryPart2 = AppInitializer.getApplication().getString(
                        R.string.tap_to_search_for_updates );

                } else if (isChecking) {
                    summaryPart2 = AppInitializer.getApplication().getString(
                        R.string.searching_for_updates );

                } else if (noUpdate) {
                    summaryPart2 = AppInitializer.getApplication().getString(
                        R.string.this_is_the_latest_version);

                } else {
                    summaryPart2 = AppInitializer.getApplication().getString(
                        R.string.tap_to_search_for_updates );
                }

                refs.appVersionPreference.setSummary(summaryPart1 + "   -   " + summaryPart2);
                refs.appVersionPreference.setOnPreferenceClickListener(
                        new Preference.OnPreferenceClickListener() {
                            @Override
                            public boolean onPreferenceClick(Preference preference) {
                                final String updateStatus =
                                        AppInitializer.getUpdateConfig().getStatus();

                                final boolean isChecking =
                                        updateStatus != null &&
                                                updateStatus.equals("AUTOUPDATE_CHECKING");

                                // A tap while a check is running changes nothing; otherwise the
                                // summary shows the searching text right away, before startCheck
                                // is called.
                                if (!isChecking) {
                                    refs.appVersionPreference.setSummary(summaryPart1 + "   -   " +
                                            AppInitializer.getApplication().getString(
                                                    R.string.searching_for_updates));

                                    AppInitializer.getUpdateConfig().startCheck();
                                }


                                // True consumes the click whether or not a check was started.
                                return true;
                            }
                        }
                );
            }

        }
    }

}
