/*
 * Shows the stored orders in a searchable, sortable, filterable list and keeps it in step with
 * background synchronization. onCreateView builds the views, the adapter over the shared orders
 * list and the sync broadcast receiver. onResume registers that receiver and onPause removes it.
 * refresh(true) reloads orders from OrderManager and reapplies the sort, filter and search text
 * taken from settings and the search field. The static flags resumed and pendingError, set by
 * requestSync and the receiver, decide whether a sync error is shown as a dialog at once or kept
 * for the error menu item. A tapped row opens a context menu of per-order actions, and each action
 * that changes an order calls refresh(true) when it completes.
 */
package unnamed;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ixlara.ecat.activity.OrderActivity;
import com.ixlara.ecat.activity.OrderListActivity;
import com.ixlara.ecat.activity.SearchableOrderItem;
import com.ixlara.ecat.activity.SynchronizationActivity;
import com.ixlara.ecat.commonui.activity.BaseSearchableActivity;
import com.ixlara.ecat.core.data.domainentities.Order;
import com.ixlara.ecat.core.data.domainentities.Table;
import com.ixlara.ecat.core.data.domainentities.dtos.SettingsDTO;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.joda.time.DateTime;

/**
 * A host that cannot be cast to Host makes onAttach throw. The overridden refresh, status,
 * transfer and save callbacks are driven by the listener interfaces named here as well as by this
 * class's own menus.
 */
