package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.MailTo;

import com.ixlara.ecat.core.data.domainentities.BaseEntity;
import com.ixlara.ecat.core.data.domainentities.Folder;

import java.util.concurrent.Callable;
import com.ixlara.ecat.activity.SynchronizationActivity;

/**
 * App-level hooks passed to AppContext.init. BaseAppDelegate supplies defaults for part of them.
 */
public interface AppCallbacks {

    void showError(Activity activity, Throwable exception);
    boolean isEnabled();
    boolean isReady();
    boolean isLocked();
    int getVersion();
    Intent createIntent(Context context);
    void onStart(Context context);
    void onPrepare(Context context);
    void openHelp(Context context);
    void openAbout(Context context);
    void openMain(Context context);
    void openSettings(Context context);
    void runWithProgress(Context context, Callable<Integer> task, boolean cancel);
    void onStop(Context context);
	void onDetach(Context context);
    void onBackground(Context context);
    void onRestart(Context context);
    ResultHandler getResultHandler();
    void sendMail(Context context, MailTo mailTo);
    Class<?> getHomeClass();
    String getName();
    int getDefaultTheme();
    EntityOpener getEntityOpener();
    FolderOpener getFolderOpener();

    /** Leaves the screen, back to the one that opened it. */
    default void navigateBack(Activity activity) {
        activity.finish();
    }

    /** Leaves the screen for its parent; the screens here are opened from their parent. */
    default void navigateUp(Activity activity) {
        activity.finish();
    }

    /** The back key on a screen that handles it itself: the screen closes. */
    default void handleBackPressed(Activity activity) {
        activity.finish();
    }

    default void onBack(Activity activity) {
        activity.finish();
    }

    default void handleError(Activity activity, Throwable exception) {
        showError(activity, exception);
    }

    /** Whether catalogue screens show their progress while a synchronisation runs. */
    default boolean isSyncProgressEnabled() {
        return true;
    }

    default Class<?> getHomeActivityClass() {
        return getHomeClass();
    }

    default void sendEmail(Context context, MailTo mailTo) {
        sendMail(context, mailTo);
    }

    default void openMailTo(Context context, MailTo mailTo) {
        sendMail(context, mailTo);
    }

    /** A tap on a slide set to "go to the main screen" opens the home screen. */
    default void onSlideClicked(Activity activity) {
        activity.startActivity(new Intent(activity, getHomeClass()));
    }

    /** The app has no separate intro; its help pages introduce it. */
    default void openAppIntro(Context context, String page, boolean firstRun) {
        openHelp(context);
    }

    default void openUserRegistration(Context context) {
        DialogHelper.openRegistration(context);
    }

    default void signInDemoUser(Context context) {
        DialogHelper.openDemoSignIn(context);
    }

    default void openAppLicenses(Context context) {
        Navigator.openLicenses(context);
    }

    default void openPremiumLicenseFeatures(Context context) {
        Navigator.openPremiumInfo(context);
    }

    /**
     * BaseAppDelegate's handlers launch sign-in and return true.
     */
    interface ResultHandler {
        boolean handleActivity(Activity activity, Integer rc);
        boolean handleContext(Context context);
    }

    /**
     * Opens a folder's contents for the given entity class.
     */
    interface FolderOpener {
        void openFolder(Activity activity, Class<? extends BaseEntity> entityClass, Folder folder);
    }

    interface EntityOpener {
        void openEntity(Activity activity, BaseEntity entity);
    }


    /** Closes a screen whose work is done. */
    default void finishActivity(Activity activity) {
        activity.finish();
    }

    /** The account screens' way to the sign-in screen. */
    default AccountNavigator getNavigator() {
        return new AccountNavigator() {
            @Override
            public void openSignIn(Context context) {
                AccountActions.launchSignIn(context, null);
            }

            @Override
            public void onAccountCreated(Activity activity) {
                // The new account's password arrives by e-mail: the next step is signing in.
                AccountActions.launchSignIn(activity, null);
            }
        };
    }

    /** The screen where the user picks the current business (and synchronises it). */
    default Intent getSelectBusinessIntent(Context context) {
        return new Intent(context, SynchronizationActivity.class);
    }

    /** Starts the app again from its home screen, closing the screens above it. */
    default void restartWith(Activity activity) {
        Intent intent = new Intent(activity, getHomeClass());
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
        activity.finish();
    }

    /** Whether screens show their busy indicator while a sync runs: every variant of the app does. */
    default boolean isSyncIndicatorEnabled() {
        return true;
    }

    interface AccountNavigator {
        void openSignIn(Context context);

        void onAccountCreated(Activity activity);
    }
}
