package unnamed;

import android.app.SearchManager;
import android.database.MatrixCursor;
import android.text.TextUtils;

import com.ixlara.ecat.core.data.domainentities.BaseEntity;
import com.ixlara.ecat.core.data.domainentities.ItemModifier;
import com.ixlara.ecat.core.data.domainentities.Order;
import com.ixlara.ecat.core.data.domainentities.Order.OrderExtendedStatus;
import com.ixlara.ecat.core.data.domainentities.Order.OrderStatus;
import com.ixlara.ecat.core.data.domainentities.OrderItem;
import com.ixlara.ecat.core.data.domainentities.OrderItem.OrderItemStatus;
import com.ixlara.ecat.core.data.domainentities.Price;
import com.ixlara.ecat.core.data.domainentities.Product;
import com.ixlara.ecat.core.data.domainentities.Table;
import com.ixlara.ecat.core.data.domainentities.UserPrivileges;
import com.ixlara.ecat.core.data.domainentities.dtos.BusinessParamsDTO;
import com.ixlara.ecat.core.data.domainentities.dtos.SettingsDTO;
import com.ixlara.ecat.core.data.domainentities.dtos.SettingsDTO.OrderListFilter;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.joda.time.DateTime;

public class OrderManager {
	private static final String TAG = OrderManager.class.getSimpleName();

	// Order
	public Order order;
	// Items
	public List<OrderItem> orderItems;

	/**
	 * This is built when the class is first loaded, so the application must be available by then.
	 */
	public static String ORDER_UPDATE_ACTION = AppInfo.getIntentActionPrefix(AppInitializer.getApplication()) + "ORDER_UPDATE";

	public OrderManager() {
		this((Order) null);
	}

	public OrderManager(String guid) {
		this(EntityRepository.findOrCreateByGuid(Order.class, guid));
	}

	/**
	 * A null order is replaced with a new open order. When tax applies and the order has no tax
	 * name, the default tax name and value are copied in. Items are loaded through the order
	 * wrapper.
	 */
	public OrderManager(Order order) {
		this.order = order;

		if (this.order == null) {
			this.order = OrderManager.createOrder();
		} else {
			this.order.beginEdit();
		}

		if (BusinessManager.getCurrentBusinessParams().getBooleanParam(BusinessParamsDTO.ParamType.APPLY_TAX) && TextUtils.isEmpty(this.order.taxName)) {
			this.order.taxName = BusinessManager.getDefaultTax().name;
			this.order.taxValue = BusinessManager.getDefaultTax().value;
		}

		this.orderItems = OrderWrapperFactory.create(this.order).getAllItems();
	}

	/**
	 * Returns whether the order or any item has changes; nothing is persisted here. |= is used so
	 * every item's hasChanges is called. If a check throws, the error is logged and the result
	 * gathered so far is returned.
	 */
	public final boolean saveChanges() {
		boolean hasChanges = false;

		this.order.beginEdit();

		for (OrderItem orderItem : orderItems) {
			orderItem.beginEdit();
		}

		try {
			hasChanges = this.order.hasChanges();

			for (OrderItem item : orderItems) {
				hasChanges |= item.hasChanges();
			}
		} catch (Exception ex) {
			Logger.logError(TAG, ex);
		}

		return hasChanges;
	}

	/**
	 * Afterwards order and orderItems are null, so instance methods that use them must not be
	 * called on this manager.
	 */
	public final void detach() {
		if (order != null) {
			order.cancelEdit();
			order = null;
        }

        if (orderItems != null) {
        	for (OrderItem item : orderItems) {
				item.cancelEdit();
			}
        	orderItems.clear();
        	orderItems = null;
        }
	}

	/**
	 * The order and all its items get the same timestamp.
	 */
	public final void setPendingSync(final boolean isSynchronizable) {
		DateTime timestamp = TrueTimeHelper.now();

		order.beginEdit();
		order.setSynchronizable(isSynchronizable);
		order.setCreated(timestamp);

		for (OrderItem item : orderItems) {
			item.beginEdit();
			item.setSynchronizable(isSynchronizable);
			item.setCreated(timestamp);
		}
	}

	/**
	 * Synchronized orders are committed while holding the SyncManager state lock, so the commit
	 * cannot interleave with other code holding that lock.
	 */
	public final void commitLocked() throws Exception {
		if (order.isSynchronized()) {
			synchronized (SyncManager.getStateLock()) {
				commitAll();
			}
		} else {
			commitAll();
		}
	}

	/**
	 * Amounts and extended status are recomputed from the current items before saving. Every
	 * entity is validated before any save, so a validation throw leaves nothing persisted. The
	 * order is saved before its items, and the sort reorders orderItems in place. Edit mode is
	 * restored only for SyncException; that exception is then rethrown.
	 */
	public final void commitAll() throws SyncException {
		order.beginEdit();

		// A table id of -1 is cleared to null, so the order is saved with no table.
		if (order.getTable() != null && order.getTable().id == -1) {
			order.setTable(null);
		}

		order.amount = calculateTotal(false);
		order.setExtendedStatus(getExtendedStatus());

		for (OrderItem item : orderItems) {
			item.beginEdit();
			item.amount = OrderItemUtils.calculateAmount(item, true, false);
		}

		try {
			EntityUtils.validateEntity(order);

			for (OrderItem item : orderItems) {
				EntityUtils.validateEntity(item);
			}

			EntityRepository.saveWithTimestamps(order);

			// Save items in creation order
			Collections.sort(orderItems, new OrderItemUtils.OrderItemComparator(SettingsDTO.OrderItemListSort.TIMESTAMP_ASC));

			for (OrderItem orderItem : orderItems) {
				EntityRepository.saveWithTimestamps(orderItem);
			}

			order.commitEdit();

			for (OrderItem item : orderItems) {
				item.commitEdit();
			}
		} catch (SyncException e) {
			order.cancelEdit();

			for (OrderItem item : orderItems) {
				item.cancelEdit();
			}

			throw e;
		}
	}

	/**
	 * taxValue is a fraction. For example, a subtotal of 100 with taxValue 0.21 gives 121 when
	 * includeTax is true, and 100 otherwise.
	 */
	public final float calculateTotal(boolean includeTax) {
		float subtotal = sumItemAmounts(orderItems);
		float taxApplication = includeTax ? (1 + order.taxValue) : 1;

		return subtotal * taxApplication;
	}

