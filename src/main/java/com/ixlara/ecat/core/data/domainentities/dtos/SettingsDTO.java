/*
 * Holds one user's app settings as a mutable object: public fields get their defaults from field
 * initializers and from the constructor, and nested enums map each list option to a string
 * resource title. Nested filter classes turn boolean flags into arrays of order or order item
 * status codes. Each OrderItemListFilter carries an OrderListFilter, and the constructor builds
 * the monitor, guest and grouped filters by overriding flags that the filter constructors first
 * set. A separate Integer-keyed map, created lazily by getSettings, holds further options keyed by
 * SettingType.value and fills in defaults for missing keys. The last two methods check and restore
 * the sync interval.
 */
package com.ixlara.ecat.core.data.domainentities.dtos;

import com.ixlara.ecat.core.data.domainentities.Order;
import com.ixlara.ecat.core.data.domainentities.OrderItem;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import unnamed.AppInitializer;
import unnamed.R;
import unnamed.Titled;

public class SettingsDTO {
	
	/**
	 * Fallback for syncInterval, applied by the constructor and by resetSyncIntervalIfInvalid
	 * whenever the stored interval is not positive.
	 */
	public static final long DEFAULT_SYNC_INTERVAL = 20000L;

	/**
	 * Each constant's value is the key under which getSettings stores that option. The values jump
	 * from 13 to 21, so the map must be keyed by value and not by ordinal. The PLAY_SLIDES
	 * constants get no default in getSettings, so their entries may be absent.
	 */
	public enum SettingType {
		LOCATION_FOR_GUEST_ORDERS_GUID(1),
		INHERIT_BEHAVIOUR_FROM_CURRENT_BUSINESS(2),
		SHOW_PRICES(3),
		ALLOW_TAKING_ORDERS_BY_GUESTS(4),
		ALLOW_ENTERING_GUEST_IDENTIFIER(5),		
		ALLOW_ENTERING_DELIVERY_DATE(6),
		SHOW_ORDER_PREVIEW_WHEN_PRINTING(7),
		SERVER_BASE_URI(8),
		LOCK_APP_FOR_SCREEN_INACTIVITY_MIN_SECONDS(9),
		DEBUG_MODE(10),
		IMMERSIVE_MODE(11),
		AUTOSTART_AT_BOOT_TIME(12),
		ALWAYS_IN_THE_FOREGROUND(13),	
		PLAY_SLIDES_PARAMS_CONFIG_01(21),
		PLAY_SLIDES_PARAMS_CONFIG_02(22),
		PLAY_SLIDES_PARAMS_CONFIG_03(23);

		/**
		 * Map key used by getSettings; keep each value unique, or two options would overwrite each
		 * other in the map.
		 */
		public final int value;

		private SettingType(int value) {
			this.value = value;
		}
	};

	/**
	 * Stays null until the first getSettings call. Values are of mixed types (Boolean, Integer,
	 * the configured server URI, or null), so readers must cast to the type stored for each key.
	 */
	private Map<Integer, Object> settings;
	
	
	/**
	 * TAKE_DEFAULT_FROM_BUSINESS is the default for the main catalog browser; the select and
	 * designer browsers default to LIST_VIEW instead.
	 */
	public enum CatalogBrowserViewTypeEnum {
		LIST_VIEW,
		GRID_VIEW_SMALL_ICONS,
		GRID_VIEW_MEDIUM_ICONS,
		GRID_VIEW_BIG_ICONS,
		GRID_VIEW_BIGGER_ICONS,
		TAKE_DEFAULT_FROM_BUSINESS;
	}
	
	
	public enum OrderLocationViewTypeEnum {
		LIST_VIEW,
		GRID_VIEW;
	}
	
	
	public enum OrderListViewType implements Titled {
		PLAIN_LIST,
		GROUPED_BY_STATUS,
		GROUPED_BY_STATUS_AND_ORDER_LOCATION;

