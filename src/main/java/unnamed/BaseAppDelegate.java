/*
 * Base AppCallbacks implementation that reports ready and unlocked and ties several actions to
 * fixed helpers: mail goes through DialogHelper.sendEmail, openSettings opens registration,
 * openHelp opens the demo sign-in, openMain opens license purchase and openAbout opens feedback.
 * These are final, so subclasses supply only the remaining callbacks.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.net.MailTo;

public abstract class BaseAppDelegate implements AppCallbacks {
    protected static final String TAG = BaseAppDelegate.class.getSimpleName();

    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    public boolean isLocked() {
        return false;
    }

    @Override
    public final void sendMail(Context context, MailTo mailTo) {
        DialogHelper.sendEmail(context, mailTo);
    }

    @Override
    public final void openSettings(Context context) {
        DialogHelper.openRegistration(context);
    }

    @Override
    public final ResultHandler getResultHandler() {
        // A new handler on each call; both methods start sign-in, passing the request code through
        // (or null), and report the result as handled.
        return new ResultHandler() {
            @Override
            public boolean handleActivity(Activity activity, Integer rc) {
                AccountActions.launchSignIn(activity, rc);
                return true;
            }

            @Override
            public boolean handleContext(Context context) {
                AccountActions.launchSignIn(context, (Integer) null);
                return true;
            }
        };
    }

    @Override
    public final void openHelp(Context context) {
        DialogHelper.openDemoSignIn(context);
    }

    @Override
    public void onStart(Context context) {

    }

    @Override
    public final void openMain(Context context) {
        LicenseNotifier.openLicensePurchase(context);
    }

    @Override
    public final void openAbout(Context context) {
        DialogHelper.openFeedback(context);
    }
}
