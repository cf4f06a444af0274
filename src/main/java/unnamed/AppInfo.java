/*
 * Reads the package name, app label, version name and version code from PackageManager on first
 * use and caches each one in a static field, so later calls skip the system query. Every getter is
 * synchronized on the class, so concurrent first calls do not race on a cache field. The version
 * lookups reuse the cached package name through getPackageName. A failed lookup is logged as a
 * warning and leaves its field unset, so the next call tries again. The remaining helpers build a
 * bundle from an intent, an intent action prefix and a version key string.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.ixlara.md.core.data.domainentities.Device;

public class AppInfo
{
  private static final String tag = AppInfo.class.getSimpleName();

  private static String packageName = null;
  private static String appName = null;
  private static String versionName = null;
  /**
   * -1 means not read yet; getVersionCode queries again for as long as the field holds -1.
   */
  private static int versionCode = -1;

  private AppInfo() { }

  public static synchronized String getPackageName(@NonNull Context context)
  {
    if(TextUtils.isEmpty(packageName))
    {
      try
      {
        PackageInfo pi = context.getPackageManager().getPackageInfo(
          context.getPackageName(), 0);
        packageName = pi.packageName;
      }
      catch(PackageManager.NameNotFoundException nnf)
      {
        // The message is formatted first and then used as logWarnFormat's format string. The
        // exception becomes an extra format argument that String.format ignores, so only the text
        // is logged.
        Logger.logWarnFormat(tag,
          String.format("No PACKAGE NAME for %s!", context.getPackageName()), nnf);
      }
    }

    return packageName;
  }

  public static synchronized String getAppName(@NonNull Context context)
  {
    if(TextUtils.isEmpty(appName))
    {
      try
      {
        PackageInfo pi = context.getPackageManager().getPackageInfo(
          context.getPackageName(), 0);
        // labelRes is a resource id. When it is 0, for example because the label was given as a
        // literal string, getString throws; the broad catch turns that into a warning and a null
        // result.
        appName = context.getResources().getString(pi.applicationInfo.labelRes);
      }
      catch(Exception e)
      {
        Logger.logWarnFormat(tag,
          String.format("No APP NAME for %s!", context.getPackageName()), e);
      }
    }

    return appName;
  }

  public static synchronized String getVersionName(@NonNull Context context)
  {
    if(TextUtils.isEmpty(versionName))
    {
      try
      {
        // Looks up the package through the cached value from getPackageName rather than the
        // context's own name.
        PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
          getPackageName(context), 0);
        versionName = packageInfo.versionName;
      }
      catch(PackageManager.NameNotFoundException e)
      {
        Logger.logWarnFormat(tag,
          String.format("No VERSION NAME for %s!", context.getPackageName()), e);
      }
    }

    return versionName;
  }

  public static synchronized int getVersionCode(@NonNull Context context)
  {
    if(versionCode == -1)
    {
      try
      {
        PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
          getPackageName(context), 0);
        versionCode = packageInfo.versionCode;
      }
      catch(PackageManager.NameNotFoundException ne)
      {
        Logger.logWarnFormat(tag,
          String.format("No VERSION CODE for %s!", context.getPackageName()), ne);
      }
    }
    return versionCode;
  }

  /**
   * Copies the intent's data URI, under the "_uri" key, and all of its extras into a new bundle; a
   * null intent gives an empty bundle. The extras are added after the URI, so an extra named
   * "_uri" replaces it.
   */
  public static Bundle bundleFromIntent(@Nullable Intent intent)
  {
    Bundle bundle = new Bundle();
    if(intent != null)
    {
      Uri intentUri = intent.getData();
      if(intentUri != null)
        bundle.putParcelable("_uri", intentUri);
      if(intent.getExtras() != null)
        bundle.putAll(intent.getExtras());
    }
    return bundle;
  }
  public static String getIntentActionPrefix(@NonNull Context context)
  {
    // For example, the package "com.example.app" gives "com.example.app.intent.action.".
    return AppInfo.getPackageName(context) + ".intent.action.";
  }

  public static String buildVersionKey(
    @NonNull Device.AppVersionTypeEnum appVersionType, @Nullable Integer customAppId)
  {
    // The result is the enum constant's name, followed by "_" and the id when one is given. For
    // example, a constant X with id 7 gives "X_7", and X with a null id gives just "X".
    return appVersionType.name() + ((customAppId == null)
      ? "" : "_" + Integer.toString(customAppId));
  }
}
