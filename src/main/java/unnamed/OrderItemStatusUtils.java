/*
 * Changes an order item's status and, only on success, sends a status-changed notice for both the
 * old and the new status. Also declares the callback used when a status is chosen.
 */
package unnamed;

import com.ixlara.ecat.core.data.domainentities.OrderItem;

public final class OrderItemStatusUtils {

    public static boolean tryChangeStatus(OrderItem item, OrderItem.OrderItemStatus newStatus) {

        boolean ok;

        // The old status is read before changeStatus runs, so it still holds the value from before
        // the change.
        OrderItem.OrderItemStatus fromStatus = OrderItem.OrderItemStatus.fromCodeValue(item.status);
        if (OrderItemUtils.changeStatus(item, newStatus, true)) {
            OrderItemUtils.notifyStatusChanged(fromStatus);
            OrderItemUtils.notifyStatusChanged(newStatus);
            ok = true;
        } else {
            ok = false;
        }

        return ok;
    }

    public interface StatusSelectionListener {
        void onStatusSelected(OrderItem.OrderItemStatus pick);
    }
}