	/**
	 * A null or empty list gives 0. Non-countable items add nothing.
	 */
	public static float sumItemAmounts(List<OrderItem> items) {
		float total = 0;

		if (items != null && items.size() != 0) {
			for (OrderItem item : items) {
				// Only take into account countable items
				total += OrderItemUtils.isCountable(item) ? OrderItemUtils.calculateAmount(item, true, false) : 0;
			}
		}

		return total;
	}

	public static float calculateTotalWithTax(Order order, List<OrderItem> items, boolean includeTax) {
		float subtotal = sumItemAmounts(items);
		float taxApplication = includeTax ? (1 + order.taxValue) : 1;

		return subtotal * taxApplication;
	}

	/**
	 * Tax is always applied. The subtotal is recomputed from the items, not read from
	 * order.amount.
	 */
	public static float getTotalWithTax(Order order) {
		float subtotal = OrderManager.getTotalAmount(order);

		return subtotal * (1 + order.taxValue);
	}

	/**
	 * Removes non-countable items from the list passed in input and deletes them.
	 *
	 * @param orderItems
	 */
	private static void removeInvalidItems(List<OrderItem> orderItems) {
		if (orderItems != null) {
			// The loop runs over an array snapshot so that removing from the list during iteration
			// does not break it.
			Object[] utils = orderItems.toArray();
			OrderItem item;

			for (int i = 0, len = utils.length; i < len; i++) {
				item = (OrderItem) utils[i];

				if (!OrderItemUtils.isCountable(item)) {
					orderItems.remove(item);
					EntityRepository.deleteEntity(item, EntityRepository.validateEntity(item));
				}
			}
		}
	}

	public static boolean isEditable(Order anOrder) {
		return OrderWrapperFactory.create(anOrder).canEditDetails();
	}

	/**
	 * LOCKED and CANCELED orders cannot be transferred.
	 */
	public static boolean canTransfer(Order anOrder) {
		OrderViewModel ordVM = OrderWrapperFactory.create(anOrder);
		return ordVM.getOrder() != null
				&& (Order.OrderStatus.fromCodeValue(ordVM.getOrder().status) == OrderStatus.OPEN
					|| Order.OrderStatus.fromCodeValue(ordVM.getOrder().status) == OrderStatus.CLOSED
					|| Order.OrderStatus.fromCodeValue(ordVM.getOrder().status) == OrderStatus.VERIFIED
					|| Order.OrderStatus.fromCodeValue(ordVM.getOrder().status) == OrderStatus.PAID)
				&& AccessControl.hasOrderPrivilege(ordVM.getOrder(), UserPrivileges.Privilege.TRANSFER_ORDER);
	}

	public final boolean canAddItem() {
		OrderViewModel ordVM = OrderWrapperFactory.create(order);
		return ordVM.getOrder() != null
				&& Order.OrderStatus.fromCodeValue(ordVM.getOrder().status) == OrderStatus.OPEN
				&& AccessControl.hasOrderPrivilege(ordVM.getOrder(), UserPrivileges.Privilege.ADD_ORDER_ITEM);
	}

	/**
	 * Find order items containing the specified product and price pair.
	 *
	 * @param product Product
	 * @param price Price
	 * @return List of order items containing the specified product, price pair.
	 */
	public final List<OrderItem> findItems(final Product product, final Price price) {
		// A null price matches only items with no selected price name; otherwise names must be
		// equal. Deleted items are skipped, and a null product or an id of 0 or less gives an
		// empty list.
		List<OrderItem> matchingItems = new ArrayList<OrderItem>();

		if (product != null && product.id > 0) {
			for (OrderItem item : orderItems) {
				if (item.getProduct().id == product.id && !item.isDeleted) {
					// Filter by price
					if (price == null && TextUtils.isEmpty(item.selectedPriceName)) {
						matchingItems.add(item);
					} else if (price != null && NullSafeEquality.equalsNullSafe(item.selectedPriceName, price.name)) {
						matchingItems.add(item);
					}
				}
			}
		}

		return matchingItems;
	}

	/**
	 * Find all OrderItem objects that register a request for the given product.
	 *
	 * @param product Product
	 * @return List of order items filtered by product.
	 */
	public final List<OrderItem> findItemsByProduct(final Product product) {
		List<OrderItem> matchingItems = new ArrayList<OrderItem>();

		if (product != null && product.id > 0) {
			for (OrderItem item : orderItems) {
				if (item.getProduct().id == product.id && !item.isDeleted) {
					matchingItems.add(item);
				}
			}
		}

		return matchingItems;
	}

	public static String getFormattedDateTime(Order anOrder) {
		OrderViewModel ordVM = OrderWrapperFactory.create(anOrder);
		// The pattern is the business date format followed by " - HH:mm:ss". The result is empty
		// when the wrapper has no order.
		return ordVM.getOrder() == null ? ""
				: ordVM.getOrder().getCreationDate().toString(BusinessManager.getBusinessParam(BusinessParamsDTO.ParamType.DATE_FORMAT) + " - HH:mm:ss");
	}

	public static String getFormattedDate(Order anOrder) {
		OrderViewModel ordVM = OrderWrapperFactory.create(anOrder);
		return ordVM.getOrder() == null ? ""
				: ordVM.getOrder().getDeliveryDate().toString(BusinessManager.getBusinessParam(BusinessParamsDTO.ParamType.DATE_FORMAT) + " - HH:mm");
	}

	public static String getDisplayName(Order anOrder) {
		return OrderWrapperFactory.create(anOrder).getTimeText();
	}

	public static String getLastModifiedDateTime(Order anOrder) {
		EntityWrapper ordVM = OrderWrapperFactory.create(anOrder);

		return ordVM.getEntity() == null ? ""
				: ordVM.getEntity().getCreated().toString(BusinessManager.getBusinessParam(BusinessParamsDTO.ParamType.DATE_FORMAT) + " - HH:mm:ss");
	}

	/**
	 * This returns the wrapper's status label.
	 */
	public static CharSequence getTableName(Order anOrder) {
		return OrderWrapperFactory.create(anOrder).getStatusLabel();
	}

	public static float getTotalAmount(Order anOrder) {
		return OrderManager.sumItemAmounts(OrderWrapperFactory.create(anOrder).getAllItems());
	}

	public static CharSequence getNoteLabel(Order anOrder) {
		return OrderWrapperFactory.create(anOrder).getNote();
	}

	public static CharSequence getCustomerLabel(Order anOrder) {
		return OrderWrapperFactory.create(anOrder).getClientName();
	}

