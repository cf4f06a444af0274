/*
 * Static helpers for premium screens: one closes the Activity behind a Context, the other opens a
 * web-page dialog titled with the premium features string through DialogHelper.showWebPage.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;

public class PremiumDialogHelper extends DialogHelper {
    private static final String TAG2 = PremiumDialogHelper.class.getSimpleName();


    /**
     * The Context must really be an Activity; any other kind fails the cast with
     * ClassCastException.
     */
    public static void finishActivity(Context activity) {
        ((Activity) activity).finish();
    }


    public static void showPremiumFeatures(Context activity) {
        final String title = activity.getString(R.string.premium_license_features);
        final Integer iconRes = R.attr.mdIcActionInfo;
        AppInitializer.getAppConfig();
        DialogHelper.showWebPage(activity, title, iconRes, Integer.valueOf(2131623947), null);
    }
}
