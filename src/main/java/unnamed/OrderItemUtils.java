package unnamed;

import android.database.MatrixCursor;
import android.text.TextUtils;

import com.ixlara.ecat.core.data.domainentities.ItemModifier;
import com.ixlara.ecat.core.data.domainentities.Modifier;
import com.ixlara.ecat.core.data.domainentities.Order;
import com.ixlara.ecat.core.data.domainentities.Order.OrderExtendedStatus;
import com.ixlara.ecat.core.data.domainentities.Order.OrderStatus;
import com.ixlara.ecat.core.data.domainentities.OrderItem;
import com.ixlara.ecat.core.data.domainentities.OrderItem.OrderItemStatus;
import com.ixlara.ecat.core.data.domainentities.Price;
import com.ixlara.ecat.core.data.domainentities.Product;
import com.ixlara.ecat.core.data.domainentities.UserPrivileges.Privilege;
import com.ixlara.ecat.core.data.domainentities.dtos.SettingsDTO;
import com.ixlara.ecat.core.data.domainentities.dtos.SettingsDTO.OrderItemListFilter;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Rules and helpers for order items: which status changes are allowed (the item life cycle in a
 * StateGraph, then the user's grants), amounts, edits, texts, filters and the search behind
 * OrderItemProvider.
 */
public final class OrderItemUtils {
    private static final String TAG = OrderItemUtils.class.getSimpleName();

    /** Status groups: taking the order (and dropping items), and preparing/delivering them. */
    public static final int GROUP_ORDERING = 0;
    public static final int GROUP_PREPARATION = 1;
    public static final int GROUP_NONE = -1;

    private static final OrderItemStatus[] LIFE_CYCLE = {
            OrderItemStatus.OPEN, OrderItemStatus.REQUESTED, OrderItemStatus.PROCESSING,
            OrderItemStatus.READY, OrderItemStatus.SENDING, OrderItemStatus.DELIVERED};

    /**
     * Item life cycle: any step forward, one step back, canceling before the item is on its way,
     * and reopening a canceled item.
     */
    private static final StateGraphs.StateGraph LIFE_CYCLE_GRAPH;

    static {
        LIFE_CYCLE_GRAPH = new StateGraphs.StateGraph(OrderItemStatus.values());
        for (int i = 0; i + 1 < LIFE_CYCLE.length; i++) {
            LIFE_CYCLE_GRAPH.addTransition(LIFE_CYCLE[i], LIFE_CYCLE[i + 1]);
        }
        LIFE_CYCLE_GRAPH.computeClosure();
        for (int i = 0; i + 1 < LIFE_CYCLE.length; i++) {
            LIFE_CYCLE_GRAPH.addTransition(LIFE_CYCLE[i + 1], LIFE_CYCLE[i]);
        }
        LIFE_CYCLE_GRAPH.addTransition(OrderItemStatus.OPEN, OrderItemStatus.CANCELED);
        LIFE_CYCLE_GRAPH.addTransition(OrderItemStatus.REQUESTED, OrderItemStatus.CANCELED);
        LIFE_CYCLE_GRAPH.addTransition(OrderItemStatus.PROCESSING, OrderItemStatus.CANCELED);
        LIFE_CYCLE_GRAPH.addTransition(OrderItemStatus.READY, OrderItemStatus.CANCELED);
        LIFE_CYCLE_GRAPH.addTransition(OrderItemStatus.CANCELED, OrderItemStatus.OPEN);
    }

    private OrderItemUtils() {
    }

    /*
     * Status rules
     */

    public static int statusGroup(OrderItemStatus status) {
        if (status == null) {
            return GROUP_NONE;
        }
        switch (status) {
            case OPEN:
            case REQUESTED:
            case CANCELED:
                return GROUP_ORDERING;
            case PROCESSING:
            case READY:
            case SENDING:
            case DELIVERED:
                return GROUP_PREPARATION;
            default:
                return GROUP_NONE;
        }
    }

    /** The order extended status that an item in this status stands for. */
    static OrderExtendedStatus toExtendedStatus(OrderItemStatus status) {
        switch (status) {
            case REQUESTED:
                return OrderExtendedStatus.PENDING;
            case PROCESSING:
                return OrderExtendedStatus.PROCESSING;
            case READY:
                return OrderExtendedStatus.READY;
            case SENDING:
                return OrderExtendedStatus.SENDING;
            case DELIVERED:
                return OrderExtendedStatus.DELIVERED;
            default:
                return OrderExtendedStatus.UNDEFINED;
        }
    }

    /**
     * Whether the item may move to the given status: the life cycle must allow the step, the
     * item must have a quantity to be requested, and the order must not be canceled. Unless
     * ignoreGrants is set (the caller checked the order-level grant already), the current user
     * must hold the privilege or the extended-status grant for the step in the order's status.
     */
    public static boolean canChangeStatus(OrderItem item, OrderItemStatus status, boolean ignoreGrants) {
        if (item == null || status == null || item.isDeleted) {
            return false;
        }
        OrderItemStatus current = OrderItemStatus.fromCodeValue(item.status);
        if (current == null || current == status || statusGroup(current) == GROUP_NONE || statusGroup(status) == GROUP_NONE
                || !LIFE_CYCLE_GRAPH.hasTransition(current, status)) {
            return false;
        }
        if (status != OrderItemStatus.OPEN && status != OrderItemStatus.CANCELED && item.quantity <= 0) {
            return false;
        }
        Order order = item.getOrder();
        OrderStatus orderStatus = order == null ? null : OrderStatus.fromCodeValue(order.status);
        if (orderStatus == null || orderStatus == OrderStatus.CANCELED || orderStatus == OrderStatus.DELETED) {
            return false;
        }
        if (ignoreGrants) {
            return true;
        }
        if (status == OrderItemStatus.CANCELED) {
            return AccessControl.hasOrderItemPrivilege(item, Privilege.CANCEL_ORDER_ITEM);
        }
        if (current == OrderItemStatus.CANCELED) {
            return AccessControl.hasOrderItemPrivilege(item, Privilege.OPEN_ORDER_ITEM);
        }
        if (status == OrderItemStatus.OPEN && AccessControl.hasOrderItemPrivilege(item, Privilege.OPEN_ORDER_ITEM)) {
            return true;
        }
        AccessControl.loadPermissions();
        return PrivilegeFlags.canExtendedTransition(AccessControl.grants, orderStatus,
                toExtendedStatus(current), toExtendedStatus(status));
    }

    /**
     * Puts the item in edit mode and sets the status; nothing is saved. With check set the change
     * is made only if canChangeStatus allows it, and false tells it was refused.
     */
    public static boolean changeStatus(OrderItem item, OrderItemStatus status, boolean check) {
        if (check && !canChangeStatus(item, status, false)) {
            return false;
        }
        item.beginEdit();
        item.setStatus(status);
        return true;
    }

    /** Tells the open screens that items went to or left this status. */
    public static void notifyStatusChanged(OrderItemStatus status) {
        BroadcastEvents.sendEventWithSerializable(OrderManager.ORDER_UPDATE_ACTION,
                OrderManager.OrderEvent.ORDER_ITEM_HAS_CHANGED, status);
    }

    /** An open item of an open order: its quantity can still change before it is requested. */
    public static boolean isRequestable(OrderItem item) {
        return item != null && !item.isDeleted
                && OrderItemStatus.fromCodeValue(item.status) == OrderItemStatus.OPEN
                && item.getOrder() != null
                && OrderStatus.fromCodeValue(item.getOrder().status) == OrderStatus.OPEN;
    }

    /**
     * Items that count in totals and tickets: not deleted, requested and not canceled (the same
     * statuses that OrderItemListFilter calls countable).
     */
    public static boolean isCountable(OrderItem item) {
        if (item == null || item.isDeleted) {
            return false;
        }
        OrderItemStatus status = OrderItemStatus.fromCodeValue(item.status);
        return statusGroup(status) != GROUP_NONE && status != OrderItemStatus.OPEN && status != OrderItemStatus.CANCELED;
    }

    /**
     * Quantity and modifiers of an item may be changed while its order is open and its
     * preparation has not begun (open or requested).
     */
    public static boolean canEditItem(OrderItem item) {
        if (item == null || item.isDeleted || item.getOrder() == null
                || OrderStatus.fromCodeValue(item.getOrder().status) != OrderStatus.OPEN) {
            return false;
        }
        OrderItemStatus status = OrderItemStatus.fromCodeValue(item.status);
        return (status == OrderItemStatus.OPEN || status == OrderItemStatus.REQUESTED)
                && (AccessControl.hasOrderItemPrivilege(item, Privilege.ADD_ORDER_ITEM)
                    || AccessControl.hasOrderItemPrivilege(item, Privilege.EDIT_ORDER_ITEM_DETAILS));
    }

    /** Tags and note of an item may be changed while its order is not canceled. */
    public static boolean canEditNotes(OrderItem item) {
        if (item == null || item.isDeleted || item.getOrder() == null) {
            return false;
        }
        OrderStatus orderStatus = OrderStatus.fromCodeValue(item.getOrder().status);
        return orderStatus != OrderStatus.CANCELED && orderStatus != OrderStatus.DELETED
                && AccessControl.hasOrderItemPrivilege(item, Privilege.EDIT_ORDER_ITEM_DETAILS);
    }

    /*
     * Amounts
     */

    /**
     * Price of one unit of a modifier: a fixed amount, or a share of the base price (a percentage
     * modifier stores its amount as a fraction, 0.2 for 20 %).
     */
    public static float calculatePrice(float basePrice, ItemModifier modifier, int quantity) {
        float unit = modifier.getBooleanParam(Modifier.ParamType.AMOUNT_IS_PERCENTAGE_OF_PRICE)
                ? basePrice * modifier.amount : modifier.amount;
        return unit * quantity;
    }

    /**
     * (unit price + selected modifiers) x quantity, less the discount rate, plus the tax when a
     * tax value (a fraction) is given.
     */
    public static float computeTotal(float unitPrice, List<ItemModifier> modifiers, float quantity, float discountRate, Float taxValue) {
        float unit = unitPrice + modifiersAmount(unitPrice, modifiers);
        float total = unit * quantity * (1f - discountRate);
        return taxValue != null ? total * (1f + taxValue) : total;
    }

    private static float modifiersAmount(float basePrice, List<ItemModifier> modifiers) {
        float amount = 0f;
        if (modifiers != null) {
            for (ItemModifier modifier : modifiers) {
                if (modifier.quantity > 0) {
                    amount += calculatePrice(basePrice, modifier, 1) * modifier.quantity;
                }
            }
        }
        return amount;
    }

    /** Price of one unit of the item with its modifiers, optionally discounted and taxed. */
    public static float calculatePrice(OrderItem item, boolean withDiscount, boolean withTax) {
        float price = item.selectedPriceAmount + modifiersAmount(item.selectedPriceAmount, item.getModifiers());
        if (withDiscount) {
            price *= 1f - item.discount;
        }
        if (withTax && item.getOrder() != null) {
            price *= 1f + item.getOrder().taxValue;
        }
        return price;
    }

    /** Amount of the item: its unit price times its quantity. */
    public static float calculateAmount(OrderItem item, boolean withDiscount, boolean withTax) {
        return calculatePrice(item, withDiscount, withTax) * item.quantity;
    }

    /*
     * Edits
     */

    /** A new open item of the product at the price (none: no price name, amount 0). */
    public static OrderItem createItem(Order order, Product product, Price price) {
        OrderItem item = new OrderItem();
        item.beginEdit();
        item.setOrder(order);
        item.setProduct(product);
        item.selectedPriceName = price != null ? price.name : null;
        item.selectedPriceAmount = price != null ? PriceUtils.normalizeAmount(price.amount) : 0f;
        item.setStatus(OrderItemStatus.OPEN);
        item.setCreated(TrueTimeHelper.now());
        setQuantity(item, 1);
        return item;
    }

    /** Sets the quantity and the quantity discount of the item's price, and its amount. */
    public static void setQuantity(OrderItem item, float quantity) {
        item.beginEdit();
        item.quantity = Math.max(0f, quantity);
        Price price = item.getProduct() == null ? null : PriceUtils.findPriceByName(item.getProduct(), item.selectedPriceName);
        item.discount = price != null ? PriceUtils.computeDiscountRate(price, item.quantity) : 0f;
        item.amount = calculateAmount(item, true, false);
    }

    public static void incrementQuantity(OrderItem item) {
        setQuantity(item, item.quantity + 1);
    }

    public static void decrementQuantity(OrderItem item) {
        setQuantity(item, item.quantity - 1);
    }

    /** Keeps the selected modifiers (quantity above 0) on the item; null clears them. */
    public static void setModifiers(OrderItem item, List<ItemModifier> modifiers) {
        item.beginEdit();
        List<ItemModifier> selected = new ArrayList<>();
        if (modifiers != null) {
            for (ItemModifier modifier : modifiers) {
                if (modifier.quantity > 0) {
                    selected.add(modifier);
                }
            }
        }
        item.modifierArraySerialized = selected.isEmpty() ? null : JsonHelper.toJson(selected);
        item.mModifierListCached = null;
        item.amount = calculateAmount(item, true, false);
    }

    public static void setTagsAndNote(OrderItem item, String tags, String note) {
        item.beginEdit();
        item.tags = TextUtils.isEmpty(tags) ? null : tags;
        item.note = TextUtils.isEmpty(note) ? null : note;
    }

    /**
     * Marks the item as the selected one before its order is opened, so the order screen
     * highlights it.
     */
    public static void prepareForEdit(OrderItem item) {
        item.isSelected = true;
        EntityRepository.cacheEntity(item);
    }

    /*
     * Texts
     */

    /** "name" or "2 x name" per selected modifier, comma separated. */
    public static String getModifiersText(OrderItem item) {
        return formatModifiers(item.getModifiers());
    }

    private static String formatModifiers(List<ItemModifier> modifiers) {
        StringBuilder text = new StringBuilder();
        if (modifiers != null) {
            for (ItemModifier modifier : modifiers) {
                if (modifier.quantity > 0) {
                    if (text.length() > 0) {
                        text.append(", ");
                    }
                    if (modifier.quantity > 1) {
                        text.append(ValueFormatter.getInstance().formatPlain(modifier.quantity)).append(" x ");
                    }
                    text.append(modifier.name);
                }
            }
        }
        return text.toString();
    }

    public static String getNoteText(OrderItem item) {
        return item.note == null ? "" : item.note;
    }

    /** The modifiers and the note on one line, separated by " - " when both are present. */
    public static String formatModifiersAndNote(List<ItemModifier> modifiers, String note) {
        String modifiersText = formatModifiers(modifiers);
        if (TextUtils.isEmpty(note)) {
            return modifiersText;
        }
        return modifiersText.isEmpty() ? note : modifiersText + " - " + note;
    }

    /** Time of the item's last change. */
    public static String getUpdatedText(OrderItem item) {
        return new EntityWrapper(item).getTimeText();
    }

    /*
     * Lists, filters and search
     */

    /** Every active item of every order. */
    public static List<OrderItem> getAllOrderItems() {
        return EntityRepository.queryActive(OrderItem.class, new ArrayList<QueryParam>());
    }

    /** Item status and order filters of the settings; a null filter keeps every item. */
    public static boolean matchesFilter(OrderItem item, OrderItemListFilter filter) {
        if (filter == null) {
            return true;
        }
        boolean matchesStatus = false;
        for (Object code : filter.getStatusCodes()) {
            if (((Integer) code) == item.status) {
                matchesStatus = true;
                break;
            }
        }
        if (!matchesStatus) {
            return false;
        }
        Order order = item.getOrder();
        return filter.orderListFilter == null || order == null || OrderManager.matchesFilter(order, filter.orderListFilter);
    }

    /**
     * The items that pass the constraint, sorted. The constraint is either an OrderItemListFilter
     * serialized with SerializationUtils (the list screens' settings) or a text typed in the
     * search field, matched against product name, price name, tags, note and modifiers.
     */
    public static List<OrderItem> filterItems(List<OrderItem> items, CharSequence constraint, Comparator<OrderItem> comparator) {
        List<OrderItem> result = new ArrayList<>();
        OrderItemListFilter filter = null;
        String text = null;
        if (!TextUtils.isEmpty(constraint)) {
            Serializable decoded = looksSerialized(constraint) ? SerializationUtils.deserialize(constraint.toString()) : null;
            if (decoded instanceof OrderItemListFilter) {
                filter = (OrderItemListFilter) decoded;
            } else {
                text = constraint.toString().toLowerCase(Locale.getDefault());
            }
        }
        for (OrderItem item : items) {
            if (item.isDeleted) {
                continue;
            }
            if (filter != null && !matchesFilter(item, filter)) {
                continue;
            }
            if (text != null && !matchesText(item, text)) {
                continue;
            }
            result.add(item);
        }
        if (comparator != null) {
            Collections.sort(result, comparator);
        }
        return result;
    }

    /** SerializationUtils output carries no blanks and is far longer than a typed search. */
    private static boolean looksSerialized(CharSequence constraint) {
        return constraint.length() > 64 && constraint.toString().indexOf(' ') < 0;
    }

    private static boolean matchesText(OrderItem item, String text) {
        Product product = item.getProduct();
        String[] fields = {product == null ? null : product.name, item.selectedPriceName, item.tags, item.note, getModifiersText(item)};
        for (String field : fields) {
            if (field != null && field.toLowerCase(Locale.getDefault()).contains(text)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Items whose product name, price name, tags or note contain the query and whose status
     * passes the filter (with the filter's order filter). Errors are logged and give an empty
     * list.
     */
    public static List<OrderItem> searchItems(String query, OrderItemListFilter filter) {
        String searchQuery = "%" + query.toLowerCase(Locale.US) + "%";
        List<OrderItem> items = new ArrayList<>();
        try {
            Dao<OrderItem, Integer> itemDao = DatabaseHelper.getInstance().getCachedDao(OrderItem.class);
            QueryBuilder<OrderItem, Integer> queryBuilder = itemDao.queryBuilder().selectColumns("id");
            queryBuilder.leftJoin(DatabaseHelper.getInstance().getCachedDao(Product.class).queryBuilder());

            Where<OrderItem, Integer> where = queryBuilder.where();
            where.eq("isDeleted", false);
            where.like("note", new SelectArg(searchQuery));
            where.like("tags", new SelectArg(searchQuery));
            where.like("selectedPriceName", new SelectArg(searchQuery));
            where.raw(SqlUtil.quoteTableColumn("product", "name") + " LIKE ?", new SelectArg(SqlType.STRING, searchQuery));
            where.or(4);
            if (filter != null) {
                where.in("status", filter.getStatusCodes());
                where.and(3);
            } else {
                where.and(2);
            }

            for (OrderItem item : EntityRepository.refreshList(OrderItem.class, itemDao.query(queryBuilder.prepare()))) {
                if (filter == null || matchesFilter(item, filter)) {
                    items.add(item);
                }
            }
        } catch (SQLException e) {
            Logger.logError(TAG, e);
        }
        return items;
    }

    /**
     * Search suggestions: product (and price) name, then status, order and amount; the intent
     * data id is the item id.
     */
    public static MatrixCursor toSearchCursor(List<OrderItem> items, boolean hasShortcut) {
        MatrixCursor cursor = CatalogUtils.newSearchCursor(hasShortcut);
        for (OrderItem item : items) {
            Product product = item.getProduct();
            Order order = item.getOrder();
            CatalogUtils.addSearchRow(cursor, item.id,
                    ValueFormatter.getInstance().formatPlain(item.quantity) + " x " + (product == null ? "" : product.name)
                            + (TextUtils.isEmpty(item.selectedPriceName) ? "" : " (" + item.selectedPriceName + ")"),
                    OrderItemStatus.fromCodeValue(item.status).getDisplayName()
                            + (order == null ? "" : ", " + OrderWrapperFactory.create(order).getShortId() + ", " + OrderWrapperFactory.create(order).getDeviceName())
                            + ", " + ValueFormatter.formatCurrency(calculateAmount(item, true, false)));
        }
        return cursor;
    }

    /** Sorts items by one of the item list sorts; each DESC is its ASC reversed. */
    public static final class OrderItemComparator implements Comparator<OrderItem> {
        private final SettingsDTO.OrderItemListSort sort;

        public OrderItemComparator(SettingsDTO.OrderItemListSort sort) {
            this.sort = sort;
        }

        @Override
        public int compare(OrderItem item1, OrderItem item2) {
            switch (sort) {
                case TIMESTAMP_ASC:
                    return compareTimestamp(item1, item2);
                case TIMESTAMP_DESC:
                    return -compareTimestamp(item1, item2);
                case NAME_ASC:
                    return compareText(productName(item1), productName(item2));
                case NAME_DESC:
                    return -compareText(productName(item1), productName(item2));
                case STATUS_ASC:
                    return compareStatus(item1, item2);
                case STATUS_DESC:
                    return -compareStatus(item1, item2);
                case TAGS_ASC:
                    return compareText(item1.tags, item2.tags);
                case TAGS_DESC:
                    return -compareText(item1.tags, item2.tags);
                case NOTE_ASC:
                    return compareText(item1.note, item2.note);
                case NOTE_DESC:
                    return -compareText(item1.note, item2.note);
                default:
                    return 0;
            }
        }

        private static String productName(OrderItem item) {
            return item.getProduct() == null ? null : item.getProduct().name;
        }

        /** Unsaved items have no timestamp yet and come last. */
        private static int compareTimestamp(OrderItem item1, OrderItem item2) {
            long t1 = item1.getCreated() == null ? Long.MAX_VALUE : item1.getCreated().getMillis();
            long t2 = item2.getCreated() == null ? Long.MAX_VALUE : item2.getCreated().getMillis();
            return t1 < t2 ? -1 : (t1 == t2 ? 0 : 1);
        }

        /** By position in the item life cycle, not by code value. */
        private static int compareStatus(OrderItem item1, OrderItem item2) {
            return Integer.compare(OrderItemStatus.fromCodeValue(item1.status).ordinal(),
                    OrderItemStatus.fromCodeValue(item2.status).ordinal());
        }

        private static int compareText(String s1, String s2) {
            return s1 == null && s2 == null ? 0 : s1 == null ? -1 : s2 == null ? 1 : s1.compareToIgnoreCase(s2);
        }
    }

    /** Saves the modifiers, tags and note chosen in the item dialog. */
    public interface ItemSaveCallback {
        void onSave(OrderItem orderItem, List<ItemModifier> itemModifiers, String tags, String note) throws Exception;
    }
}