	/**
	 * A canceled order, or no order, always gives UNDEFINED.
	 */
	public final Order.OrderExtendedStatus getExtendedStatus() {
		return order != null && Order.OrderStatus.fromCodeValue(order.status) != Order.OrderStatus.CANCELED
				? getExtendedStatus(orderItems) : Order.OrderExtendedStatus.UNDEFINED;
	}

	public static Order.OrderExtendedStatus getExtendedStatusOf(Order anOrder) {
		return anOrder != null && Order.OrderStatus.fromCodeValue(anOrder.status) != Order.OrderStatus.CANCELED
				? getExtendedStatus(OrderWrapperFactory.create(anOrder).getAllItems()) : Order.OrderExtendedStatus.UNDEFINED;
	}

	/**
	 * Items are counted per status, and the first matching rule wins. For example, 2 REQUESTED + 1
	 * READY gives PROCESSING, 1 READY + 2 DELIVERED gives READY, and 1 SENDING + 1 DELIVERED gives
	 * SENDING. Items whose status is none of the five listed add to no rule, so a list made only
	 * of such items gives UNDEFINED. An empty or null list also gives UNDEFINED.
	 */
	private static Order.OrderExtendedStatus getExtendedStatus(List<OrderItem> items) {
		Order.OrderExtendedStatus extendedStatus;

		if (items != null && items.size() != 0) {
			int[] counts = new int[OrderItemStatus.values().length];

			for (OrderItem item : items) {
				counts[OrderItemStatus.fromCodeValue(item.status).ordinal()]++;
			}

			if (counts[OrderItemStatus.REQUESTED.ordinal()] > 0
					&& counts[OrderItemStatus.PROCESSING.ordinal()] == 0
					&& counts[OrderItemStatus.READY.ordinal()] == 0
					&& counts[OrderItemStatus.SENDING.ordinal()] == 0
					&& counts[OrderItemStatus.DELIVERED.ordinal()] == 0) {
				// There is at least one item with requested status (as long as all the others are requested)
				extendedStatus = Order.OrderExtendedStatus.PENDING;
			} else if (counts[OrderItemStatus.DELIVERED.ordinal()] > 0
					&& counts[OrderItemStatus.REQUESTED.ordinal()] == 0
					&& counts[OrderItemStatus.PROCESSING.ordinal()] == 0
					&& counts[OrderItemStatus.READY.ordinal()] == 0
					&& counts[OrderItemStatus.SENDING.ordinal()] == 0) {
				// Delivered items are present, and there are no other items in processing
				extendedStatus = Order.OrderExtendedStatus.DELIVERED;
			} else if (counts[OrderItemStatus.SENDING.ordinal()] > 0
					&& counts[OrderItemStatus.REQUESTED.ordinal()] == 0
					&& counts[OrderItemStatus.PROCESSING.ordinal()] == 0
					&& counts[OrderItemStatus.READY.ordinal()] == 0) {
				// Sending items are present, and there are no other items in processing
				extendedStatus = Order.OrderExtendedStatus.SENDING;
			} else if (counts[OrderItemStatus.READY.ordinal()] > 0
					&& counts[OrderItemStatus.REQUESTED.ordinal()] == 0
					&& counts[OrderItemStatus.PROCESSING.ordinal()] == 0) {
				// Ready items are present, and none are requested or processing
				extendedStatus = Order.OrderExtendedStatus.READY;
			} else if (counts[OrderItemStatus.REQUESTED.ordinal()] > 0
					|| counts[OrderItemStatus.PROCESSING.ordinal()] > 0
					|| counts[OrderItemStatus.READY.ordinal()] > 0
					|| counts[OrderItemStatus.SENDING.ordinal()] > 0
					|| counts[OrderItemStatus.DELIVERED.ordinal()] > 0) {
				// There are mixed statuses
				extendedStatus = Order.OrderExtendedStatus.PROCESSING;
			} else {
				extendedStatus = Order.OrderExtendedStatus.UNDEFINED;
			}
		} else {
			extendedStatus = Order.OrderExtendedStatus.UNDEFINED;
        }

		return extendedStatus;
	}

	/**
	 * Generate the Title representation for the order.
	 *
	 * @return The title of the order.
	 */
	public static CharSequence getDisplayTitle(Order anOrder) {
		String orderStatus = getExtendedStatusOf(anOrder).getDisplayName();
		return new StringBuilder().append((Object) OrderWrapperFactory.create(anOrder).getStatusLabel())
				.append(TextUtils.isEmpty(orderStatus) ? "" : " - " + orderStatus).toString();
	}

	/**
	 * The result depends only on the user's global privilege, not on the given order.
	 */
	public final static boolean canDelete(Order anOrder) {
		OrderWrapperFactory.create(anOrder);
		return AccessControl.hasPrivilege(UserPrivileges.Privilege.DELETE_ORDER);
	}

	/**
	 * Add an order item to the current order. If an item for the same product, price and note exists and the product
	 * has no modifier prices, the quantity is increased. If not, adds a new item to the order.
	 *
	 * @param product Product added
	 * @param price Price
	 * @param quantity Quantity
	 * @param modifiers Product modifiers/options
	 * @param note Note
	 * @return The added or updated order item.
	 * @throws Exception
	 */
	public final OrderItem addItem(final Product product, final Price price, int quantity, final List<ItemModifier> modifiers,
			final String note) throws Exception {
		// An existing item is reused only if it has the same product, is not deleted, has null
		// tags, the same note and the same price name. It is also reused only if the product has
		// no modifier prices; otherwise a new item is always created. When several items match,
		// the first one wins. Adding 3 to an existing quantity of 2 sets it to 5.
		List<OrderItem> filteredItems = new ArrayList<OrderItem>();

		if (product != null && product.id > 0) {
			for (OrderItem existing : orderItems) {
				if (existing.getProduct().id == product.id && !existing.isDeleted
						&& NullSafeEquality.equalsNullSafe(existing.tags, null)
						&& NullSafeEquality.equalsNullSafe(existing.note, note)) {
					// Filter by price
					if (price == null && TextUtils.isEmpty(existing.selectedPriceName)) {
						filteredItems.add(existing);
					} else if (price != null && NullSafeEquality.equalsNullSafe(existing.selectedPriceName, price.name)) {
						filteredItems.add(existing);
					}
				}
			}
		}

		OrderItem item;

		if (filteredItems.size() > 0) {
			item = filteredItems.get(0);
		} else {
			item = null;
		}

		// If order item is not found or item has options, create a new order item
		if (item == null || product.getModifierPriceList().size() > 0) {
			item = OrderItemUtils.createItem(order, product, price);
			orderItems.add(item);
		} else {
			quantity += item.quantity;
		}

		configureItem(item, quantity, modifiers, null, note);

		return item;
	}

