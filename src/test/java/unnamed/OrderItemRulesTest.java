/*
 * Checks the static rules of OrderItemUtils on items built in memory, each attached to an order
 * whose status is set. Status changes are asked through canChangeStatus with the last argument
 * true. Countability and requestability have their own checks. Money goes through computeTotal and
 * the item calculators, and lists go through filterItems with a serialized filter or typed text
 * plus a comparator. The edit test depends on roles, so it grants SUPERUSER and puts the earlier
 * roles back in finally.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixlara.ecat.core.data.domainentities.ItemModifier;
import com.ixlara.ecat.core.data.domainentities.Modifier;
import com.ixlara.ecat.core.data.domainentities.Order;
import com.ixlara.ecat.core.data.domainentities.OrderItem;
import com.ixlara.ecat.core.data.domainentities.OrderItem.OrderItemStatus;
import com.ixlara.ecat.core.data.domainentities.UserPrivileges;
import com.ixlara.ecat.core.data.domainentities.UserRoles;
import com.ixlara.ecat.core.data.domainentities.dtos.SettingsDTO;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The order item rules the order screens rest on: the item life cycle, what counts in totals,
 * the amounts with modifiers, discount and tax, and the list filters and sorts.
 */
@RunWith(RobolectricTestRunner.class)
public class OrderItemRulesTest {

    /**
     * Builds an item whose order is new and has the given status, so the rules see only the order
     * status, item status and quantity set here.
     */
    private static OrderItem item(Order.OrderStatus orderStatus, OrderItemStatus status, float quantity) {
        Order order = new Order();
        order.setStatus(orderStatus);
        OrderItem item = new OrderItem();
        item.setOrder(order);
        item.setStatus(status);
        item.quantity = quantity;
        return item;
    }

    @Test
    public void itemLifeCycleAllowsForwardStepsOneStepBackAndReopeningOnly() {
        // From OPEN an item may go forward to REQUESTED or straight to DELIVERED, but setting OPEN
        // again is refused.
        OrderItem open = item(Order.OrderStatus.OPEN, OrderItemStatus.OPEN, 2);
        assertTrue(OrderItemUtils.canChangeStatus(open, OrderItemStatus.REQUESTED, true));
        assertTrue(OrderItemUtils.canChangeStatus(open, OrderItemStatus.DELIVERED, true));
        assertFalse(OrderItemUtils.canChangeStatus(open, OrderItemStatus.OPEN, true));

        // READY may step back once to PROCESSING but not twice to REQUESTED. It may still be
        // canceled even though its order is CLOSED.
        OrderItem ready = item(Order.OrderStatus.CLOSED, OrderItemStatus.READY, 2);
        assertTrue(OrderItemUtils.canChangeStatus(ready, OrderItemStatus.PROCESSING, true));
        assertFalse(OrderItemUtils.canChangeStatus(ready, OrderItemStatus.REQUESTED, true));
        assertTrue(OrderItemUtils.canChangeStatus(ready, OrderItemStatus.CANCELED, true));

        // A DELIVERED item can no longer be canceled.
        OrderItem delivered = item(Order.OrderStatus.CLOSED, OrderItemStatus.DELIVERED, 2);
        assertFalse(OrderItemUtils.canChangeStatus(delivered, OrderItemStatus.CANCELED, true));

        // A canceled item may only be reopened to OPEN, not moved straight to REQUESTED.
        OrderItem canceled = item(Order.OrderStatus.OPEN, OrderItemStatus.CANCELED, 2);
        assertTrue(OrderItemUtils.canChangeStatus(canceled, OrderItemStatus.OPEN, true));
        assertFalse(OrderItemUtils.canChangeStatus(canceled, OrderItemStatus.REQUESTED, true));
    }

