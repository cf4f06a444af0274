package unnamed;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.ixlara.ecat.core.data.domainentities.ItemModifier;
import com.ixlara.ecat.core.data.domainentities.Order;
import com.ixlara.ecat.core.data.domainentities.OrderItem;
import com.ixlara.ecat.core.data.domainentities.Price;
import com.ixlara.ecat.core.data.domainentities.Product;
import com.ixlara.ecat.core.data.domainentities.interfaces.ICatalogItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The order being put together on this device from the catalogue (a guest's or a waiter's cart).
 * Every change is saved at once, so the cart survives a restart: the guid of its order is kept in
 * the preferences until the order is confirmed (clear) or discarded.
 */
public final class Cart {
    private static final String CART_ORDER_GUID_KEY = "CART_ORDER_GUID";

    private static volatile Cart instance;

    /** The cart's order and its items. */
    public OrderManager orderManager;

    private Cart() {
    }

    public static synchronized Cart getInstance() {
        if (instance == null) {
            instance = new Cart();
        }
        if (instance.orderManager == null) {
            instance.load();
        }
        return instance;
    }

    private static SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(AppInitializer.getApplication());
    }

    /**
     * Takes up the saved cart order while it is still open; otherwise a new order is started (it
     * is stored with its first item).
     */
    public synchronized void load() {
        String guid = preferences().getString(CART_ORDER_GUID_KEY, null);
        Order order = TextUtils.isEmpty(guid) ? null : EntityRepository.getByGuid(Order.class, guid);
        if (order != null && !order.isDeleted && Order.OrderStatus.fromCodeValue(order.status) == Order.OrderStatus.OPEN) {
            if (orderManager == null || orderManager.order == null || !guid.equals(orderManager.order.guid)) {
                orderManager = new OrderManager(order);
            }
        } else if (orderManager == null || orderManager.order == null || orderManager.order.id > 0) {
            orderManager = new OrderManager();
        }
    }

    /**
     * The order is done: when it is still stored, open and holds requested items, it is closed
     * (confirmed) and saved, so it leaves the cart for the orders lists and the kitchen. The next
     * item starts a new cart. After the app's data was deleted the order is only forgotten. A
     * close the user may not make is refused with an IllegalStateException, and the cart stays.
     */
    public static void clear() {
        Cart cart = instance;
        synchronized (cart != null ? cart : Cart.class) {
            closeAndForget();
        }
    }

    private static void closeAndForget() {
        OrderManager current = instance == null ? null : instance.orderManager;
        if (current != null && current.order != null && current.order.id > 0
                && EntityRepository.getById(Order.class, current.order.id) != null
                && Order.OrderStatus.fromCodeValue(current.order.status) == Order.OrderStatus.OPEN) {
            boolean requested = false;
            for (OrderItem item : current.orderItems) {
                requested |= OrderItemUtils.isCountable(item);
            }
            if (requested) {
                try {
                    current.changeStatus(Order.OrderStatus.CLOSED);
                    current.commitAll();
                } catch (Exception e) {
                    throw new IllegalStateException(e.getMessage(), e);
                }
                BroadcastEvents.sendEvent(OrderManager.ORDER_UPDATE_ACTION, OrderManager.OrderEvent.ORDER_HAS_BEEN_CLOSED);
            }
        }
        preferences().edit().remove(CART_ORDER_GUID_KEY).apply();
        if (instance != null) {
            instance.orderManager = null;
        }
    }

    /** Deletes the cart's order and its items, and starts a new cart. */
    public synchronized void discard() {
        if (orderManager != null && orderManager.order != null) {
            OrderManager.deleteOrder(orderManager.order, EntityRepository.validateEntity(orderManager.order));
            BroadcastEvents.sendEvent(OrderManager.ORDER_UPDATE_ACTION, OrderManager.OrderEvent.ORDER_HAS_BEEN_DISCARDED);
        }
        clear();
    }

    private void save() throws Exception {
        orderManager.commitAll();
        preferences().edit().putString(CART_ORDER_GUID_KEY, orderManager.order.guid).apply();
        BroadcastEvents.sendEvent(OrderManager.ORDER_UPDATE_ACTION, OrderManager.OrderEvent.ORDER_ITEM_HAS_CHANGED);
    }

    /**
     * Adds the product at the price (or more of it, see OrderManager.addItem) and requests it, as
     * the order screen does for a product added with a quantity.
     */
    public synchronized OrderItem addItem(Product product, Price price, int quantity, List<ItemModifier> modifiers, String note) throws Exception {
        OrderItem item = orderManager.addItem(product, price, quantity, modifiers, note);
        if (item.quantity > 0) {
            OrderItemUtils.changeStatus(item, OrderItem.OrderItemStatus.REQUESTED, false);
        }
        save();
        return item;
    }

    /** Takes the quantity, modifiers and note chosen in the item dialog; a failed save is logged. */
    public synchronized void updateItem(OrderItem item, int quantity, List<ItemModifier> modifiers, String note) {
        try {
            orderManager.configureItem(item, quantity, modifiers, item.tags, note);
            save();
        } catch (Exception e) {
            Logger.logError(Cart.class.getSimpleName(), e);
        }
    }

    /** A quantity of 0 takes the item out of the cart. */
    public synchronized void setQuantity(OrderItem item, int quantity) throws Exception {
        if (quantity <= 0) {
            List<OrderItem> items = new ArrayList<>();
            items.add(item);
            removeItems(items);
        } else {
            OrderItemUtils.setQuantity(item, quantity);
            save();
        }
    }

    public synchronized void removeItems(List<OrderItem> items) {
        for (OrderItem item : items) {
            orderManager.removeItem(item);
        }
        try {
            save();
        } catch (Exception e) {
            Logger.logError(Cart.class.getSimpleName(), e);
        }
    }

    public synchronized void removeProduct(Product product) {
        removeItems(orderManager.findItemsByProduct(product));
    }

    /** Units of the product in the cart, at any price. */
    public synchronized int countInCart(Product product) {
        return countUnits(orderManager.findItemsByProduct(product));
    }

    /** Units of the product at this price (null: without price) in the cart. */
    public synchronized int countInCart(Product product, Price price) {
        return countUnits(orderManager.findItems(product, price));
    }

    private static int countUnits(List<OrderItem> items) {
        int count = 0;
        for (OrderItem item : items) {
            count += (int) item.quantity;
        }
        return count;
    }

    /** Products can be put in the cart while guests may order and the cart's order is open. */
    public synchronized boolean canOrder(ICatalogItem item) {
        return item instanceof Product && UrlHelper.isGuestOrderingAllowed()
                && orderManager.order != null
                && Order.OrderStatus.fromCodeValue(orderManager.order.status) == Order.OrderStatus.OPEN;
    }
}