		/**
		 * Returns -1 only if a constant has no case below; every current constant has one, so add
		 * a case whenever a constant is added.
		 */
		@Override
		public int getTitleResId() {
			int titleResId = -1;
			switch (this) {
				case PLAIN_LIST: titleResId = R.string.plain_list; break;
				case GROUPED_BY_STATUS: titleResId = R.string.list_grouped_by_status; break;
				case GROUPED_BY_STATUS_AND_ORDER_LOCATION: titleResId = R.string.list_grouped_by_status_and_location; break;
			}
			return titleResId;
		}		
	}
	
	
	public enum OrderLocationListFilter implements Titled {
		ALL,
		TAKEN_WAITING,
		TAKEN_SERVED,
		AVAILABLE,
		UNAVAILABLE,
		TAKEN;
		
		@Override
		public int getTitleResId() {
			int titleResId = -1;
			switch (this) {
				case ALL: titleResId = R.string.order_location_list_all_title; break;
				case TAKEN: titleResId = R.string.order_location_list_taken_served_title; break;
				case TAKEN_WAITING: titleResId = R.string.order_location_list_taken_waiting_title; break;
				case TAKEN_SERVED: titleResId = R.string.order_location_list_taken_served_title; break;
				case AVAILABLE: titleResId = R.string.order_location_list_available_title; break;
				case UNAVAILABLE: titleResId = R.string.order_location_list_unavailable_title; break;
			}
			return titleResId;
		}
		
		/**
		 * Resolves the resource through the application held by AppInitializer, so it can only be
		 * called after that application is set.
		 */
		public String getTitle() {
			return AppInitializer.getApplication().getString(getTitleResId());				
		}

	}
	
	
	public enum OrderListSort implements Titled {
		TIMESTAMP_ASC, TIMESTAMP_DESC, 
		TABLE_ASC, TABLE_DESC, 
		OWNER_ASC, OWNER_DESC, 
		STATUS_ASC, STATUS_DESC,
		EXTENDED_STATUS_ASC, EXTENDED_STATUS_DESC,
		DELIVERY_DATE_ASC, DELIVERY_DATE_DESC;

		@Override
		public int getTitleResId() {
			int titleResId = -1;
			switch (this) {
				case TIMESTAMP_ASC: titleResId = R.string.sorted_by_timestamp_asc_title; break;
				case TIMESTAMP_DESC: titleResId = R.string.sorted_by_timestamp_desc_title; break;
				case TABLE_ASC: titleResId = R.string.sorted_by_order_location_asc_title; break;
				case TABLE_DESC: titleResId = R.string.sorted_by_order_location_desc_title; break;
				case OWNER_ASC: titleResId = R.string.sorted_by_owner_asc_title; break;
				case OWNER_DESC: titleResId = R.string.sorted_by_owner_desc_title; break;
				case STATUS_ASC: titleResId = R.string.sorted_by_status_asc_title; break;
				case STATUS_DESC: titleResId = R.string.sorted_by_status_desc_title; break;
				case EXTENDED_STATUS_ASC: titleResId = R.string.sorted_by_extended_status_asc_title; break;
				case EXTENDED_STATUS_DESC: titleResId = R.string.sorted_by_extended_status_desc_title; break;
				case DELIVERY_DATE_ASC: titleResId = R.string.sorted_by_delivery_date_asc_title; break;
				case DELIVERY_DATE_DESC: titleResId = R.string.sorted_by_delivery_date_desc_title; break;
			}
			return titleResId;
		}
		
		public String getTitle() {
			return AppInitializer.getApplication().getString(getTitleResId());				
		}
		
	}
	
	
	/**
	 * Holds two groups of flags. The order status flags (open through canceled) feed
	 * getStatusCodes, with allOrders overriding them. The extended status flags (pending through
	 * undefined) are only stored here and are not read by this class.
	 */
	public static class OrderListFilter implements Serializable {

