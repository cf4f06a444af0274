/*
 * Runs the order flows end to end against the shared test database and Robolectric activities,
 * with a JUnit rule granting a user who may do everything. Orders are built through OrderManager,
 * moved through item and order statuses, and committed. They are then found again through a
 * screen, the cart, the search activity, the payment dialog or the kitchen's grouped list. Because
 * the database is shared, each test tells its own rows apart by a random client suffix, by product
 * id or by the id of the order it made.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static unnamed.TestData.item;
import static unnamed.TestData.price;
import static unnamed.TestData.table;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ixlara.ecat.activity.OrderActivity;
import com.ixlara.ecat.activity.OrderListActivity;
import com.ixlara.ecat.activity.OrderListGuestFragmentActivity;
import com.ixlara.ecat.activity.SearchableOrder;
import com.ixlara.ecat.commonui.activity.BaseSearchableActivity;
import com.ixlara.ecat.core.data.OrderProvider;
import com.ixlara.ecat.core.data.domainentities.Business;
import com.ixlara.ecat.core.data.domainentities.ItemModifier;
import com.ixlara.ecat.core.data.domainentities.Order;
import com.ixlara.ecat.core.data.domainentities.OrderItem;
import com.ixlara.ecat.core.data.domainentities.OrderItem.OrderItemStatus;
import com.ixlara.ecat.core.data.domainentities.Price;
import com.ixlara.ecat.core.data.domainentities.Product;
import com.ixlara.ecat.core.data.domainentities.UserPrivileges;
import com.ixlara.ecat.core.data.domainentities.UserRoles;
import com.ixlara.ecat.core.data.domainentities.dtos.SettingsDTO;
import com.ixlara.ecat.managers.GroupedOrderItemListManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The order jobs from their starts: a waiter's order listed with its total, the order screen, the
 * guest's cart confirmed, a status change a role may not make, the order search opening the
 * order, the tip calculator, the kitchen's grouped items and the clock check of the staff list.
 * Tests share one database, so each one looks only at the data it made.
 */
@RunWith(RobolectricTestRunner.class)
public class OrderJobsTest {

    /** The jobs are run by a user who may do everything; the roles before are put back after. */
    @Rule
    public final TestRule superuser = TestData.superuser();

    /**
     * Every group the filter yields is queried, and only those of the given product are kept
     * because other tests' items share the database. The result keeps the query's order.
     */
    private static List<GroupedOrderItemListManager.GroupedOrderItem> groupsOf(Product product, SettingsDTO.OrderItemListFilter filter) {
        List<GroupedOrderItemListManager.GroupedOrderItem> groups = new ArrayList<>();
        for (GroupedOrderItemListManager.GroupedOrderItem group : GroupedOrderItemListManager.queryGroupedOrderItems(filter)) {
            if (group.getProduct().id == product.id) {
                groups.add(group);
            }
        }
        return groups;
    }

    /** Two pizzas with cheese and a note, and a cola, requested and closed at table T1. */
    private static OrderManager waiterOrder(String client) throws Exception {
        // The order is built through a fresh manager, giving pizza 2 × (10 + 1.5 cheese) = 23 plus
        // cola 1 × 2, so 25 in all.
        OrderManager manager = new OrderManager();
        manager.order.setTable(table("T1"));
        manager.order.client = client;
        // no tax, so the totals are the same whether or not the business shows them with tax
        manager.order.taxName = null;
        manager.order.taxValue = 0f;
        ItemModifier cheese = new ItemModifier();
        cheese.name = "Cheese";
        cheese.amount = 1.5f;
        cheese.quantity = 1;
        List<ItemModifier> modifiers = new ArrayList<>(Collections.singletonList(cheese));
        OrderItem pizza = manager.addItem(item("Pizza"), price("Large", 10f), 2, modifiers, "no onions");
        OrderItem cola = manager.addItem(item("Cola"), price("Can", 2f), 1, null, null);
        // Items are requested, each step asserted to succeed, before the order is closed.
        // commitAll comes last, after every status is set.
        assertTrue(OrderItemUtils.changeStatus(pizza, OrderItemStatus.REQUESTED, true));
        assertTrue(OrderItemUtils.changeStatus(cola, OrderItemStatus.REQUESTED, true));
        manager.changeStatus(Order.OrderStatus.CLOSED);
        manager.commitAll();
        return manager;
    }

