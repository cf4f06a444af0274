/*
 * Warns the user about licence expiry and sends them to a purchase screen. checkLicenseExpiry
 * turns whole days to or since expiry into a reminder band and stores that band in the persisted
 * licenseExpirationMsgShownDays setting, so each band warns only once. It then shows either a
 * purchase prompt, whose action calls openLicensePurchase, or a plain message.
 * isLicenseExpiringSoon applies a simpler 15-day rule that keeps no state. openLicensePurchase
 * starts a background server sync and then, based on sign-in state, role, Play Store presence and
 * which payment activity classes are packaged, asks for the password before launching that
 * activity, or explains why it cannot.
 */
package unnamed;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.ixlara.ecat.core.data.domainentities.UserRoles;
import com.ixlara.ecat.core.data.domainentities.dtos.TokenDTO;
import com.ixlara.md.core.data.domainentities.License;

import java.util.concurrent.Callable;

import org.joda.time.Duration;

import unnamed.R;

public class LicenseNotifier extends BaseNotifier
{
    /**
     * Log tag used when the background sync in openLicensePurchase fails.
     */
    private static final String tag = LicenseNotifier.class.getSimpleName();


    /**
     * For a valid licence, days counts what remains; for an expired one, it counts days since
     * expiry. Upcoming bands store positive markers (20, 10, 5, 3, 1) and expired bands store
     * negative ones, so the two sets never match each other.
     */
    public static void checkLicenseExpiry(final Activity activity)
    {
        // Falls back to the getActiveLicense(true) lookup when the false lookup returns null;
        // license can still be null after both, and the label is built from whatever was found.
        License license = LicenseChecker.getActiveLicense(false);
        if (license == null) license = LicenseChecker.getActiveLicense(true);
        final String licenseLabel = LicenseChecker.getLicenseTypeLabel(license);

        boolean notify = false;
        long days = 0;
        if (LicenseChecker.isLicenseValid(license)) {
            // getStandardDays truncates toward zero, so 10 days and 23 hours gives 10, which falls
            // in the (5,10] band.
            days = new Duration(TrueTimeHelper.now(), license.getExpiration()).getStandardDays();
            // Each band fires once because its marker is stored before notifying. Example: marker
            // 25 and 15 days left sets the marker to 20 and notifies. The next day, at 14, the
            // marker is already 20 and no other band matches, so nothing happens. At 10 days the
            // (5,10] band sets 10 and notifies.
            if (days <= 20 && days > 10 && SettingsManager.getInstance().getSettings().licenseExpirationMsgShownDays != 20) {
                SettingsManager.getInstance().getSettings().licenseExpirationMsgShownDays = 20;
                notify = true;
            }
            else if (days <= 10 && days > 5 && SettingsManager.getInstance().getSettings().licenseExpirationMsgShownDays != 10) {
                SettingsManager.getInstance().getSettings().licenseExpirationMsgShownDays = 10;
                notify = true;
            }
            else if (days <= 5 && days > 3 && SettingsManager.getInstance().getSettings().licenseExpirationMsgShownDays != 5) {
                SettingsManager.getInstance().getSettings().licenseExpirationMsgShownDays = 5;
                notify = true;
            }
            else if (days <= 3 && days > 1 && SettingsManager.getInstance().getSettings().licenseExpirationMsgShownDays != 3) {
                SettingsManager.getInstance().getSettings().licenseExpirationMsgShownDays = 3;
                notify = true;
            }
            else if (days == 1 && SettingsManager.getInstance().getSettings().licenseExpirationMsgShownDays != 1) {
                SettingsManager.getInstance().getSettings().licenseExpirationMsgShownDays = 1;
                notify = true;
            }
            else if (days > 20) { // reset days
                SettingsManager.getInstance().getSettings().licenseExpirationMsgShownDays = days;
                notify = false;
            }
        }
        else if (!SignInManager.isDisconnected() && LicenseChecker.getActiveLicense(true) != null) {
            if (license != null) {
                // An expiration in the past gives a negative duration, and negating it yields days
                // since expiry. Example: expired 7 days ago gives 7, which matches the (5,10] band
                // and stores -10.
                days = -new Duration(TrueTimeHelper.now(), license.getExpiration()).getStandardDays();
                if (days <= 20 && days > 10 && SettingsManager.getInstance().getSettings().licenseExpirationMsgShownDays != -20) {
                    SettingsManager.getInstance().getSettings().licenseExpirationMsgShownDays = -20;
                    notify = true;
                }
                else if (days <= 10 && days > 5 && SettingsManager.getInstance().getSettings().licenseExpirationMsgShownDays != -10) {
                    SettingsManager.getInstance().getSettings().licenseExpirationMsgShownDays = -10;
                    notify = true;
                }
                else if (days <= 5 && days > 3 && SettingsManager.getInstance().getSettings().licenseExpirationMsgShownDays != -5) {
                    SettingsManager.getInstance().getSettings().licenseExpirationMsgShownDays = -5;
                    notify = true;
                }
                else if (days <= 3 && days > 1 && SettingsManager.getInstance().getSettings().licenseExpirationMsgShownDays != -3) {
                    SettingsManager.getInstance().getSettings().licenseExpirationMsgShownDays = -3;
                    notify = true;
                }
                else if (days == 1 && SettingsManager.getInstance().getSettings().licenseExpirationMsgShownDays != -1) {
                    SettingsManager.getInstance().getSettings().licenseExpirationMsgShownDays = -1;
                    notify = true;
                }
                else if (days > 20) { // reset days
                    // Long-expired licences store the negated count, for example -30 after 30
                    // days, which differs from every band marker.
                    SettingsManager.getInstance().getSettings().licenseExpirationMsgShownDays = -days;
                    notify = false;
                }
            }
            else {
                // With no licence object here, the marker is set to -1 and the expired message is
                // always shown.
                SettingsManager.getInstance().getSettings().licenseExpirationMsgShownDays = -1;
                notify = true;
            }
        }
        else {
            // Disconnected, or no licence from getActiveLicense(true): the marker is set to -1 and
            // nothing is shown.
            SettingsManager.getInstance().getSettings().licenseExpirationMsgShownDays = -1;
            notify = false;
        }
        // Persists the settings on every call, whether or not a branch changed the marker.
        SettingsManager.getInstance().save();

        if (notify) {
            String message;
            // Only the still-valid message includes the day count; the expired message gets just
            // the licence label.
            if (LicenseChecker.isLicenseValid(license)) {
                message = String.format(activity.getString(R.string.license_will_expire), licenseLabel, days);
            } else {
                message = String.format(activity.getString(R.string.license_has_expired), licenseLabel);
            }
            // For these app variants, a licence question is appended (extension for premium, new
            // licence otherwise), and confirming the dialog opens the purchase flow.
            if (AppVersionChecks.isRestoOrManager()) {
                if (LicenseChecker.isPremiumLicense(license)) {
                    message = message + "\n\n" + activity.getString(R.string.question_license_extension);
                }
                else {
                    message = message + "\n\n" + activity.getString(R.string.question_new_license);
                }
                DialogHelper.showConfirmDialog(
                        activity,
                        message,
                        activity.getString(R.string.warning),
                        true,
                        new Callable()
                        {
                            public Object call() throws Exception
                            {
                                openLicensePurchase(activity);
                                return null;
                            }
                        },
                        null);
            }
            else {
                // For other variants, the message is shown with an action whose callable returns
                // null and does nothing else.
                DialogHelper.showMessageWithAction(activity, message,
                        new Callable()
                        {
                            public Object call() throws Exception
                            {
                                return null;
                            }
                        });
            }
        }
    }