    @Test
    public void nothingIsRequestedWithoutQuantityNorChangedInACanceledOrder() {
        // Quantity 0 blocks the request even in an open order, and any change inside a CANCELED
        // order is refused.
        assertFalse(OrderItemUtils.canChangeStatus(item(Order.OrderStatus.OPEN, OrderItemStatus.OPEN, 0), OrderItemStatus.REQUESTED, true));
        assertFalse(OrderItemUtils.canChangeStatus(item(Order.OrderStatus.CANCELED, OrderItemStatus.REQUESTED, 1), OrderItemStatus.PROCESSING, true));

        OrderItem deleted = item(Order.OrderStatus.OPEN, OrderItemStatus.OPEN, 1);
        // A deleted item is refused too, even with an open order and quantity 1.
        deleted.isDeleted = true;
        assertFalse(OrderItemUtils.canChangeStatus(deleted, OrderItemStatus.REQUESTED, true));
    }

    @Test
    public void onlyRequestedItemsCountAndOnlyOpenItemsOfOpenOrdersAreRequestable() {
        // Of these three only REQUESTED counts; OPEN and CANCELED items are left out.
        assertFalse(OrderItemUtils.isCountable(item(Order.OrderStatus.OPEN, OrderItemStatus.OPEN, 1)));
        assertTrue(OrderItemUtils.isCountable(item(Order.OrderStatus.OPEN, OrderItemStatus.REQUESTED, 1)));
        assertFalse(OrderItemUtils.isCountable(item(Order.OrderStatus.OPEN, OrderItemStatus.CANCELED, 1)));

        // Requestability ignores quantity, so 0 still passes. A LOCKED order, or an item already
        // REQUESTED, does not pass.
        assertTrue(OrderItemUtils.isRequestable(item(Order.OrderStatus.OPEN, OrderItemStatus.OPEN, 0)));
        assertFalse(OrderItemUtils.isRequestable(item(Order.OrderStatus.LOCKED, OrderItemStatus.OPEN, 1)));
        assertFalse(OrderItemUtils.isRequestable(item(Order.OrderStatus.OPEN, OrderItemStatus.REQUESTED, 1)));
    }

    @Test
    public void amountsAddModifiersThenTakeDiscountAndTax() {
        ItemModifier cheese = new ItemModifier();
        cheese.name = "Cheese";
        cheese.amount = 1.5f;
        cheese.quantity = 2;
        ItemModifier large = new ItemModifier();
        large.name = "Large";
        large.amount = 0.2f;
        large.quantity = 1;
        large.putParam(Modifier.ParamType.AMOUNT_IS_PERCENTAGE_OF_PRICE, true);
        // Bacon has no quantity set, and the expected totals leave its 9 out.
        ItemModifier unselected = new ItemModifier();
        unselected.name = "Bacon";
        unselected.amount = 9f;
        List<ItemModifier> modifiers = Arrays.asList(cheese, large, unselected);

        // unit 10 + 2 x 1.5 + 20 % of 10 = 15; x 3 = 45; -10 % = 40.5; +21 % tax = 49.005
        assertEquals(40.5f, OrderItemUtils.computeTotal(10f, modifiers, 3, 0.1f, null), 0.001f);
        // The last argument adds tax after the discount: 40.5 × 1.21 = 49.005. A null there adds
        // none.
        assertEquals(49.005f, OrderItemUtils.computeTotal(10f, modifiers, 3, 0.1f, 0.21f), 0.001f);

        OrderItem item = item(Order.OrderStatus.OPEN, OrderItemStatus.REQUESTED, 3);
        item.getOrder().taxValue = 0.21f;
        item.selectedPriceAmount = 10f;
        item.discount = 0.1f;
        // The modifiers are stored on the item as JSON, and the calculators below read them from
        // that serialized field.
        item.modifierArraySerialized = JsonHelper.toJson(modifiers);
        // calculatePrice gives the unit price with modifiers, 10 + 3 + 2 = 15, before quantity and
        // discount.
        assertEquals(15f, OrderItemUtils.calculatePrice(item, false, false), 0.001f);
        assertEquals(40.5f, OrderItemUtils.calculateAmount(item, true, false), 0.001f);
        // With the third argument true, the order's taxValue of 0.21 is applied to 40.5, giving
        // 49.005.
        assertEquals(49.005f, OrderItemUtils.calculateAmount(item, true, true), 0.001f);
    }