    @Test
    public void waiterOrderIsSavedAndListedWithItsTotal() throws Exception {
        // A random eight-character suffix makes the client name unique in the shared database, so
        // the row matched below belongs to this test's order.
        String client = "Ana" + UUID.randomUUID().toString().substring(0, 8);
        OrderManager manager = waiterOrder(client);
        assertEquals(25f, manager.calculateTotal(false), 0.001f);

        OrderListGuestFragmentActivity activity = Robolectric.buildActivity(OrderListGuestFragmentActivity.class,
                OrderListGuestFragmentActivity.createIntent(RuntimeEnvironment.getApplication())).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        ListView list = activity.findViewById(R.id.list_view);
        View row = null;
        int position = -1;
        // Each row view is built straight from the adapter rather than taken from the list's
        // children, so rows off screen are checked too. The last match wins.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View candidate = list.getAdapter().getView(i, null, list);
            if (client.equals(((TextView) candidate.findViewById(R.id.txt_owner)).getText().toString())) {
                row = candidate;
                position = i;
            }
        }
        assertNotNull(row);
        // The row shows the same 25 that calculateTotal gave, formatted as currency.
        assertEquals(ValueFormatter.formatCurrency(25f), ((TextView) row.findViewById(R.id.txt_total_amount)).getText().toString());

