/*
 * Shows the credits preference screen from its XML resource and wires the "about" and
 * "open_source_licenses" entries so that a tap opens the matching page through Navigator. onCreate
 * inflates the screen first. It then hands the screen to CreditsBinder, which looks both entries
 * up by key, stores them in the fragment's CreditsRefs and attaches click listeners. onResume sets
 * the activity title.
 */
package com.ixlara.ecat.fragment.prefs;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;

import unnamed.R;
import unnamed.Navigator;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class PrefsCredits extends PreferenceFragment {

    /**
     * Filled once by bindListeners in onCreate and kept for the fragment's lifetime; a field stays
     * null when its key is absent from the XML.
     */
    private CreditsBinder.CreditsRefs refs = new CreditsBinder.CreditsRefs();

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Must run before bindListeners, since getPreferenceScreen has no entries to find until
        // the resource is inflated.
        addPreferencesFromResource(R.xml.preferences_credits);
        CreditsBinder.bindListeners(
                getActivity(), refs,
                getPreferenceScreen() );
    }

    @Override
    public void onResume() {
        Activity activity = getActivity();
        // Runs on every resume, so the title is set again whenever this screen comes back into
        // view.
        activity.setTitle(R.string.pref_md_credits_title);
        super.onResume();
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    public static final class CreditsBinder
    {
        public static final class CreditsRefs
        {
            public PreferenceScreen aboutPreference;
            public PreferenceScreen openSourceLicensesPreference;

            public CreditsRefs() { }
        }

        /**
         * Looks each entry up by key and attaches a listener only to entries that exist; a missing
         * key leaves its field null and is skipped without error.
         */
        public static void bindListeners(
                final Activity activity,
                CreditsRefs refs,
                PreferenceScreen screen )
        {
            // Find preference fields
            refs.aboutPreference = (PreferenceScreen)screen.findPreference("about");
            refs.openSourceLicensesPreference = (PreferenceScreen)screen.findPreference("open_source_licenses");

            // Assign on click listeners to preferences that need it
            if (refs.aboutPreference != null)
                refs.aboutPreference.setOnPreferenceClickListener(
                    new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            Navigator.openAbout(activity);
                            // Returning false reports the click as not handled, so the framework's
                            // default handling for the entry still runs after the navigation.
                            return false;
                        }
                    }
                );

            if (refs.openSourceLicensesPreference != null)
                refs.openSourceLicensesPreference.setOnPreferenceClickListener(
                    new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            Navigator.openLicenses(activity);
                            return false;
                        }
                    }
                );
        }
    }
}
