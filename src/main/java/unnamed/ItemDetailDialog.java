/*
 * Shows a non-cancelable informational alert with a title, a message and a single accept button.
 * The static showMessageDialog packs the texts into the fragment's arguments and adds the fragment
 * through a transaction; onCreateDialog later reads them back and builds the alert through
 * DialogHelper with an info icon.
 */
package unnamed;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

public class ItemDetailDialog extends ImmersiveDialogFragment {

    private static final String TAG_NAME = ItemDetailDialog.class.getName();
    private static final String SIMPLE_NAME = ItemDetailDialog.class.getSimpleName();

    public interface DialogHost {}

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        final Bundle arguments = getArguments();

        // Each value falls back to null when the fragment has no arguments, so the builder may
        // receive a null title or message.
        final String dialogTag = arguments == null ? null : arguments.getString("DIALOG_TAG");
        String title = arguments == null ? null : arguments.getString("TITLE");
        final String message = arguments == null ? null : arguments.getString("MESSAGE");

        final AlertDialog.Builder builder = DialogHelper.createDialogBuilder(getActivity(), title, message, R.attr.mdIcActionInfo);
        // Back press and outside touches do not close it; only the accept button dismisses it.
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                dialog.dismiss();
                if (getActivity() instanceof DialogHost) {
                    final DialogHost dialogHost = (DialogHost) getActivity();

                }
            }
        });

        return builder.create();
    }

    public static void showMessageDialog(final FragmentActivity activity, final String title, final String message) {
        final FragmentManager fragmentManager = activity.getSupportFragmentManager();
        final FragmentTransaction ft = fragmentManager.beginTransaction();


        final Fragment dialogFragment = new ItemDetailDialog();

        final Bundle bundle = new Bundle();

        bundle.putString("DIALOG_TAG", TAG_NAME);
        bundle.putString("TITLE", title);
        bundle.putString("MESSAGE", message);
        dialogFragment.setArguments(bundle);

        // Each call adds a new instance under the same tag; no earlier instance is looked up or
        // removed here.
        ft.add(dialogFragment,TAG_NAME);

        // The commit is skipped for a finishing activity; commitAllowingStateLoss lets it go
        // through after state was saved, and any exception is reported instead of thrown.
        if (!activity.isFinishing()) {
            try {
                ft.commitAllowingStateLoss();
            } catch (Exception e) {
                AppInitializer.reportSilentException(e);
            }
        }
    }

}
