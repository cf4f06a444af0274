package unnamed;

import android.content.Context;

/**
 * Checks on the packages installed on the device (PackageChecker does the work).
 */
public final class PackageUtils {

    private PackageUtils() {
    }

    public static boolean isPackageInstalled(Context context, String packageName) {
        return PackageChecker.isPackageInstalled(context, packageName);
    }
}
