/*
 * Builds a fresh OrderViewModel around the given order on each call.
 */
package unnamed;

import com.ixlara.ecat.core.data.domainentities.Order;

public final class OrderWrapperFactory {
    public static OrderViewModel create(Order order) {
        return new OrderViewModel(order);
    }
}
