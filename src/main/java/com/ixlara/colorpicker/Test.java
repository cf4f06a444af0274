/*
 * Shows a preference screen loaded from the settings XML resource, turns on the alpha slider of
 * the color2 picker and keeps that picker's summary showing the chosen color as text.
 */
package com.ixlara.colorpicker;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import unnamed.R;

public class Test extends PreferenceActivity{
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings);

		((ColorPickerPreference)findPreference("color2")).setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue)
				{
					// newValue arrives as an Object, so its string form is parsed back into an int
					// color before colorToString formats it; a non-numeric value would throw
					// NumberFormatException.
					preference.setSummary(ColorPickerPreference.colorToString(Integer.valueOf(String.valueOf(newValue))));
					// Returning true lets the preference store the new value.
					return true;
				}
			});
		((ColorPickerPreference)findPreference("color2")).alphaSliderEnabled = true;
	}
}
