/*
 * Gives a picker content fragment its host dialog's title, message and button views, cancel
 * listener and activity.
 */
package unnamed;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

public interface PickerDialogHost 
{
    TextView getTitleView();
    TextView getCancelButton();
    TextView getAcceptButton();
    View.OnClickListener getCancelListener();
    FragmentActivity getActivity();
    TextView getMessageView();
}
