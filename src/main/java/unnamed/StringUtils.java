package unnamed;

import android.content.Context;
import android.os.Build;

/**
 * Identity of the installed app and of the device, as text for file names, preference names and
 * reports (read through AppUtils).
 */
public final class StringUtils {

    private StringUtils() {
    }

    /**
     * The app's id on this device, its package name: the folder of its data under /data/data and
     * the prefix of its preference files.
     */
    public static String getDeviceId(Context context) {
        return AppInfo.getPackageName(context);
    }

    /** Maker and model, e.g. "Google Pixel 4". */
    public static String getDeviceName(Context context) {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    /** The screen density in dots per inch. */
    public static int getScreenDensity(Context context) {
        return context.getResources().getDisplayMetrics().densityDpi;
    }
}
