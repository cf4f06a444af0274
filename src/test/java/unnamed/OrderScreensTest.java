/*
 * Robolectric tests that build the order screens with their activity controllers, drive them
 * through menu items, faked context menu choices and dialog buttons, and then check the screen or
 * the stored entities. Data is made first, through TestData and OrderManager, because the screens
 * load it when they are set up. Work that the screens finish off the main thread is awaited with
 * idle or waitFor, which pump the main looper. Tests change shared state: the current business,
 * the SettingsManager singleton and the access roles. Each test therefore uses unique names and
 * finds its own rows by id.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static unnamed.TestData.item;
import static unnamed.TestData.price;
import static unnamed.TestData.table;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixlara.ecat.activity.ActionListActivity;
import com.ixlara.ecat.activity.BusinessEditActivity;
import com.ixlara.ecat.activity.GroupedOrderItemListActivity;
import com.ixlara.ecat.activity.OrderActivity;
import com.ixlara.ecat.activity.OrderItemListActivity;
import com.ixlara.ecat.activity.OrderListActivity;
import com.ixlara.ecat.activity.OrderListGuestFragmentActivity;
import com.ixlara.ecat.activity.OrderListMonitorFragmentActivity;
import com.ixlara.ecat.activity.OrderLocationListActivity;
import com.ixlara.ecat.activity.PrintBitmap;
import com.ixlara.ecat.core.data.domainentities.Business;
import com.ixlara.ecat.core.data.domainentities.Modifier;
import com.ixlara.ecat.core.data.domainentities.Order;
import com.ixlara.ecat.core.data.domainentities.OrderItem;
import com.ixlara.ecat.core.data.domainentities.OrderItem.OrderItemStatus;
import com.ixlara.ecat.core.data.domainentities.Product;
import com.ixlara.ecat.core.data.domainentities.Table;
import com.ixlara.ecat.core.data.domainentities.UserPrivileges;
import com.ixlara.ecat.core.data.domainentities.UserRoles;
import com.ixlara.ecat.core.data.domainentities.dtos.BusinessParamsDTO;
import com.ixlara.ecat.core.data.domainentities.dtos.SettingsDTO;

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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The order screens from their starts, with data made in the app: the orders hub, a new order at
 * a table, editing an order's items, the list context menu, the kitchen monitor, this device's
 * orders, all and grouped order items, the tables, the details dialog, printing and sharing, the
 * business's order placement settings and the new order notification. Tests share one database,
 * so each looks only at what it made.
 */
@RunWith(RobolectricTestRunner.class)
public class OrderScreensTest {

    /** The jobs are run by a user who may do everything; the roles before are put back after. */
    @Rule
    public final TestRule superuser = TestData.superuser();

    /**
     * Appends the first six characters of a random UUID, all hex digits before its first hyphen,
     * e.g. "Menu " becomes "Menu 3f2a9c". Lookups by contains or startsWith then cannot match rows
     * left by other tests in the shared database.
     */
    private static String unique(String name) {
        return name + UUID.randomUUID().toString().substring(0, 6);
    }

    /**
     * Creates a business from two unique names and makes it current through BusinessManager. It is
     * returned for the tests that edit it.
     */
    private static Business currentBusiness() {
        Business business = TestData.business(unique("Menu "), unique("Bar "));
        BusinessManager.setCurrentBusiness(business);
        return business;
    }

    /** An order at a new table with one requested item, closed and stored. */
    private static OrderManager closedOrder(String tableName, String productName) throws Exception {
        // Leaves the single item in REQUESTED.
        return closedOrder(tableName, productName, OrderItemStatus.REQUESTED);
    }

    /**
     * The item is set to REQUESTED before the order is closed. Any other status is applied only
     * after closing. The tax is cleared, and the guest test expects a total of 4, the price of the
     * one unit.
     */
    private static OrderManager closedOrder(String tableName, String productName, OrderItemStatus status) throws Exception {
        OrderManager manager = new OrderManager();
        manager.order.setTable(table(tableName));
        manager.order.taxName = null;
        manager.order.taxValue = 0f;
        OrderItem item = manager.addItem(item(productName, price("Unit", 4f)), price("Unit", 4f), 1, null, null);
        OrderItemUtils.changeStatus(item, OrderItemStatus.REQUESTED, true);
        manager.changeStatus(Order.OrderStatus.CLOSED);
        // REQUESTED is skipped here because the item already has it. The kitchen monitor test
        // passes PROCESSING.
        if (status != OrderItemStatus.REQUESTED) {
            OrderItemUtils.changeStatus(item, status, true);
        }
        // Stores the order and its items, so screens built afterwards and repository lookups can
        // find them.
        manager.commitAll();
        return manager;
    }

