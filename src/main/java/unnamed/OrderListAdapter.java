/*
 * Shows orders in a ListView under collapsible status headers, optionally split under collapsible
 * per-table headers. populate rebuilds the shared row list with one collapsed header per status
 * that passes the filter, then replays saved expansions. Toggling a header runs setGroupState or
 * setTableGroupState, which insert order and table rows right after the header or hide and remove
 * them, and then notifies the adapter. Expansion states live in a static SparseArray keyed by
 * expansionKey, so they outlive each adapter until the current business changes.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.ixlara.ecat.core.data.domainentities.Order;
import com.ixlara.ecat.core.data.domainentities.Table;
import com.ixlara.ecat.core.data.domainentities.dtos.SettingsDTO;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public final class OrderListAdapter extends ArrayAdapter<ListRow> {
	// expanded state of the status and table groups, kept across rebuilds of the list;
	// reset when the current business changes
	private static SparseArray<ExpandState> expandStates;
	/**
	 * Guid of the business whose expansions expandStates holds; populate compares it with the
	 * current one.
	 */
	private static String cachedGuid;
	
	public enum ExpandState {
		EXPANDED,
		COLLAPSED;
	}
	
	public static final class ViewType {
		public static final int GROUP = 1;
		public static final int TABLE_GROUP = 2;
		public static final int ORDER = 3;
		
		private static final int[] valueArray = new int[] {
			GROUP,
			TABLE_GROUP,
			ORDER
		};
		
		public static int[] getValues() {
			return valueArray.clone();
		}
		
		protected ViewType() {}
	}
	
	private LayoutInflater inflater;
	/**
	 * The list given to ArrayAdapter; populate and the state methods edit it in place, so the
	 * ListView shows these edits after a notify.
	 */
	private List<ListRow> rows;
	public SettingsDTO.OrderListSort sortOrder;
	public SettingsDTO.OrderListFilter filter;	
	/**
	 * Both stay false here, so status groups and tables without matching orders are left out.
	 */
	private boolean showEmptyGroups = false;
	private boolean showEmptyTables = false;
	private boolean groupByTable = false;

	public OrderListAdapter(
		Context context, 
		LayoutInflater inflater, 
		List<ListRow> rows,
		SettingsDTO.OrderListSort sortOrder,
		SettingsDTO.OrderListFilter filter, 
		boolean groupByTable) {
		
		super(context, 0, rows);
		this.rows = rows;
		this.inflater = inflater;
		this.sortOrder = sortOrder;
		this.filter = filter;
		this.groupByTable = groupByTable;
	}
	
	public final void populate(final ListView listView) {
		// filter out all statuses outside of filter Status to build the main rows (groups)
		List<Order.OrderStatus> statusItems = new ArrayList<Order.OrderStatus>();
		for (Order.OrderStatus status : Order.OrderStatus.values()) {
			if (OrderManager.matchesStatusFilter(status, filter)) {
				statusItems.add(status);
			}
		}
		// sort as needed
		if (sortOrder == SettingsDTO.OrderListSort.STATUS_ASC || sortOrder == SettingsDTO.OrderListSort.STATUS_DESC) {
			// Orders by display name with a null name as smallest; the sign flip for STATUS_DESC
			// reverses everything, moving nulls to the end.
			Collections.sort(statusItems, new Comparator<Order.OrderStatus>() {
				@Override
				public int compare(Order.OrderStatus lhs, Order.OrderStatus rhs) {
					String l = lhs.getDisplayName();
					String r = rhs.getDisplayName();
					int result;
					if (l == null && r == null) {
						result = 0;
					} else if (l == null) {
						result = -1;
					} else if (r == null) {
						result = 1;
					} else {
						result = l.compareTo(r);
					}
					return result * (sortOrder == SettingsDTO.OrderListSort.STATUS_ASC ? 1 : -1);
				}
			});
		}
		// invalidate the expand states if we activate another business
		if (OrderListAdapter.expandStates == null || !TextUtils.equals(BusinessManager.getCurrentBusiness().guid, OrderListAdapter.cachedGuid)) {
			OrderListAdapter.cachedGuid = BusinessManager.getCurrentBusiness().guid;
			OrderListAdapter.expandStates = new SparseArray<ExpandState>();					
		}
		// clear and re-render the collapsed status group rows
		this.rows.clear();
		for (final Order.OrderStatus status : statusItems) {
			// A status group counts the orders found for the status with a null table, after
			// filter and sort.
			List<Order> itemList = OrderManager.findByStatusAndTable(status, (Table)null);
			itemList = OrderManager.filterOrders(itemList, null, filter, new OrderManager.OrderComparator(this.sortOrder));
			if (itemList.size() <= 0 && !this.showEmptyGroups) {
				continue;
			}
			// Headers start collapsed; the toggle records the new state before changing rows, so
			// the next populate replays it.
			final OneLevelGroupItem grp = new OneLevelGroupItem(listView, status, ExpandState.COLLAPSED, itemList.size(), new ToggleListener() { 
				@Override public void onToggle(final ListView listView, final Object status, Object table, ExpandState state) {
					OrderListAdapter.expandStates.put(expansionKey((Order.OrderStatus)status, (Table)null), state);
					setGroupState(listView, rows, (Order.OrderStatus)status, state); 
					((OrderListAdapter)listView.getAdapter()).notifyDataSetChanged();						
				} 
			} );
			this.rows.add(grp);
		}
		List<Table> tables = loadTables();
		// attempt to expand what was previously expanded
		for (final Order.OrderStatus status : statusItems) {
			ExpandState state = OrderListAdapter.expandStates.get(OrderListAdapter.expansionKey(status, (Table)null));
			if (state == ExpandState.EXPANDED) {
				// Status groups are expanded first because table headers exist only after
				// setGroupState inserts them; without groupByTable no table header exists and
				// setTableGroupState does nothing.
				setGroupState(listView, this.rows, status, state);
				// now partially expand all table rows for that order state as are required	
				for (Table table : tables) {
					state = OrderListAdapter.expandStates.get(OrderListAdapter.expansionKey(status, table));
					if (state == ExpandState.EXPANDED) {
						setTableGroupState(listView, this.rows, status, table, state);
					}
				}						
			}
		}			
	}
	
	/**
	 * Packs status and table into one int: ordinal + N*(id+2), N being the status count. With 5
	 * statuses, ordinal 3 and table id 4 this gives 3 + 5*6 = 33, and 3 without a table. Each
	 * (status, id) pair gets its own key, and table keys stay clear of the status-only keys 0..N-1
	 * while id+2 is not zero.
	 */
	private static int expansionKey(Order.OrderStatus status, Table table) {
		int orderStatusKey = status.ordinal();	
		return orderStatusKey + (table == null ? 0 : (Order.OrderStatus.values().length * (table.id+2)));
	}

	/**
	 * Finds the status header for the status and applies the state: collapse hides and removes its
	 * rows, expand inserts order rows (or table headers when groupByTable) right after it. Nothing
	 * happens if the header is not in the list.
	 */
	private void setGroupState(ListView listView, final List<ListRow> items, Order.OrderStatus status, ExpandState state) {
		int i;
		GroupRow group = null;
		for(i = 0; i < items.size(); i++) {
			if (items.get(i) instanceof GroupRow) {
				// The status header is the group with this status and a null table.
				if (((GroupRow)items.get(i)).getStatus().equals(status) && ((GroupRow)items.get(i)).getTable() == null) {
					group = (GroupRow)items.get(i);
					break;
				}
			}
		}
		if (group != null) {
			// update the group, then hide or add its child rows
			group.setExpanded(state);
			if (state == ExpandState.COLLAPSED) {
				// Hides everything below the header up to the next status header, table headers
				// and their orders included.
				for (int j = i+1; j < items.size(); j++) {
					if (items.get(j) instanceof GroupRow) {
						if (((GroupRow)items.get(j)).getKind() == GroupRow.GroupKind.STATUS_GROUP) {
							break;
						}
					}
					items.get(j).hide();
				}
				// Removes every hidden row, walking backwards so removals do not shift rows still
				// to be checked.
				for (int j = items.size()-1; j >= 0; j--) {
					if (items.get(j).isHidden()) {
						items.remove(j);
					}
				}
			} 
			else if (state == ExpandState.EXPANDED) {
				if (!this.groupByTable) {
					List<Order> itemList = OrderManager.findByStatusAndTable(status, (Table)null);
					itemList = OrderManager.filterOrders(itemList, null, filter, new OrderManager.OrderComparator(this.sortOrder));
					// Incrementing i after each insert keeps the orders in sorted sequence
					// directly under the header.
					for (Order o : itemList) {
						items.add(i+1, new OrderRow(listView, o));
						i++;
					}
				} else { 
					// groupbytable!
					List<Table> tables = loadTables();
					for (Table table : tables) {
						List<Order> itemList = OrderManager.findByStatusAndTable(status, table);
						itemList = OrderManager.filterOrders(itemList, null, filter, new OrderManager.OrderComparator(this.sortOrder));
						if (itemList.size() <= 0 && !this.showEmptyTables) {
							continue;
						}
						// Each table header goes one slot past the previous one, right under the
						// status header in loadTables order.
						i++;
						// table groups start collapsed
						ExpandState tableState = ExpandState.COLLAPSED;
						final TwoLevelGroupItem grp = new TwoLevelGroupItem(
							listView, status, table, tableState, itemList.size(), new ToggleListener() { 
								@Override public void onToggle(final ListView listView, Object status, Object table, ExpandState state) {
									OrderListAdapter.expandStates.put(OrderListAdapter.expansionKey((Order.OrderStatus)status, (Table)table), state);
									setTableGroupState(listView, items, (Order.OrderStatus)status, (Table)table, state); 
									((OrderListAdapter)listView.getAdapter()).notifyDataSetChanged();									
								} 
							} 
						);					
						items.add(i, grp);
						if (tableState == ExpandState.EXPANDED) {
							for (Order o : itemList) {
								items.add(i+1, new OrderRow(listView, o));
								i++;
							}
						}
					}
				} // groupByTable			

			}	
		}
	}

