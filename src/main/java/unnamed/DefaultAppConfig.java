/*
 * Supplies this edition's AppActions answers through one shared instance that is created on first
 * use. Most answers come straight from AppConstants, so editing those constants changes them here.
 * onPrepare is the only method that builds content: it formats share text from string resources
 * and the configured app label.
 */
package unnamed;

import android.content.Context;

public final class DefaultAppConfig extends AppActions {
    private static DefaultAppConfig instance;

    private DefaultAppConfig() {

    }

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static DefaultAppConfig getInstance() {
        if (instance == null) {
            instance = new DefaultAppConfig();
        }
        return instance;
    }

    @Override
    public int getDefaultTheme() {
        return AppConstants.defaultTheme;
    }

    @Override
    public String getName() {
        return "YOUR_GOOGLE_API_KEY";
    }

    @Override
    public void onPrepare(Context context) {
        // The first text passed to shareText is to_restaurant formatted with the app label. The
        // body fills message_send_voucher_email's placeholders in order with the label and then
        // six version strings, so that resource must list its placeholders in that order.
        DialogHelper.shareText(context, String.format(
                context.getString(R.string.to_restaurant),
                AppInitializer.getAppConfig().getAppLabel()),
                String.format(context.getString(R.string.message_send_voucher_email),
                        AppInitializer.getAppConfig().getAppLabel(),
                        context.getString(R.string.android_version_lower),
                        context.getString(R.string.android_version_higher),
                        context.getString(R.string.ios_version_lower),
                        context.getString(R.string.ios_version_higher),
                        context.getString(R.string.android_version),
                        context.getString(R.string.ios_version)),
                context.getString(R.string.subject));
    }

    @Override
    public int getVersion() {
        return AppConstants.version;
    }

    @Override
    public boolean isEnabled() {
        // True only when the app config reports debug mode off.
        return AppConstants.isRelease;
    }

    @Override
    public boolean isReady() {
        // paypalAvailable is inherited by AppConstants from PaypalLicenseFlags.
        return AppConstants.paypalAvailable;
    }

    @Override
    public boolean isLocked() {
        // Returns true whatever the configuration.
        return true;
    }
}
