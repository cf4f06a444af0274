/*
 * Builds the grouped order-item view: queryGroupedOrderItems runs one raw SQL query over orders,
 * order items and products, grouping rows that share product, price name and amount, modifiers,
 * note, status and quantity into GroupedOrderItem objects with a row count. Each group can later
 * be expanded back into its OrderItem rows by queryOrderItems, which changeStatus uses to move up
 * to a given number of those rows to a new status. PendingChanges entries, keyed by buildKey and
 * kept in a caller-owned Hashtable, track how many rows of each group are marked, bounded by the
 * group's count. GroupedOrderItemComparator and filterBySearch sort and filter the groups in
 * memory.
 */
package com.ixlara.ecat.managers;

import android.text.TextUtils;

import com.ixlara.ecat.core.data.domainentities.ItemModifier;
import com.ixlara.ecat.core.data.domainentities.Order;
import com.ixlara.ecat.core.data.domainentities.OrderItem;
import com.ixlara.ecat.core.data.domainentities.Product;
import com.ixlara.ecat.core.data.domainentities.dtos.SettingsDTO;
import com.ixlara.ecat.core.data.domainentities.interfaces.ISelectable;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.field.DataType;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

import unnamed.AppInitializer;
import unnamed.DatabaseHelper;
import unnamed.EntityRepository;
import unnamed.ErrorHandler;
import unnamed.OrderItemUtils;
import unnamed.OrderManager;
import unnamed.R;

public final class GroupedOrderItemListManager {
    /**
     * Queries the order items grouped by product, price, modifiers, note, status and quantity.
     */
    public static List<GroupedOrderItem> queryGroupedOrderItems(SettingsDTO.OrderItemListFilter orderItemListFilter) {
        List<GroupedOrderItem> results = new ArrayList<GroupedOrderItem>();

        //ALISES
        //o = ORDER
        //oi = ORDERITEM
        //p = PRODUCT
        String categoryFilterText = "p";
        String productFilterText = null;
        // With a null search value this yields null, so the query below adds no name or
        // description clause.
        final String categoryFilter = buildSearchClause(categoryFilterText, productFilterText);
        try {
            final Dao<OrderItem, Integer> orderItemDao = DatabaseHelper.getInstance().getCachedDao(OrderItem.class);

            // orderItemListFilter is dereferenced here, so it must be non-null; each status clause
            // is empty when its filter has no codes.
            final String orderStatusFilter = buildInClause(orderItemListFilter.orderListFilter, " AND o.status IN (%s)");
            final String orderItemStatusFilter = buildInClause(orderItemListFilter, " AND oi.status IN (%s)");

            // count(1) is the number of order-item rows in each group; the DataType array converts
            // the eight selected columns in order, which the index casts below rely on. Deleted
            // orders and deleted items are both excluded.
            GenericRawResults<Object[]> rawResults = orderItemDao.queryRaw("SELECT oi.product_id, oi.selectedPriceName, oi.selectedPriceAmount, oi.modifierArraySerialized, oi.note, oi.status, oi.quantity, count(1) FROM [order] o, [orderitem] oi, [product] p WHERE o.id = oi.order_id AND oi.product_id = p.id " + (TextUtils.isEmpty(categoryFilter) ? "" : "AND" + categoryFilter) + "AND o.isDeleted = 0 AND oi.isDeleted = 0" + orderStatusFilter + orderItemStatusFilter + " GROUP BY oi.product_id, oi.selectedPriceName, oi.selectedPriceAmount, oi.modifierArraySerialized, oi.note, oi.status, oi.quantity ORDER BY oi.product_id, oi.selectedPriceAmount, oi.status", new DataType[]{DataType.INTEGER, DataType.STRING, DataType.FLOAT, DataType.STRING, DataType.STRING, DataType.INTEGER, DataType.INTEGER, DataType.INTEGER});
            // Rows arrive ordered by product id, price amount and status, and the result list
            // keeps that order.
            for (Object[] resultArray : rawResults) {
                int productId = (Integer) resultArray[0];
                String selectedPriceName = (String) resultArray[1];
                Float selectedPriceAmount = (Float) resultArray[2];
                String modifierArraySerialized = (String) resultArray[3];
                String note = (String) resultArray[4];
                int status = (Integer) resultArray[5];
                int quantity = ((Integer) resultArray[6]);
                int count = ((Integer) resultArray[7]);
                // Each group keeps the filter it came from, so queryOrderItems can reapply the
                // same status clauses later.
                results.add(new GroupedOrderItem(orderItemListFilter, productId, selectedPriceName, selectedPriceAmount, modifierArraySerialized, note, status, quantity, count));
            }
            // Closing releases the underlying results; on an SQL or IO error the stack trace is
            // printed and the groups read so far are returned.
            rawResults.close();

        } catch (SQLException sqlException) {
            sqlException.printStackTrace();
        } catch (IOException ioException) {
            ioException.printStackTrace();
        }

        return results;
    }