		public boolean useNonCountableStatuses;
		public boolean allOrders;	
		public boolean openOrders;
		public boolean lockedOrders;
		public boolean closedOrders;
		public boolean verifiedOrders;
		public boolean paidOrders;
		public boolean canceledOrders;	
		public boolean allOrderExtendedStatuses;
		public boolean pendingOrders;
		public boolean processingOrders;
		public boolean readyOrders;
		public boolean sendingOrders;
		public boolean deliveredOrders;
		public boolean undefinedOrders;
		
		/**
		 * Open, locked and canceled are the statuses gated by useNonCountableStatuses, so they
		 * start on only when that flag is true; every other flag starts on.
		 */
		public OrderListFilter(boolean useNonCountableStatuses) {
			this.useNonCountableStatuses = useNonCountableStatuses;
			allOrders = true;				
			openOrders = this.useNonCountableStatuses;
			lockedOrders = this.useNonCountableStatuses;
			closedOrders = true;
			verifiedOrders = true;
			paidOrders = true;
			canceledOrders = this.useNonCountableStatuses;				
			allOrderExtendedStatuses = true;
			pendingOrders = true;
			processingOrders = true;
			readyOrders = true;
			sendingOrders = true;
			deliveredOrders = true;
			undefinedOrders = true;				
		}
		
		/**
		 * The no-argument form includes the open, locked and canceled statuses.
		 */
		public OrderListFilter() {
			this(true);
		}
		
		/**
		 * Adds codes in a fixed order: OPEN, LOCKED, CLOSED, VERIFIED, PAID, CANCELED. Open,
		 * locked and canceled are added only when useNonCountableStatuses is true, even if
		 * allOrders is set. For example, new OrderListFilter(false) with allOrders true yields the
		 * CLOSED, VERIFIED and PAID codes. Setting allOrders false and only paidOrders true yields
		 * just PAID. If every flag is off, the array is empty.
		 */
		public Object[] getStatusCodes() {
			ArrayList<Object> statusCodes = new ArrayList<Object>();
			if ((allOrders || isOpenOrdersNonCountable()) && useNonCountableStatuses)
				statusCodes.add(Order.OrderStatus.OPEN.mCodeValue);
			if ((allOrders || isLockedOrdersNonCountable()) && useNonCountableStatuses)
				statusCodes.add(Order.OrderStatus.LOCKED.mCodeValue);
			if (allOrders || closedOrders)
				statusCodes.add(Order.OrderStatus.CLOSED.mCodeValue);
			if (allOrders || verifiedOrders)
				statusCodes.add(Order.OrderStatus.VERIFIED.mCodeValue);
			if (allOrders || paidOrders)				
				statusCodes.add(Order.OrderStatus.PAID.mCodeValue);		
			if ((allOrders || isCanceledOrdersNonCountable()) && useNonCountableStatuses)
				statusCodes.add(Order.OrderStatus.CANCELED.mCodeValue);				
			return statusCodes.toArray();
		}
		
		/**
		 * True only when the open flag is set and the filter includes open, locked and canceled
		 * statuses; the next two helpers follow the same rule.
		 */
		public boolean isOpenOrdersNonCountable() {
			return openOrders && useNonCountableStatuses;
		}
	
		public boolean isLockedOrdersNonCountable() {
			return lockedOrders && useNonCountableStatuses;
		}
		
		public boolean isCanceledOrdersNonCountable() {
			return canceledOrders && useNonCountableStatuses;
		}
		
	}	
	
	
	public enum OrderItemListSort implements Titled {
		TIMESTAMP_ASC, TIMESTAMP_DESC, 		
		NAME_ASC, NAME_DESC, 
		STATUS_ASC, STATUS_DESC,
		TAGS_ASC, TAGS_DESC,
		NOTE_ASC, NOTE_DESC; 