	/**
	 * Configures an orderItem using the specified settings, and adds it to the order if not already present.
	 *
	 * @param item OrderItem to configure.
	 * @param quantity Quantity of item requested
	 * @param modifiers Product modifiers
	 * @param tags Tags
	 * @param comments Comments
	 * @throws Exception
	 */
	public final void configureItem(OrderItem item, final int quantity, final List<ItemModifier> modifiers, final String tags, final String comments) throws Exception {
		OrderItemUtils.setQuantity(item, quantity);
		OrderItemUtils.setModifiers(item, modifiers);
		OrderItemUtils.setTagsAndNote(item, tags, comments);

		if (!orderItems.contains(item)) {
			orderItems.add(item);
		}
	}

	/**
	 * Closing, verifying or paying requires at least one countable item. Non-countable items are
	 * then deleted from the repository at once, while the new status and sync flags stay in memory
	 * until a commit.
	 */
	public final void changeStatus(OrderStatus newStatus) throws Exception {
		// Check user permissions
		Order currentState = order;
		AccessControl.loadPermissions();

		if (currentState != null && PrivilegeFlags.canTransition(AccessControl.grants,
				OrderStatus.fromCodeValue(currentState.status), newStatus)) {
			boolean containsCountableItem = false;

			for (OrderItem item : orderItems) {
				if (OrderItemUtils.isCountable(item)) {
					containsCountableItem = true;
					break;
				}
			}

			if (!containsCountableItem
					&& (newStatus == OrderStatus.CLOSED
						|| newStatus == OrderStatus.VERIFIED
						|| newStatus == OrderStatus.PAID)) {
				throw new Exception(AppInitializer.getApplication().getString(R.string.error_order_does_not_have_any_item_requested));
			} else {
				// Set the new status
				order.beginEdit();
				order.setStatus(newStatus);

		    	// Clean up items when closing, verifying or paying
		    	if (newStatus == OrderStatus.CLOSED || newStatus == OrderStatus.VERIFIED || newStatus == OrderStatus.PAID) {
		    		OrderManager.removeInvalidItems(orderItems);
			    	setPendingSync(true);
		    	}
			}
		} else {
			throw new Exception(AppInitializer.getApplication().getString(R.string.error_current_user_role_without_enough_privileges));
		}
	}

	/**
	 * Creates a new open order for this device.
	 *
	 * @return The new order.
	 */
	public static Order createOrder() {
		// A new order is OPEN, stamped with the current time and the device UUID, and is in edit
		// mode.
		Order order = new Order();
		order.beginEdit();

		order.setCreationDate(TrueTimeHelper.now());
		order.deviceUUID = AppSession.getInstance().getDevice().deviceUUID;
		order.setStatus(OrderStatus.OPEN);

		return order;
	}

	/**
	 * Returns a list with all persisted orders.
	 *
	 * @return The list of orders.
	 */
	public static List<Order> findAll() {
		return queryOrders(null, null, null);
	}

	/**
	 * Return orders that have been marked by the device with the given UUID.
	 *
	 * @param deviceUUID The device UUID to filter orders by.
	 * @return List of orders that have been assigned the given device UUID.
	 */
	public static List<Order> findByDeviceUUID(String deviceUUID) {
		return queryOrders(deviceUUID, null, null);
	}

	/**
	 * Return orders assigned to the given table.
	 *
	 * @param table The table to filter orders by.
	 * @return List of orders that have been assigned to the given table.
	 */
	public static List<Order> findByTable(Table table) {
		return queryOrders(null, table, null);
	}

	/**
	 * Return orders assigned to the given table with the given status.
	 *
	 * @param table The table to filter orders by.
	 * @param status The status of orders that need to be returned.
	 * @return List of orders that have been assigned to the given table and have the specified status.
	 */
	public static List<Order> findByTableAndStatus(Table table, OrderStatus status) {
		return queryOrders(null, table, status);
	}

	/**
	 * Return orders assigned to the given table with the given status.
	 *
	 * @param status The status of orders that need to be returned.
	 * @param table The table to filter orders by.
	 * @return List of orders that have been assigned to the given table and have the specified status.
	 */
	public static List<Order> findByStatusAndTable(OrderStatus status, Table table) {
		return queryOrders(null, table, status);
	}

	/**
	 * Returns the orders marked by the device with the given UUID and the given status.
	 *
	 * @param deviceUUID The device UUID to filter orders by.
	 * @param table The table to filter orders by.
	 * @param status The status of orders that need to be returned.
	 * @return The list of orders that have the specified status and were assigned the given UUID.
	 */
	private static List<Order> queryOrders(String deviceUUID, Table table, OrderStatus status) {
		// Every query is restricted to rows whose synchronizable column is null. The no-table
		// entry is matched as table_id IS NULL. Each result then gets the caller's Table object
		// assigned.
		List<QueryParam> params = new ArrayList<QueryParam>();

		params.add(new QueryParam("synchronizable", QueryParam.Operator.IS_NULL));

		if (!TextUtils.isEmpty(deviceUUID)) {
			params.add(new QueryParam("deviceUUID", deviceUUID));
		}

		if (table != null) {
			if (table.id == TableQueries.getNoTable().id) {
				params.add(new QueryParam("table_id", QueryParam.Operator.IS_NULL));
			} else {
				params.add(new QueryParam("table_id", Integer.valueOf(table.id)));
			}
		}
		if (status != null) {
			params.add(new QueryParam("status", Integer.valueOf(status.mCodeValue)));
		}

		List<Order> orders = EntityRepository.queryActive(Order.class, params);

		if (table != null) {
			// Make sure to assign the table to all the order objects
			for (Order order : orders) {
				order.setTable(table);
			}
		}

		return orders;
	}

	/**
	 * Find all open orders associated with a table.
	 *
	 * @param table The table filter used to find all the open orders associated with it.
	 * @return List of orders associated with the specified table, whose status is open.
	 */
	public static List<Order> findOpenOrdersByTable(final Table table) {
		// Returns the OPEN orders followed by the LOCKED ones, unsorted. The first list is
		// extended in place.
		List<Order> ordersByTableAndStatus1 = OrderManager.queryOrders(null, table, OrderStatus.OPEN);
		List<Order> ordersByTableAndStatus2 = OrderManager.queryOrders(null, table, OrderStatus.LOCKED);
		// We need to join these two lists to get all the open orders of the table
		ordersByTableAndStatus1.addAll(ordersByTableAndStatus2);
		return ordersByTableAndStatus1;
	}

