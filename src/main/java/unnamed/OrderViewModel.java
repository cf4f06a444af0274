/*
 * Wraps an Order with the display strings and actions that order screens use: a short id, the
 * client, device or table names, the status and tax labels, an edit-permission check, and item
 * loading. Most getters return an empty string or a placeholder resource string when the order or
 * one of its fields is missing. Items are queried again on each call to loadItems, getAllItems or
 * getSummary, and no result is cached.
 */
package unnamed;

import android.text.TextUtils;

import com.ixlara.ecat.core.data.domainentities.Order;
import com.ixlara.ecat.core.data.domainentities.OrderItem;
import com.ixlara.ecat.core.data.domainentities.UserPrivileges;

import java.util.ArrayList;
import java.util.List;

public final class OrderViewModel extends EntityWrapper {
    public OrderViewModel(Order order) {
        super(order);
    }

    public final Order getOrder() {
        return (Order) super.getEntity();
    }

    /**
     * Uses the last five digits of the creation time in milliseconds, so 1700000012345 gives
     * "#12345"; the creation date must be set, and the millisecond string must have at least five
     * digits.
     */
    public final String getShortId() {
        String s = String.valueOf(((Order) super.getEntity()).getCreationDate().getMillis());
        return "#" + s.substring(s.length() - 5, s.length());
    }

    /**
     * A missing order gives an empty string, and an empty client name gives the localized
     * "anonymous" text.
     */
    public final CharSequence getClientName() {
        return (Order) super.getEntity() == null ? "" :
                TextUtils.isEmpty(((Order) super.getEntity()).client) ? AppContext.getApplication().getString(R.string.anonymous) : ((Order) super.getEntity()).client;
    }

    public final CharSequence getNote() {
        return (Order) super.getEntity() == null ? "" :
                TextUtils.isEmpty(((Order) super.getEntity()).note) ? "" : ((Order) super.getEntity()).note;
    }

    public final String getDeviceName() {
        String deviceName;
        // An assigned table, meaning one whose id is not -1, wins over the device; otherwise the
        // abbreviated device UUID is used, and when that is empty the "not assigned" text is
        // returned.
        if ((Order) super.getEntity() != null && ((Order) super.getEntity()).getTable() != null && ((Order) super.getEntity()).getTable().id != -1) {
            deviceName = ((Order) super.getEntity()).getTable().name;
        } else {
            deviceName = (Order) super.getEntity() == null ? null : AppSession.abbreviate(((Order) super.getEntity()).deviceUUID);
            if (TextUtils.isEmpty(deviceName)) {
                deviceName = AppContext.getApplication().getString(R.string.not_assigned);
            }
        }
        return deviceName;
    }

    public final CharSequence getStatusLabel() {
        return (Order) super.getEntity() == null ? "" : Order.OrderStatus.fromCodeValue(((Order) super.getEntity()).status).getDisplayName();
    }

    /**
     * Details can be edited only in the OPEN, CLOSED, VERIFIED or PAID states, and only when the
     * current user also holds the EDIT_ORDER_DETAILS privilege for this order.
     */
    public final boolean canEditDetails() {
        return (Order) super.getEntity() != null &&
                (Order.OrderStatus.fromCodeValue(((Order) super.getEntity()).status) == Order.OrderStatus.OPEN ||
                        Order.OrderStatus.fromCodeValue(((Order) super.getEntity()).status) == Order.OrderStatus.CLOSED ||
                        Order.OrderStatus.fromCodeValue(((Order) super.getEntity()).status) == Order.OrderStatus.VERIFIED ||
                        Order.OrderStatus.fromCodeValue(((Order) super.getEntity()).status) == Order.OrderStatus.PAID) &&
                AccessControl.hasOrderPrivilege((Order) super.getEntity(), UserPrivileges.Privilege.EDIT_ORDER_DETAILS);
    }

    public final String getTaxLabel() {
        // taxValue is a fraction, so 0.5 becomes 50 before formatting, giving something like "50
        // %"; unlike the other getters, this one does not check for a null order.
        return ValueFormatter.getInstance().formatNumber(Float.valueOf(((Order) super.getEntity()).taxValue * 100.0F)) + " %";
    }

    public final List<OrderItem> loadItems(List<QueryParam> extraParams) {
        List<OrderItem> items;
        // Only orders with a positive id are queried; a missing or unsaved order gets a new empty
        // list without any query.
        if ((Order) super.getEntity() != null && ((Order) super.getEntity()).id > 0) {
            List<QueryParam> params = new ArrayList<>();

            // The order_id filter always goes first, and any extra parameters are appended after
            // it.
            params.add(new QueryParam("order_id", Integer.valueOf(((Order) super.getEntity()).id)));
            if (extraParams != null) {
                params.addAll(extraParams);
            }
            items = EntityRepository.queryActive(OrderItem.class, params);
            // Each loaded item gets a reference back to this wrapped order.
            for (OrderItem orderItem : items) {
                orderItem.setOrder((Order) super.getEntity());
            }
        } else {
            items = new ArrayList<>();
        }
        return items;
    }

    public final List<OrderItem> getAllItems() {
        return loadItems(null);
    }

    public final String getSummary(boolean coloredPrintEnabled) {
        // Loads the items fresh and passes them to OrderManager.describeOrder together with the
        // colored-print flag.
        return OrderManager.describeOrder((Order) super.getEntity(), loadItems(null), coloredPrintEnabled);
    }
}