    /**
     * Returns true for a valid licence with 15 or fewer whole days left, which includes 0 or
     * negative counts. For an invalid licence, it returns true when signed in and
     * getActiveLicense(true) finds one. It reads no stored marker, so repeated calls give the same
     * answer for the same state.
     */
    public static boolean isLicenseExpiringSoon()
    {
        boolean expiring = false;
        License license = LicenseChecker.getActiveLicense(false);

        if (LicenseChecker.isLicenseValid(license)) {
            long days = new Duration(TrueTimeHelper.now(), license.getExpiration()).getStandardDays();
            if (days <= 15) {
                expiring = true;
            }
        }
        else {
            boolean hasLicense = LicenseChecker.getActiveLicense(true) != null;
            expiring = !SignInManager.isDisconnected() && hasLicense;
        }
        return expiring;
    }

    public static void openLicensePurchase(final Context context)
    {
        // Syncs only while sign-in is active; any exception is logged and swallowed, so the thread
        // ends without affecting the dialogs.
        Runnable preAction = new Runnable()
        {
            public void run()
            {
                if (SignInManager.isActive()) {
                    try {
                        SignInManager.syncFromServer();
                    } catch (Exception err) {
                        Logger.logError(tag, err);
                    }
                }
            }
        };

        // A disconnected user gets no sync, only an info dialog whose action opens sign-in.
        if (SignInManager.isDisconnected()) {
            String title = context.getString(R.string.app_licenses);
            DialogHelper.showInfoWithAction(
                    context,
                    title,
                    context.getString(R.string.authenticated_account_is_required),
                    new Callable()
                    {
                        public Object call() throws Exception
                        {
                            AccountActions.launchSignIn(context, null);
                            return null;
                        }
                    });
        }
        else {
            // The sync thread is started and never joined, so the dialogs below can appear and the
            // purchase activity can open before the sync finishes.
            new Thread(preAction).start();

            // Non-guest users on devices with the Play Store go through the wallet activity;
            // guests, and devices without the Play Store, go through the PayPal path.
            if (!AccessControl.hasRole(UserRoles.Role.GUEST) && PackageChecker.isPlayStoreInstalled(context)) {
                // The activity class is checked by name before it is launched by an explicit
                // ComponentName in the app's own package, so builds without it get an explanation
                // instead.
                if (PackageChecker.isClassAvailable("com.ixlara.wallet.AppLicensesWalletActivity")) {
                    AccountActions.showPasswordDialog(
                            context,
                            new Callable()
                            {
                                public Object call() throws Exception
                                {
                                    // After the password dialog, the authentication type is read
                                    // from the held JWT; only NORMAL opens the purchase activity,
                                    // and any other type shows an information dialog.
                                    TokenDTO.AuthenticationTypeEnum authenticationType = TokenDTO.AuthenticationTypeEnum.fromCode(JwtHolder.getInstance().getJwt().authenticationType);
                                    if (authenticationType == TokenDTO.AuthenticationTypeEnum.NORMAL) {
                                        Intent intent = new Intent();
                                        intent.setComponent(new ComponentName(context.getPackageName(), "com.ixlara.wallet.AppLicensesWalletActivity"));
                                        context.startActivity(intent);
                                    } else {
                                        String title = context.getString(R.string.information);
                                        String message = "The credentials you entered does not allow this action. Please try other credentials.";
                                        DialogHelper.showInfo(context, title, message);
                                    }
                                    return null;
                                }
                            });
                }
                else {
                    String title = context.getString(R.string.information);
                    String message = String.format("This version of %s doesn't have support for Google Wallet transactions.\n\nYou can get a version with Google Wallet support from Play Store.", AppInitializer.getAppConfig().getAppLabel());
                    DialogHelper.showInfo(context, title, message);
                }
            }
            else {
                // Same password-then-launch flow as the wallet branch, but aimed at the PayPal
                // licence activity class.
                if (PackageChecker.isClassAvailable("com.ixlara.paypal.AppLicensesPaypalActivity")) {
                    AccountActions.showPasswordDialog(
                            context,
                            new Callable()
                            {
                                public Object call() throws Exception
                                {
                                    TokenDTO.AuthenticationTypeEnum authenticationType = TokenDTO.AuthenticationTypeEnum.fromCode(JwtHolder.getInstance().getJwt().authenticationType);
                                    if (authenticationType == TokenDTO.AuthenticationTypeEnum.NORMAL) {
                                        Intent intent = new Intent();
                                        intent.setComponent(new ComponentName(context.getPackageName(), "com.ixlara.paypal.AppLicensesPaypalActivity"));
                                        context.startActivity(intent);
                                    }
                                    else {
                                        String title = context.getString(R.string.information);
                                        String message = "The credentials you entered does not allow this action. Please try other credentials.";
                                        DialogHelper.showInfo(context, title, message);
                                    }
                                    return null;
                                }
                            });
                }
                else {
                    String title = context.getString(R.string.information);
                    String message = String.format("This device doesn't have Google Play Store installed to allow you acquire licenses through Google Wallet, or this version of %s doesn't have support for PayPal transactions.\n\nYou can get a version with PayPal support from other market different of Play Store.", AppInitializer.getAppConfig().getAppLabel());
                    DialogHelper.showInfo(context, title, message);
                }
            }
        }
    }
}
