/*
 * Inflates the errors-treatment preference screen from its XML resource in onCreate and sets the
 * activity title on each resume; no listeners are added, so the entries behave only as the XML
 * declares them.
 */
package com.ixlara.ecat.fragment.prefs;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceFragment;

import unnamed.R;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class PrefsErrorsTreatment extends PreferenceFragment
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences_errors_treatment);
    }

    @Override
    public void onResume()
    {
        Activity activity = getActivity();
        activity.setTitle(R.string.errors_treatment_title);
        super.onResume();
    }
}
