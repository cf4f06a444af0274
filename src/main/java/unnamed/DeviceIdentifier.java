/*
 * Builds one device identity and caches it in a static field. The secure Android ID and a set of
 * Build properties form an identifier array. The MD5 hash of that array becomes the UUID of a
 * Device.DeviceID, which also holds the app version type and custom app id from MDApplication.
 * getDeviceId is synchronized and rebuilds the value only while the cache or one of the checked
 * fields is null.
 */
package unnamed;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.ixlara.md.core.MDApplication;
import com.ixlara.md.core.data.domainentities.Device;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public class DeviceIdentifier
{
  private static final String tag = DeviceIdentifier.class.getSimpleName();

  private static Device.DeviceID deviceId = null;

  // MD5 of the parts joined with " - ", as upper-case hex; null without an android id
  private static  String computeDeviceHash(String[] identifier)
  {
    String md5 = null;
    // Only the first element, the Android ID, is checked; any other null part is appended as the
    // text "null".
    if(null != identifier[0])
    {
      StringBuffer sb = new StringBuffer();
      for(String id : identifier) sb.append(id).append(" - ");
      // Removes the trailing " - " separator, so "a - b - " becomes "a - b".
      sb.setLength(sb.length() - 3);
      MessageDigest digest = null;
      try { digest = MessageDigest.getInstance("MD5"); }
      catch(NoSuchAlgorithmException e) { Logger.logError(tag, e); }
      digest.update(sb.toString().getBytes(), 0, sb.length());
      byte[] bytes = digest.digest();
      sb = new StringBuffer();
      for(byte mdbyte : bytes)
      {
        // Masking with 0xff undoes sign extension, so each byte maps to 0..255. Values up to 0xf
        // get a leading zero, giving two hex digits per byte and 32 in total; for example, byte
        // 0x0a becomes "0a".
        int bt = mdbyte & 0xff;
        if(bt <= 0xf) sb.append("0");
        sb.append(Integer.toHexString(bt));
      }
      md5 = sb.toString();
      // Locale.US makes the case mapping independent of the device's locale.
      md5 = md5.toUpperCase(Locale.US);
    }
    return md5;
  }

  public static synchronized Device.DeviceID getDeviceId(@NonNull Context context)
  {
    if(DeviceIdentifier.deviceId == null ||
      DeviceIdentifier.deviceId.deviceIdAsArray == null ||
      DeviceIdentifier.deviceId.deviceUUID == null ||
      DeviceIdentifier.deviceId.appVersionType == null)
    {
      String androidId = android.provider.Settings.Secure.getString(
        context.getContentResolver(),Settings.Secure.ANDROID_ID);
      // When MDApplication.isReady() returns true, an empty Android ID is replaced by a fixed
      // string. A suffix with the current minute of the day from TrueTimeHelper is then appended,
      // so each rebuild of the cache can produce a different hash.
      if(MDApplication.isReady() && TextUtils.isEmpty(androidId))
        androidId = "0123456789";
      androidId =
        MDApplication.isReady() ? androidId + " - Change in debug mode " +
          String.valueOf(TrueTimeHelper.now().getMinuteOfDay()) : androidId;
      // From API 21 on, the first entry of SUPPORTED_ABIS is used in place of CPU_ABI, which is
      // deprecated there.
      String[] identifier = new String[]
      {
        androidId, Build.BOARD, Build.BRAND,
        (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)?
          Build.CPU_ABI : Build.SUPPORTED_ABIS[0],
        Build.DEVICE, Build.MANUFACTURER, Build.MODEL,
        Build.PRODUCT, Build.TAGS, Build.TYPE, Build.USER
      };

      DeviceIdentifier.deviceId = new Device.DeviceID(identifier,
        computeDeviceHash(identifier), MDApplication.getAppVersionType(),
        MDApplication.getCustomAppId());
    }
    return DeviceIdentifier.deviceId;
  }
}