	/**
	 * An order matches only if it passes both the status filter and the extended-status filter.
	 */
	public static boolean matchesFilter(Order order, OrderListFilter filter) {
		boolean matches;
		boolean matchesOrderStatus = matchesStatusFilter(OrderStatus.fromCodeValue(order.status), filter);
		boolean matchesOrderExtendedStatus;
		OrderExtendedStatus extendedStatus = OrderExtendedStatus.fromCodeValue(order.extendedStatus);

		if (filter.allOrderExtendedStatuses) {
			matchesOrderExtendedStatus = true;
		} else {
			switch (extendedStatus) {
				case UNDEFINED:
					matchesOrderExtendedStatus = filter.undefinedOrders;
					break;
				case PENDING:
					matchesOrderExtendedStatus = filter.pendingOrders;
					break;
				case PROCESSING:
					matchesOrderExtendedStatus = filter.processingOrders;
					break;
				case READY:
					matchesOrderExtendedStatus = filter.readyOrders;
					break;
				case SENDING:
					matchesOrderExtendedStatus = filter.sendingOrders;
					break;
				case DELIVERED:
					matchesOrderExtendedStatus = filter.deliveredOrders;
					break;
				default:
					matchesOrderExtendedStatus = false;
			}
		}
		matches = matchesOrderStatus && matchesOrderExtendedStatus;
		return matches;
	}

	public static boolean matchesStatusFilter(OrderStatus orderStatus, OrderListFilter filter) {
		boolean matchesOrderStatus;
		if (filter.allOrders) {
			matchesOrderStatus = true;
		} else {
			switch (orderStatus) {
				case OPEN:
					matchesOrderStatus = filter.isOpenOrdersNonCountable();
					break;
				case LOCKED:
					matchesOrderStatus =  filter.isLockedOrdersNonCountable();
					break;
				case CLOSED:
					matchesOrderStatus =  filter.closedOrders;
					break;
				case VERIFIED:
					matchesOrderStatus =  filter.verifiedOrders;
					break;
				case PAID:
					matchesOrderStatus =  filter.paidOrders;
					break;
				case CANCELED:
					matchesOrderStatus =  filter.isCanceledOrdersNonCountable();
					break;
				default:
					matchesOrderStatus =  false;
			}
		}
		return matchesOrderStatus;
	}

	/**
	 * Return a list of orders filtered by the specified text and <code>OrderListFilter</code>.
	 *
	 * @param orders List of orders to filter.
	 * @param query The string used to perform text matching.
	 * @param filter <code>OrderListFilter</code> object to filter the list by.
	 * @param comparator Sorter for the list.
	 * @return List of orders filtered by the specified parameters.
	 */
	public static List<Order> filterOrders(List<Order> orders, CharSequence query, OrderListFilter filter, Comparator<Order> comparator) {
		// With an empty query, only the filter applies, and a null filter keeps every order. With
		// a query, the database search decides membership, but only orders already in the input
		// are kept, in input order, matched with contains (equals). In debug builds, the loop logs
		// when two instances share a guid but are not equal.
		List<Order> filteredOrders = new ArrayList<Order>();

		if (TextUtils.isEmpty(query)) {
			if (filter == null) {
				filteredOrders.addAll(orders);
			} else {
				for (int i = 0; i < orders.size(); i++) {
					Order order = orders.get(i);

					if (matchesFilter(order, filter)) {
						filteredOrders.add(order);
					}
				}
			}
		} else {
			int i = 0;
			List<Order> searchedDuplicateList = OrderManager.searchOrders(query.toString(), filter);
			Order anOrder;

			while (i < orders.size()) {
				anOrder = orders.get(i);

				if (AppInitializer.getAppConfig().isDebug()) {
					for (Order aSearchedOrd : searchedDuplicateList) {
						if (aSearchedOrd.guid.equals(anOrder.guid) && !aSearchedOrd.equals(anOrder)) {
							Logger.logStackTrace(TAG, "Duplicate entity!");
						}
					}
				}

				// Keep only the orders returned by the search
				if (searchedDuplicateList.contains(anOrder)) {
					filteredOrders.add(anOrder);
				}
				++i;
			}
		}

		// Sort orders
		if (comparator != null) {
			Collections.sort(filteredOrders, comparator);
		}

		return filteredOrders;
	}

	public final String getDescription(boolean summary) {
		return describeOrder(order, orderItems, summary);
	}

	public static String describeOrder(Order anOrder, List<OrderItem> items, boolean summary) {
		String totalString = formatTotal(anOrder, items);
		String description = OrderWrapperFactory.create(anOrder).getShortId();

		if (summary) {
			// Only show total
			if (UrlHelper.shouldShowPrices()) {
				description += " (" + totalString + ")";
			}
		} else {
			description += ", " +
					OrderStatus.fromCodeValue(anOrder.status).getDisplayName()
					+ " - " + OrderManager.getExtendedStatusOf(anOrder).getDisplayName();

			if (UrlHelper.shouldShowPrices()) {
				description += ", " + totalString;
			}
		}

		return description;
	}

	/**
	 * Returns the total amount of the order, with or without taxes.
	 *
	 * @param anOrder The order.
	 * @param orderItems The items to sum, or null to use the items of the order.
	 * @return The formatted total.
	 */
	public static String formatTotal(Order anOrder, List<OrderItem> orderItems) {
		// A null item list means the order's own items are loaded. Tax is included only when
		// SHOW_TAX is set.
		if (orderItems == null) {
			orderItems = OrderWrapperFactory.create(anOrder).getAllItems();
		}

		boolean showPricesWithTax = BusinessManager.getCurrentBusinessParams().getBooleanParam(BusinessParamsDTO.ParamType.SHOW_TAX);
		return ValueFormatter.formatCurrency(calculateTotalWithTax(anOrder, orderItems, showPricesWithTax));
	}

	public static String getItemsSummary(Order anOrder) {
		String itemsList = OrderWrapperFactory.create(anOrder).getDeviceName();

		return itemsList;
	}

	/**
	 * Orders with an id of 0 or less were never saved and are ignored. Items are deleted before
	 * the order.
	 */
	public static void deleteOrder(Order anOrder, boolean softDelete) {
		if (anOrder != null && anOrder.id > 0) {
			// Delete order items
			List<OrderItem> orderItems = EntityRepository.queryByFilter(OrderItem.class, new QueryParam("order_id", Integer.valueOf(anOrder.id)));

			for (OrderItem orderItem : orderItems) {
				EntityRepository.deleteEntity(orderItem, softDelete);
			}

			// Delete the order
			EntityRepository.deleteEntity(anOrder, softDelete);
		}
	}

