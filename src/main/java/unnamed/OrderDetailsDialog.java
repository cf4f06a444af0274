package unnamed;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.ixlara.ecat.core.data.domainentities.Order;

public final class OrderDetailsDialog extends BaseCustomDialogFragment {

    /**
     * Shows the dialog under a fixed tag. dismiss closes it by the same tag, so the two strings
     * must stay equal.
     */
    public static void show(FragmentActivity activity, int resourceId, Order entity) {
        // Create and show the dialog.
        OrderDetailsDialog newFragment = new OrderDetailsDialog();

        final String dialogTag = "ORDER_DETAILS_DIALOG_FRAGMENT_TAG";
        newFragment.setArguments(OrderDetailsFragment.createArguments(dialogTag, resourceId, entity));
        showDialog(activity, newFragment, dialogTag);
    }

    public static void dismiss(FragmentActivity activity) {
        final String dialogTag = "ORDER_DETAILS_DIALOG_FRAGMENT_TAG";
        dismissDialog(activity, dialogTag);
    }

    @Override
    protected final Fragment createContentFragment() {
        // The content fragment is built from the arguments that show set.
        return OrderDetailsFragment.newInstance(getArguments());
    }
}