    /**
     * Builds the where clause that filters the query by <code>searchValue</code>
     * @param tableAlias an alias of the table to filter
     * @param searchValue a value to search
     * @return the where clause that filters the query or null if <code>searchValue</code> is null or empty
     */
    private static String buildSearchClause(String tableAlias, String searchValue) {
        // Returns null for a null or empty searchValue; callers treat that as no clause through
        // TextUtils.isEmpty.
        String searchText = null;
        if (!TextUtils.isEmpty(searchValue)) {
            searchText = "'%" + searchValue.toLowerCase(Locale.US) + "%'";
            searchText = String.format(" (" + tableAlias + ".name LIKE ? OR " + tableAlias + ".description LIKE ?) ", searchText, searchText);
        }
        return searchText;
    }

    /**
     * Scan items for query text matches. Search for product name and product description.
     * @param items list of items to apply filter to
     * @param searchText text to search for
     * @return list of filtered items
     */
    public static List<GroupedOrderItem> filterBySearch(List<GroupedOrderItem> items, String searchText) {
        List<GroupedOrderItem> filteredItems = new ArrayList<GroupedOrderItem>();
        // Empty or null search text returns a new list holding every item, so the caller gets a
        // separate list in both branches.
        if (TextUtils.isEmpty(searchText)) {
            filteredItems.addAll(items);
        } else {
            // Both sides are lower-cased with the default locale, making the match a
            // case-insensitive substring test on name or description; a null name or description
            // never matches.
            searchText = searchText.toLowerCase();
            for (GroupedOrderItem item : items) {
                // Each item loads its product from EntityRepository, one lookup per item.
                final Product product = item.getProduct();
                if ((product.name != null && product.name.toLowerCase().contains(searchText)) || (product.description != null && product.description.toLowerCase().contains(searchText))) {
                    filteredItems.add(item);
                }
            }
        }
        return filteredItems;
    }

    /**
     * Formats the order status codes of the filter into <code>formatString</code>, or returns an empty string if there are none.
     */
    private static String buildInClause(SettingsDTO.OrderListFilter orderListFilter, String formatString) {
        String result = "";
        // Status codes 1 and 3 with format " AND o.status IN (%s)" give " AND o.status IN (1, 3)";
        // a null filter or an empty code array gives an empty string.
        if (orderListFilter != null && orderListFilter.getStatusCodes().length != 0) {
            result = String.format(formatString, TextUtils.join(", ", orderListFilter.getStatusCodes()));
        }
        return result;
    }

    /**
     * Formats the order item status codes of the filter into <code>formatString</code>, or returns an empty string if there are none.
     */
    private static String buildInClause(SettingsDTO.OrderItemListFilter orderItemListFilter, String formatString) {
        String result = "";
        // Same as the order overload, applied to the item filter's own status codes and the
        // oi.status column.
        if (orderItemListFilter != null && orderItemListFilter.getStatusCodes().length != 0) {
            result = String.format(formatString, TextUtils.join(", ", orderItemListFilter.getStatusCodes()));
        }
        return result;
    }

