/*
 * Reads and writes unencrypted values in a per-device SharedPreferences file named after the
 * device id, with every key also prefixed by the device id. When no device id is available, reads
 * return the default and writes do nothing. Writes go through SecurePrefs.applyEdits.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Utility for saving data as plain text in non-encrypted SharedPreferences.
 * 
 */
public final class PlainPrefs {

	public static Object getValue(String prefKey, Object defaultValue) {
		String deviceId = AppUtils.getDeviceId();
		if (null != deviceId) {
			String prefsName = deviceId + ".APP_PREFS_NE";
			SharedPreferences pref = AppInitializer.getApplication().getSharedPreferences(
			      prefsName, Context.MODE_PRIVATE);
			String realPrefKey = deviceId + "." + prefKey;
			if (defaultValue instanceof Boolean) {
			   defaultValue = pref.getBoolean(realPrefKey, (Boolean) defaultValue);
			} else if (defaultValue instanceof Integer) {
				defaultValue = pref.getInt(realPrefKey, (Integer) defaultValue);
			} else if (defaultValue instanceof String) {
				defaultValue = pref.getString(realPrefKey, (String) defaultValue);
			} else if (defaultValue instanceof Long) {
			   defaultValue = pref.getLong(realPrefKey, (Long) defaultValue);
			} else {
			   // Types other than Boolean, Integer, String and Long are read back as strings, so
			   // the result is a String, not the default's type.
			   defaultValue = pref.getString(realPrefKey, defaultValue == null ? null : defaultValue.toString());
			}
		}
		return defaultValue;
	}

	public static void setValue(String prefKey, Object value) {
		String deviceId = AppUtils.getDeviceId();
		if (null != deviceId) {
			String prefsName = deviceId + ".APP_PREFS_NE";
			SharedPreferences prefs = AppInitializer.getApplication().getSharedPreferences(
			      prefsName, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			String realPrefKey = deviceId + "." + prefKey;
			if (value instanceof Boolean) {
			   editor.putBoolean(realPrefKey, (Boolean) value);
			} else if (value instanceof Integer) {
				editor.putInt(realPrefKey, (Integer) value);
			} else if (value instanceof String) {
				editor.putString(realPrefKey, (String) value);
			} else if (value instanceof Long) {
				editor.putLong(realPrefKey, (Long) value);
			} else {
				// Stored via toString, matching the string read in getValue's last branch.
				editor.putString(realPrefKey, value.toString());
			}
			SecurePrefs.applyEdits(editor);
		}
	}
}
