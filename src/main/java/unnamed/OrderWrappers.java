/*
 * Static factories that build a new OrderViewModel or OrderStatusWrapper on every call, without
 * caching or checking the argument.
 */
package unnamed;

import com.ixlara.ecat.core.data.domainentities.Order;

public final class OrderWrappers {

    public static OrderViewModel wrapOrder(Order order) {
        return new OrderViewModel(order);
    }

    public static OrderStatusWrapper wrapStatus(Order.OrderExtendedStatus orderExtendedStatus) {
        return new OrderStatusWrapper(orderExtendedStatus);
    }
}