	/**
	 * There are three cases. An item with id 0 was never saved, so it only leaves the list. A
	 * saved but unsynchronized item leaves the list and is hard-deleted now. A synchronized item
	 * stays in the list, flagged deleted with a fresh timestamp, so the next commitAll saves the
	 * flag.
	 */
	public final void removeItem(OrderItem orderItem) {
		if (orderItem != null) {
			if (orderItem.id == 0) {
				// Item never persisted before, so we can remove it from the items list
				orderItems.remove(orderItem);
			} else {
				if (!orderItem.isSynchronized()) {
					// Item was never synchronized, so it can be deleted from the database
					orderItems.remove(orderItem);
					EntityRepository.deleteEntity(orderItem, false);
				} else {
					orderItem.beginEdit();
					orderItem.setCreated(TrueTimeHelper.now());
					orderItem.isDeleted = true;
				}
			}
		}
	}

	/**
	 * Cutoffs are in milliseconds and use long literals: 31 days is 31 * 86,400,000 =
	 * 2,678,400,000 ms, which is above Integer.MAX_VALUE (2,147,483,647) and would overflow in int
	 * arithmetic. Both passes hard-delete (softDelete false), and deleteOrder removes items before
	 * the order.
	 */
	public static void purgeOldOrders() {
		// Delete orders older than 31 days
		long expirationDate = TrueTimeHelper.now().getMillis() - 31L * 24 * 60 * 60 * 1000;
		final List<Order> expiredOrders = EntityRepository.queryByFilter(Order.class,
				new QueryParam("timeStamp", Long.valueOf(expirationDate), QueryParam.Operator.LESS));

		for (Order order : expiredOrders) {
			// Delete expired orders
			deleteOrder(order, false);
		}

		// Now delete orders older than 3 days that are not open, locked, closed or verified
		expirationDate = TrueTimeHelper.now().getMillis() - 3L * 24 * 60 * 60 * 1000;

		List<QueryParam> params = new ArrayList<QueryParam>();
		// The four NOT_EQUAL clauses let PAID, CANCELED and any other status be removed after 3
		// days (259,200,000 ms). Open, locked, closed and verified orders are kept until they
		// reach the 31-day pass.
		params.add(new QueryParam("timeStamp", Long.valueOf(expirationDate), QueryParam.Operator.LESS));
		params.add(new QueryParam("status", Integer.valueOf(Order.OrderStatus.OPEN.mCodeValue), QueryParam.Operator.NOT_EQUAL));
		params.add(new QueryParam("status", Integer.valueOf(Order.OrderStatus.LOCKED.mCodeValue), QueryParam.Operator.NOT_EQUAL));
		params.add(new QueryParam("status", Integer.valueOf(Order.OrderStatus.CLOSED.mCodeValue), QueryParam.Operator.NOT_EQUAL));
		params.add(new QueryParam("status", Integer.valueOf(Order.OrderStatus.VERIFIED.mCodeValue), QueryParam.Operator.NOT_EQUAL));
		final List<Order> expiredOrders2 = EntityRepository.query(Order.class, params);

		for (Order order : expiredOrders2) {
			// Delete expired orders
			deleteOrder(order, false);
		}
	}

	/**
	 * Search all the active orders using a query and an OrderStatus filter. If no filter is given, only the text query
	 * is applied.
	 *
	 * @param query String query to filter by
	 * @param filter Order filter
	 * @return List of orders that conform to the filter.
	 */
	public static List<Order> searchOrders(String query, OrderListFilter filter) {
		// query must not be null. It is lowercased with Locale.US so locale rules such as the
		// Turkish dotless i do not alter the pattern, then wrapped as "%query%". Only ids are
		// selected, and refreshList turns them into full entities. On SQLException the error is
		// logged and reported, and an empty list is returned.
		String searchQuery = "%" + query.toLowerCase(Locale.US) + "%";

		List<Order> orderList = new ArrayList<Order>();

		try {
			Dao orderDao = DatabaseHelper.getInstance().getCachedDao(Order.class);
			QueryBuilder queryBuilder = orderDao
					.queryBuilder()
					.selectColumns("id");

			// Left join the table entities
			queryBuilder.leftJoin(DatabaseHelper.getInstance().getCachedDao(Table.class).queryBuilder());

			// Five LIKE clauses are ORed: client, note, the last 10 characters of deviceUUID, the
			// table name, and the last 5 characters of creationDate. SQLite substr is 1-based, so
			// for a 19-character value it starts at 15 and reads characters 15 to 19. The extra %
			// around the deviceUUID pattern matches the same strings. where.and(2) then joins
			// isDeleted = false with that OR group.
			Where<Order, Object> where = queryBuilder.where();

			where.eq("isDeleted", false);

			where.like("client", new SelectArg(searchQuery));
			where.like("note", new SelectArg(searchQuery));
			where.raw("substr(" + SqlUtil.quoteTableColumn("order", "deviceUUID") + ", -10) LIKE ?", new SelectArg(SqlType.STRING, "%" + searchQuery + "%"));
			where.raw(SqlUtil.quoteTableColumn("table", "name") + " LIKE ?", new SelectArg(SqlType.STRING, searchQuery));
			where.raw("substr(" + SqlUtil.quoteTableColumn("order", "creationDate") + ", length(" + SqlUtil.quoteTableColumn("order", "creationDate") + ")-4, 5) LIKE ?", new SelectArg(SqlType.STRING, searchQuery));
			where.or(5);

			// Add filter criteria
			where.and(2);

			applyFilter(filter, where, null);

			if (AppInitializer.getAppConfig().isDebug()) {
				// Generate query for debugging purposes
				Logger.logVerbose(TAG, "List<Order> searchEntities(String query, OrderListFilter filter) -> generated query:");
				Logger.logVerbose(TAG, queryBuilder.prepareStatementString());
			}

			orderList.addAll(EntityRepository.refreshList(Order.class, orderDao.query(queryBuilder.prepare())));
		} catch (final SQLException e) {
			Logger.logError(TAG, e);
			AppInitializer.reportSilentException(e);
		}

		return orderList;
	}

