/*
 * Builds the dialog for DialogFragmentHelper from a custom layout instead of a platform
 * ProgressDialog. The style flag picks the simple or the full progress layout, and the message
 * goes into that layout's text view.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.TextView;

public class MessageDialogFragment extends ImmersiveDialogFragment
{
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    { 
        Bundle args = getArguments();
        String title = args == null ? null : args.getString(DialogFragmentHelper.PROGRESS_DIALOG_FRAGMENT_TITLE);
        String message = args == null ? null : args.getString(DialogFragmentHelper.PROGRESS_DIALOG_FRAGMENT_MESSAGE);
        // With no arguments the dialog falls back to the simple layout and a null message.
        boolean simple = args == null ? true : args.getBoolean(DialogFragmentHelper.PROGRESS_DIALOG_FRAGMENT_STYLE);

        Context context = DialogHelper.wrapContextWithTheme(getActivity());
        Dialog dialog = new Dialog(context, R.style.MenuDroid_ThemeDialogCustom);
        if (simple)
        {
            dialog.setContentView(R.layout.progress_simple_dialog);
        }
        else
        {
            dialog.setContentView(R.layout.progress_dialog);
        }
        // Both layouts must contain a TextView with id text, or findViewById returns null and
        // setText throws.
        TextView messageView = (TextView)dialog.findViewById(R.id.text);
        messageView.setText(message);
        dialog.setCancelable(isCancelable());
        // swallows the back key
        DialogInterface.OnKeyListener keyListener = new DialogInterface.OnKeyListener()
        {
            @Override
            public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent keyEvent)
            {
                // Returning true for keycode 4, the back key, consumes it; every other key returns
                // false and gets default handling.
                return keyCode == 4;
            }
        };
        if (!isCancelable())
            dialog.setOnKeyListener(keyListener);
        return dialog;
    }
}
