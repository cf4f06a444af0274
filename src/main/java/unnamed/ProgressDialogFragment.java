/*
 * Builds a platform ProgressDialog for DialogFragmentHelper from the title, message and style
 * arguments, with the same back-key handling as MessageDialogFragment.
 */
package unnamed;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;

public class ProgressDialogFragment extends ImmersiveDialogFragment
{
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        Context context = DialogHelper.wrapContextWithTheme(getActivity());
        ProgressDialog dialog = new ProgressDialog(context);
        
        Bundle args = getArguments();
        String title = args == null ? null : args.getString(DialogFragmentHelper.PROGRESS_DIALOG_FRAGMENT_TITLE);
        String message = args == null ? null : args.getString(DialogFragmentHelper.PROGRESS_DIALOG_FRAGMENT_MESSAGE);
        // A missing arguments Bundle means an indeterminate spinner with no title and no message.
        boolean simple = args == null ? true : args.getBoolean(DialogFragmentHelper.PROGRESS_DIALOG_FRAGMENT_STYLE);
        
        // The title is set only when one was passed; DialogFragmentHelper always passes null, so
        // dialogs shown through it have none.
        if (title != null)
            dialog.setTitle(title);
        dialog.setMessage(message);
        // The simple style spins indefinitely; otherwise a determinate bar starts at 0 and moves
        // only when setProgress is called on the dialog later.
        if (simple)
        {
            dialog.setIndeterminate(true);
        } else
        {
            dialog.setProgress(0);
        }
        dialog.setCancelable(isCancelable());
        // swallows the back key
        DialogInterface.OnKeyListener keyListener = new DialogInterface.OnKeyListener()
        {
            @Override
            public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent keyEvent)
            {
                return keyCode == 4;
            }
        };
        if (!isCancelable())
            dialog.setOnKeyListener(keyListener);
        return dialog;
    }
}