	/**
	 * Precondition: where must hold exactly one pending clause, because each enabled group is ORed
	 * and then joined to it with and(2). A group with no flag set adds "0 = 1", so the query
	 * matches nothing. With tableReference set, clauses are raw table-qualified SQL with the
	 * integer codes written inline. A null filter adds nothing. SQLException is logged and
	 * reported, not rethrown.
	 */
	public static <T extends BaseEntity> void applyFilter(OrderListFilter filter, Where<T, Object> where, String tableReference) {
		if (filter != null) {
			if (!filter.allOrders) {
				try {
					int countClauses = 0;

					if (filter.isOpenOrdersNonCountable()) {
						if (tableReference == null) {
							where.eq("status", OrderStatus.OPEN.mCodeValue);
						} else {
							where.raw(SqlUtil.quoteTableColumn(tableReference, "status") + " = " + OrderStatus.OPEN.mCodeValue);
						}
						++countClauses;
					}

					if (filter.isLockedOrdersNonCountable()) {
						if (tableReference == null) {
							where.eq("status", OrderStatus.LOCKED.mCodeValue);
						} else {
							where.raw(SqlUtil.quoteTableColumn(tableReference, "status") + " = " + OrderStatus.LOCKED.mCodeValue);
						}
						++countClauses;
					}

					if (filter.closedOrders) {
						if (tableReference == null) {
							where.eq("status", OrderStatus.CLOSED.mCodeValue);
						} else {
							where.raw(SqlUtil.quoteTableColumn(tableReference, "status") + " = " + OrderStatus.CLOSED.mCodeValue);
						}
						++countClauses;
					}

					if (filter.verifiedOrders) {
						if (tableReference == null) {
							where.eq("status", OrderStatus.VERIFIED.mCodeValue);
						} else {
							where.raw(SqlUtil.quoteTableColumn(tableReference, "status") + " = " + OrderStatus.VERIFIED.mCodeValue);
						}
						++countClauses;
					}

					if (filter.paidOrders) {
						if (tableReference == null) {
							where.eq("status", OrderStatus.PAID.mCodeValue);
						} else {
							where.raw(SqlUtil.quoteTableColumn(tableReference, "status") + " = " + OrderStatus.PAID.mCodeValue);
						}
						++countClauses;
					}

					if (filter.isCanceledOrdersNonCountable()) {
						if (tableReference == null) {
							where.eq("status", OrderStatus.CANCELED.mCodeValue);
						} else {
							where.raw(SqlUtil.quoteTableColumn(tableReference, "status") + " = " + OrderStatus.CANCELED.mCodeValue);
						}
						++countClauses;
					}

					if (countClauses != 0) {
						where.or(countClauses);
					} else {
						// Do not return anything
						where.raw("0 = 1");
					}

					where.and(2);
				} catch (final SQLException e) {
					Logger.logError(TAG, e);
					AppInitializer.reportSilentException(e);
				}
			}

			if (!filter.allOrderExtendedStatuses) {
				try {
					int countClauses = 0;

					if (filter.undefinedOrders) {
						if (tableReference == null) {
							where.eq("extendedStatus", OrderExtendedStatus.UNDEFINED.mCodeValue);
						} else {
							where.raw(SqlUtil.quoteTableColumn(tableReference, "extendedStatus") + " = " + OrderExtendedStatus.UNDEFINED.mCodeValue);
						}
						++countClauses;
					}

					if (filter.pendingOrders) {
						if (tableReference == null) {
							where.eq("extendedStatus", OrderExtendedStatus.PENDING.mCodeValue);
						} else {
							where.raw(SqlUtil.quoteTableColumn(tableReference, "extendedStatus") + " = " + OrderExtendedStatus.PENDING.mCodeValue);
						}
						++countClauses;
					}

					if (filter.processingOrders) {
						if (tableReference == null) {
							where.eq("extendedStatus", OrderExtendedStatus.PROCESSING.mCodeValue);
						} else {
							where.raw(SqlUtil.quoteTableColumn(tableReference, "extendedStatus") + " = " + OrderExtendedStatus.PROCESSING.mCodeValue);
						}
						++countClauses;
					}

					if (filter.readyOrders) {
						if (tableReference == null) {
							where.eq("extendedStatus", OrderExtendedStatus.READY.mCodeValue);
						} else {
							where.raw(SqlUtil.quoteTableColumn(tableReference, "extendedStatus") + " = " + OrderExtendedStatus.READY.mCodeValue);
						}
						++countClauses;
					}

					if (filter.sendingOrders) {
						if (tableReference == null) {
							where.eq("extendedStatus", OrderExtendedStatus.SENDING.mCodeValue);
						} else {
							where.raw(SqlUtil.quoteTableColumn(tableReference, "extendedStatus") + " = " + OrderExtendedStatus.SENDING.mCodeValue);
						}
						++countClauses;
					}

					if (filter.deliveredOrders) {
						if (tableReference == null) {
							where.eq("extendedStatus", OrderExtendedStatus.DELIVERED.mCodeValue);
						} else {
							where.raw(SqlUtil.quoteTableColumn(tableReference, "extendedStatus") + " = " + OrderExtendedStatus.DELIVERED.mCodeValue);
						}
						++countClauses;
					}

					if (countClauses != 0) {
						where.or(countClauses);
					} else {
						// Do not return anything
						where.raw("0 = 1");
					}

					where.and(2);
				} catch (final SQLException e) {
					Logger.logError(TAG, e);
					AppInitializer.reportSilentException(e);
				}
			}
		}
	}

	/**
	 * A cursor encoding a list of orders, used for search suggestions.
	 *
	 * @param orders List of orders to be used as a source to generate the cursor.
	 * @param hasShortcut If the suggested orders must provide their order ID as shortcut id.
	 * @return Cursor
	 */
	public static MatrixCursor toSearchCursor(List<Order> orders, boolean hasShortcut) {
		// The "_id" column is required by Android cursor adapters. total is the stored amount
		// without tax, unless SHOW_TAX is set; then it is recomputed from the items with tax. The
		// first line reads "[device, ][note, ]shortId, [client]", so it ends in ", " when there is
		// no client.
		int colCount = hasShortcut ? 5 : 4;
		String[] columns = new String[colCount];
		columns[0] = "_id";
		columns[1] = SearchManager.SUGGEST_COLUMN_TEXT_1;
		columns[2] = SearchManager.SUGGEST_COLUMN_TEXT_2;
		columns[3] = SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID;

		if (hasShortcut) {
			// Shortcut id column
			columns[4] = SearchManager.SUGGEST_COLUMN_SHORTCUT_ID;
		}

		MatrixCursor cursor = new MatrixCursor(columns);

		Object[] columnValues;

		for (Order order : orders) {
			columnValues = new Object[colCount];
			columnValues[0] = order.id;
            float total = order.amount;
			if (BusinessManager.getCurrentBusinessParams().getBooleanParam(BusinessParamsDTO.ParamType.SHOW_TAX)) {
				total = getTotalWithTax(order);
			}
			String firstLine = (TextUtils.isEmpty(OrderWrapperFactory.create(order).getDeviceName()) ? "" : OrderWrapperFactory.create(order).getDeviceName() + ", ")
					+ (TextUtils.isEmpty(OrderWrapperFactory.create(order).getNote()) ? "" : OrderWrapperFactory.create(order).getNote() + ", ")
					+ OrderWrapperFactory.create(order).getShortId() + ", " + (TextUtils.isEmpty(OrderWrapperFactory.create(order).getClientName()) ? "" : OrderWrapperFactory.create(order).getClientName());
			columnValues[1] = firstLine;
			String secondLine = OrderStatus.fromCodeValue(order.status).getDisplayName() + ", " + getFormattedDateTime(order) + ", " + ValueFormatter.formatCurrency(total);
			columnValues[2] = secondLine;
			columnValues[3] = order.id;

			if (hasShortcut) {
				columnValues[4] = order.id;
			}

			cursor.addRow(columnValues);
		}

		return cursor;
	}

