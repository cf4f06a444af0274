package unnamed;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class PackageChecker {

	public static boolean isPackageInstalled(Context ctx, String packageName) {
		try {
			ctx.getPackageManager().getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public static boolean isPlayStoreInstalled(Context ctx) {
		boolean installed = false;
		try {
			ApplicationInfo info = ctx.getPackageManager().getApplicationInfo("com.android.vending", 0);

			String s = info.packageName.toString();

			if (s.equals("com.android.vending")) {
				installed = true;
			} else {
				installed = false;

			}
		} catch (PackageManager.NameNotFoundException e) {
			installed = false;

		}

		return installed;
	}

	/**
	 * Determine if the class is available or not.
	 * 
	 * @param className
	 *            the name of the class to find.
	 * @return true if class is installed.
	 */
	public static boolean isClassAvailable(String className) {
		try {
			Class.forName(className);
			return true;
		} catch (ClassNotFoundException e) {
			return false;
		}
	}

}
