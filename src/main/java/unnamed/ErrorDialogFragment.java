/*
 * Shows a non-cancelable alert whose title and message come from the fragment arguments. showError
 * adds it under its class-name tag in a transaction that is skipped while the activity is
 * finishing and committed allowing state loss; a failing commit is reported silently instead of
 * thrown.
 */
package unnamed;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

public class ErrorDialogFragment extends ImmersiveDialogFragment {

	private static final String TAG = ErrorDialogFragment.class.getSimpleName();

	private static final String FRAGMENT_TAG = ErrorDialogFragment.class.getName();
	
	public interface ErrorListener {
	}
		
	public ErrorDialogFragment() {
	
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle arguments = this.getArguments();
		// Without arguments, the title and message passed to the dialog builder are both null.
		String operationId = arguments == null ? null : arguments.getString("DIALOG_TAG");
		String title = (arguments == null ? null : arguments.getString("TITLE"));
		String message = (arguments == null ? null : arguments.getString("MESSAGE"));
		
		AlertDialog.Builder alert = DialogHelper.createDialogBuilder(this.getActivity(), title, message, R.attr.mdIcActionError);
		// Not cancelable, so only the accept button closes the dialog.
		alert.setCancelable(false);
		
		final String defaultOperationId = operationId;
		alert.setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
				
				if(getActivity() instanceof ErrorListener) {
					getActivity();
				}
			}		
		});
		
		AlertDialog dialog = alert.create();
		return dialog;
	}
	
	public static void showError(FragmentActivity activity, String title, String message) {
		FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
	    Fragment fragment = new ErrorDialogFragment();
	    
	    Bundle args = new Bundle();
	    args.putString("DIALOG_TAG", FRAGMENT_TAG);
	    args.putString("TITLE", title);
	    args.putString("MESSAGE", message);
	    fragment.setArguments(args);
	    
		transaction.add(fragment, FRAGMENT_TAG);
		
        // commitAllowingStateLoss lets the dialog be added even after the activity has saved its
        // state.
        if(!activity.isFinishing()) {   
            try {
                transaction.commitAllowingStateLoss();
            }
            catch (Exception e) {

                AppInitializer.reportSilentException(e);
            }
        }

	}
}