		@Override
		public int getTitleResId() {
			int titleResId = -1;
			switch (this) {
				case TIMESTAMP_ASC: titleResId = R.string.sorted_by_timestamp_asc_title; break;
				case TIMESTAMP_DESC: titleResId = R.string.sorted_by_timestamp_desc_title; break;
				case NAME_ASC: titleResId = R.string.sorted_by_name_asc_title; break;
				case NAME_DESC: titleResId = R.string.sorted_by_name_desc_title; break;
				case STATUS_ASC: titleResId = R.string.sorted_by_status_asc_title; break;
				case STATUS_DESC: titleResId = R.string.sorted_by_status_desc_title; break;
				case TAGS_ASC: titleResId = R.string.sorted_by_tags_asc_title; break;
				case TAGS_DESC: titleResId = R.string.sorted_by_tags_desc_title; break;
				case NOTE_ASC: titleResId = R.string.sorted_by_note_asc_title; break;
				case NOTE_DESC: titleResId = R.string.sorted_by_note_desc_title; break;
			}
			return titleResId;
		}
		
		public String getTitle() {
			return AppInitializer.getApplication().getString(getTitleResId());				
		}
		
	}
	
	
	/**
	 * getStatusCodes reads only the item flags below; the nested orderListFilter is held for
	 * callers and is not consulted here. Canceled items start off, but allOrderItems starting true
	 * still makes getStatusCodes include them.
	 */
	public static class OrderItemListFilter implements Serializable {
		
		public OrderListFilter orderListFilter;		
	
		public boolean useNonCountableStatuses;
		public boolean allOrderItems;
		public boolean openOrderItems;			
		public boolean requestedOrderItems;
		public boolean preparingOrderItems;
		public boolean preparedOrderItems;
		public boolean sendingOrderItems;
		public boolean deliveredOrderItems;			
		public boolean canceledOrderItems;	
		
		/**
		 * The order filter is stored as passed, not copied, so changes made to it through either
		 * holder are seen by both.
		 */
		public OrderItemListFilter(OrderListFilter orderListFilter, boolean useNonCountableStatuses) {
			this.orderListFilter = orderListFilter;
			this.useNonCountableStatuses = useNonCountableStatuses;
			allOrderItems = true;
			openOrderItems = true;			
			requestedOrderItems = true;
			preparingOrderItems = true;
			preparedOrderItems = true;
			sendingOrderItems = true;
			deliveredOrderItems = true;			
			canceledOrderItems = false;	
		}
		
		public OrderItemListFilter(OrderListFilter orderListFilter) {
			this(orderListFilter, true);
		}
		
		/**
		 * Codes come out in the order OPEN, REQUESTED, PROCESSING, READY, SENDING, DELIVERED,
		 * CANCELED. preparingOrderItems adds PROCESSING and preparedOrderItems adds READY. With
		 * the default constructor, allOrderItems is true, so all seven codes are returned. With
		 * useNonCountableStatuses false, OPEN and CANCELED never appear.
		 */
		public Object[] getStatusCodes() {
			ArrayList<Object> statusCodes = new ArrayList<Object>();				
			if ((allOrderItems || isOpenOrderItemsNonCountable()) && useNonCountableStatuses)
				statusCodes.add(OrderItem.OrderItemStatus.OPEN.mCodeValue);
			if (allOrderItems || requestedOrderItems)				
				statusCodes.add(OrderItem.OrderItemStatus.REQUESTED.mCodeValue);
			if (allOrderItems || preparingOrderItems)				
				statusCodes.add(OrderItem.OrderItemStatus.PROCESSING.mCodeValue);
			if (allOrderItems || preparedOrderItems)				
				statusCodes.add(OrderItem.OrderItemStatus.READY.mCodeValue);
			if (allOrderItems || sendingOrderItems)
				statusCodes.add(OrderItem.OrderItemStatus.SENDING.mCodeValue);
			if (allOrderItems || deliveredOrderItems)
				statusCodes.add(OrderItem.OrderItemStatus.DELIVERED.mCodeValue);
			if ((allOrderItems || isCanceledOrderItemsNonCountable()) && useNonCountableStatuses)
				statusCodes.add(OrderItem.OrderItemStatus.CANCELED.mCodeValue);
			return statusCodes.toArray();
		}
		