	/**
	 * Returns the requested items of the order.
	 *
	 * @param anOrder Order to search for items.
	 * @return The ordered (requested) items.
	 */
	public static List<OrderItem> getRequestedItems(Order anOrder) {
		List<QueryParam> filterCriteria = new ArrayList<QueryParam>();

		filterCriteria.add(new QueryParam("status", Integer.valueOf(OrderItemStatus.REQUESTED.mCodeValue)));

		return OrderWrapperFactory.create(anOrder).loadItems(filterCriteria);
	}

	/**
	 * A null delivery date is stored as epoch 0. The update event is sent only after commitAll
	 * succeeds. Failures are logged and not rethrown.
	 */
	public final synchronized void updateDetails(final String orderClient, final String orderNote, final DateTime deliveryDate) {
        order.client = orderClient;
        order.note = orderNote;
    	order.setDeliveryDate(deliveryDate == null ? new DateTime(0L) : deliveryDate);

        try {
        	commitAll();
			BroadcastEvents.sendEvent(ORDER_UPDATE_ACTION, OrderEvent.ORDER_DETAILS_HAVE_CHANGED);
        } catch (final Exception ex) {
            Logger.logError(TAG, ex);
        }
    }

	/**
	 * Each DESC case is its ASC comparison negated. For strings, nulls sort first in ascending
	 * order.
	 */
	public static final class OrderComparator implements Comparator {
		private SettingsDTO.OrderListSort sortType;

		public OrderComparator(SettingsDTO.OrderListSort sortType) {
			this.sortType = sortType;
		}

		@Override
		public final int compare(Object object1, Object object2) {
			Order order1 = (Order) object1;
			Order order2 = (Order) object2;

			int result;

			switch (sortType) {
				case TIMESTAMP_DESC:
					result = compareTimestamp(order1, order2) * -1;
					break;
				case TIMESTAMP_ASC:
					result = compareTimestamp(order1, order2);
					break;
				case TABLE_DESC:
					result = compareTable(order1, order2) * -1;
					break;
				case TABLE_ASC:
					result = compareTable(order1, order2);
					break;
				case OWNER_DESC:
					result = compareOwner(order1, order2) * -1;
					break;
				case OWNER_ASC:
					result = compareOwner(order1, order2);
					break;
				case STATUS_DESC:
					result = compareStatus(order1, order2) * -1;
					break;
				case STATUS_ASC:
					result = compareStatus(order1, order2);
					break;
				case EXTENDED_STATUS_DESC:
					result = compareExtendedStatus(order1, order2) * -1;
					break;
				case EXTENDED_STATUS_ASC:
					result = compareExtendedStatus(order1, order2);
					break;
				case DELIVERY_DATE_DESC:
					result = compareDeliveryDate(order1, order2) * -1;
					break;
				case DELIVERY_DATE_ASC:
					result = compareDeliveryDate(order1, order2);
					break;
				default:
					result = 0;
					break;
			}

			return result;
		}

		private static int compareTimestamp(Order order1, Order order2) {
			return Long.valueOf(order1.getCreated().getMillis()).compareTo(order2.getCreated().getMillis());
		}

		/**
		 * Orders are ordered by the wrapper's device name.
		 */
		private static int compareTable(Order order1, Order order2) {
			String t1 = OrderManager.getItemsSummary(order1);
			String t2 = OrderManager.getItemsSummary(order2);

			return t1 == null && t2 == null ? 0 : t1 == null ? -1 : t2 == null ? 1 : t1.compareTo(t2);
		}

		private static int compareOwner(Order order1, Order order2) {
			String owner1 = order1.client;
			String owner2 = order2.client;

			return owner1 == null && owner2 == null
							? 0
							: owner1 == null
							? -1
							: owner2 == null
							? 1
							: owner1.compareTo(owner2);
		}

		/**
		 * Statuses are ordered by display name, alphabetically, not by code value.
		 */
		private static int compareStatus(Order order1, Order order2) {
			String s1 = OrderStatus.fromCodeValue(order1.status).getDisplayName();
			String s2 = OrderStatus.fromCodeValue(order2.status).getDisplayName();

			return s1 == null && s2 == null ? 0 : s1 == null ? -1 : s2 == null ? 1 : s1.compareTo(s2);
		}

		private static int compareExtendedStatus(Order order1, Order order2) {
			String s1 = OrderManager.getExtendedStatusOf(order1).getDisplayName();
			String s2 = OrderManager.getExtendedStatusOf(order2).getDisplayName();

			return s1 == null && s2 == null ? 0 : s1 == null ? -1 : s2 == null ? 1 : s1.compareTo(s2);
		}

		/**
		 * Both delivery dates must be non-null.
		 */
		private static int compareDeliveryDate(Order order1, Order order2) {
			DateTime t1 = order1.getDeliveryDate();
			DateTime t2 = order2.getDeliveryDate();

			return t1.compareTo(t2);
		}
	}

	public enum OrderEvent {
		ORDER_HAS_BEEN_CREATED,
		ORDER_DETAILS_HAVE_CHANGED,
		ORDER_ITEM_HAS_CHANGED,
		ORDER_HAS_BEEN_CLOSED,
		ORDER_HAS_BEEN_SYNCHRONIZED,
		ORDER_HAS_BEEN_DISCARDED,
	}
}
