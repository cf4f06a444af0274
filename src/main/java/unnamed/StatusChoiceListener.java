/*
 * Connects a dialog's item click to a StatusSelectionListener. It dismisses the dialog and passes
 * on the status at the clicked index.
 */
package unnamed;

import android.content.DialogInterface;

import com.ixlara.ecat.core.data.domainentities.OrderItem;

import java.util.List;

public final class StatusChoiceListener
        implements DialogInterface.OnClickListener {

    final OrderItemStatusUtils.StatusSelectionListener listener;
    final List statuses;

    public StatusChoiceListener(OrderItemStatusUtils.StatusSelectionListener listener, List statuses) {
        this.listener = listener;
        this.statuses = statuses;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int index) {
        dialogInterface.dismiss();
        // statuses must be in the same order as the dialog's items, because the click index is
        // used directly as the list index.
        listener.onStatusSelected((OrderItem.OrderItemStatus) statuses.get(index));
    }
}