    /**
     *
      * @param groupedOrderItem a grouped item to query by
     * @return a list of order items that satisfy the query
     */
    static List<OrderItem> queryOrderItems(GroupedOrderItem groupedOrderItem) {
        String categoryFilterText = "p";
        // queryFilter is null from the constructor, so unless it is set later no search clause is
        // added.
        String productFilterText = groupedOrderItem.queryFilter;
        final String categoryFilter = buildSearchClause(categoryFilterText, productFilterText);
        List<OrderItem> orderItems = new ArrayList<OrderItem>();
        try {
            Dao<OrderItem, Integer> orderItemDao = DatabaseHelper.getInstance().getCachedDao(OrderItem.class);

            // Reuses the filter saved on the group so this query selects the same rows that were
            // counted into it.
            String orderStatusFilter = buildInClause(groupedOrderItem.orderItemListFilter.orderListFilter, " AND o.status IN (%s)");
            String orderItemStatusFilter = buildInClause(groupedOrderItem.orderItemListFilter, " AND oi.status IN (%s)");

            // Text values are bound as query arguments
            List<String> queryArguments = new ArrayList<String>();
            // Arguments must follow the order of the ? placeholders in the SQL: price name, then
            // modifiers, then note. Modifiers and note are added only when non-null, because their
            // null case is written as IS NULL with no placeholder.
            queryArguments.add(groupedOrderItem.selectedPriceName);
            if (groupedOrderItem.modifierArraySerialized != null)
                queryArguments.add(groupedOrderItem.modifierArraySerialized);
            if (groupedOrderItem.note != null)
                queryArguments.add(groupedOrderItem.note);

            // Note all queries ignore deleted records
            GenericRawResults<Object[]> rawResults = orderItemDao.queryRaw("SELECT oi.id FROM [order] o, [orderitem] oi, [product] p WHERE o.id = oi.order_id AND oi.product_id = p.id" + orderStatusFilter + orderItemStatusFilter + " AND oi.product_id = " + groupedOrderItem.itemId + " AND oi.selectedPriceName = ? AND ROUND(oi.selectedPriceAmount, 3) = " + (Math.round(groupedOrderItem.selectedPriceAmount.floatValue() * 1000) / 1000.0f) + " AND " + (groupedOrderItem.modifierArraySerialized == null ? "oi.modifierArraySerialized IS NULL" : "oi.modifierArraySerialized = ?") + " AND " + (groupedOrderItem.note == null ? "oi.note IS NULL" : "oi.note = ?") + " AND oi.status = " + groupedOrderItem.orderItemStatusId + " AND oi.quantity = " + groupedOrderItem.quantity + " AND o.isDeleted = 0 AND oi.isDeleted = 0 " + (TextUtils.isEmpty(categoryFilter) ? "" : "AND" + categoryFilter), new DataType[]{DataType.INTEGER}, queryArguments.toArray(new String[queryArguments.size()]));
            for (Object[] resultArray : rawResults) {
                int orderItemId = ((Integer) resultArray[0]);
                // Each id is loaded as a full OrderItem through EntityRepository.
                OrderItem orderItem = EntityRepository.getById(OrderItem.class, orderItemId);
                orderItems.add(orderItem);
            }
            rawResults.close();
        } catch (SQLException sqlException) {
            sqlException.printStackTrace();
        } catch (IOException ioException) {
            ioException.printStackTrace();
        }

        // On SQL or IO errors the trace is printed and whatever items were loaded are returned,
        // possibly none.
        return orderItems;
    }

    /**
     * Sums up the all the pending changes in <code>pendingChanges</code> list
     * @param groupedOrderItems a list of grouped order items
     * @param pendingChangesMap a hash map of pending changes by grouped order item
     * @return the sum of changes in <code>pendingChanges</code> list
     */
    public static int sumPendingChanges(List<GroupedOrderItem> groupedOrderItems, Hashtable<String, PendingChanges> pendingChangesMap) {
        int summary = 0;

        for(GroupedOrderItem item : groupedOrderItems) {
            // Groups missing from the map get a new entry here with zero pending changes, so
            // summing also fills the map.
            PendingChanges pending = getOrCreatePending(pendingChangesMap, item);
            summary += pending.pendingChanges;
        }
        return summary;
    }

    /**
     * Returns already created <code>PendingChanges</code> instance, updating its quantity, or create a new one if not found.
     * @return the found <code>PendingChanges</code> instance or newly created
     */
    public static GroupedOrderItemListManager.PendingChanges getOrCreatePending(Hashtable<String, PendingChanges> pendingChangesMap, GroupedOrderItem groupedOrderItem) {
        PendingChanges pendingChanges = null;

        // Existing entries keep their pending count but take the group's current row count as
        // their bound; a new entry starts at zero pending with that row count as its quantity.
        if(!pendingChangesMap.containsKey(groupedOrderItem.buildKey())) {
            pendingChanges = new PendingChanges(groupedOrderItem.buildKey(), groupedOrderItem.count);
            pendingChangesMap.put(groupedOrderItem.buildKey(), pendingChanges);
        } else {
            pendingChanges = pendingChangesMap.get(groupedOrderItem.buildKey());
            pendingChanges.quantity = groupedOrderItem.count;
        }
        return pendingChanges;
    }

    /**
     * Represents a group of OrderItem records sharing product, price, modifiers, note, status and quantity.
     */
    public static class GroupedOrderItem implements ISelectable {
        /**
         * Status filter the group was queried with; queryOrderItems reapplies it.
         */
        private SettingsDTO.OrderItemListFilter orderItemListFilter;
        /**
         * Search text for queryOrderItems; null adds no clause.
         */
        String queryFilter;