public class MonitorOrderListFragment extends Fragment implements
		FolderListener, OrderDetailsFragment.OrderEditListener {
	private static final String TAG = MonitorOrderListFragment.class.getSimpleName();
	/**
	 * Static, so it is shared by every instance. It is shown only by showSyncMessage, and
	 * dismissed by hideSyncProgress and onDestroy.
	 */
	private static Dialog progressDialog = null;
	private Views views = null;
	// While true, sync errors are kept for the error menu item instead of being shown right away
	private static boolean resumed = true;
	/**
	 * Filled only while resumed is true. It is cleared by a successful sync, by opening the error
	 * item, or when an error is shown at once.
	 */
	private static Exception pendingError = null;
	/**
	 * Assigned in onAttach and used for the loading indicator and the title, so it must be set
	 * before onCreateView runs.
	 */
	Host listener;
	private BroadcastReceiver syncReceiver;
	/**
	 * Read by onPrepareOptionsMenu to disable the sync item while a sync is running.
	 */
	private boolean syncing;
	/**
	 * The same list object is handed to the adapter. refresh(true) clears and refills it in place
	 * rather than replacing it.
	 */
	private List<Order> orders;
	private MonitorOrderAdapter adapter;
	private int theme;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

		try {
			// A host without Host fails here with a message naming the required interface, rather
			// than failing later at the first listener call.
			listener = (Host) context;
		} catch (final ClassCastException e) {
			throw new ClassCastException(context.toString()
					+ " must implement "
					+ Host.class.getName());
		}
	}

	/**
	 * onCreateView reads "THEME" from getArguments() with no null check, so the fragment must be
	 * created with these arguments.
	 */
	public static Bundle createArguments(final int theme) {
		Bundle args = new Bundle();
		args.putInt("THEME", theme);
		return args;
	}

	@Override
	public void onCreate(Bundle savedState) {
		super.onCreate(savedState);

		// Without this flag onCreateOptionsMenu and onPrepareOptionsMenu would never be called for
		// this fragment.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		theme = getArguments().getInt("THEME");

		// The layout is inflated through a wrapper carrying the theme from the arguments, so it
		// takes that theme instead of the activity's own.
		final Context themedContext = new ContextThemeWrapper(getActivity(), theme);
		LayoutInflater themedInflater = (LayoutInflater) themedContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		themedInflater = themedInflater.cloneInContext(themedContext);
		final View v = themedInflater.inflate(R.layout.order_list, container, false);

		views = new Views();


		views.toolbarViews = new FormViewHolders.SectionHolder();
		views.toolbarViews.leftPanel = (LinearLayout) v.findViewById(R.id.slim_tool_bar_layout);
		views.toolbarViews.rightPanel = (LinearLayout) v.findViewById(R.id.filter_layout);
		views.toolbarViews.label = (TextView) v.findViewById(R.id.filter_text);
		views.toolbarViews.panel = (LinearLayout) v.findViewById(R.id.sort_layout);
		views.toolbarViews.value = (TextView) v.findViewById(R.id.sort_text);

		views.listView = (ListView) v.findViewById(R.id.list_view);

		views.loadingLayout = v.findViewById(R.id.loading_layout);

		// The fragment starts out in the not-syncing state. onResume replays the last sync intent
		// if a sync is already running.
		syncing = false;
		listener.stopLoading();
//---------------CREATE SEARCH FIELD-----------
		views.searchField = (EditText) LayoutInflater.from(getContext()).inflate(R.layout.search, null);
		views.searchField.addTextChangedListener(this.searchWatcher);
		views.toolbarViews.leftPanel.setVisibility(View.GONE);
//---------------------- Get SORT and FILTER parameters -------------
		final SettingsDTO.OrderListSort selectedSort = SettingsManager.getInstance().getSettings().orderListMonitorSort;
		final SettingsDTO.OrderListFilter selectedFilter = SettingsManager.getInstance().getSettings().orderListMonitorFilter;
		orders = new ArrayList<>();
		// The adapter starts over an empty list. The first refresh(true), in onResume, fills it.
		adapter = new MonitorOrderAdapter(getContext(), orders, selectedFilter, new OrderManager.OrderComparator(selectedSort));

		// Each adapter change calls refresh(false), which only updates the title, list visibility
		// and toolbar text and does not reload the orders.
		adapter.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				refresh(false);
				super.onChanged();
			}

			@Override
			public void onInvalidated() {
				refresh(false);
				super.onInvalidated();
			}
		});
		views.listView.setAdapter(adapter);
		views.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(final AdapterView<?> parent, final View v, final int position, final long id) {
				// A plain tap opens the same context menu as a long press.
				parent.showContextMenuForChild(v);
			}
		});

		this.registerForContextMenu(views.listView);
		syncReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(final Context context, final Intent intent) {

				// The status travels as a serializable extra keyed by the SyncStatus class name.
				final SyncManager.SyncStatus intentStatus = (SyncManager.SyncStatus) intent.getSerializableExtra(SyncManager.SyncStatus.class.getName());
				switch (intentStatus) {
					case SYNC_IMAGES_STARTED:
					case SYNC_CHANGES_STARTED:
					case SYNC_IMAGES_PROGRESS:
					case SYNC_ENTITIES_NOT_SYNCHRONIZED_STARTED:
					showSyncMessage(R.string.synchronizing);
					break;

					// A successful sync clears any kept error, returns to deferred-error mode and
					// reloads the list from the store.
					case SYNC_CHANGES_SUCCESS:
						hideSyncProgress();
						pendingError = null;
						resumed = true;
						refresh(true);
						break;

					// The error extra is keyed by the Exception class name. When resumed is true
					// (an automatic sync) the error is kept for the error item. When it is false
					// (a user-started sync) the error is shown at once and the mode resets to
					// deferred.
					case SYNC_CHANGES_ERROR:
					case SYNC_IMAGES_ERROR:
					case SYNC_ENTITIES_NOT_SYNCHRONIZED_ERROR:
						final Exception e = (Exception) intent.getSerializableExtra(Exception.class.getName());
						hideSyncProgress();
						if (resumed){
							pendingError = e;
						}
						else {
							ErrorHandler.showThrowable(getContext(), e);
							pendingError = null;
							resumed = true;
						}
						refreshOptionsMenu();
						break;

					case SYNC_CHANGES_FINISHED:
						hideSyncProgress();
						break;

					// During a deferred sync, a missing business becomes a kept error. During a
					// user-started sync it opens SynchronizationActivity instead.
					case CURRENT_BUSINESS_IS_UNDEFINED:
						if (resumed) {
							final Exception error = new Exception(getString(R.string.business_selected_is_required));
							hideSyncProgress();
							if (resumed) {
								pendingError = error;
							} else {
								ErrorHandler.showThrowable(getContext(), error);
								pendingError = null;
								resumed = true;
							}
							refreshOptionsMenu();
						} else {
							startActivity(new Intent(getContext(), SynchronizationActivity.class));
						}
						break;
					// During a user-started sync, a missing or inactive user launches sign-in. Its
					// result comes back to onActivityResult under ACCOUNT_LOGIN_REQUEST_CODE.
					case CURRENT_USER_IS_UNDEFINED:
					case CURRENT_USER_IS_NOT_ACTIVE:

						if (resumed) {
							final Exception error = new Exception(getString(R.string.authenticated_account_is_required));
							hideSyncProgress();
							if (resumed) {
								pendingError = error;
							} else {
								ErrorHandler.showThrowable(getContext(), error);
								pendingError = null;
								resumed = true;
							}
							refreshOptionsMenu();
						} else {
							AccountActions.launchSignIn(getContext(), ACCOUNT_LOGIN_REQUEST_CODE);
						}
						break;
					default:
						break;
				}
			}
		};

		views.loadingLayout.setVisibility(View.GONE);
		// Posting defers the first sync until after view creation has returned. It passes true, so
		// its errors are kept rather than shown as dialogs.
		if (SignInManager.needsInitialSync()) {
			new Handler().post(new Runnable() {

				@Override
				public void run() {
					requestSync(true);
				}
			});
		}
		AppInitializer.getInstance();
		final Context context = getContext();
		AppBootstrap.getDelegate();
		AppBootstrap.getDelegate();
		AppInitializer.preInitializeContext(context);
		return v;
	}

	@Override
	public void onStart() {
		// Synchronize if needed
		if (SettingsManager.getInstance().getSettings().isSyncIntervalValid()) {
			// The sync runs 2000 ms later. It is skipped if by then the fragment has no activity
			// or the window has lost focus.
			final Handler handler = new Handler();
			final Runnable runnable = new Runnable() {

				@Override
				public void run() {
					if (getActivity() != null && getActivity().hasWindowFocus()) {
						requestSync(true);
					}
				}
			};
			handler.postDelayed(runnable, 2 * 1000);
		}
		super.onStart();
	}

	@Override
	public void onResume() {
		// The list is reloaded on every resume, and sync errors go back to deferred mode.
		refresh(true);
		resumed = true;

		AppSession2.getInstance().refresh();

		final IntentFilter filter = new IntentFilter();
		filter.addAction(SyncManager.SYNC_KEY);
		// Registered here and unregistered in onPause, so broadcasts arrive only while the
		// fragment is resumed.
		LocalBroadcastHelper.getInstance(getContext()).registerReceiver(syncReceiver, filter);
		// Broadcasts sent while paused are missed. Replaying the last intent restores the progress
		// state if a sync is still running; only started and progress statuses are acted on.
		final Intent lastSync = SyncManager.getInstance().getLastIntent();

		if (lastSync != null) {
			final SyncManager.SyncStatus intentStatus = (SyncManager.SyncStatus) lastSync.getSerializableExtra(SyncManager.SyncStatus.class.getName());
			switch (intentStatus) {
				case SYNC_IMAGES_STARTED:
				case SYNC_CHANGES_STARTED:
				case SYNC_IMAGES_PROGRESS:
				case SYNC_ENTITIES_NOT_SYNCHRONIZED_STARTED:
				showSyncMessage(R.string.synchronizing);
				break;
				default:
					break;
			}
		}
		this.refreshOptionsMenu();
		Navigator.applyActivitySettings(getActivity());
	    super.onResume();
	}

	@Override
	public void onPause() {
		// A failed unregister is logged and does not stop the pause.
		try {
			LocalBroadcastHelper.getInstance(getContext()).unregisterReceiver(syncReceiver);
		}
		catch (final Exception e) {
			Logger.logError(TAG, e);
		}
			hideSyncProgress();
		super.onPause();
	}

	@Override
	public void onDestroy(){
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		super.onDestroy();
	}

	/**
	 * Stores the argument in resumed. true keeps later errors for the error item and shows no
	 * dialog; false, as used by the sync menu item and a successful login, shows a progress dialog
	 * and error dialogs at once.
	 */
	private static void requestSync(final boolean updateFailedRecords) {
		resumed = updateFailedRecords;
		SyncManager.getInstance().startSync(true, true, false);
	}


	/**
	 * Marks the fragment as syncing and tells the host. A modal progress dialog appears only for a
	 * user-started sync while the app is in the foreground, and it replaces any dialog already
	 * shown. The full-screen loading layout appears only while the initial sync is still needed.
	 */
	public final void showSyncMessage(final int message) {
		syncing = true;
		listener.startLoading();
		refreshOptionsMenu();
		if (!resumed && AppBootstrap.getAppContext().isInForeground()) {
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			progressDialog = Navigator.createProgressDialog(getContext(), message);
			progressDialog.show();
		}
		if (SignInManager.needsInitialSync()) {
			views.loadingLayout.setVisibility(View.VISIBLE);
		}
	}


	/**
	 * Reverses showSyncMessage: clears syncing, stops the host's loading indicator, rebuilds the
	 * menu and hides both the dialog and the loading layout.
	 */
	public final void hideSyncProgress() {
		syncing = false;
		listener.stopLoading();
		refreshOptionsMenu();
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		views.loadingLayout.setVisibility(View.GONE);
	}

	private void refreshOptionsMenu(){
		// The menu is invalidated only while the search field is empty. With a query present, sync
		// and error menu changes appear only after the search is cleared.
		if (views.searchField.getText().toString().equals("") && getActivity() != null){
			getActivity().invalidateOptionsMenu();
		}
	}

	/**
	 * Builds five items each time the menu is created: search, sync, error, sort and filter. Their
	 * enabled and visible states are set afterwards in onPrepareOptionsMenu.
	 */
	@Override
	public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
