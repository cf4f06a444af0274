package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.text.SimpleDateFormat;

public class AppUtils {

    private static final String logTag = AppUtils.class.getSimpleName();

    private static final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");

    /**
     * @return the device id.
     */
    public static String getDeviceId() {
        return StringUtils.getDeviceId(AppInitializer.getApplication());
    }

    /**
     * @return the device name.
     */
    public static String getDeviceName() {
        return StringUtils.getDeviceName(AppInitializer.getApplication());
    }

    /**
     * Gets the density of the screen.
     *
     * @return The density of the screen.
     */
    public static int getScreenDensity() {
        return StringUtils.getScreenDensity(AppInitializer.getApplication());
    }


    /**
     * @param context the context
     * @param action the intent action
     * @param type the intent mime type
     * @return true if we can handle the given intent, false otherwise.
     */
    public static boolean canHandleIntent(Context context, String action, String type) {

        final PackageManager packageManager = context.getPackageManager();
        final Intent emailIntent = new Intent(action);

        if (type != null) {
            emailIntent.setType(type);
        }
        return packageManager.queryIntentActivities(emailIntent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0;
    }

    /**
     * @return true if market app is installed, false otherwise.
     */
    public static boolean isMarketAvailable() {
        final Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=dummy"));
        return AppInitializer.getApplication().getPackageManager().queryIntentActivities(marketIntent, 0).size() > 0;
    }
}