        public boolean isSelected;

        private int itemId;
        public String selectedPriceName;
        Float selectedPriceAmount;          // Note needs to be rounded when compared
        public String modifierArraySerialized;
        public String note;
        /**
         * Raw status code of the grouped rows; OrderItemStatus.fromCodeValue turns it into the
         * enum.
         */
        public int orderItemStatusId;
        public OrderItem.OrderItemStatus newOrderItemStatus;
        /**
         * Quantity of each row in the group, whereas count is the number of rows; getTotalQuantity
         * multiplies the two.
         */
        public int quantity;
        public int count;
        public List<ItemModifier> mModifierListCached;

        public GroupedOrderItem(SettingsDTO.OrderItemListFilter orderItemListFilter, int itemId, String selectedPriceName, Float selectedPriceAmount, String modifierArraySerialized, String note, int orderItemStatusId, int quantity, int count) {
            this.orderItemListFilter = orderItemListFilter;
            queryFilter = null;
            this.itemId = itemId;
            this.selectedPriceName = selectedPriceName;
            this.selectedPriceAmount = selectedPriceAmount;
            this.modifierArraySerialized = modifierArraySerialized;
            this.note = note;
            this.orderItemStatusId = orderItemStatusId;
            this.quantity = quantity;
            this.count = count;
        }

        /**
         * Make a key used to uniquely identify the record
         */
        public final String buildKey() {
            // Joins product id, price name, price amount, modifiers, note, status display name and
            // quantity with '-', null fields appearing as "null"; e.g. product 5, price "Regular"
            // at 2.5, no modifiers or note and quantity 2 gives "5-Regular-2.5-null-null-" then
            // the status name and "-2". Count and selection are not part of the key.
            return String.valueOf(itemId) + "-" + selectedPriceName +"-"+selectedPriceAmount+"-"+modifierArraySerialized+"-"+note + "-"+ OrderItem.OrderItemStatus.fromCodeValue(orderItemStatusId).getDisplayName()+"-"+String.valueOf(quantity);
        }

        /**
         * Sets up to <code>changeCount</code> matching order items to <code>newOrderItemStatus</code>
         * and returns how many items were processed without error.
         */
        public final int changeStatus(int changeCount, OrderItem.OrderItemStatus newOrderItemStatus) {
            int changeCountResult = 0;
            // Rows are re-read from the database, so each one's current status is checked rather
            // than the grouped snapshot.
            List<OrderItem> orderItems = queryOrderItems(this);
            // Stops once changeCount rows succeed or the list ends, e.g. changeCount 3 over five
            // rows where the second throws: rows 1, 3 and 4 count and 3 is returned.
            for (int index = 0; changeCountResult < changeCount && index < orderItems.size(); index++) {
                try {
                    OrderItem orderItem = orderItems.get(index);
                    Order order = orderItem.getOrder();
                    OrderItem.OrderItemStatus currentOrderItemStatus = OrderItem.OrderItemStatus.fromCodeValue(orderItem.status);
                    // A row already at the target status counts as done without touching the
                    // database.
                    if(currentOrderItemStatus != newOrderItemStatus) {
                        // commitAll and detach on this manager follow each successful change, so
                        // every row is committed separately.
                        OrderManager orderManager = new OrderManager(order);
                        if (!OrderItemUtils.changeStatus(orderItem, newOrderItemStatus, true)) {
                            // A change the user may not make counts as failed.
                            throw new IllegalStateException(AppInitializer.getApplication().getString(
                                    R.string.error_current_user_role_without_enough_privileges));
                        }
                        orderManager.commitAll();
                        orderManager.detach();
                    }
                    changeCountResult++;
                } catch (Exception ex) {
                    // Any failure, including a refused change, is logged with a fresh error id and
                    // the row is not counted; the loop moves on to the next row.
                    ErrorHandler.logError(ex, ErrorHandler.nextErrorId());
                }
            }
            return changeCountResult;
        }

        public final Product getProduct() {
            // Loads the product by id on every call, which comparators and search filtering invoke
            // repeatedly.
            return EntityRepository.getById(Product.class, itemId);
        }

        public final int getTotalQuantity() {
            // Total units, e.g. 4 rows of quantity 3 give 12.
            return count*quantity;
        }

        @Override
        public final boolean isSelected() {
            return isSelected;
        }