// virtual methods
	
	@Override
	public final int getViewTypeCount() {
		return OrderListAdapter.ViewType.getValues().length;
	}
	
	@Override
	public final int getItemViewType(int position) {
		// Zero-based types (ViewType minus one), matching the 0..2 range for three view types.
		return rows.get(position).getViewType();
    }	
	
	@Override
    public final View getView(int position, View cv, ViewGroup parent) {
        ListRow row = this.rows.get(position);
        // The row reuses cv; ListView only hands back a view of the same type.
        return row.render(this.inflater, cv);
    }	
	
	// helpers
	
	private List<Table> loadTables()
	{
		// The all-tables entry is appended last and stays last unless a table sort orders the list
		// by name.
		final List<Table> tables = TableQueries.queryTables(null);
		tables.add(TableQueries.getAllTablesItem());
		// now sort
		if (this.sortOrder == SettingsDTO.OrderListSort.TABLE_ASC || this.sortOrder == SettingsDTO.OrderListSort.TABLE_DESC) {
			// Same null-first name order as the status sort, reversed for TABLE_DESC.
			Collections.sort(tables, new Comparator<Table>() {
				@Override
				public int compare(Table lhs, Table rhs) {
					String l = lhs.name;
					String r = rhs.name;
					int result;
					if (l == null && r == null) {
						result = 0;
					} else if (l == null) {
						result = -1;
					} else if (r == null) {
						result = 1;
					} else {
						result = l.compareTo(r);
					}
					return result * (sortOrder == SettingsDTO.OrderListSort.TABLE_ASC ? 1 : -1);
				}
			});
		}
		return tables;
	}
	
	/**
	 * Like setGroupState but for one table header under one status, found by status and table id;
	 * expanding also refreshes the header's count.
	 */
	private void setTableGroupState(ListView listView, List<ListRow> items, Order.OrderStatus status, Table table, ExpandState state) {
		int i;
		GroupRow group = null;
		for(i = 0; i < items.size(); i++) {
			if (items.get(i) instanceof GroupRow) {
				if (((GroupRow)items.get(i)).getStatus().equals(status)) { 
					if (((GroupRow)items.get(i)).getTable() != null && ((Table)((GroupRow)items.get(i)).getTable()).id == table.id) {
						group = (GroupRow)items.get(i);
						break;
					}
				}
			}
		}
		if (group != null) {
			// update the group, then hide or add its child rows
			group.setExpanded(state);
			if (state == ExpandState.COLLAPSED) {	
				// Stops at the next status or table header, so only this table's orders are
				// hidden.
				for (int j = i+1; j < items.size(); j++) {
					if (items.get(j) instanceof GroupRow) {
						if (((GroupRow)items.get(j)).getKind() == GroupRow.GroupKind.STATUS_GROUP || ((GroupRow)items.get(j)).getKind() == GroupRow.GroupKind.TABLE_GROUP) {
							break;
						}
					}
					items.get(j).hide();
				}
				for (int j = items.size()-1; j >= 0; j--) {
					if (items.get(j).isHidden()) {
						items.remove(j);
					}
				}				
			}	
			else if (state == ExpandState.EXPANDED) {					
				List<Order> itemList = OrderManager.findByStatusAndTable(status, table);
				itemList = OrderManager.filterOrders(itemList, null, this.filter, new OrderManager.OrderComparator(this.sortOrder));
				group.setCount(itemList.size());
				for (Order o : itemList) {
					items.add(i+1, new OrderRow(listView, o));
					i++;
				}
			}
		} // group found
	}
	
}
