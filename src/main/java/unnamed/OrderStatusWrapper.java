/*
 * A final subclass of OrderStatusTint that only forwards the extended order status to its parent
 * constructor.
 */
package unnamed;

import com.ixlara.ecat.core.data.domainentities.Order;

public final class OrderStatusWrapper extends OrderStatusTint {

    public OrderStatusWrapper(Order.OrderExtendedStatus orderExtendedStatus) {
        super(orderExtendedStatus);
    }
}
