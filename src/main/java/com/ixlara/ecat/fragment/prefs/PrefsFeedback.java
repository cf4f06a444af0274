/*
 * Shows the feedback preference screen and wires its "feedback" and "rate_app" entries: the first
 * opens the feedback page through Navigator, and the second starts app rating through UiUtil.
 * onCreate inflates the XML, then FeedbackBinder looks both entries up by key into the fragment's
 * FeedbackRefs and attaches listeners. When AppUtils reports that no market is available, the
 * rating entry is removed from the screen instead of being wired.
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
import unnamed.AppUtils;
import unnamed.Navigator;
import unnamed.UiUtil;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class PrefsFeedback extends PreferenceFragment {

    /**
     * Filled by bindListeners in onCreate; a field stays null for any key the XML lacks.
     */
    private FeedbackBinder.FeedbackRefs refs = new FeedbackBinder.FeedbackRefs();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Inflation has to come before binding, or findPreference would return null for every key.
        addPreferencesFromResource(R.xml.preferences_feedback);
        FeedbackBinder.bindListeners(getActivity(), refs,
                getPreferenceScreen() );
    }

    @Override
    public void onResume() {
        Activity activity = getActivity();
        activity.setTitle(R.string.feedback);
        super.onResume();
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    public static final class FeedbackBinder
    {
        public static final class FeedbackRefs
        {
            public PreferenceScreen feedbackPreference;
            public PreferenceScreen rateAppPreference;

            public FeedbackRefs() { }
        }

        public static void bindListeners(
                final Activity activity, FeedbackRefs refs,
                final PreferenceScreen screen )
        {
            // Find preference fields
            refs.feedbackPreference = (PreferenceScreen)screen.findPreference("feedback");
            refs.rateAppPreference = (PreferenceScreen)screen.findPreference("rate_app");

            // Assign on click listeners to preferences that need it
            if (refs.feedbackPreference != null) {
                refs.feedbackPreference.setOnPreferenceClickListener(
                    new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            Navigator.openFeedback(activity);
                            // False leaves the click unhandled, so the framework's default
                            // handling also runs.
                            return false;
                        }
                    }
                );
            }

            if (refs.rateAppPreference != null) {
                // Without a market the entry is removed rather than disabled, so it never shows;
                // the ref still holds the detached preference but gets no listener.
                if (!AppUtils.isMarketAvailable())
                    screen.removePreference(refs.rateAppPreference);
                else {
                    refs.rateAppPreference.setOnPreferenceClickListener(
                        new Preference.OnPreferenceClickListener() {
                            @Override
                            public boolean onPreferenceClick(Preference preference) {
                                UiUtil.rateApp(activity);
                                return false;
                            }
                        }
                    );
                }
            }
        }
    }
}