		/**
		 * Both helpers require useNonCountableStatuses, which mirrors the gating that
		 * getStatusCodes applies to OPEN and CANCELED.
		 */
		public boolean isOpenOrderItemsNonCountable() {
			return openOrderItems && useNonCountableStatuses;
		}		
	
		public boolean isCanceledOrderItemsNonCountable() {
			return canceledOrderItems && useNonCountableStatuses;
		}
		
	}	
	
	
	/**
	 * Pairs the default item flags with an order filter limited to open and closed orders.
	 */
	public static class OrderItemListFilterForOrderItems extends OrderItemListFilter {
		
		/**
		 * Static because it runs inside the super(...) argument, before the instance exists. The
		 * base filter includes open, locked and canceled statuses, so its getStatusCodes returns
		 * the OPEN and CLOSED codes; its extended status flags stay at their constructor value of
		 * true.
		 */
		private static OrderListFilter createFilter() {
			OrderListFilter orderListFilter = new OrderListFilter();
			orderListFilter.allOrders = false;			
			orderListFilter.openOrders = true;
			orderListFilter.lockedOrders = false;	
			orderListFilter.closedOrders = true;
			orderListFilter.verifiedOrders = false;
			orderListFilter.paidOrders = false;
			orderListFilter.canceledOrders = false;
			return orderListFilter;
		}
		
		public OrderItemListFilterForOrderItems() {
			super(createFilter());
		}
		
	}
	
	
	public static class OrderItemListFilterForOrder extends OrderItemListFilter {
		
		/**
		 * Both assignments repeat values that the OrderListFilter constructor already sets, so the
		 * result matches a default order filter.
		 */
		private static OrderListFilter createFilter() {
			OrderListFilter orderListFilter = new OrderListFilter();
			orderListFilter.allOrders = true;
			orderListFilter.allOrderExtendedStatuses = true;
			return orderListFilter;			
		}
		
		public OrderItemListFilterForOrder() {
			super(createFilter());
		}
		
	}
	
	
	/**
	 * Unlike the other sort enums, this one offers no getTitle, so callers resolve the resource id
	 * themselves.
	 */
	public enum GroupedOrderItemListSort implements Titled {
		NAME_ASC, NAME_DESC, 
		STATUS_ASC, STATUS_DESC,
		QUANTITY_ASC, QUANTITY_DESC; 
		
		@Override
		public int getTitleResId() {
			int titleResId = -1;
			switch (this) {
				case NAME_ASC: titleResId = R.string.sorted_by_name_asc_title; break;
				case NAME_DESC: titleResId = R.string.sorted_by_name_desc_title; break;
				case STATUS_ASC: titleResId = R.string.sorted_by_status_asc_title; break;
				case STATUS_DESC: titleResId = R.string.sorted_by_status_desc_title; break;
				case QUANTITY_ASC: titleResId = R.string.sorted_by_quantity_asc_title; break;
				case QUANTITY_DESC: titleResId = R.string.sorted_by_quantity_desc_title; break;
			}
			return titleResId;
		}
		
	}	
	
	
	/**
	 * CategoryListSort and ItemListSort have the same constants and the same titles; DISABLED uses
	 * the generic disabled string.
	 */
	public enum CategoryListSort implements Titled {	
		DISABLED,
		CUSTOM_ASC,
		CUSTOM_DESC,
		NAME_ASC,
		NAME_DESC;
		
		@Override
		public int getTitleResId() {
			int titleResId = -1;
			switch (this) {
				case DISABLED: titleResId = R.string.disabled; break;
				case CUSTOM_ASC: titleResId = R.string.sorted_by_custom_ordering_asc_title; break;
				case CUSTOM_DESC: titleResId = R.string.sorted_by_custom_ordering_desc_title; break;
				case NAME_ASC: titleResId = R.string.sorted_by_name_asc_title; break;
				case NAME_DESC: titleResId = R.string.sorted_by_name_desc_title; break;				
			}
			return titleResId;
		}
	}
	
	
	public enum ItemListSort implements Titled {
		DISABLED,
		CUSTOM_ASC,
		CUSTOM_DESC,
		NAME_ASC,
		NAME_DESC;
		
