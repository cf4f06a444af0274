/*
 * Shows and dismisses DialogFragments tagged with their class's simple name, so a new dialog
 * replaces an earlier one of the same class. showDialog resolves a string resource and removes any
 * existing instance through dismissDialog. It then creates the class reflectively and passes a
 * null title, the message and the style flag in an arguments Bundle under the three public keys,
 * which MessageDialogFragment and ProgressDialogFragment read back. isDialogShowing looks the
 * dialog up by the same tag.
 */
package unnamed;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

public class DialogFragmentHelper
{
    protected static final String    TAG                                        = DialogFragmentHelper.class.getSimpleName();

    public static final String       PROGRESS_DIALOG_FRAGMENT_TITLE             = "PROGRESS_DIALOG_FRAGMENT_TITLE";
    public static final String       PROGRESS_DIALOG_FRAGMENT_MESSAGE           = "PROGRESS_DIALOG_FRAGMENT_MESSAGE";
    public static final String       PROGRESS_DIALOG_FRAGMENT_STYLE             = "PROGRESS_DIALOG_FRAGMENT_STYLE";

    private DialogFragmentHelper()
    {
    }

    /**
     * Shorthand for a cancelable dialog in the simple style.
     */
    public static void showDialog(FragmentActivity activity, Class<? extends DialogFragment> cls, int resId)
    {
        showDialogInternal(activity, cls, resId, true, true);
    }

    public static void showDialog(FragmentActivity activity, Class<? extends DialogFragment> cls, int resId, boolean cancelable, boolean simple)
    {
        showDialogInternal(activity, cls, resId, cancelable, simple);
    }

    private static void showDialogInternal(FragmentActivity activity, Class<? extends DialogFragment> cls, int resId, boolean cancelable, boolean simple)
    {
        String progressMsg = activity.getString(resId);
        String tag = cls.getSimpleName();
        // Dismissing first means that calling this twice for one class replaces the dialog rather
        // than stacking a second fragment under the same tag.
        dismissDialog(activity, cls);
        FragmentTransaction ftx = activity.getSupportFragmentManager().beginTransaction();
        DialogFragment progressWrap = null;
        try
        {
            // The class needs an accessible no-argument constructor; otherwise newInstance throws
            // and the catches below leave progressWrap null.
            progressWrap = cls.newInstance();
        }
        catch (InstantiationException e)
        {
            // the dialog is then not shown
        }
        catch (IllegalAccessException e)
        {
            // the dialog is then not shown
        }
        if (progressWrap != null)
        {
            progressWrap.setCancelable(cancelable);
            Bundle dialogOptions = new Bundle();
            // These literals equal the PROGRESS_DIALOG_FRAGMENT_* constants; the title is always
            // null here, so dialogs shown this way never get one.
            dialogOptions.putString("PROGRESS_DIALOG_FRAGMENT_TITLE", null);
            dialogOptions.putString("PROGRESS_DIALOG_FRAGMENT_MESSAGE", progressMsg);
            dialogOptions.putBoolean("PROGRESS_DIALOG_FRAGMENT_STYLE", simple);
            progressWrap.setArguments(dialogOptions);
            ftx.add(progressWrap, tag);
            // commitAllowingStateLoss avoids the IllegalStateException a plain commit throws after
            // the activity has saved its state; no commit is made while the activity is finishing.
            if (!activity.isFinishing())
                try
                {
                    ftx.commitAllowingStateLoss();
                }
                catch (Exception e)
                {
                    AppInitializer.reportSilentException(e);
                }
        }
    }

    public static void dismissDialog(FragmentActivity activity, Class<? extends DialogFragment> cls)
    {
        try
        {
            String tag = cls.getSimpleName();
            // Running pending transactions first lets a dialog added by a commit that has not
            // executed yet be found and removed.
            activity.getSupportFragmentManager().executePendingTransactions();
            Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(tag);
            if (fragment != null)
            {
                FragmentTransaction ftx = activity.getSupportFragmentManager().beginTransaction();
                ftx.remove(fragment);
                ftx.commitAllowingStateLoss();
            }
        }
        catch (Exception ex)
        {
            AppInitializer.reportSilentException(ex);
        }
    }

    public static boolean isDialogShowing(FragmentActivity activity, Class<? extends DialogFragment> clazz)
    {
        String tag = clazz.getSimpleName();
        // No pending transactions are executed here, so a dialog whose add has only just been
        // committed may not be found yet.
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(tag);
        return fragment != null && !fragment.isHidden();
    }

}
