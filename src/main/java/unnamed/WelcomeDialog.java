/*
 * Shows the welcome web dialog, either every time or once per process with a persisted "don't show
 * again" choice. The static welcomeShown flag limits the dialog to one showing per process in
 * once-only mode.
 */
package unnamed;

import android.content.Context;

import java.util.concurrent.Callable;

public final class WelcomeDialog
{
    private static boolean welcomeShown = false;



    public static void show(Context context, String message, final Callable<Integer> callback, boolean onSecondLaunchOnly)
    {
        int launchCount = SettingsManager.getInstance().getSettings().launchCount;
        // On the first launch, before anything has been shown, the stored choice is cleared.
        if (launchCount == 1 && !welcomeShown) {
            setDontShowAgain(false);
        }

        // Without a device id, the stored choice is ignored and read as false.
        boolean dontShowAgain = (AppUtils.getDeviceId() != null) ? (Boolean)PlainPrefs.getValue("DSIAPK", false) : false;
        // When onSecondLaunchOnly is false, the dialog always shows; when true, it shows only if
        // the user has not opted out and it has not yet appeared in this process.
        if (!onSecondLaunchOnly || (!dontShowAgain && !welcomeShown)) {
            welcomeShown = true;

            String title = context.getString(R.string.welcome_to) + " " + AppInitializer.getAppConfig().getAppLabel() + "!";
            String dontShowAgainButton = context.getString(R.string.dont_show_again);
            // Runs the caller's callback first, then persists the opt-out; this button is offered
            // only in once-only mode.
            Callable<Integer> dontShowAgainCallback = new Callable<Integer>() {
                public Integer call() throws Exception {
                    if (callback != null) callback.call();
                    setDontShowAgain(true);
                    return null;
                }
            };
            DialogHelper.showWebDialog(
                    context,
                    title,
                    R.attr.mdIcActionInfo,
                    2131623938,
                    message,
                    context.getString(R.string.accept),
                    callback,
                    onSecondLaunchOnly ? dontShowAgainButton : null,
                    onSecondLaunchOnly ? dontShowAgainCallback : null);
        }
    }



    public static void setDontShowAgain(boolean dontShowAgain)
    {
        PlainPrefs.setValue("DSIAPK", dontShowAgain);
    }
}
