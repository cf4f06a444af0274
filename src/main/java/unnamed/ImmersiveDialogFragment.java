package unnamed;

import android.app.Dialog;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.WindowManager;

/** 
 * Dialog fragment which compensates immersive mode when it is set to guest mode.
 * 
 */
public abstract class ImmersiveDialogFragment extends DialogFragment {

    @Override
    public void setupDialog(final Dialog dialog, final int style) {
        super.setupDialog(dialog, style);

        // The window is kept non-focusable until the system UI visibility has been copied in
        // applyImmersiveMode.
        if (DialogHelper.isImmersiveGuestMode()) {
            // Keep the dialog window not focusable until it has been shown.
        	dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    	}
    }
    
    @Override
    public void show(final FragmentManager manager, final String tag) {
        super.show(manager, tag);
        // Both show variants apply the immersive settings after the dialog is added.
        applyImmersiveMode(manager);
    }
    
    @Override
    public int show(final FragmentTransaction transaction, final String tag) {
        final int id = super.show(transaction, tag);
        applyImmersiveMode(this.getFragmentManager());
        return id;
    }

    /**
     * Must run after show. executePendingTransactions creates the dialog so that getDialog can be
     * used, and the visibility is copied before focus is restored.
     */
    private void applyImmersiveMode(final FragmentManager manager) {
        
    	if (DialogHelper.isImmersiveGuestMode()) {
        	
	    	// Execute pending transactions, copy the activity's system UI visibility to the dialog
	    	// and make the dialog window focusable again.
        	manager.executePendingTransactions();
            // Without an activity the visibility is not copied, but the dialog is still made
            // focusable.
            if(this.getActivity() != null) {
                this.getDialog().getWindow().getDecorView().setSystemUiVisibility(this.getActivity().getWindow().getDecorView().getSystemUiVisibility());
            }
        	this.getDialog().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        }
    }
}