        // a long press on the order's row opens the menu of its actions
        list.setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
        // The child index is the adapter position minus the first visible position, because the
        // list's children cover only its visible rows.
        assertTrue(list.showContextMenuForChild(list.getChildAt(position - list.getFirstVisiblePosition())));
    }

    @Test
    public void guestCartIsConfirmedIntoAClosedOrderAndANewCartStarts() throws Exception {
        // Clearing first starts from a fresh cart, whatever earlier tests left in it.
        Cart.clear();
        Product pizza = item("Pizza");
        Price large = price("Large", 10f);
        Cart cart = Cart.getInstance();
        cart.addItem(pizza, large, 1, null, null);
        // Adding the same product at the same price twice gives a count of 3 at 10 each, so 30 in
        // all.
        cart.addItem(pizza, large, 2, null, null);
        assertEquals(3, cart.countInCart(pizza));
        assertEquals(30f, cart.orderManager.calculateTotal(false), 0.001f);
        Order confirmed = cart.orderManager.order;

        // Clearing the cart here confirms its order. The stored row is then CLOSED, and the next
        // cart has a different order with no pizzas.
        Cart.clear();

        Order stored = EntityRepository.getById(Order.class, confirmed.id);
        assertEquals(Order.OrderStatus.CLOSED, Order.OrderStatus.fromCodeValue(stored.status));
        assertNotEquals(confirmed.id, Cart.getInstance().orderManager.order.id);
        assertEquals(0, Cart.getInstance().countInCart(pizza));
    }

    @Test
    public void aGuestMayNotBeginPreparingAnItemNorPayAnOrder() throws Exception {
        OrderManager manager = waiterOrder("Ana");
        OrderItem pizza = manager.orderItems.get(0);
        // Under the rule's superuser the step to PROCESSING is allowed, so the refusals below come
        // from the GUEST role alone.
        assertTrue(OrderItemUtils.canChangeStatus(pizza, OrderItemStatus.PROCESSING, false));

        // The roles switch to GUEST alone with no privileges. The rule restores the earlier roles
        // after the test.
        AccessControl.setRoles(Collections.singletonList(UserRoles.Role.GUEST), new ArrayList<UserPrivileges.Privilege>());
        assertFalse(OrderItemUtils.canChangeStatus(pizza, OrderItemStatus.PROCESSING, false));
        // changeStatus reports the refusal by returning false and leaves the item at REQUESTED.
        assertFalse(OrderItemUtils.changeStatus(pizza, OrderItemStatus.PROCESSING, true));
        assertEquals(OrderItemStatus.REQUESTED, OrderItemStatus.fromCodeValue(pizza.status));
        try {
            // Paying is refused by an exception rather than a return value, and the order keeps
            // its CLOSED status.
            manager.changeStatus(Order.OrderStatus.PAID);
            fail("a guest paid an order");
        } catch (Exception expected) {
            assertEquals(Order.OrderStatus.CLOSED, Order.OrderStatus.fromCodeValue(manager.order.status));
        }
    }

    @Test
    public void searchFindsTheOrderByClientAndPickingItOpensTheOrder() throws Exception {
        // Both orders share the suffix, so only the client name tells them apart. The lowercase
        // query below still finds "Marta", so matching ignores case.
        String suffix = UUID.randomUUID().toString().substring(0, 8);
        Order order = waiterOrder("Marta" + suffix).order;
        waiterOrder("Bruno" + suffix);
        // The order provider is registered under its authority so that the search activity's query
        // reaches it.
        Robolectric.setupContentProvider(OrderProvider.class, "com.ixlara.ecat.OrderProvider");

        Bundle appData = new Bundle();
        appData.putString(SearchableOrder.SEARCH_MODE_KEY, BaseSearchableActivity.SearchMode.TO_PICK_UP_ITEM_DIRECTLY.getKey());
        // Any result left pending by an earlier search is cleared before this search starts.
        BaseSearchableActivity.clearPendingResult();
        Intent search = new Intent(Intent.ACTION_SEARCH)
                .putExtra(SearchManager.QUERY, "marta" + suffix)
                .putExtra(SearchManager.APP_DATA, appData);
        SearchableOrder activity = Robolectric.buildActivity(SearchableOrder.class, search).setup().get();

        ListView list = activity.findViewById(R.id.list_view);
        assertEquals(1, list.getAdapter().getCount());
        Cursor row = (Cursor) list.getAdapter().getItem(0);
        // The cursor row's _id column must equal the saved order's id.
        assertEquals(order.id, row.getInt(row.getColumnIndex("_id")));

        // In this pick mode a single click opens OrderActivity with the order as a parcelable
        // extra and finishes the search screen.
        shadowOf(list).performItemClick(0);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertNotNull(opened);
        assertEquals(OrderActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(order.id, ((Order) opened.getParcelableExtra(Order.class.getName())).id);
        assertTrue(activity.isFinishing());
    }
    @Test
    public void orderScreenShowsTheTableAndThePlusButtonRaisesAnOpenItem() throws Exception {
        OrderManager manager = new OrderManager();
        manager.order.setTable(table("T1"));
        // Tea stays OPEN while cake is requested, so the list holds one item of each status.
        OrderItem tea = manager.addItem(item("Tea"), price("Cup", 2f), 1, null, null);
        OrderItem cake = manager.addItem(item("Cake"), price("Slice", 3f), 1, null, null);
        OrderItemUtils.changeStatus(cake, OrderItemStatus.REQUESTED, true);
        manager.commitAll();

        OrderActivity activity = Robolectric.buildActivity(OrderActivity.class,
                OrderActivity.createIntent(RuntimeEnvironment.getApplication(), manager.order)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(((TextView) activity.findViewById(R.id.txt_left_place)).getText().toString().startsWith("T1 - "));
        ListView list = activity.findViewById(R.id.list_view);
        assertEquals(2, list.getAdapter().getCount());
        // The adapter's order is not assumed; tea's position is worked out from the first row's
        // product name.
        int teaPosition = ((OrderItem) list.getAdapter().getItem(0)).getProduct().name.equals("Tea") ? 0 : 1;
        View row = list.getAdapter().getView(teaPosition, null, list);
        assertTrue(row.findViewById(R.id.plus_button).isEnabled());
        // On an OPEN item the plus button raises the quantity in place: 1 becomes 2 and the status
        // stays OPEN.
        row.findViewById(R.id.plus_button).performClick();

        OrderItem shown = (OrderItem) list.getAdapter().getItem(teaPosition);
        assertEquals(2f, shown.quantity, 0f);
        assertEquals(OrderItemStatus.OPEN, OrderItemStatus.fromCodeValue(shown.status));
    }

    @Test
    public void tipCalculatorSplitsTheTipAndRoundsItUpPerGuest() throws Exception {
        OrderManager manager = waiterOrder("Ana");
        // Three guests share the order's total of 25.
        manager.order.guestsQuantity = 3;
        OrderListGuestFragmentActivity activity = Robolectric.buildActivity(OrderListGuestFragmentActivity.class,
                OrderListGuestFragmentActivity.createIntent(RuntimeEnvironment.getApplication())).setup().get();
        // A 10 percent tip and the calculator panel are switched on in the live settings before
        // the dialog is shown.
        SettingsManager.getInstance().getSettings().tipPercentage = 10;
        SettingsManager.getInstance().getSettings().showTipCalculatorPanel = true;

        OrderDialogs.showPaymentDialog(activity, manager.order, null, null);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();

        // 10 % of 25 shared by 3 guests: 0.83 each, 2.50 in all, 9.17 a guest
        dialog.findViewById(R.id.opt_exact).performClick();
        assertEquals(ValueFormatter.formatCurrency(2.5f), ((TextView) dialog.findViewById(R.id.txt_guest_tip_total)).getText().toString());
        assertEquals(ValueFormatter.formatCurrency(27.5f), ((TextView) dialog.findViewById(R.id.txt_total_amount_tip_included)).getText().toString());

        // rounded up to 1 a guest: 3 in all, 28 to pay
        dialog.findViewById(R.id.opt_round_tip).performClick();
        assertEquals(ValueFormatter.formatCurrency(1f), ((TextView) dialog.findViewById(R.id.txt_guest_tip)).getText().toString());
        assertEquals(ValueFormatter.formatCurrency(28f), ((TextView) dialog.findViewById(R.id.txt_total_amount_tip_included)).getText().toString());
    }
    @Test
    public void kitchenMovesOneOfTwoEqualItemsToPreparation() throws Exception {
        Product pizza = item("Pizza");
        Price large = price("Large", 10f);
        // Two separate orders each hold one requested pizza at the same price, and the check below
        // expects them to form one group of 2.
        for (int i = 0; i < 2; i++) {
            OrderManager manager = new OrderManager();
            OrderItem item = manager.addItem(pizza, large, 1, null, null);
            OrderItemUtils.changeStatus(item, OrderItemStatus.REQUESTED, true);
            manager.changeStatus(Order.OrderStatus.CLOSED);
            manager.commitAll();
        }
        SettingsDTO.OrderItemListFilter filter =
                SettingsManager.getInstance().getSettings().groupedOrderItemListFilter;

        List<GroupedOrderItemListManager.GroupedOrderItem> groups = groupsOf(pizza, filter);
        assertEquals(1, groups.size());
        assertEquals(2, groups.get(0).count);
        // changeStatus(1, PROCESSING) moves one of the group's two items and returns 1, the number
        // moved.
        assertEquals(1, groups.get(0).changeStatus(1, OrderItemStatus.PROCESSING));

        groups = groupsOf(pizza, filter);
        // After the move, the pizzas split into two groups, REQUESTED first and PROCESSING second.
        assertEquals(2, groups.size());
        assertEquals(OrderItemStatus.REQUESTED.mCodeValue, groups.get(0).orderItemStatusId);
        assertEquals(OrderItemStatus.PROCESSING.mCodeValue, groups.get(1).orderItemStatusId);
    }
    @Test
    public void kitchenSearchPassesOverAnItemWithoutDescription() {
        Product soup = item("Soup");
        Product tea = item("Green tea");
        List<GroupedOrderItemListManager.GroupedOrderItem> groups = new ArrayList<>();
        for (Product product : new Product[]{soup, tea}) {
            // Groups are built in memory with a null first argument. Only the product id ties each
            // group to its product.
            groups.add(new GroupedOrderItemListManager.GroupedOrderItem(null, product.id, "Cup", 3f, null, null,
                    OrderItemStatus.REQUESTED.mCodeValue, 1, 1));
        }

        // Searching "tea" keeps Green tea and passes over Soup without failing.
        List<GroupedOrderItemListManager.GroupedOrderItem> found = GroupedOrderItemListManager.filterBySearch(groups, "tea");
        assertEquals(1, found.size());
        assertEquals(tea.id, found.get(0).getProduct().id);
    }
    @Test
    public void staffOrderListStaysOpenAndClosesWhenTheClockIsBeforeTheLastSync() {
        // A default business with a fresh guid is saved and made current, so the staff list opens
        // under it.
        Business business = BusinessManager.createDefaultBusiness();
        business.guid = UUID.randomUUID().toString();
        EntityRepository.saveWithTimestamps(business);
        BusinessManager.setCurrentBusiness(business);
        OrderListActivity activity = Robolectric.buildActivity(OrderListActivity.class,
                OrderListActivity.createIntent(RuntimeEnvironment.getApplication(), null)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // With the clock after the last sync, the list stays open.
        assertFalse(activity.isFinishing());

        long lastSyncBefore = AppSession.getInstance().getDevice().userLastSyncTs;
        // 86400000 ms is one day, so the last sync now lies a day after the current time.
        AppSession.getInstance().getDevice().userLastSyncTs = TrueTimeHelper.now().getMillis() + 86400000L;
        try {
            OrderListActivity wrongClock = Robolectric.buildActivity(OrderListActivity.class,
                    OrderListActivity.createIntent(RuntimeEnvironment.getApplication(), null)).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            // With the clock before the last sync, the screen shows an alert and finishes instead
            // of staying open.
            assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
            assertTrue(wrongClock.isFinishing());
        } finally {
            // The last sync time is put back in finally so that later tests see the device as it
            // was before.
            AppSession.getInstance().getDevice().userLastSyncTs = lastSyncBefore;
        }
    }
}