		@Override
		public int getTitleResId() {
			int titleResId = -1;
			switch (this) {
				case DISABLED: titleResId = R.string.disabled; break;
				case CUSTOM_ASC: titleResId = R.string.sorted_by_custom_ordering_asc_title; break;
				case CUSTOM_DESC: titleResId = R.string.sorted_by_custom_ordering_desc_title; break;
				case NAME_ASC: titleResId = R.string.sorted_by_name_asc_title; break;
				case NAME_DESC: titleResId = R.string.sorted_by_name_desc_title; break;				
			}
			return titleResId;
		}
	}
	
	
	public boolean lowLight = false;	
	
	public String username = "";	
	
	/**
	 * vibrate and sounds read feature flags while the instance is being built, so AppInitializer
	 * must be ready before any SettingsDTO is created.
	 */
	public boolean vibrate = AppInitializer.getFeatureFlags().isVibrationEnabled();
	
	public boolean notifications = true;
	
	public boolean sounds = AppInitializer.getFeatureFlags().isSoundEnabled();

	public boolean hideOptionsIfTheyAreNotAvailable = false;

	public boolean showOrderDetailsAtCreationTime = false;

	public boolean addNewOrderItemIfItIsNotFound = true;

	public boolean alwaysShowOrderItemDetailsAtCreationTime = false;
	
	public CatalogBrowserViewTypeEnum catalogBrowserViewType = CatalogBrowserViewTypeEnum.TAKE_DEFAULT_FROM_BUSINESS;

	public CatalogBrowserViewTypeEnum catalogBrowserForSelectViewType = CatalogBrowserViewTypeEnum.LIST_VIEW;

	public CatalogBrowserViewTypeEnum catalogBrowserForDesignerViewType = CatalogBrowserViewTypeEnum.LIST_VIEW;

	public OrderListViewType orderListViewType = OrderListViewType.GROUPED_BY_STATUS;
	
	public OrderLocationViewTypeEnum orderLocationViewType = OrderLocationViewTypeEnum.LIST_VIEW;

	public OrderLocationListFilter tableListFilter = OrderLocationListFilter.ALL;
	
	/**
	 * Each filter field gets its own instance, so changing one list's filter never changes
	 * another's.
	 */
	public OrderListFilter orderListFilter = new OrderListFilter();

	public OrderListSort orderListSort = OrderListSort.TIMESTAMP_DESC;

	public OrderItemListFilterForOrderItems orderItemListFilter = new OrderItemListFilterForOrderItems(); 
	
	public OrderItemListSort orderItemListSort = OrderItemListSort.TIMESTAMP_ASC; 
	
	public OrderItemListFilterForOrder orderItemListFilterForOrder = new OrderItemListFilterForOrder(); 
	
	public OrderItemListSort orderItemListSortForOrder = OrderItemListSort.TIMESTAMP_ASC; 	
	
	public OrderListFilter orderListMonitorFilter = new OrderListFilter(); 

	public OrderListSort orderListMonitorSort;
	
	public OrderListFilter orderListGuestFilter;
	
	public OrderListSort orderListGuestSort;
	