        @Override
        public final void setSelected(boolean selected_) {
            isSelected = selected_;
        }
    }

    public static final class GroupedOrderItemComparator implements Comparator{
        private SettingsDTO.GroupedOrderItemListSort sortOrder;

        public GroupedOrderItemComparator(SettingsDTO.GroupedOrderItemListSort pSortOrder){
            sortOrder = pSortOrder;
        }

        @Override
        public final int compare(Object object1, Object object2) {
            int result = 0;

            GroupedOrderItem gOrderItem1 = (GroupedOrderItem)object1;
            GroupedOrderItem gOrderItem2 = (GroupedOrderItem)object2;

            // Descending orders negate the ascending result; an unmatched sortOrder leaves 0,
            // treating the items as equal.
            switch(sortOrder){
                case NAME_ASC:
                    result = compareNames(gOrderItem1, gOrderItem2);
                    break;
                case NAME_DESC:
                    result = compareNames(gOrderItem1, gOrderItem2)*-1;
                    break;
                case STATUS_ASC:
                    result = compareStatuses(gOrderItem1,gOrderItem2);
                    break;
                case STATUS_DESC:
                    result = compareStatuses(gOrderItem1,gOrderItem2)*-1;
                    break;
                case QUANTITY_ASC:
                    result = compareQuantities(gOrderItem1,gOrderItem2);
                    break;
                case QUANTITY_DESC:
                    result = compareQuantities(gOrderItem1,gOrderItem2)*-1;
                    break;
            }

            return result;
        }

        private static int compareNames(GroupedOrderItem d1, GroupedOrderItem d2){
            int result = 0;

            final String name1 = d1.getProduct().name;
            final String name2 = d2.getProduct().name;

            // Null names sort before any non-null name and two nulls are equal; otherwise plain
            // case-sensitive String order applies.
            if(name1 == null && name2 == null){
                result = 0;
            }else if (name1 == null){
                result = -1;
            }else if (name2 == null){
                result = 1;
            }else{
                result = name1.compareTo(name2);
            }

            return result;
        }

        private static int compareStatuses(GroupedOrderItem d1, GroupedOrderItem d2){
            int result = 0;

            // Statuses sort alphabetically by display name, not by their numeric codes.
            final String option1 = OrderItem.OrderItemStatus.fromCodeValue(d1.orderItemStatusId).getDisplayName();
            final String option2 = OrderItem.OrderItemStatus.fromCodeValue(d2.orderItemStatusId).getDisplayName();

            result = option1.compareTo(option2);

            return result;
        }

        private static int compareQuantities(GroupedOrderItem d1, GroupedOrderItem d2){
            int result = 0;

            // Compares total units, count times quantity, not row counts.
            result = Integer.valueOf(d1.getTotalQuantity()).compareTo(d2.getTotalQuantity());

            return result;
        }
    }

    /**
     * Tracks the pending changes of a grouped order item, bounded by its quantity.
     */
    public static final class PendingChanges {
        /**
         * Group key this entry belongs to; only set by the constructor.
         */
        private String key;
        /**
         * Upper bound for pendingChanges; getOrCreatePending sets it to the group's row count.
         */
        public int quantity;
        /**
         * Starts at 0.
         */
        public int pendingChanges;

        //region Constructor
        public PendingChanges(String key1, int quantity1){
            key=key1;
            quantity=quantity1;
        }
        //endregion

        //region Setters

        public final void setPendingChanges(int pendingChanges1) throws IndexOutOfBoundsException{
            // Valid range is 0 through quantity inclusive; anything else throws and leaves the
            // value unchanged.
            if(pendingChanges1 < 0 || pendingChanges1 > quantity)
                throw new IndexOutOfBoundsException("pendingChanges can't be less than 0 or greater than getQuantity().");
            pendingChanges = pendingChanges1;
        }

        //endregion

        public final synchronized void incrementPending(){
            // Stops at quantity instead of throwing, so repeated increments saturate.
            if(pendingChanges < quantity)
                setPendingChanges(pendingChanges+1);
        }

        public final synchronized void decrementPending(){
            // Stays at 0 rather than throwing, so repeated decrements saturate.
            if(pendingChanges > 0)
                setPendingChanges(pendingChanges-1);
        }

        public final synchronized void removePending(int value){
            // Subtracts value only while pendingChanges is above zero; setPendingChanges still
            // enforces the 0 to quantity range on the result.
            if(pendingChanges > 0)
                setPendingChanges(pendingChanges-value);
        }
    }
}
