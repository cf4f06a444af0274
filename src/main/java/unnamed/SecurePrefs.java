/*
 * Stores objects as Gson JSON encrypted with CredentialStore's secondary cipher in a per-device
 * file, with both file name and key prefixed by the device id. A fixed suffix is appended before
 * encryption and checked after decryption; a stored value that lacks it is treated as absent.
 * applyEdits is shared with PlainPrefs.
 */
package unnamed;

import com.google.gson.Gson;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.ixlara.ecat.core.data.domainentities.dtos.DeviceDTO;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Singleton that encrypts the data before putting it in
 * <code>SharedPreferences</code>
 * 
 */
public class SecurePrefs {
	private static final String logTag = SecurePrefs.class.getSimpleName();

	/**
	 * Created lazily by getInstance; it only holds the suffix.
	 */
	private static SecurePrefs instance;

	private String suffix;
	private static final Method applyMethod = findApplyMethod();

	private SecurePrefs() {
		try {
			// The suffix is built by decoding a fixed string as UTF-8 text; if either step fails
			// it stays null.
			byte[] bytes = StringDecoder.decode("PmbFvWY0PmbFvSMiPynCqCpbe29dPmbFvUYwPmbFvV4ow4NmXQ==");
			String value = null;
			try {
				value = new String(bytes, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			this.suffix = value;
		} catch (AppException ex) {
			ex.printStackTrace();
		}
	}

	private static synchronized SecurePrefs getInstance() {
		if (null == SecurePrefs.instance) {
			SecurePrefs.instance = new SecurePrefs();
		}
		return SecurePrefs.instance;
	}

	/**
	 * Uses the asynchronous apply() when found by reflection and falls back to the synchronous
	 * commit() if apply is missing or its invocation fails.
	 */
	public static void applyEdits(SharedPreferences.Editor editor) {
		if (applyMethod != null) {
			try {
				applyMethod.invoke(editor);
				return;
			} catch (InvocationTargetException unused) {
				// fall through
			} catch (IllegalAccessException unused) {
				// fall through
			}
		}
		editor.commit();
	}

	private static Method findApplyMethod() {
		try {
			Class<SharedPreferences.Editor> cls = SharedPreferences.Editor.class;
			return cls.getMethod("apply");
		} catch (NoSuchMethodException unused) {
			// fall through
		}
		return null;
	}

	public static <T> T getPref(Class<T> clazz, String prefKey) {
		return readPref(clazz, "APP_PREFS", prefKey, CredentialStore.getSecondaryCipher());
	}

	private static <T> T readPref(Class<T> clazz, String prefName, String prefKey, AesCipher aesCipher) {
		T entity = null;
		String realPrefName = AppUtils.getDeviceId() + "." + prefName;
		String realPrefKey = AppUtils.getDeviceId() + "." + prefKey;

		SharedPreferences pref = AppInitializer.getApplication().getSharedPreferences(
				realPrefName, Context.MODE_PRIVATE);
		String encryptedJson = pref.getString(realPrefKey, null);
		// A missing key and the empty string that saveEntity writes for a null object both return
		// null.
		if (!TextUtils.isEmpty(encryptedJson)) {
			try {
				Gson jsonMapper = new Gson();
				String json = aesCipher.decrypt(encryptedJson);
				// Decrypted text without the suffix becomes null, and Gson returns null for null
				// input, so the method returns null.
				if(null != json && json.endsWith(SecurePrefs.getInstance().suffix)) {
					json = json.substring(0, json.length() - SecurePrefs.getInstance().suffix.length());
				} else {
					json = null;
				}
				// For DeviceDTO the decrypted JSON, or null, is also recorded as crash data before
				// parsing.
				if(DeviceDTO.class.equals(clazz)) {
					AppInitializer.putCrashData(AppInitializer.CrashDataKey.DEVICE_DTO_SERIALIZED, json);
				}
				entity = jsonMapper.fromJson(json, clazz);
			} catch (Exception ex) {
				Logger.logError(logTag, ex);
			}
		}
		return entity;
	}

	/**
	 * The same file name that getPref and saveEntity use.
	 */
	public static String getPrefsName() {
		return AppUtils.getDeviceId() + ".APP_PREFS";
	}

	public static <T> void saveEntity(String prefKey, T object) {
		AesCipher aesCipher = CredentialStore.getSecondaryCipher();

		// A null object is saved as this empty string, which overwrites any earlier value; getPref
		// then returns null for that key.
		String encryptedJson = "";
		if (object != null) {
			Gson jsonMapper = new Gson();
			String json = jsonMapper.toJson(object);
			// The suffix is appended before encryption, so readPref can check and strip it after
			// decrypting.
			encryptedJson = aesCipher.encrypt((null != json) ? (json + SecurePrefs.getInstance().suffix) : null);
		} else {
			Logger.logWarnFormat(logTag, "entity was null when calling saveEntityToPref()!, prefName=APP_PREFS"
			      + ", prefKey="
			      + prefKey, new Object[0]);
		}

		String realPrefName = AppUtils.getDeviceId() + ".APP_PREFS";
		String realPrefKey = AppUtils.getDeviceId() + "." + prefKey;

		SharedPreferences prefs = AppInitializer.getApplication().getSharedPreferences(
		      realPrefName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(realPrefKey, encryptedJson);
		SecurePrefs.applyEdits(editor);
	}
}