	/**
	 * Field initializers have already run, so orderListMonitorFilter exists and is adjusted here.
	 * Fields declared below the constructor have no initializers and get their values only from
	 * this body.
	 */
	public SettingsDTO() {
		// lockedOrders keeps its constructor value of true, so this filter's getStatusCodes
		// returns the LOCKED, CLOSED, VERIFIED and PAID codes.
		orderListMonitorFilter.allOrders = false;			
		orderListMonitorFilter.openOrders = false;
		orderListMonitorFilter.closedOrders = true;
		orderListMonitorFilter.verifiedOrders = true;
		orderListMonitorFilter.paidOrders = true;
		orderListMonitorFilter.canceledOrders = false;	
		orderListMonitorFilter.allOrderExtendedStatuses = false;
		orderListMonitorFilter.pendingOrders = false;
		orderListMonitorFilter.processingOrders = true;
		orderListMonitorFilter.readyOrders = true;
		orderListMonitorFilter.sendingOrders = true;
		orderListMonitorFilter.deliveredOrders = false;
		orderListMonitorFilter.undefinedOrders = false;
		
		orderListMonitorSort = OrderListSort.TIMESTAMP_DESC;
		
		// Has the same status codes as the monitor filter; it differs in the extended flags, where
		// pending and delivered are also on.
		orderListGuestFilter = new OrderListFilter();
		orderListGuestFilter.allOrders = false;			
		orderListGuestFilter.openOrders = false;
		orderListGuestFilter.closedOrders = true;
		orderListGuestFilter.verifiedOrders = true;
		orderListGuestFilter.paidOrders = true;
		orderListGuestFilter.canceledOrders = false;	
		orderListGuestFilter.allOrderExtendedStatuses = false;
		orderListGuestFilter.pendingOrders = true;
		orderListGuestFilter.processingOrders = true;
		orderListGuestFilter.readyOrders = true;
		orderListGuestFilter.sendingOrders = true;
		orderListGuestFilter.deliveredOrders = true;
		orderListGuestFilter.undefinedOrders = false;		
		
		orderListGuestSort = OrderListSort.TIMESTAMP_DESC;

		// Built with false, so getStatusCodes never adds OPEN, LOCKED or CANCELED and returns the
		// CLOSED, VERIFIED and PAID codes.
		OrderListFilter groupedOrderListFilter = new OrderListFilter(false);
		groupedOrderListFilter.allOrders = false;
		groupedOrderListFilter.openOrders = false;
		groupedOrderListFilter.closedOrders = true;
		groupedOrderListFilter.verifiedOrders = true;
		groupedOrderListFilter.paidOrders = true;
		groupedOrderListFilter.canceledOrders = false;
		groupedOrderListFilter.allOrderExtendedStatuses = false;
		groupedOrderListFilter.pendingOrders = true;
		groupedOrderListFilter.processingOrders = true;
		groupedOrderListFilter.readyOrders = true;
		groupedOrderListFilter.sendingOrders = true;
		groupedOrderListFilter.deliveredOrders = true;
		groupedOrderListFilter.undefinedOrders = false;

		// Also built with false, so it yields REQUESTED, PROCESSING, READY, SENDING and DELIVERED
		// codes. Its nested order filter is the grouped filter built just above.
		groupedOrderItemListFilter = new OrderItemListFilter(groupedOrderListFilter, false);
		groupedOrderItemListFilter.allOrderItems = false;
		groupedOrderItemListFilter.openOrderItems = false;
		groupedOrderItemListFilter.requestedOrderItems = true;
		groupedOrderItemListFilter.preparingOrderItems = true;
		groupedOrderItemListFilter.preparedOrderItems = true;
		groupedOrderItemListFilter.sendingOrderItems = true;
		groupedOrderItemListFilter.deliveredOrderItems = true;
		groupedOrderItemListFilter.canceledOrderItems = false;
		
		groupedOrderItemListSort = GroupedOrderItemListSort.NAME_ASC;
		
		// Starts at the default; it can later become invalid only through direct assignment to the
		// public field.
		syncInterval = DEFAULT_SYNC_INTERVAL;
		
		showInformationDialogs = false;
		
		// Counters start at zero; nothing in this class increments them.
		lastAppVersionCode = 0;
		
		launchCount = 0;
		
		licenseExpirationMsgShownDays = 0;
		
		showTipCalculatorPanel = true;
		
		includeTaxOnTip = true;
		
		roundTipMode = 1;
		
		tipPercentage = 10;
	}

	/**
	 * Assigned only in the constructor, which is why it has no initializer here.
	 */
	public OrderItemListFilter groupedOrderItemListFilter;
	
