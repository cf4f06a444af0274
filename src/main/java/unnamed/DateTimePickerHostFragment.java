/*
 * Shows a date-time picker as a dialog. showPicker passes this class's TAG as the host tag in the
 * picker arguments and shows the dialog under that same TAG, so the content fragment from
 * createContentFragment can find this host by tag. onStart fades the view in.
 */
package unnamed;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import org.joda.time.DateTime;

public class DateTimePickerHostFragment extends BaseCustomDialogFragment {
 
    private static final String TAG = DateTimePickerHostFragment.class.getName();

    public static void showPicker(final FragmentActivity activity, final int dialogTheme, final DateTime initialDateTime, final String title) {
        
        DateTimePickerHostFragment fragment = new DateTimePickerHostFragment();
        fragment.setArguments(DateTimePickerFragment.createArguments(TAG, dialogTheme, initialDateTime, title));
        showDialog(activity, fragment, TAG);
     }
    
    @Override
    protected final Fragment createContentFragment() {
        Fragment fragment = DateTimePickerFragment.newInstance(getArguments());
        return fragment;
    }
    
    @Override
    public void onStart() {
    	super.onStart();
    	DialogHelper.fadeIn(this.getView());
    }
}
