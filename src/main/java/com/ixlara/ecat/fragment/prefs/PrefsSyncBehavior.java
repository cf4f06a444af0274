/*
 * Preference fragment for synchronization: a list preference for the sync interval and a
 * caching-images entry whose summary tracks image download progress. While the fragment is
 * resumed, a CacheStatusCallable is registered with ImageDownloadTracker so progress callbacks
 * post a summary refresh to the main thread; onPause clears that callback and saves the interval.
 * Clicking the caching entry starts downloads only under a premium catalog viewer license,
 * otherwise it shows a warning.
 */
package com.ixlara.ecat.fragment.prefs;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;

import com.ixlara.md.core.data.domainentities.BaseLicense;

import java.util.concurrent.Callable;

import unnamed.R;
import unnamed.ImageDownloadTracker;
import unnamed.LicenseChecker;
import unnamed.Navigator;
import unnamed.SettingsManager;

/**
 * Shows the sync behavior prefs.
 */
@TargetApi(value = 11)
public class PrefsSyncBehavior extends PreferenceFragment {
    /**
     * Bound in onCreate, then read by onResume and onPause.
     */
    private SyncBinder.SyncRefs syncRefs = new SyncBinder.SyncRefs();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.preferences_sync_behavior);
        getActivity();
        SyncBinder.bindPreferences(syncRefs, getPreferenceScreen());
    }

    @Override
    public void onResume() {
        SyncBinder.loadSettings(getActivity(), syncRefs);
        getActivity().setTitle(R.string.pref_md_synchronization_behavior_title);
        super.onResume();
    }

    @Override
    public void onPause() {
        SyncBinder.saveSettings(syncRefs);
        // Clears the callback only when loadSettings could have set it, so the tracker stops
        // posting updates for a paused fragment.
        if(syncRefs.cachingImagesPref != null)
            ImageDownloadTracker.getInstance().setCallback(null);
        super.onPause();
    }

    public static final class SyncBinder {
        public static final class SyncRefs {
            public ListPreference syncIntervalPref;
            public Preference cachingImagesPref;
        }

        /**
         * Either field stays null when its key is missing from the screen; later steps check for
         * that.
         */
        public static void bindPreferences(SyncRefs refs, PreferenceScreen preferenceScreen) {
            refs.syncIntervalPref = (ListPreference) preferenceScreen.findPreference("sync_interval");
            refs.cachingImagesPref = preferenceScreen.findPreference("caching_of_images");
        }

        public static void loadSettings(final Activity activity, final SyncRefs refs) {
            // The interval is a long shown as its decimal string, so it selects the list entry
            // whose value is that string.
            if(refs.syncIntervalPref != null)
                refs.syncIntervalPref.setValue(String.valueOf(SettingsManager.getInstance().getSettings().syncInterval));
            if(refs.cachingImagesPref != null) {
                // Created on the calling thread, which ties the Handler to that thread's looper,
                // so posted updates run where the preference can be touched.
                final Handler handler = new Handler();
                final Callable callable = new CacheStatusCallable(handler, activity, refs);
                // A new Handler, callable and click listener are made on each resume.
                ImageDownloadTracker.getInstance().setCallback(callable);
                refs.cachingImagesPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        // The same callable is passed to downloadImages, so progress from a
                        // click-started download also refreshes the summary.
                        if(LicenseChecker.hasLicense(BaseLicense.LicenseTypeEnum.PREMIUM_CATALOG_VIEWER)) {
                            ImageDownloadTracker.getInstance().downloadImages(callable);
                        } else {
                            String message = activity.getString(R.string.no_license_to_realize_this_action);
                            Navigator.showWarning(activity, message);
                        }
                        return true;
                    }
                });
            }
        }

        public static void saveSettings(SyncRefs refs) {
            // The list value must parse as a long, e.g. "30" becomes 30L; save then persists it.
            if(refs.syncIntervalPref != null)
                SettingsManager.getInstance().getSettings().syncInterval = Long.parseLong(refs.syncIntervalPref.getValue());
            SettingsManager.getInstance().save();
        }
    }

}