//---------------------------Integrated search----------
		final MenuItem searchItem = menu.add(Menu.NONE, R.id.action_bar_integrated_search,
				Menu.NONE, R.string.search).setIcon(ThemeUtils.getThemeDrawable(getContext(), R.attr.mdIcActionSearch, true));
		// The search field built in onCreateView becomes the collapsible action view of the search
		// item.
		MenuItemUtils.setActionView(searchItem, views.searchField);
		MenuItemUtils.setShowAsAction(searchItem, MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

		views.searchField.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));

		// Expanding focuses the field and forces the soft keyboard open. Collapsing empties the
		// field, which makes searchWatcher run refresh(true) if a query was set, then hides the
		// keyboard.
		MenuItemUtils.setOnActionExpandListener(menu.findItem(R.id.action_bar_integrated_search), new MenuItemUtils.MenuActionCallbacks() {
			@Override
			public boolean onExpand() {
				views.searchField.requestFocus();
				final InputMethodManager manager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				if (manager != null){
					manager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_NOT_ALWAYS);
				}
				return true;
			}

			@Override
			public boolean onCollapse() {
				views.searchField.setText("");
				views.searchField.clearFocus();
				final InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm != null) {
					imm.hideSoftInputFromWindow(views.searchField.getWindowToken(), 0);
				}
				return true;
			}
		});
		final MenuItem syncItem = menu.add(Menu.NONE, R.id.action_bar_sync,
            Menu.NONE, R.string.synchronize).setIcon(ThemeUtils.getThemeDrawable(getContext(), R.attr.mdIcActionRefresh, true));
		MenuItemUtils.setShowAsAction(syncItem, MenuItem.SHOW_AS_ACTION_WITH_TEXT);

		// Added on every menu build. onPrepareOptionsMenu hides it unless an error is being kept.
		final MenuItem errorItem = menu.add(Menu.NONE, R.id.action_bar_sync_error,
                Menu.NONE, getString(R.string.error)).setIcon(ThemeUtils.getThemeDrawable(getContext(), R.attr.mdIcActionError, true));
		MenuItemUtils.setShowAsAction(errorItem, MenuItem.SHOW_AS_ACTION_WITH_TEXT);

		final MenuItem sortItem = menu.add(Menu.NONE, R.id.action_bar_sort,
				Menu.NONE, R.string.sort).setIcon(DrawableTints.loadThemedDrawable(getContext(), R.drawable.ic_action_sort_list_black, false));
		MenuItemUtils.setShowAsAction(sortItem, MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

		final MenuItem filterItem = menu.add(Menu.NONE, R.id.action_bar_filter,
				Menu.NONE, R.string.filter).setIcon(DrawableTints.loadThemedDrawable(getContext(), R.drawable.ic_action_filter_list_black, false));
		MenuItemUtils.setShowAsAction(filterItem, MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

  }

	@Override
	public void onPrepareOptionsMenu(final Menu menu) {
		// Three states. While syncing, sync is disabled and the error item hidden. With a kept
		// error in deferred mode, both are available. Otherwise only sync is shown.
		if (syncing){
			menu.findItem(R.id.action_bar_sync).setEnabled(false);
			menu.findItem(R.id.action_bar_sync_error).setVisible(false);
		} else if (resumed && pendingError != null) {
			menu.findItem(R.id.action_bar_sync).setEnabled(true);
			menu.findItem(R.id.action_bar_sync_error).setVisible(true);
		} else {
			menu.findItem(R.id.action_bar_sync).setEnabled(true);
			menu.findItem(R.id.action_bar_sync_error).setVisible(false);
		}
		// Rebuilding the menu reapplies the current query, so an open search keeps its results.
		if (!TextUtils.isEmpty(views.searchField.getText())) {
			adapter.applyFilter(views.searchField.getText());
		}
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		final int id = item.getItemId();
		// The back item and the home button both call finishUnlessMain.
		if (id == R.id.action_bar_back) {
			Navigator.finishUnlessMain(getContext());
		} else if (id == R.id.action_bar_search) {
			startSearch();
		} else if (id == R.id.action_bar_sync) {
			// Passes false, so this sync shows a progress dialog and reports errors at once.
			requestSync(false);
	    } else if (id == android.R.id.home) {
			Navigator.finishUnlessMain(getContext());
	    } else if (id == R.id.action_bar_sync_error){
			// Shows the kept error once, then clears it. refreshOptionsMenu then hides the error
			// item again.
			ErrorHandler.showThrowable(getActivity(), pendingError);
			pendingError = null;
			refreshOptionsMenu();
		} else if (id == R.id.action_bar_sort) {
			// The chosen sort is saved to settings before refresh(true), because refresh builds
			// the adapter's comparator from settings.
			OrderListActivity.showSortDialog(getContext(), SettingsManager.getInstance().getSettings().orderListMonitorSort, new OrderListActivity.OrderSortListener() {
				@Override
				public void onSortSelected(final SettingsDTO.OrderListSort sort) {
					SettingsManager.getInstance().getSettings().orderListMonitorSort = sort;
					SettingsManager.getInstance().save();
					refresh(true);
				}
			});
	    } else if (id == R.id.action_bar_filter) {
		    // Once the dialog's callback runs, refresh(true) rereads orderListMonitorFilter from
		    // settings and hands it to the adapter.
		    OrderListActivity.showFilterDialog(getContext(), SettingsManager.getInstance().getSettings().orderListMonitorFilter, new Callable(){

			    @Override
                public Object call() throws Exception {
                    refresh(true);
					return null;
				}
			});
	    }
	    // The event is reported as consumed for every item id, including ids not handled above.
	    return true;
	}

	/**
	 * Clears any earlier pending search result, then opens the activity's search with a bundle
	 * carrying the direct-pick mode.
	 */
	public final boolean startSearch() {
		final Bundle searchBundle = new Bundle();

		searchBundle.putString(SearchableOrderItem.SEARCH_MODE_KEY,
				BaseSearchableActivity.SearchMode.TO_PICK_UP_ITEM_DIRECTLY.getKey());
		SearchableOrderItem.clearPendingResult();
		getActivity().startSearch(null,
				false,
				searchBundle,
				false);

		return true;
	}

	@Override
	public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo) {
	    final AppSession2 appSession = AppSession2.getInstance();
	    // Opening a context menu counts as user interaction for the session.
	    appSession.onUserInteraction();
        final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
	    final OrderViewModel order;
        Order orderId = null;

        // The row may be an OrderRow wrapping an order, a bare Order, or a GroupRow. A GroupRow
        // only has its header bound and gets no order items.
        final Object item = views.listView.getItemAtPosition(info.position);

		if (item instanceof OrderRow){
			orderId = ((OrderRow) item).order;
		} else if (item instanceof Order){
			orderId = (Order) item;
		}
		else if (item instanceof GroupRow){
			((GroupRow) item).bindHeader(info.targetView);
		}
        if (orderId != null) {
            order = OrderWrapperFactory.create(orderId);
             menu.setHeaderTitle(getString(R.string.order) + " " + order.getSummary(false));

			menu.add(Menu.NONE, R.id.order_details, Menu.NONE, R.string.properties).setEnabled(true);
			menu.add(Menu.NONE, R.id.order_edit, Menu.NONE, R.string.order_items).setEnabled(true);
			menu.add(Menu.NONE, R.id.order_print, Menu.NONE, R.string.print).setEnabled(true);
			menu.add(Menu.NONE, R.id.order_share, Menu.NONE, R.string.share).setEnabled(true);
			menu.add(Menu.NONE, R.id.order_status, Menu.NONE, R.string.status).setEnabled(true);
			menu.add(Menu.NONE, R.id.order_extended_status, Menu.NONE, R.string.extended_status).setEnabled(true);

			// When transfer is not allowed it is disabled, and it is also hidden if
			// hideOptionsIfTheyAreNotAvailable is set. For example, canTransfer false with the
			// setting true hides it; with the setting false it stays visible but greyed.
			final MenuItem transfer = menu.add(Menu.NONE, R.id.order_transfer, Menu.NONE, R.string.transfer);
			final boolean canTransfer = OrderManager.canTransfer(orderId);
			transfer.setEnabled(canTransfer);
			transfer.setVisible(canTransfer || !SettingsManager.getInstance().getSettings().hideOptionsIfTheyAreNotAvailable);

	        // Delete follows the same enabled and visible rule as transfer, using canDelete.
	        final MenuItem delete = menu.add(Menu.NONE, R.id.order_delete, Menu.NONE, R.string.delete);
            final boolean canDelete =  OrderManager.canDelete(orderId);
            delete.setEnabled(canDelete);
            delete.setVisible(canDelete || !SettingsManager.getInstance().getSettings().hideOptionsIfTheyAreNotAvailable);
        }
	}

	@Override
	public boolean onContextItemSelected(final MenuItem menuItem) {
	    try {
	        // The order is found again from the menu's list position, the same way
	        // onCreateContextMenu found it.
	        final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuItem.getMenuInfo();
	        Order orderId = null;
			final Object item = views.listView.getItemAtPosition(info.position);
			if (item instanceof OrderRow) {
				orderId = ((OrderRow) item).order;
			} else if (item instanceof Order) {
				orderId = (Order) item;
			}
	        if (orderId != null) {
	            final int id = menuItem.getItemId();
		        if (id == R.id.order_details) {
					OrderDetailsDialog.show(getActivity(), Navigator.getDefaultTheme(), orderId);
			        return true;
				} else if (id == R.id.order_print) {
					OrderDialogs.printOrder(getActivity(), orderId);
					return true;
				} else if (id == R.id.order_share) {
					OrderDialogs.shareOrder(getActivity(), orderId);
					return true;
				} else if (id == R.id.order_status) {
				    onStatusChanged(orderId);
		            return true;
				} else if (id == R.id.order_extended_status) {
				    onExtendedStatusChanged(orderId);
		            return true;
				} else if (id == R.id.order_edit) {
                    startActivity(OrderActivity.createIntent(getContext(), orderId));
		            return true;
				} else if (id == R.id.order_open) {
					OrderDialogs.changeStatus(getContext(), orderId, Order.OrderStatus.OPEN);
					return true;
				} else if (id == R.id.order_transfer) {
					onTransfer(orderId);
		        	return true;
		        } else if (id == R.id.order_lock) {
		        	OrderDialogs.changeStatus(getContext(), orderId, Order.OrderStatus.LOCKED);
		        	return true;
		        } else if (id == R.id.order_close) {
		        	OrderDialogs.changeStatus(getContext(), orderId, Order.OrderStatus.CLOSED);
		            return true;
		        } else if (id == R.id.order_verify) {
		        	OrderDialogs.changeStatus(getContext(), orderId, Order.OrderStatus.VERIFIED);
		            return true;

		        } else if (id == R.id.order_pay) {
	            	OrderDialogs.changeStatus(getContext(), orderId, Order.OrderStatus.PAID);
					return true;
		        } else if (id == R.id.order_cancel) {
		        	OrderDialogs.changeStatus(getContext(), orderId, Order.OrderStatus.CANCELED);
		            return true;
				} else if (id == R.id.order_delete) {
					final Order orderToDelete = orderId;
					// Deletes only after the user confirms in the dialog: the order is validated,
					// deleted, and the list reloaded.
					OrderDialogs.deleteOrder(getContext(), orderId, new Callable() {

			            @Override
			            public Object call() throws Exception {
			                deleteOrderAndRefresh();
			                return null;
			            }

			            private void deleteOrderAndRefresh() throws Exception {
							OrderManager.deleteOrder(orderToDelete, EntityRepository.validateEntity(orderToDelete));
				            refresh(true);
			            }
		            });
		        	return true;
				} else if (id == R.id.menu_option_cancel) {
					return true;
				}
            }

	    } catch (final Exception e) {
	        Logger.logError(TAG, e);
	    }
		return super.onContextItemSelected(menuItem);
	}

    @Override
    public final void onStatusChanged(final Order order) {
        OrderDialogs.chooseStatus(getContext(), order);
    }

    @Override
    public final void onExtendedStatusChanged(final Order order) {
        // Unlike onStatusChanged, this passes a callback that reloads the list once the extended
        // status is chosen.
        OrderDialogs.chooseExtendedStatus(getContext(), order, new Callable() {
            @Override
            public Object call() throws Exception {
                refresh(true);
                return null;
            }
        });
    }

	/**
	 * Static, so it can be called with no instance: later sync errors are kept rather than shown,
	 * and the session is refreshed.
	 */
	public static void resetSyncState() {
		resumed = true;
		AppSession2.getInstance().refresh();
	}

    /**
     * With updateSource true, it refills orders, installs a comparator and filter built from
     * current settings, reruns the adapter filter and reapplies any search text. With false, it
     * only updates the title, list visibility and toolbar text. For example, a count of 0 hides
     * the list.
     */
    @Override
    public final void refresh(boolean updateSource) {
		final ListAdapter adapter = views.listView.getAdapter();

		if (updateSource) {
			// Clearing and refilling happen while holding the adapter's monitor, so code that also
			// locks the adapter never sees a half-filled list.
			synchronized (adapter) {
				orders.clear();

				orders.addAll(OrderManager.findAll());
			}

			((MonitorOrderAdapter) adapter).comparator = new OrderManager.OrderComparator(SettingsManager.getInstance().getSettings().orderListMonitorSort);
			((MonitorOrderAdapter) adapter).listFilter = SettingsManager.getInstance().getSettings().orderListMonitorFilter;
			((MonitorOrderAdapter) adapter).getFilter().filter(null);
			if (!TextUtils.isEmpty(views.searchField.getText()))
				this.adapter.applyFilter(views.searchField.getText());
		}
		listener.setTitle(getString(R.string.orders));
		if (views.listView.getAdapter().getCount() != 0) {
			views.listView.setVisibility(View.VISIBLE);
		} else {
			views.listView.setVisibility(View.GONE);
		}

		views.toolbarViews.label.setText(R.string.filter);
		views.toolbarViews.value.setText(SettingsManager.getInstance().getSettings().orderListMonitorSort.getTitle());
    }

    /**
     * Must be implemented by the context the fragment attaches to, as enforced in onAttach.
     */
    public interface Host {

	    void startLoading();

	    void stopLoading();

	    void setTitle(String string);

    }

	/**
	 * Filled once in onCreateView and read by every later callback, so none of them may run before
	 * the view is created.
	 */
	public static final class Views {

		ListView listView;
		FormViewHolders.SectionHolder toolbarViews;
		EditText searchField;
		View loadingLayout;
	}

    /**
     * Ties the sign-in launched from the sync receiver to its result in onActivityResult.
     */
    private static final int ACCOUNT_LOGIN_REQUEST_CODE = 769;

    /**
     * A successful login starts a user-started sync and skips the reload. A cancelled login hides
     * the progress. Any other result, or any other request code, ends in refresh(true).
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        boolean reloaded = false;

        switch (requestCode) {

            case ACCOUNT_LOGIN_REQUEST_CODE:
                if (resultCode == Activity.RESULT_OK) {
					requestSync(false);
					reloaded = true;
                } else {
					hideSyncProgress();
                }
                break;
            default:
                break;
        }
        if (!reloaded) {
            refresh(true);
        }
    }

	@Override
	public void onOrderSaved(final PickerDialogHost dialogHost, final String clientName, final String clientPhone, final int mealDuration, final DateTime cookingStartTime, final Order order) {
		OrderDialogs.saveGuestDetails(dialogHost, clientName, clientPhone, mealDuration, cookingStartTime, order, true, new Callable() {

			@Override
			public Object call() throws Exception {
				refresh(true);
				return null;
			}
		});
	}

	@Override
	public void onTransfer(final Order order) {
		// An order that cannot be transferred gets an error dialog and no table picker.
		if (OrderManager.canTransfer(order)) {
		final Callable transferred = new Callable() {

			@Override
			public Object call() throws Exception {
				refresh(true);
				return null;
			}

		};
		final ImageViewHelper.ResultCallback onTableSelected = new ImageViewHelper.ResultCallback() {

			@Override
			public void onResult(final Object item) {
				// The save runs as a SyncedTask with saving and saved messages. The transferred
				// callback then reloads the list.
				final Table table = (Table) item;
				final DialogHelper.SyncedTask task = new DialogHelper.SyncedTask(getContext(),
						R.string.saving,
						R.string.saved,
						order,
						new Callable() {

					@Override
					public Object call() throws Exception {
						final Table selectionCopy = table;

						// beginEdit comes before the change and commitEdit after the save. On any
						// failure cancelEdit runs and the exception is rethrown to the caller.
						try {
							order.beginEdit();
							// A picked table whose id is -1 clears the order's table instead of
							// being assigned to it.
							if (table.id == -1) {
								order.setTable(null);
							}
							else {
								order.setTable(selectionCopy);
							}
							EntityRepository.saveWithTimestamps(order);
							order.commitEdit();
							return null;
						} catch (final Exception ex) {
							order.cancelEdit();
							throw ex;
						}
					}

				}, transferred);
				task.execute();
			}
		};

		// The picker opens with the order's current table.
		OrderListActivity.showTablePicker(getContext(), order.getTable(), onTableSelected, false);
		} else {
			Navigator.showErrorDialog(getContext(), new Exception(getString(R.string.order_can_not_be_transferred)));
		}
	}

	/**
	 * Reacts only when the lowercased query differs from the last one, with null and empty counted
	 * as equal. For example, "" to "a" applies the filter, "a" to "" reloads the full list, and
	 * "A" after "a" does nothing.
	 */
	private final TextWatcher searchWatcher = new TextWatcher() {
		// Starts as null, so the first non-empty query always counts as a change.
		String lastQuery = null;
		@Override
		public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
		}

		@Override
		public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
		}

		@Override
		public void afterTextChanged(final Editable s) {
			final String query = s.toString().toLowerCase(Locale.getDefault());
			if (((TextUtils.isEmpty(query) && !TextUtils.isEmpty(lastQuery))) ||
					(!TextUtils.isEmpty(query) && TextUtils.isEmpty(lastQuery)) ||
					(!TextUtils.isEmpty(query) && !TextUtils.isEmpty(lastQuery) && !query.equals(lastQuery))) {
				lastQuery = query;
				if (TextUtils.isEmpty(query)){
					refresh(true);
				} else {
					adapter.applyFilter(query);
				}
			}
		}
	};
}