    @Test
    public void settingsFilterAndTypedTextNarrowTheItemsAndTheSortOrdersThem() {
        OrderItem open = item(Order.OrderStatus.OPEN, OrderItemStatus.OPEN, 1);
        open.note = "no onions";
        OrderItem requested = item(Order.OrderStatus.OPEN, OrderItemStatus.REQUESTED, 1);
        requested.note = "Extra onions";
        OrderItem canceled = item(Order.OrderStatus.OPEN, OrderItemStatus.CANCELED, 1);
        List<OrderItem> items = new ArrayList<>(Arrays.asList(canceled, open, requested));

        // With both all items and open items turned off, only the requested item is left of the
        // three. The filter reaches filterItems as serialized text.
        SettingsDTO.OrderItemListFilter filter = new SettingsDTO.OrderItemListFilter(null);
        filter.allOrderItems = false;
        filter.openOrderItems = false;
        List<OrderItem> filtered = OrderItemUtils.filterItems(items, SerializationUtils.serialize(filter),
                new OrderItemUtils.OrderItemComparator(SettingsDTO.OrderItemListSort.STATUS_ASC));
        assertEquals(Arrays.asList(requested), filtered);

        // Typed text matches notes regardless of case. "ONIONS" finds both notes and drops the
        // canceled item, which has no note. NOTE_DESC then puts "no onions" before "Extra onions".
        List<OrderItem> typed = OrderItemUtils.filterItems(items, "ONIONS",
                new OrderItemUtils.OrderItemComparator(SettingsDTO.OrderItemListSort.NOTE_DESC));
        assertEquals(Arrays.asList(open, requested), typed);

        // Empty text keeps all three items, and STATUS_DESC ranks canceled, then requested, then
        // open.
        List<OrderItem> all = OrderItemUtils.filterItems(items, "",
                new OrderItemUtils.OrderItemComparator(SettingsDTO.OrderItemListSort.STATUS_DESC));
        assertEquals(Arrays.asList(canceled, requested, open), all);
    }
    @Test
    public void itemsCanBeEditedInAnOpenOrderUntilTheirPreparationBegins() {
        // Permissions are loaded and the current roles copied before SUPERUSER is granted, so
        // finally can restore them even if an assertion fails.
        AccessControl.loadPermissions();
        List<UserRoles.Role> rolesBefore = new ArrayList<>(AccessControl.roles);
        AccessControl.setRoles(Collections.singletonList(UserRoles.Role.SUPERUSER), new ArrayList<UserPrivileges.Privilege>());
        try {
            assertEditable();
        } finally {
            AccessControl.setRoles(rolesBefore, new ArrayList<UserPrivileges.Privilege>());
        }
    }

    private static void assertEditable() {
        // In an open order, OPEN and REQUESTED items are editable. A PROCESSING item is not, and
        // neither is a REQUESTED item of a CLOSED order.
        assertTrue(OrderItemUtils.canEditItem(item(Order.OrderStatus.OPEN, OrderItemStatus.OPEN, 1)));
        assertTrue(OrderItemUtils.canEditItem(item(Order.OrderStatus.OPEN, OrderItemStatus.REQUESTED, 1)));
        assertFalse(OrderItemUtils.canEditItem(item(Order.OrderStatus.OPEN, OrderItemStatus.PROCESSING, 1)));
        assertFalse(OrderItemUtils.canEditItem(item(Order.OrderStatus.CLOSED, OrderItemStatus.REQUESTED, 1)));
    }
}