	public GroupedOrderItemListSort groupedOrderItemListSort;
	
	/**
	 * Must be positive; isSyncIntervalValid treats zero and negative values as invalid.
	 */
	public long syncInterval;
	
	
	public boolean showInformationDialogs;
	
	public int lastAppVersionCode;
	
	public int launchCount;
	
	public long licenseExpirationMsgShownDays;

	// Lazily creates the settings map and fills in defaults for any missing entries
	public Map<Integer, Object> getSettings() {
		// The first six keys are seeded only when the map is created. The keys checked below are
		// tested on every call, so storing null under any of them is undone on the next call.
		// LOCATION_FOR_GUEST_ORDERS_GUID is seeded with null and is never refilled.
		if (settings == null) {
			settings = new HashMap<Integer, Object>();
			settings.put(SettingType.LOCATION_FOR_GUEST_ORDERS_GUID.value, null);
			settings.put(SettingType.INHERIT_BEHAVIOUR_FROM_CURRENT_BUSINESS.value, true);
			settings.put(SettingType.SHOW_PRICES.value, true);
			settings.put(SettingType.ALLOW_TAKING_ORDERS_BY_GUESTS.value, true);
			settings.put(SettingType.ALLOW_ENTERING_GUEST_IDENTIFIER.value, true);
			settings.put(SettingType.ALLOW_ENTERING_DELIVERY_DATE.value, true);
		}
		if (settings.get(SettingType.SHOW_ORDER_PREVIEW_WHEN_PRINTING.value) == null)
			settings.put(SettingType.SHOW_ORDER_PREVIEW_WHEN_PRINTING.value, true);
		if (settings.get(SettingType.SERVER_BASE_URI.value) == null)
			settings.put(SettingType.SERVER_BASE_URI.value, AppInitializer.getAppConfig().getServerBaseUri());

		// The default depends on the inactivity-lock feature flag at call time: 10 when it is on,
		// -1 when it is off.
		if (settings.get(SettingType.LOCK_APP_FOR_SCREEN_INACTIVITY_MIN_SECONDS.value) == null) {
			int defaultValue;
			if (AppInitializer.getFeatureFlags().isInactivityLockEnabled())
				defaultValue = 10;
			else
				defaultValue = -1; 
			settings.put(SettingType.LOCK_APP_FOR_SCREEN_INACTIVITY_MIN_SECONDS.value, defaultValue);
		}

		if (settings.get(SettingType.DEBUG_MODE.value) == null) {
			settings.put(SettingType.DEBUG_MODE.value, false);
		}	

		if (settings.get(SettingType.IMMERSIVE_MODE.value) == null) {
			settings.put(SettingType.IMMERSIVE_MODE.value, false);
		}
		
		if (settings.get(SettingType.AUTOSTART_AT_BOOT_TIME.value) == null)
			settings.put(SettingType.AUTOSTART_AT_BOOT_TIME.value, false);		

		if (settings.get(SettingType.ALWAYS_IN_THE_FOREGROUND.value) == null)
			settings.put(SettingType.ALWAYS_IN_THE_FOREGROUND.value, false);

		// Returns the live map, so a caller's put is kept and seen by later calls.
		return settings;
	}	

	/**
	 * These tip fields have no initializers; the constructor sets them.
	 */
	public boolean showTipCalculatorPanel;
	public boolean includeTaxOnTip;
	public int roundTipMode;
	public int tipPercentage;

	/**
	 * Zero counts as invalid along with negative values.
	 */
	public boolean isSyncIntervalValid() {
		return syncInterval > 0;
	}
	
	/**
	 * Leaves any positive interval untouched and replaces zero or negative values with
	 * DEFAULT_SYNC_INTERVAL.
	 */
	public void resetSyncIntervalIfInvalid() {
		if (!isSyncIntervalValid())
			syncInterval = DEFAULT_SYNC_INTERVAL;
	}
		
}