    /**
     * Runs the main looper 40 times with 25 ms pauses, about one second, with no exit condition.
     * Work posted from other threads can then reach the main thread.
     */
    private static void idle() {
        for (int i = 0; i < 40; i++) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                // An interruption becomes an AssertionError, so the test fails instead of
                // continuing silently.
                throw new AssertionError(e);
            }
        }
    }

    /** Runs the main looper until the condition holds (the app's tasks queue behind its time sync). */
    private static void waitFor(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        // Checks the condition before each round and stops as soon as it holds. The limit is 600
        // rounds of 25 ms, about 15 seconds.
        for (int i = 0; i < 600 && !condition.call(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(25);
        }
        // The condition is evaluated once more, so a timeout fails the test here.
        assertTrue(condition.call());
    }

    /** Whether a text on screen under the view contains the given one. */
    private static boolean shows(View view, String text) {
        // Depth-first walk: a TextView whose text contains the given text by substring returns at
        // once.
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            return true;
        }
        // Children are searched in order, and the first match ends the whole search.
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                if (shows(((android.view.ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Answers yes to the question on screen, if any. */
    private static void confirm() {
        // Does nothing if no dialog was shown, if it is closed or if it has no positive button.
        // Tests can therefore call it after actions that may or may not ask a question.
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        if (question != null && question.isShowing() && question.getButton(DialogInterface.BUTTON_POSITIVE) != null) {
            question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
    }

    /**
     * Linear scan with equals, returning -1 when nothing matches. Calling equals on wanted means
     * null rows don't throw, but wanted itself must not be null.
     */
    private static int positionOf(AdapterView<?> list, Object wanted) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (wanted.equals(item)) {
                return i;
            }
        }
        return -1;
    }

    /** A context menu choice on the row at a position, as the list hands it to the screen. */
    private static RoboMenuItem contextItem(int id, final AdapterView<?> list, final int position) {
        // The screens' onContextItemSelected reads the row from getMenuInfo. This subclass answers
        // with the given position, no target view and the adapter's id for that row.
        return new RoboMenuItem(id) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                // The id is read when the screen asks, so it reflects the adapter's contents at
                // that moment.
                return new AdapterView.AdapterContextMenuInfo(null, position, list.getAdapter().getItemId(position));
            }
        };
    }

    /**
     * Rows may be OrderRow wrappers or plain Orders, and anything else is skipped. Matching is by
     * id, so any Order instance with the same id counts. Returns -1 when absent.
     */
    private static int orderRow(ListView list, Order order) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            Order candidate = item instanceof OrderRow ? ((OrderRow) item).order : item instanceof Order ? (Order) item : null;
            if (candidate != null && candidate.id == order.id) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void ordersHubListsItsJobsAndOpensNoneWithoutAnActiveAccount() {
        currentBusiness();
        ActionListActivity hub = Robolectric.buildActivity(ActionListActivity.class, ActionListActivity.createIntent(
                RuntimeEnvironment.getApplication(), ActionListActivity.ActionCategory.ORDER_MANAGEMENT)).setup().get();
        ListView list = hub.findViewById(R.id.list_view);
        // The hub lists five jobs, and the first row's name is the add-order command.
        assertEquals(5, list.getAdapter().getCount());
        TextView first = list.getAdapter().getView(0, null, list).findViewById(R.id.txt_name);
        assertEquals(hub.getString(R.string.cmd_order_add), first.getText().toString());

        // Taps the second job, which starts no activity without an active account.
        shadowOf(list).performItemClick(1);
        idle();
        assertNull(shadowOf(hub).getNextStartedActivity());
        // the order jobs need a signed-in account with a business, then the order licence
        assertTrue(shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), hub.getString(R.string.active_account_is_required)));
    }

    @Test
    public void tablePickerOpensANewOrderAtTheChosenTable() {
        String name = unique("Terrace ");
        final Table terrace = table(name);
        OrderListGuestFragmentActivity host = Robolectric.buildActivity(OrderListGuestFragmentActivity.class,
                OrderListGuestFragmentActivity.createIntent(RuntimeEnvironment.getApplication())).setup().get();
        // A one-element array lets the anonymous callback hand the chosen table back to the test.
        final Table[] chosen = new Table[1];
        OrderListActivity.showTablePicker(host, null, new ImageViewHelper.ResultCallback<Table>() {
            @Override
            public void onResult(Table result) {
                chosen[0] = result;
            }
        }, true);
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        ListView tables = picker.findViewById(R.id.list);
        int position = -1;
        for (int i = 0; i < tables.getAdapter().getCount(); i++) {
            // Tables are matched by id. If the new table is missing, position stays -1.
            if (((Table) tables.getAdapter().getItem(i)).id == terrace.id) {
                position = i;
            }
        }
        shadowOf(tables).performItemClick(position);
        assertEquals(terrace.id, chosen[0].id);

        // A null order with the chosen table opens a new order at that table.
        OrderActivity order = Robolectric.buildActivity(OrderActivity.class,
                OrderActivity.createIntent(host, null, chosen[0])).setup().get();
        idle();
        // The place label starts with the table name, and the new order has no items.
        assertTrue(((TextView) order.findViewById(R.id.txt_left_place)).getText().toString().startsWith(name));
        assertEquals(0, ((ListView) order.findViewById(R.id.list_view)).getAdapter().getCount());
    }

    @Test
    public void waiterAddsAnItemChoosingItsPriceRemovesAnotherEditsItAndSaves() throws Exception {
        Modifier cheese = new Modifier();
        cheese.name = "Cheese";
        cheese.amount = 1f;
        Product pizza = item(unique("Pizza "), price("Small", 6f), price("Large", 9f));
        // The modifier is serialized to JSON on the product, and the product is saved again so the
        // stored copy carries it.
        pizza.modifierPriceArraySerialized = JsonHelper.toJson(new Modifier[] {cheese});
        EntityRepository.saveWithTimestamps(pizza);
        Product cola = item(unique("Cola "), price("Can", 2f));
        Table table = table(unique("T "));

        ActivityController<OrderActivity> controller = Robolectric.buildActivity(OrderActivity.class,
                OrderActivity.createIntent(RuntimeEnvironment.getApplication(), null, table)).setup();
        OrderActivity screen = controller.get();
        ListView list = screen.findViewById(R.id.list_view);

        // a single-price product is added at once, from the catalogue picker
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.action_bar_add));
        // The add action starts the catalogue for a result. The test answers RESULT_OK with the
        // product parcelled under Product's class name.
        Intent catalogue = shadowOf(screen).getNextStartedActivityForResult().intent;
        shadowOf(screen).receiveResult(catalogue, Activity.RESULT_OK, new Intent().putExtra(Product.class.getName(), (android.os.Parcelable) cola));
        idle();
        // Cola has one price, so it becomes a row with no further question.
        assertEquals(1, list.getAdapter().getCount());

        // a product with two prices asks for the price, then opens the item dialog
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.action_bar_add));
        catalogue = shadowOf(screen).getNextStartedActivityForResult().intent;
        shadowOf(screen).receiveResult(catalogue, Activity.RESULT_OK, new Intent().putExtra(Product.class.getName(), (android.os.Parcelable) pizza));
        idle();
        AlertDialog prices = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(2, prices.getListView().getCount());
        // Index 1 is the second price passed to item, "Large" at 9.
        shadowOf(prices.getListView()).performItemClick(1);
        idle();
        AlertDialog itemDialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Large", ((TextView) itemDialog.findViewById(R.id.txt_price_name)).getText().toString());
        // the modifiers wait for the premium licence: the dialog offers it instead of the choice
        assertNotNull(itemDialog.findViewById(R.id.btn_app_licenses));
        ((TextView) itemDialog.findViewById(R.id.txt_note)).setText("well done");
        itemDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Two rows after the item dialog is accepted: cola and pizza.
        assertEquals(2, list.getAdapter().getCount());

        // Row order is not assumed. The cola row is found by product id, and pizza is the other of
        // the two rows.
        int colaRow = ((OrderItem) list.getAdapter().getItem(0)).getProduct().id == cola.id ? 0 : 1;
        OrderItem added = (OrderItem) list.getAdapter().getItem(1 - colaRow);
        assertEquals("well done", added.note);
        assertEquals(1f, added.quantity, 0f);
        // 9 is the Large price at quantity 1.
        assertEquals(9f, added.amount, 0.001f);
        // Removing cola leaves pizza alone, at position 0, which the details step below uses.
        screen.onContextItemSelected(contextItem(R.id.order_item_remove, list, colaRow));
        assertEquals(1, list.getAdapter().getCount());

        // the item's details: two of them, and the note is optional
        screen.onContextItemSelected(contextItem(R.id.order_item_details, list, 0));
        idle();
        AlertDialog details = ShadowAlertDialog.getLatestAlertDialog();
        ((com.ixlara.widget.IntPicker) details.findViewById(R.id.pckr_number)).setValue(2);
        ((TextView) details.findViewById(R.id.txt_note)).setText("");
        details.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // A closed dialog shows the quantity of 2 and the empty note were accepted.
        assertFalse(details.isShowing());

        screen.onOptionsItemSelected(new RoboMenuItem(R.id.action_bar_done));
        idle();
        AlertDialog statuses = ShadowAlertDialog.getLatestAlertDialog();
        // A status chooser may follow the done action. When it shows, CLOSED is picked by its
        // display name; otherwise the loop is skipped.
        if (statuses != null && statuses.isShowing() && statuses.getListView() != null) {
            for (int i = 0; i < statuses.getListView().getCount(); i++) {
                if (String.valueOf(statuses.getListView().getAdapter().getItem(i)).equals(Order.OrderStatus.CLOSED.getDisplayName())) {
                    shadowOf(statuses.getListView()).performItemClick(i);
                }
            }
        }
        idle();
        confirm();
        idle();
        // Saving ends with the screen finishing, so the stored order is read only after that.
        waitFor(() -> screen.isFinishing());

        // One order at the table with one item: cola is gone, and pizza is Large at 9 with
        // quantity 2.
        List<Order> orders = OrderManager.findByTable(table);
        assertEquals(1, orders.size());
        List<OrderItem> items = new OrderManager(orders.get(0)).orderItems;
        assertEquals(1, items.size());
        assertEquals(pizza.id, items.get(0).getProduct().id);
        assertEquals("Large", items.get(0).selectedPriceName);
        assertEquals(9f, items.get(0).selectedPriceAmount, 0.001f);
        assertEquals(2f, items.get(0).quantity, 0f);
        // A null note counts as empty.
        assertEquals("", items.get(0).note == null ? "" : items.get(0).note);
    }

    @Test
    public void itemDialogPlusButtonRaisesTheQuantity() throws Exception {
        OrderActivity screen = Robolectric.buildActivity(OrderActivity.class,
                OrderActivity.createIntent(RuntimeEnvironment.getApplication(), null, table(unique("T ")))).setup().get();
        // The item is built on a separate OrderManager. Only the dialog opened on the screen is
        // under test.
        OrderItem tea = new OrderManager().addItem(item(unique("Tea "), price("Cup", 2f)), price("Cup", 2f), 1, null, null);

        OrderItems.editOrderItem(screen, tea, null);
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.findViewById(R.id.btn_plus).performClick();
        // The picker starts at the item's quantity of 1, and plus raises it to 2.
        assertEquals(2, ((com.ixlara.widget.IntPicker) dialog.findViewById(R.id.pckr_number)).getValue());
    }

    @Test
    public void guestOrdersOfThisDeviceOpenTheOrderGivenWithItsItemsAndTotal() throws Exception {
        currentBusiness();
        final Order order = closedOrder(unique("T "), unique("Tea ")).order;
        // The order's guid is passed in the intent, and the test expects the order dialog fragment
        // to open for it.
        final OrderListGuestFragmentActivity guest = Robolectric.buildActivity(OrderListGuestFragmentActivity.class,
                OrderListGuestFragmentActivity.createIntent(RuntimeEnvironment.getApplication(), order.guid)).setup().get();
        final ListView rows = guest.findViewById(R.id.list_view);
        waitFor(() -> orderRow(rows, order) >= 0);

        // Moves the looper clock forward 400 ms, so work posted with a delay runs before the
        // fragment is looked up by its tag.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(400));
        DialogFragment checkout = (DialogFragment) guest.getSupportFragmentManager().findFragmentByTag(OrderDialogFragment.class.getName());
        assertNotNull(checkout);
        ListView items = checkout.getDialog().findViewById(R.id.list_view);
        assertEquals(1, items.getAdapter().getCount());
        // One item at 4 with the tax cleared gives a total of 4.
        assertEquals(ValueFormatter.formatCurrency(4f),
                ((TextView) checkout.getDialog().findViewById(R.id.txt_total_amount)).getText().toString());
    }

    @Test
    public void groupedItemsAllSelectedMoveToPreparationTogether() throws Exception {
        OrderManager first = closedOrder(unique("T "), unique("Pie "));
        Product pie = first.orderItems.get(0).getProduct();
        OrderManager second = new OrderManager();
        // A second order holds the same product, so the grouped screen has two requested items of
        // one product.
        OrderItem another = second.addItem(pie, price("Unit", 4f), 1, null, null);
        OrderItemUtils.changeStatus(another, OrderItemStatus.REQUESTED, true);
        second.changeStatus(Order.OrderStatus.CLOSED);
        second.commitAll();

        GroupedOrderItemListActivity screen = Robolectric.buildActivity(GroupedOrderItemListActivity.class,
                GroupedOrderItemListActivity.newIntent(RuntimeEnvironment.getApplication())).setup().get();
        idle();
        // Selecting all enables the processing button.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.action_bar_select_all));
        assertTrue(screen.findViewById(R.id.btn_processing).isEnabled());
        screen.findViewById(R.id.btn_processing).performClick();
        confirm();
        // The second item is read straight from the DAO until it reaches PROCESSING. The first is
        // then checked through the repository, so both moved on one action.
        waitFor(() -> OrderItemStatus.fromCodeValue(DatabaseHelper.getInstance().getCachedDao(OrderItem.class).queryForId(another.id).status)
                == OrderItemStatus.PROCESSING);
        assertEquals(OrderItemStatus.PROCESSING, OrderItemStatus.fromCodeValue(
                EntityRepository.getById(OrderItem.class, first.orderItems.get(0).id).status));
    }

    @Test
    public void tablesShowAsListOrGridAndATapOpensTheTable() {
        Table garden = table(unique("Garden "));
        // The list view is set before the screen is built, so the swap below must switch to the
        // grid.
        SettingsManager.getInstance().getSettings().orderLocationViewType = SettingsDTO.OrderLocationViewTypeEnum.LIST_VIEW;
        OrderLocationListActivity screen = Robolectric.buildActivity(OrderLocationListActivity.class).setup().get();
        idle();
        ListView list = screen.findViewById(R.id.list_view);
        int row = positionOf(list, garden);
        assertTrue(row >= 0);
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.action_bar_swap_view));
        GridView grid = screen.findViewById(R.id.grid_view);
        assertEquals(SettingsDTO.OrderLocationViewTypeEnum.GRID_VIEW, SettingsManager.getInstance().getSettings().orderLocationViewType);
        // Equal counts mean the same position in the grid holds the garden table. The id passed to
        // performItemClick is the position as well.
        assertEquals(list.getAdapter().getCount(), grid.getAdapter().getCount());
        View cell = grid.getAdapter().getView(row, null, grid);
        grid.performItemClick(cell, row, row);
        idle();
        // Answers yes to the question about starting an order at the free table.
        confirm();
        idle();
        // a free table asks to start an order there, and then opens the new order at it
        Intent opened = shadowOf(screen).getNextStartedActivity();
        assertEquals(OrderActivity.class.getName(), opened.getComponent().getClassName());
        // No order extra means a new order, and the table extra carries the garden's id.
        assertNull(opened.getParcelableExtra(Order.class.getName()));
        assertEquals(garden.id, ((Table) opened.getParcelableExtra(Table.class.getName())).id);
    }

    @Test
    public void aServedTableIsListedUnderTheServedFilter() {
        Table bar = table(unique("Bar "));
        // The status is set only on the object. The adapter receives a one-element list and the
        // serialized TAKEN_SERVED filter, and a count of 1 means the table passed the filter.
        bar.setStatus(Table.OrderLocationStatus.TAKEN_SERVED);
        TableListAdapter served = new TableListAdapter(RuntimeEnvironment.getApplication(), Collections.singletonList(bar),
                SerializationUtils.serialize(SettingsDTO.OrderLocationListFilter.TAKEN_SERVED));
        assertEquals(1, served.getCount());
    }

    @Test
    public void kitchenMonitorShowsAnOrderInPreparationAndItsMenuTransfersLocksAndDeletesIt() throws Exception {
        // Items in PROCESSING place the order in preparation, where the monitor lists it.
        final Order order = closedOrder(unique("T "), unique("Soup "), OrderItemStatus.PROCESSING).order;
        final Table patio = table(unique("Patio "));
        final OrderListMonitorFragmentActivity monitor = Robolectric.buildActivity(OrderListMonitorFragmentActivity.class,
                OrderListMonitorFragmentActivity.createIntent(RuntimeEnvironment.getApplication())).setup().get();
        // The monitor's first fragment is the order list, which handles the context menu.
        final Fragment list = monitor.getSupportFragmentManager().getFragments().get(0);
        final ListView rows = monitor.findViewById(R.id.list_view);
        waitFor(() -> orderRow(rows, order) >= 0);

        // details: the order details dialog opens over the monitor
        list.onContextItemSelected(contextItem(R.id.order_details, rows, orderRow(rows, order)));
        // A second fragment means the details dialog was added. It is dismissed before the next
        // action.
        waitFor(() -> monitor.getSupportFragmentManager().getFragments().size() > 1);
        OrderDetailsDialog.dismiss(monitor);

        // transfer to another table
        list.onContextItemSelected(contextItem(R.id.order_transfer, rows, orderRow(rows, order)));
        ListView tables = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.list);
        for (int i = 0; i < tables.getAdapter().getCount(); i++) {
            if (((Table) tables.getAdapter().getItem(i)).id == patio.id) {
                shadowOf(tables).performItemClick(i);
            }
        }
        // The transfer is checked on the stored order's table id.
        waitFor(() -> EntityRepository.getById(Order.class, order.id).getTable().id == patio.id);

        // lock it
        list.onContextItemSelected(contextItem(R.id.order_lock, rows, orderRow(rows, order)));
        idle();
        confirm();
        waitFor(() -> Order.OrderStatus.fromCodeValue(EntityRepository.getById(Order.class, order.id).status) == Order.OrderStatus.LOCKED);

        // delete it
        list.onContextItemSelected(contextItem(R.id.order_delete, rows, orderRow(rows, order)));
        idle();
        confirm();
        // After deletion the row leaves the list. The stored order is either gone or flagged
        // deleted.
        waitFor(() -> orderRow(rows, order) < 0);
        Order stored = EntityRepository.getById(Order.class, order.id);
        assertTrue(stored == null || stored.isDeleted);
    }

    @Test
    public void allOrderItemsListTheItemAndItsMenuMovesItToPreparation() throws Exception {
        OrderManager manager = closedOrder(unique("T "), unique("Stew "));
        final OrderItem stew = manager.orderItems.get(0);
        OrderItemListActivity screen = Robolectric.buildActivity(OrderItemListActivity.class,
                OrderItemListActivity.createIntent(RuntimeEnvironment.getApplication())).setup().get();
        final ListView rows = screen.findViewById(R.id.list_view);
        // A one-element array lets the lambda record the row it finds. The last match is kept.
        final int[] row = {-1};
        waitFor(() -> {
            for (int i = 0; i < rows.getAdapter().getCount(); i++) {
                Object item = rows.getAdapter().getItem(i);
                if (item instanceof OrderItem && ((OrderItem) item).id == stew.id) {
                    row[0] = i;
                }
            }
            return row[0] >= 0;
        });
        screen.onContextItemSelected(contextItem(R.id.order_item_preparation_begin, rows, row[0]));
        waitFor(() -> OrderItemStatus.fromCodeValue(DatabaseHelper.getInstance().getCachedDao(OrderItem.class).queryForId(stew.id).status)
                == OrderItemStatus.PROCESSING);
    }

    @Test
    public void allOrderItemsListTakesTheSortChosenInTheDialog() {
        OrderItemListActivity screen = Robolectric.buildActivity(OrderItemListActivity.class,
                OrderItemListActivity.createIntent(RuntimeEnvironment.getApplication())).setup().get();
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.action_bar_sort));
        // Clicks the item at the enum ordinal of NAME_DESC, so the dialog must list the sorts in
        // enum order. The sort label then shows that sort's title.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(SettingsDTO.OrderItemListSort.NAME_DESC.ordinal());
        assertEquals(SettingsDTO.OrderItemListSort.NAME_DESC.getTitle(), ((TextView) screen.findViewById(R.id.sort_text)).getText().toString());
    }

    @Test
    public void detailsDialogSavesTheNoteAndTheGuests() throws Exception {
        final Order order = closedOrder(unique("T "), unique("Fish ")).order;
        OrderListMonitorFragmentActivity monitor = Robolectric.buildActivity(OrderListMonitorFragmentActivity.class,
                OrderListMonitorFragmentActivity.createIntent(RuntimeEnvironment.getApplication())).setup().get();
        // The dialog is shown directly over the monitor rather than from a list row.
        OrderDetailsDialog.show(monitor, DialogHelper.getAppTheme(), order);
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.txt_note)).setText("by the window");
        ((com.ixlara.widget.IntPicker) dialog.findViewById(R.id.pckr_guests_quantity)).setValue(4);
        View accept = null;
        // The accept button is found among the touchables by its text, the platform's OK string.
        // The last match is used, and one must exist.
        for (View button : dialog.getWindow().getDecorView().getTouchables()) {
            if (button instanceof TextView && monitor.getString(android.R.string.ok).equals(((TextView) button).getText().toString())) {
                accept = button;
            }
        }
        accept.performClick();
        waitFor(() -> "by the window".equals(DatabaseHelper.getInstance().getCachedDao(Order.class).queryForId(order.id).note));
        // The note is awaited first, and the guest count of 4 is then checked on the same stored
        // order.
        assertEquals(4, DatabaseHelper.getInstance().getCachedDao(Order.class).queryForId(order.id).guestsQuantity);
    }

    @Test
    public void printShowsTheTicketPreviewAndShareSendsItThroughTheFileProvider() throws Exception {
        currentBusiness();
        Order order = closedOrder(unique("T "), unique("Rice ")).order;
        OrderListGuestFragmentActivity host = Robolectric.buildActivity(OrderListGuestFragmentActivity.class,
                OrderListGuestFragmentActivity.createIntent(RuntimeEnvironment.getApplication())).setup().get();
        // The ticket picture is written under external storage (the cache path read below), so
        // storage permissions are granted first.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With the preview setting on, printing starts the PrintBitmap screen.
        SettingsManager.setSetting(SettingsDTO.SettingType.SHOW_ORDER_PREVIEW_WHEN_PRINTING, true);
        // Drains the intents the host started during setup, so the next one read belongs to
        // printing.
        while (shadowOf(host).getNextStartedActivity() != null) {
            // the screens the host started itself
        }

        OrderDialogs.printOrder(host, order);
        Intent preview = shadowOf(host).getNextStartedActivity();
        assertEquals(PrintBitmap.class.getName(), preview.getComponent().getClassName());
        Uri ticket = preview.getParcelableExtra(Uri.class.getName());
        // The ticket is shared as a content Uri from the app's FileProvider authority.
        assertEquals("com.ixlara.ecat.fileProvider", ticket.getAuthority());
        // the preview screen itself shows the picture through ImageView.setImageURI, which on this
        // JVM needs java.io opened to Robolectric; the cached picture is read here instead
        android.graphics.Bitmap picture = android.graphics.BitmapFactory.decodeFile(
                new java.io.File(android.os.Environment.getExternalStorageDirectory(), "ecatalog/cache/content.jpg").getPath());
        assertTrue(picture.getWidth() > 0 && picture.getHeight() > 0);

        OrderDialogs.shareOrder(host, order);
        Intent share = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/*", share.getType());
        // Sharing sends the same Uri as the preview, as an image stream.
        assertEquals(ticket, share.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void printWithoutAPictureKeepsThePreviewOpen() {
        PrintBitmap preview = Robolectric.buildActivity(PrintBitmap.class).setup().get();
        // Print with no picture loaded is still reported as handled, and the screen stays open.
        assertTrue(preview.onOptionsItemSelected(new RoboMenuItem(R.id.action_bar_print)));
        assertFalse(preview.isFinishing());
    }

    @Test
    public void orderPlacementSettingsDecideWhetherGuestsSeePrices() throws Exception {
        Business business = currentBusiness();
        // The earlier value is restored in the finally block, since the settings are shared with
        // other tests.
        boolean inheritBefore = SettingsManager.getBoolean(SettingsDTO.SettingType.INHERIT_BEHAVIOUR_FROM_CURRENT_BUSINESS);
        SettingsManager.setSetting(SettingsDTO.SettingType.INHERIT_BEHAVIOUR_FROM_CURRENT_BUSINESS, true);
        try {
            // Prices are shown before the business's settings change.
            assertTrue(UrlHelper.shouldShowPrices());
            final BusinessEditActivity screen = TestData.businessEditor(business, BusinessEditActivity.Section.ORDER_PLACEMENT_BEHAVIOR);
            idle();
            ((CheckBox) screen.findViewById(R.id.chk_show_prices_private_profile)).setChecked(false);
            ((CheckBox) screen.findViewById(R.id.chk_allow_taking_orders_by_guests_private_profile)).setChecked(false);
            // Once guest orders are unchecked, the guest identifier option is disabled.
            assertFalse(screen.findViewById(R.id.chk_allow_entering_guest_identifier_private_profile).isEnabled());
            screen.onOptionsItemSelected(new RoboMenuItem(R.id.action_bar_done));
            waitFor(() -> screen.isFinishing());

            // After saving, the business no longer has the guest-orders parameter.
            assertFalse(BusinessManager.hasBusinessParam(BusinessParamsDTO.ParamType.ALLOW_TAKING_ORDERS_BY_GUESTS_PRIVATE_PROFILE));
            // Switching to the guest role with no privileges makes the current business's settings
            // apply. The superuser rule restores the roles afterwards.
            AccessControl.setRoles(Collections.singletonList(UserRoles.Role.GUEST), new ArrayList<UserPrivileges.Privilege>());
            assertFalse(UrlHelper.shouldShowPrices());
        } finally {
            SettingsManager.setSetting(SettingsDTO.SettingType.INHERIT_BEHAVIOUR_FROM_CURRENT_BUSINESS, inheritBefore);
        }
    }

    @Test
    public void businessWithoutCatalogueKeepsNoneWhenSavedInTheEditor() throws Exception {
        Business business = currentBusiness();
        // The catalogue is removed and stored before the editor opens, so the editor starts
        // without one.
        business.setMenu(null);
        EntityRepository.saveWithTimestamps(business);
        final BusinessEditActivity screen = TestData.businessEditor(business, BusinessEditActivity.Section.GENERAL_CONFIG);
        idle();
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.action_bar_done));
        waitFor(() -> screen.isFinishing());

        // Saving in the editor leaves the stored business without a catalogue.
        assertNull(EntityRepository.getById(Business.class, business.id).getMenu());
    }

    @Test
    public void anOrderArrivingFromTheServerIsNotifiedWithItsSound() throws Exception {
        // Notifications and sounds are both enabled on the shared settings before the order is
        // stored.
        SettingsManager.getInstance().getSettings().notifications = true;
        SettingsManager.getInstance().getSettings().sounds = true;
        final Order order = OrderManager.createOrder();
        order.guid = UUID.randomUUID().toString();
        order.client = unique("Remote ");
        // The order is stored directly through the repository with a fresh guid, not through
        // OrderManager.
        EntityRepository.persistEntity(order, false, true);
        // The expected notification title is the order's summary, computed before waiting.
        final String summary = OrderWrapperFactory.create(order).getSummary(false);
        final NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        waitFor(() -> {
            for (android.app.Notification notification : shadowOf(notifications).getAllNotifications()) {
                // String.valueOf turns a missing title into "null", so notifications without a
                // title don't throw.
                if (summary.equals(String.valueOf(notification.extras.getCharSequence(android.app.Notification.EXTRA_TITLE)))) {
                    return true;
                }
            }
            return false;
        });
        SoundManager sounds = SoundManager.getInstance(AppInitializer.getApplication());
        // The new order sound must have been played on the app's sound pool.
        waitFor(() -> shadowOf(sounds.soundPool).wasResourcePlayed(SoundResources.RawSounds.new_order_sound));
    }
}
