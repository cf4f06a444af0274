/*
 * Keeps one SettingsDTO per process. It is loaded lazily from the JSON string stored under
 * PREF_KEY in the PREFS_NAME preferences, and written back whole on each save. Typed getters read
 * the DTO's settings map by the type's value and fall back to a default when the key is absent;
 * setters put into that map and save at once. The remaining accessors only forward to getBoolean,
 * getString, setValue or save.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.ixlara.ecat.core.data.domainentities.dtos.SettingsDTO;

/**
 * Holds the app's settings (one SettingsDTO) and keeps them in the app's SharedPreferences as
 * JSON. Fields of the DTO are changed in memory and written by save(); the typed settings of
 * SettingsDTO.SettingType are read and written through the static accessors.
 */
public final class SettingsManager {

    static final String PREFS_NAME = "APP_SETTINGS";
    static final String PREF_KEY = "SETTINGS";

    private static SettingsManager instance;

    private SettingsDTO settings;

    private SettingsManager() {
    }

    /**
     * getInstance and getSettings both lock the class, so the instance and the first load are each
     * created once.
     */
    public static synchronized SettingsManager getInstance() {
        if (instance == null) {
            instance = new SettingsManager();
        }
        return instance;
    }

    private static SharedPreferences getSharedPreferences() {
        return AppInitializer.getApplication().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The stored settings, loaded on first use; a fresh SettingsDTO with its defaults when none are
     * stored.
     */
    public static synchronized SettingsDTO getSettings() {
        SettingsManager manager = getInstance();
        if (manager.settings == null) {
            String json = getSharedPreferences().getString(PREF_KEY, null);
            if (!TextUtils.isEmpty(json)) {
                manager.settings = new Gson().fromJson(json, SettingsDTO.class);
            }
            // This also covers a stored string that Gson reads as null (the JSON literal null),
            // not only a missing one.
            if (manager.settings == null) {
                manager.settings = new SettingsDTO();
            }
        }
        return manager.settings;
    }

    public SettingsDTO getPreferences() {
        return getSettings();
    }

    /** Writes the settings now (synchronously, so a following process kill keeps them). */
    public synchronized void save() {
        // The whole DTO is serialized each time, so field changes made on the object returned by
        // getSettings are written too.
        getSharedPreferences().edit().putString(PREF_KEY, new Gson().toJson(getSettings())).commit();
    }

    public void saveSettings() {
        save();
    }

    public void apply() {
        save();
    }

    // Typed settings

    public static Object getSettingValue(SettingsDTO.SettingType type, Object defaultValue) {
        Object value = getSettings().getSettings().get(type.value);
        // A missing key, or a key stored with null, gives the caller's default.
        return value != null ? value : defaultValue;
    }

    public static boolean getBoolean(SettingsDTO.SettingType type) {
        Object value = getSettingValue(type, Boolean.FALSE);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        // Values that are not Boolean, such as a stored string, go through parseBoolean: only
        // "true" in any case gives true, so "yes" or "1" read as false.
        return Boolean.parseBoolean(value.toString());
    }

    public static long getLong(SettingsDTO.SettingType type) {
        Object value = getSettingValue(type, 0L);
        if (value instanceof Number) {
            // Any Number is narrowed by longValue, so 2.7 reads as 2.
            return ((Number) value).longValue();
        }
        // Text that is not a whole number throws NumberFormatException.
        return Long.parseLong(value.toString());
    }

    public static int getSettingInt(SettingsDTO.SettingType type) {
        // The cast keeps the low 32 bits, so 4294967297 reads as 1.
        return (int) getLong(type);
    }

    public static String getString(SettingsDTO.SettingType type) {
        Object value = getSettingValue(type, null);
        return value != null ? value.toString() : null;
    }

    /** Stores the value under the setting and saves the settings. */
    public static void setValue(SettingsDTO.SettingType type, Object value) {
        // getSettings loads the stored settings first, so setting one value before any read keeps
        // the others.
        getSettings().getSettings().put(type.value, value);
        getInstance().save();
    }

    public static boolean getSetting(SettingsDTO.SettingType type) {
        return getBoolean(type);
    }

    public static boolean isEnabled(SettingsDTO.SettingType type) {
        return getBoolean(type);
    }

    public static boolean isSettingEnabled(SettingsDTO.SettingType type) {
        return getBoolean(type);
    }

    public static boolean getSettingFlag(SettingsDTO.SettingType type) {
        return getBoolean(type);
    }

    public static boolean getBooleanSetting(SettingsDTO.SettingType type) {
        return getBoolean(type);
    }

    public static String getStringSetting(SettingsDTO.SettingType type) {
        return getString(type);
    }

    public static String getSettingValue(SettingsDTO.SettingType type) {
        return getString(type);
    }

    public static void setSetting(SettingsDTO.SettingType type, Object value) {
        setValue(type, value);
    }

    public static void putSetting(SettingsDTO.SettingType type, Object value) {
        setValue(type, value);
    }

    public static void setSettingFlag(SettingsDTO.SettingType type, boolean value) {
        setValue(type, value);
    }

    public static void saveSettings(SettingsDTO.SettingType type, String value) {
        setValue(type, value);
    }
}
