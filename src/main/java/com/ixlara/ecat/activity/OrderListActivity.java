/*
 * Shows orders, either all of them or only those of one table, as a plain list or as a grouped
 * list, and keeps the screen in step with background synchronization. onCreate resolves the table
 * and builds the adapter through setViewType. onResume registers the sync receiver and onPause
 * unregisters it, so sync broadcasts reach this screen only while it is resumed. The static
 * errorDeferred and pendingError are shared by every instance: while errorDeferred is true, sync
 * failures are parked and surfaced through an error menu item; after a sync the user asked for,
 * failures and missing sign-in are acted on at once. Menu actions, context actions and the static
 * dialog helpers change settings or orders, and most of them end with refresh(true).
 */
package com.ixlara.ecat.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ixlara.ecat.commonui.activity.BaseSearchableActivity;
import com.ixlara.ecat.commonui.activity.BaseWithBannerAdsFromAdmobActivity;
import com.ixlara.ecat.core.data.domainentities.Order;
import com.ixlara.ecat.core.data.domainentities.Table;
import com.ixlara.ecat.core.data.domainentities.UserPrivileges;
import com.ixlara.ecat.core.data.domainentities.dtos.SettingsDTO;
import com.ixlara.md.core.data.domainentities.BaseLicense;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.joda.time.DateTime;

import unnamed.AccessControl;
import unnamed.AccountActions;
import unnamed.AppBootstrap;
import unnamed.AppInitializer;
import unnamed.R;
import unnamed.AppSession2;
import unnamed.DialogHelper;
import unnamed.DrawableTints;
import unnamed.EntityRepository;
import unnamed.ErrorHandler;
import unnamed.FolderListener;
import unnamed.FormViewHolders;
import unnamed.GroupRow;
import unnamed.ImageEditorHelper;
import unnamed.ImageViewHelper;
import unnamed.LicenseChecker;
import unnamed.ListRow;
import unnamed.LocalBroadcastHelper;
import unnamed.Logger;
import unnamed.MenuItemUtils;
import unnamed.Navigator;
import unnamed.OrderAdapter;
import unnamed.OrderDetailsDialog;
import unnamed.OrderDialogs;
import unnamed.OrderDetailsFragment;
import unnamed.OrderListAdapter;
import unnamed.OrderManager;
import unnamed.OrderRow;
import unnamed.OrderWrapperFactory;
import unnamed.PickerDialogHost;
import unnamed.SettingsManager;
import unnamed.SignInManager;
import unnamed.SyncManager;
import unnamed.TableListAdapter;
import unnamed.TableQueries;
import unnamed.ThemeUtils;

/**
 * Besides the screen itself, this class implements FolderListener and
 * OrderDetailsFragment.OrderEditListener, so refresh, onTransfer, onStatusChanged,
 * onExtendedStatusChanged and onOrderSaved are callbacks other code can invoke on it.
 */
public class OrderListActivity extends BaseWithBannerAdsFromAdmobActivity implements
		FolderListener, OrderDetailsFragment.OrderEditListener {

	static final String logTag5 = OrderListActivity.class.getSimpleName();
	private boolean syncing;
	/**
	 * Static, so one progress dialog is shared across instances; showProgress replaces it and
	 * releaseDialogs dismisses and drops it.
	 */
	private static Dialog progressDialog=null;
	private BroadcastReceiver syncReceiver;
	/**
	 * True means a background sync: failures are stored in pendingError instead of shown. Only
	 * requestSync(false) sets it to false, and several paths put it back to true.
	 */
	private static boolean errorDeferred = true;
	/**
	 * The last deferred sync failure. While it is non-null and errorDeferred is true,
	 * onPrepareOptionsMenu shows the error item. It is cleared on sync success or once the user
	 * views it.
	 */
	private static Exception pendingError = null;
	/**
	 * Null means the list shows orders of every table; otherwise only orders of this table are
	 * loaded.
	 */
	private Table table;

	private SettingsDTO.OrderListViewType viewType;
	/**
	 * Set only when the plain list view is built, and kept after a switch to the grouped view, so
	 * it can refer to an adapter that is no longer on the list.
	 */
	private OrderAdapter adapter;
	/**
	 * The backing list given to OrderAdapter; refresh(true) clears and refills this same object so
	 * the adapter sees the new rows.
	 */
	private List<Order> orders;

	private ActivityViews views = null;


	/**
	 * The table is stored under its class name, the same key onCreate reads it back with; a null
	 * table produces the all-orders list.
	 */
	public static Intent createIntent(Context context, Table table) {
		Intent intent = new Intent(context, OrderListActivity.class);
		intent.putExtra(Table.class.getName(), (Parcelable) table);
		return intent;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme must be applied before super.onCreate and setContentView so the inflated
		// layout picks it up.
		setTheme(Navigator.getThemeResId());
		super.onCreate(savedInstanceState);
		setContentView(R.layout.order_list_with_toolbar);

		// Every later method reads these view references, so they are filled before anything else
		// touches the UI.
		views = new ActivityViews();
		views.toolBarViews = new FormViewHolders.SectionHolder();
		views.toolBarViews.leftPanel = (LinearLayout) findViewById(R.id.slim_tool_bar_layout);
		views.toolBarViews.rightPanel = (LinearLayout) findViewById(R.id.filter_layout);
		views.toolBarViews.label = (TextView) findViewById(R.id.filter_text);
		views.toolBarViews.panel = (LinearLayout) findViewById(R.id.sort_layout);
		views.toolBarViews.value = (TextView) findViewById(R.id.sort_text);
		views.listView = (ListView) findViewById(R.id.list_view);
		views.loadingView = findViewById(R.id.loading_layout);
		views.leftPlaceText = (TextView) findViewById(R.id.txt_left_place);
		views.rightPlaceText = (TextView) findViewById(R.id.txt_right_place);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		this.syncing = false;
		hideToolbarProgress();
		{
			// Saved state is checked first, then the launching intent's extras; if neither holds a
			// table, the screen shows all orders.
			this.table = savedInstanceState == null
					? null
					: (Table) savedInstanceState.getParcelable(Table.class.getName())
			;
			if (this.table == null) {
				// Both a missing intent and missing extras end in null rather than a lookup on
				// null.
				this.table = (Table) ((getIntent() != null
						? getIntent().getExtras()
						: null) != null
						? getIntent().getExtras().get(Table.class.getName())
						: null
				)
				;
			}
			if (this.table != null) {
				// The parceled copy is swapped for whatever EntityRepository.refreshEntity returns
				// for it, so the list works from the repository's version of the table.
				this.table = EntityRepository.refreshEntity(this.table);
			}
		}
		// Inflated without a parent because onCreateOptionsMenu later installs it as the search
		// item's action view. It must exist before any invalidateOptionsMenu call, since that
		// override reads its text.
		views.searchView = (EditText) LayoutInflater.from(OrderListActivity.this).inflate(R.layout.search, null);
		views.searchView.addTextChangedListener(searchWatcher);
		views.toolBarViews.leftPanel.setVisibility(View.GONE);
		// Builds an empty adapter for the saved view type; rows are loaded by refresh(true) in
		// onResume.
		setViewType(SettingsManager.getInstance().getSettings().orderListViewType);

		// Registers the list so that row taps, routed through showContextMenuForChild in
		// setViewType, open the order context menu.
		registerForContextMenu(views.listView);

		// Translates SyncManager status broadcasts into UI changes. Each branch checks
		// errorDeferred to decide between recording a problem silently and acting on it right
		// away.
		syncReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				SyncManager.SyncStatus status = (SyncManager.SyncStatus) intent
						.getSerializableExtra(SyncManager.SyncStatus.class
								.getName());
				switch (status) {
				case CURRENT_USER_IS_UNDEFINED:
				case CURRENT_USER_IS_NOT_ACTIVE:
					// In background mode, a missing or inactive user becomes a pending error shown
					// through the menu. After a user-started sync, the sign-in screen is opened
					// and its result arrives in onActivityResult under the same request code.
					if (errorDeferred) {
						hideProgress();
						pendingError = new Exception(
								getString(R.string.authenticated_account_is_required));
						invalidateOptionsMenu();
					} else {
						// 769 is the sign-in request code
						AccountActions
								.launchSignIn(OrderListActivity.this, Integer.valueOf(769));
					}
					break;
				case SYNC_IMAGES_STARTED:
				case SYNC_CHANGES_STARTED:
				case SYNC_IMAGES_PROGRESS:
				case SYNC_ENTITIES_NOT_SYNCHRONIZED_STARTED:
					// Every start or progress status shows the same synchronizing indicator.
					showProgress(R.string.synchronizing);
					break;

				case CURRENT_BUSINESS_IS_UNDEFINED:
					// Same split as the user case: deferred mode records the error, otherwise the
					// synchronization screen is opened so a business can be chosen.
					if (errorDeferred) {
						hideProgress();
						pendingError = new Exception(
								getString(R.string.business_selected_is_required));
						invalidateOptionsMenu();
					} else {
						startActivity(new Intent(OrderListActivity.this,
								SynchronizationActivity.class));
					}
					break;

				case SYNC_CHANGES_SUCCESS:
					// A successful sync drops any stored error, returns to background mode and
					// reloads the list with fresh data.
					hideProgress();
					pendingError = null;
					OrderListActivity.errorDeferred = true;
					refresh(true);
					break;

				case SYNC_CHANGES_FINISHED:
					hideProgress();
					break;

				case SYNC_CHANGES_ERROR:
				case SYNC_IMAGES_ERROR:
				case SYNC_ENTITIES_NOT_SYNCHRONIZED_ERROR:
					// The failure travels in the broadcast as a serializable extra keyed by the
					// Exception class name.
					Exception th = (Exception) intent
							.getSerializableExtra(Exception.class
									.getName());
					hideProgress();
					if (errorDeferred) {
						pendingError = th;
					} else {
						ErrorHandler.showThrowable(OrderListActivity.this, th);
						pendingError = null;
						OrderListActivity.errorDeferred = true;
					}
					// Rebuilding the menu lets onPrepareOptionsMenu show or hide the error item
					// for the new pendingError.
					invalidateOptionsMenu();
					break;

				default:
					break;
				}
			}
		};
		views.loadingView.setVisibility(View.GONE);
		// Posting the first sync delays it until onCreate has returned and the activity is set up.
		// It runs in background mode, so failures go to the error item instead of a dialog.
		if (SignInManager.needsInitialSync()) {
			new Handler().post(new Runnable() {
				@Override
				public void run() {
					requestSync(true);
				}
			});
		}

		AppInitializer.initialize();
		AppBootstrap.getDelegate();
		AppBootstrap.getDelegate();
		AppInitializer.onActivityCreated(this);
	}

	@Override
	protected void onRestart() {
		// When the screen comes back from being stopped and the sync interval setting is valid, a
		// background sync is scheduled two seconds later. If the window does not have focus at
		// that moment, no sync starts.
		if (SettingsManager.getInstance().getSettings().isSyncIntervalValid()) {
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					if (hasWindowFocus()) {
						requestSync(true);
					}
				}
			}, 2000);
		}
		super.onRestart();
	}

	@Override
	protected void onResume() {
		// The list is reloaded each time the screen returns, so changes made on other screens show
		// up.
		refresh(true);
		// Returning to the screen always resumes background mode, so broadcasts that arrive now do
		// not open dialogs.
		errorDeferred = true;
		final AppSession2 appSession2 = AppSession2.getInstance();
		appSession2.resume();
		IntentFilter filter = new IntentFilter();
		filter.addAction(SyncManager.SYNC_KEY);
		// Registered here and unregistered in onPause, so only the visible screen reacts to sync
		// broadcasts.
		LocalBroadcastHelper.getInstance(this).registerReceiver(syncReceiver, filter);
		// Broadcasts sent while the screen was paused were missed, so the last status is read
		// again. If a sync is still running, the progress indicator that onPause hid is shown
		// again; any other status changes nothing.
		final Intent curIntent = SyncManager.getInstance().getLastIntent();
		if (curIntent != null) {
			SyncManager.SyncStatus status = (SyncManager.SyncStatus) curIntent
					.getSerializableExtra(SyncManager.SyncStatus.class
							.getName());
			switch (status) {
			case SYNC_IMAGES_STARTED:
			case SYNC_CHANGES_STARTED:
			case SYNC_IMAGES_PROGRESS:
			case SYNC_ENTITIES_NOT_SYNCHRONIZED_STARTED:
				showProgress(R.string.synchronizing);
				break;
			}
		}
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				// If ensureSynced calls the callable, this activity finishes.
				ImageEditorHelper.ensureSynced(OrderListActivity.this, null,
						new Callable() {
							@Override
							public Object call() throws Exception {
								OrderListActivity.this.finish();
								return null;
							}
						}
				);
			}
		});

		super.onResume();
	}

	@Override
	protected void onPause() {
		try {
			// Any exception while unregistering is logged instead of ending the pause.
			LocalBroadcastHelper.getInstance(this).unregisterReceiver(syncReceiver);
		} catch (Exception ex) {
			Logger.logError(logTag5, ex);
		}
		// Hides the indicator and clears syncing; onResume shows it again if the last status says
		// a sync is still running.
		hideProgress();
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.hideSoftInputFromWindow(views.searchView.getWindowToken(), 0);
		}
		super.onPause();

	}

	@Override
	protected final void releaseDialogs() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}

		super.releaseDialogs();
	}

	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);

	}

	/**
	 * The mode flag is set before the sync starts, so the first broadcast already sees it. Passing
	 * false means the user asked for this sync: progress appears as a dialog and errors are shown
	 * directly.
	 */
	private static void requestSync(boolean errorDeferred) {
		OrderListActivity.errorDeferred = errorDeferred;
		SyncManager.getInstance().startSync(true, true, false);
	}


	/**
	 * The toolbar indicator always appears. The modal dialog appears only for a user-started sync
	 * while the app is in the foreground, and any earlier dialog is dismissed first. The full
	 * loading overlay is used only while the first sync is still needed.
	 */
	public final void showProgress(int messageId) {
		syncing = true;
		showToolbarProgress();
		invalidateOptionsMenu();
		if (!errorDeferred && AppBootstrap.getAppContext().isInForeground()) {
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			progressDialog = Navigator.createProgressDialog(this,
					messageId);
			progressDialog.show();
		}
		if (SignInManager.needsInitialSync()) {
			views.loadingView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Undoes showProgress: clears syncing so the sync item is enabled again, dismisses the dialog
	 * and hides the loading overlay.
	 */
	public final void hideProgress() {
		syncing = false;
		hideToolbarProgress();
		invalidateOptionsMenu();
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		views.loadingView.setVisibility(View.GONE);
	}

	@Override
	public void invalidateOptionsMenu() {
		// While the search field holds text, menu rebuilds are skipped, so sync state changes
		// reach the menu later. Clearing the text fires searchWatcher, whose refresh(true) calls
		// this again with empty text and brings the menu up to date.
		if( views.searchView.getText().toString().equals("") )
			super.invalidateOptionsMenu();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Add Bar for searching
		MenuItem  items = menu.add(0,R.id.action_bar_integrated_search,0,R.string.search)
			.setIcon(ThemeUtils.getThemeDrawable(this, R.attr.mdIcActionSearch, true));
		// The search item uses the search field itself as its action view, so typing goes straight
		// to searchWatcher.
		MenuItemUtils.setActionView(items, views.searchView);
		MenuItemUtils.setShowAsAction(items, 14);
		views.searchView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		MenuItemUtils.setOnActionExpandListener(menu.findItem(R.id.action_bar_integrated_search), new MenuItemUtils.MenuActionCallbacks() {

			@Override
			public boolean onExpand() {
				// Focus the search field and show the keyboard when the action view expands
				views.searchView.requestFocus();
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm != null) {
					imm.toggleSoftInput(2 /* SHOW_FORCED */, 2 /* HIDE_NOT_ALWAYS */);
				}
				return true;
			}

			@Override
			public boolean onCollapse() {
				// Clear the search and hide the keyboard when the action view collapses
				views.searchView.setText("");
				// The cleared text above triggers searchWatcher, which restores the saved view
				// type and reloads the list.
				views.searchView.clearFocus();

				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm != null) {
					imm.hideSoftInputFromWindow(views.searchView.getWindowToken(), 0);
				}
				return true;
			}
		});
		// Add Bar for sorting
		MenuItemUtils.setShowAsAction(menu.add(0, R.id.action_bar_sort, 0, R.string.sort)
						.setIcon(DrawableTints.loadThemedDrawable(this, R.drawable.ic_action_sort_list_black, false)),
				MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		// add for filter
		MenuItemUtils.setShowAsAction(menu.add(0, R.id.action_bar_filter, 0, R.string.filter)
						.setIcon(DrawableTints.loadThemedDrawable(this, R.drawable.ic_action_filter_list_black, false)),
				MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		// add for Sync
		MenuItemUtils.setShowAsAction(menu.add(0, R.id.action_bar_sync, 0, R.string.synchronize)
						.setIcon(ThemeUtils.getThemeDrawable(this, R.attr.mdIcActionRefresh, true)),
				MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		// add for Sync Error display
		MenuItemUtils.setShowAsAction(
				menu.add(0, R.id.action_bar_sync_error, 0, getString(R.string.error))
						.setIcon(ThemeUtils.getThemeDrawable(this, R.attr.mdIcActionError, true)),
				MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		// add for adding an order
		MenuItemUtils.setShowAsAction(
				menu.add(0, R.id.action_bar_add, 0, R.string.cmd_order_add)
						.setIcon(ThemeUtils.getThemeDrawable(this, R.attr.mdIcActionNew, true)),
				MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		// add for view type selection
		MenuItemUtils.setShowAsAction(
				menu.add(0, R.id.action_bar_view_type, 0, R.string.view)
						.setIcon(DrawableTints.loadThemedDrawable(this, R.drawable.ic_action_view_type_black, false)),
				MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// sync options based on sync status
		if (syncing) {
			// While syncing, the sync item is disabled and the error item stays hidden.
			menu.findItem(R.id.action_bar_sync).setEnabled(false);
			menu.findItem(R.id.action_bar_sync_error).setVisible(false);
		} else if (errorDeferred && pendingError != null) {
			menu.findItem(R.id.action_bar_sync).setEnabled(true);
			menu.findItem(R.id.action_bar_sync_error).setVisible(true);
		} else {
			menu.findItem(R.id.action_bar_sync).setEnabled(true);
			menu.findItem(R.id.action_bar_sync_error).setVisible(false);
		}

		MenuItem mi = menu.findItem(R.id.action_bar_add);
		// Without the ADD_ORDER privilege the item is disabled, and it is hidden only when the
		// setting asks to hide unavailable options.
		boolean enabled = AccessControl.hasPrivilege(UserPrivileges.Privilege.ADD_ORDER);
		mi.setIcon(ThemeUtils.getThemeDrawable(this, R.attr.mdIcActionNew, enabled));
		mi.setEnabled(enabled);
		mi.setVisible(enabled || !SettingsManager.getInstance().getSettings().hideOptionsIfTheyAreNotAvailable);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returns true for every item id, so the base class never handles a menu selection from
		// this screen.
		int id = item.getItemId();
		if (id == R.id.action_bar_back) {
			Navigator.navigateUp(OrderListActivity.this);
		}
		else if (id == R.id.action_bar_search) {
			onSearchRequested();
		}
		else if (id == R.id.action_bar_sync) {
			// A sync from the menu is user-started, so its progress and errors are shown directly.
			requestSync(false);
		}
		else if (id == android.R.id.home) {
			Navigator.navigateUp(OrderListActivity.this);
		}
		else if (id == R.id.action_bar_sync_error) {
			// Shows the stored failure once, then clears it and rebuilds the menu so the error
			// item disappears.
			ErrorHandler.showThrowable(this, pendingError);
			pendingError = null;
			invalidateOptionsMenu();
		}
		else if (id == R.id.action_bar_add ) {
			// With auto-select on, if no tables exist the picker skips the dialog and passes its
			// placeholder table straight on, so the new order starts at once.
			showTablePicker(OrderListActivity.this, null, new ImageViewHelper.ResultCallback() {
				@Override
				public void onResult(Object data) {
					Table t = (Table) data;
					startActivity(OrderActivity.createIntent(OrderListActivity.this, null, t));
				}
			}, true);
		}
		else if (id == R.id.action_bar_view_type) {
			// Titles are added in enum order, so the dialog index maps back through
			// values()[which], and the current ordinal marks the preselected entry.
			List<CharSequence> viewTypes = new ArrayList<>();
			for (SettingsDTO.OrderListViewType vt : SettingsDTO.OrderListViewType
					.values()) {
				viewTypes.add(AppInitializer.getApplication().getString(vt.getTitleResId()));
			}
			CharSequence[] array = viewTypes.toArray(new CharSequence[0]);
			AlertDialog.Builder builder = new AlertDialog.Builder(OrderListActivity.this);
			builder.setTitle(R.string.choose_view_type);
			builder.setSingleChoiceItems(array, SettingsManager.getInstance().getSettings().orderListViewType.ordinal(), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {

					// The choice is saved before the adapter is rebuilt, because setViewType reads
					// the sort and filter from the same settings.
					SettingsManager.getInstance().getSettings().orderListViewType = SettingsDTO.OrderListViewType.values()[which];
					SettingsManager.getInstance().save();
					setViewType(SettingsManager.getInstance().getSettings().orderListViewType);
					refresh(true);
					dialog.dismiss();
				}
			});
			AlertDialog alert = builder.create();
			alert.show();

		}
		else if (id == R.id.action_bar_sort) {
			showSortDialog(OrderListActivity.this, SettingsManager.getInstance().getSettings().orderListSort, new OrderSortListener() {
				@Override
				public void onSortSelected(SettingsDTO.OrderListSort orderListSort) {
					// The new sort is saved first; refresh(true) then reads it from settings into
					// the adapter.
					SettingsManager.getInstance().getSettings().orderListSort = orderListSort;
					SettingsManager.getInstance().save();
					refresh(true);
				}
			});
		}
		else if (id == R.id.action_bar_filter) {

			// showFilterDialog changes the settings' filter object in place and saves it, so the
			// callback only has to reload.
			showFilterDialog(this, SettingsManager.getInstance().getSettings().orderListFilter, new Callable() {
				@Override
				public Object call() throws Exception {
					refresh(true);
					return null;
				}
			});
		}
		else if (id == R.id.action_bar_monitor) {
			// The monitor screen needs the order edition license; without it the user only gets a
			// message.
			if ( LicenseChecker.hasLicense(BaseLicense.LicenseTypeEnum.ORDER_EDITION)) {
				startActivity(OrderListMonitorFragmentActivity.createIntent(OrderListActivity.this));
			} else {
				Navigator.showMessage(OrderListActivity.this,getString(R.string.no_license_to_realize_this_action));
			}
		}
		else if (id == R.id.action_bar_order_list_guest) {
			startActivity(OrderListGuestFragmentActivity.createIntent(OrderListActivity.this));
		}
		return true;
	}

	/**
	 * Starts the search for picking up an item directly.
	 */
	@Override
	public boolean onSearchRequested(){
		Bundle appData = new Bundle();
		// The search is started in the mode that picks up an item directly, and any leftover
		// result in SearchableOrder is cleared before the new search begins.
		appData.putString(SearchableOrder.SEARCH_MODE_KEY, BaseSearchableActivity.SearchMode.TO_PICK_UP_ITEM_DIRECTLY.getKey());
		SearchableOrder.clearPendingResult();
		startSearch(null, false, appData, false);
		return true;
	}

	/**
	 * OK copies every checkbox back into the given filter object, saves settings and then runs
	 * onDone, whose exceptions are only logged. Cancel leaves the filter unchanged. Each group has
	 * an "all" box that disables its members while checked, but the members keep their own values.
	 */
	public static void showFilterDialog(final Context context, final SettingsDTO.OrderListFilter filter, final Callable<Integer> onDone) {
		final Context themedContext = Navigator.getThemedContext(context);
		final View view = LayoutInflater.from(themedContext).inflate(R.layout.order_filter_selection, null);
		final View orderStatusesLayout = view.findViewById(R.id.lyt_order_statuses);
		final CheckBox selectAll = (CheckBox) view.findViewById(R.id.chk_all_order_statuses);
		final CheckBox openOrders = (CheckBox) view.findViewById(R.id.chk_open_orders);
		final CheckBox lockedOrders = (CheckBox) view.findViewById(R.id.chk_locked_orders);
		final CheckBox closedOrders = (CheckBox) view.findViewById(R.id.chk_closed_orders);
		final CheckBox verifiedOrders = (CheckBox) view.findViewById(R.id.chk_verified_orders);
		final CheckBox paidCheckBox = (CheckBox) view.findViewById(R.id.chk_paid_orders);
		final CheckBox canceledCheckBox = (CheckBox) view.findViewById(R.id.chk_canceled_orders);
		final View orderExtendedStatusesLayout = view.findViewById(R.id.lyt_order_extended_statuses);
		final CheckBox selectAllExtendedStatuses = (CheckBox) view.findViewById(R.id.chk_all_order_extended_statuses);
		final CheckBox pendingOrders = (CheckBox) view.findViewById(R.id.chk_pending_orders);
		final CheckBox processingOrders = (CheckBox) view.findViewById(R.id.chk_processing_orders);
		final CheckBox readyOrders = (CheckBox) view.findViewById(R.id.chk_ready_orders);
		final CheckBox sendingOrders = (CheckBox) view.findViewById(R.id.chk_sending_orders);
		final CheckBox deliveredOrders = (CheckBox) view.findViewById(R.id.chk_delivered_orders);
		final CheckBox undefinedOrders = (CheckBox) view.findViewById(R.id.chk_undefined_orders);

		// The locked box is hidden but still loaded and saved, so the stored locked value passes
		// through OK unchanged.
		lockedOrders.setVisibility(View.GONE);

		// The listener is attached before the initial values are set, so the later setChecked on
		// this box applies the disabling too.
		selectAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
				openOrders.setEnabled(!checked);
				lockedOrders.setEnabled(!checked);
				closedOrders.setEnabled(!checked);
				verifiedOrders.setEnabled(!checked);
				paidCheckBox.setEnabled(!checked);
				canceledCheckBox.setEnabled(!checked);
			}
		});
		openOrders.setChecked(filter.openOrders);
		lockedOrders.setChecked(filter.lockedOrders);
		closedOrders.setChecked(filter.closedOrders);
		verifiedOrders.setChecked(filter.verifiedOrders);
		paidCheckBox.setChecked(filter.paidOrders);
		canceledCheckBox.setChecked(filter.canceledOrders);
		// Unchecked is the default, so the listener fires only when allOrders is true; in that
		// case the individual boxes start disabled.
		selectAll.setChecked(filter.allOrders);
		orderExtendedStatusesLayout.setVisibility(View.VISIBLE);

		selectAllExtendedStatuses.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				pendingOrders.setEnabled(!isChecked);
				processingOrders.setEnabled(!isChecked);
				readyOrders.setEnabled(!isChecked);
				sendingOrders.setEnabled(!isChecked);
				deliveredOrders.setEnabled(!isChecked);
				undefinedOrders.setEnabled(!isChecked);
			}
		});
		pendingOrders.setChecked(filter.pendingOrders);
		processingOrders.setChecked(filter.processingOrders);
		readyOrders.setChecked(filter.readyOrders);
		sendingOrders.setChecked(filter.sendingOrders);
		deliveredOrders.setChecked(filter.deliveredOrders);
		undefinedOrders.setChecked(filter.undefinedOrders);
		// Same as the status group: a stored true disables the six extended status boxes as soon
		// as the dialog opens.
		selectAllExtendedStatuses.setChecked(filter.allOrderExtendedStatuses);

		AlertDialog.Builder builder = new AlertDialog.Builder(themedContext);
		builder.setTitle(R.string.filter);
		builder.setView(view);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				filter.allOrders = selectAll.isChecked();
				filter.openOrders = openOrders.isChecked();
				filter.lockedOrders = lockedOrders.isChecked();
				filter.closedOrders = closedOrders.isChecked();
				filter.verifiedOrders = verifiedOrders.isChecked();
				filter.paidOrders = paidCheckBox.isChecked();
				filter.canceledOrders = canceledCheckBox.isChecked();
				if (true) {
					filter.allOrderExtendedStatuses = selectAllExtendedStatuses.isChecked();
					filter.pendingOrders = pendingOrders.isChecked();
					filter.processingOrders = processingOrders.isChecked();
					filter.readyOrders = readyOrders.isChecked();
					filter.sendingOrders = sendingOrders.isChecked();
					filter.deliveredOrders = deliveredOrders.isChecked();
					filter.undefinedOrders = undefinedOrders.isChecked();
				}
				// The filter is a field of the shared settings object, so saving settings persists
				// it before onDone reloads.
				SettingsManager.getInstance().save();
				if (onDone != null) {
					try {
						onDone.call();
					} catch (Exception e) {
						Logger.logError(logTag5, e);
					}
				}

				dialogInterface.dismiss();
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				dialogInterface.dismiss();
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	public static void showSortDialog(final Context context, SettingsDTO.OrderListSort orderListSort, final OrderSortListener listener) {
		// Titles follow enum order, so the tapped position maps back through values()[position].
		// The current sort's ordinal is preselected.
		CharSequence[] array = new CharSequence[SettingsDTO.OrderListSort.values().length];
		int index = 0;
		for (SettingsDTO.OrderListSort os : SettingsDTO.OrderListSort.values()) {
			array[index++] = os.getTitle();
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.sort);
		builder.setSingleChoiceItems(array, orderListSort.ordinal(),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int position) {
						if (listener != null) {
							listener.onSortSelected(SettingsDTO.OrderListSort.values()[position]);
						}
						dialogInterface.dismiss();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		// The session is paused while the menu is open and resumed in onContextMenuClosed.
		AppSession2.getInstance().pause();
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		final Object obj = views.listView.getItemAtPosition(info.position);
		Order order = null;
		// Grouped lists hold OrderRow items and the plain list holds Order items. A group header
		// only has its header bound, so no menu items are added for it.
		if (obj instanceof OrderRow) {
			order = ((OrderRow) obj).order;
		} else if (obj instanceof Order) {
			order = (Order) obj;
		} else if (obj instanceof GroupRow) {
			((GroupRow) obj).bindHeader(info.targetView);
		}
		if (order != null) {
			menu.setHeaderTitle(getString(R.string.order)
					+ " "
					+ OrderWrapperFactory.create(order).getSummary(false));
			menu.add(0, R.id.order_details, 0, R.string.properties).setEnabled(true);
			menu.add(0, R.id.order_edit, 0, R.string.order_items).setEnabled(true);
			menu.add(0, R.id.order_print, 0, R.string.print).setEnabled(true);
			menu.add(0, R.id.order_share, 0, R.string.share).setEnabled(true);
			menu.add(0, R.id.order_status, 0, R.string.status).setEnabled(true);
			menu.add(0, R.id.order_extended_status, 0, R.string.extended_status).setEnabled(true);
			// Transfer and delete follow the same rule as the add item: disabled when not allowed,
			// and hidden only if the setting hides unavailable options.
			MenuItem mi = menu.add(0, R.id.order_transfer, 0, R.string.transfer);
			boolean enabled = OrderManager.canTransfer(order);
			mi.setEnabled(enabled);
			mi.setVisible(enabled || !SettingsManager.getInstance().getSettings().hideOptionsIfTheyAreNotAvailable);
			mi = menu.add(0, R.id.order_delete, 0, R.string.delete);
			enabled = OrderManager.canDelete(order);
			mi.setEnabled(enabled);
			mi.setVisible(enabled || !SettingsManager.getInstance().getSettings().hideOptionsIfTheyAreNotAvailable);
		}

	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		try {
			// The order is found again from the position stored in the menu info, since the menu
			// items carry no order of their own.
			final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			final Object obj = views.listView.getItemAtPosition(info.position);
			Order order = null;
			if (obj instanceof OrderRow) {
				order = ((OrderRow) obj).order;
			} else if (obj instanceof Order) {
				order = (Order) obj;
			}
			if (order != null) {
				final Order finalOrder = order;
				int id = item.getItemId();
				if (id == R.id.order_details) {
					OrderDetailsDialog.show(OrderListActivity.this, Navigator.getThemeResId(), finalOrder);
					return true;
				} else if (id == R.id.order_print) {
					OrderDialogs.printOrder(this, finalOrder);
					return true;
				} else if (id == R.id.order_share) {
					OrderDialogs.shareOrder(this, finalOrder);
					return true;
				} else if (id == R.id.order_status) {
					onStatusChanged(finalOrder);
					return true;
				} else if (id == R.id.order_extended_status) {
					onExtendedStatusChanged(finalOrder);
					return true;
				} else if (id == R.id.order_edit) {
					startActivity(OrderActivity.createIntent(
							OrderListActivity.this, finalOrder));
					return true;
				} else if (id == R.id.order_open) {
					OrderDialogs.changeStatus(OrderListActivity.this, finalOrder, Order.OrderStatus.OPEN);
					return true;
				} else if (id == R.id.order_transfer) {
					onTransfer(finalOrder);
					return true;
				} else if (id == R.id.order_lock) {
					OrderDialogs.changeStatus(OrderListActivity.this, finalOrder, Order.OrderStatus.LOCKED);
					return true;
				} else if (id == R.id.order_close) {
					OrderDialogs.changeStatus(OrderListActivity.this, finalOrder, Order.OrderStatus.CLOSED);
					return true;
				} else if (id == R.id.order_verify) {
					OrderDialogs.changeStatus(OrderListActivity.this, finalOrder, Order.OrderStatus.VERIFIED);
					return true;
				} else if (id == R.id.order_pay) {
					OrderDialogs.changeStatus(OrderListActivity.this, finalOrder, Order.OrderStatus.PAID);
					return true;
				} else if (id == R.id.order_cancel) {
					OrderDialogs.changeStatus(OrderListActivity.this, finalOrder, Order.OrderStatus.CANCELED);
					return true;
				} else if (id == R.id.order_delete) {
					final Order toDelete = finalOrder;
					// The delete helper receives the callable to run for the deletion; the
					// callable deletes the order and reloads the list.
					OrderDialogs.deleteOrder(OrderListActivity.this, finalOrder, new Callable() {
						@Override
						public Object call() throws Exception {
							OrderManager.deleteOrder(toDelete, EntityRepository.validateEntity(toDelete));
							OrderListActivity.this.refresh(true);
							return null;
						}
					});
					return true;
				} else if (id == R.id.menu_option_cancel) {
					return true;
				}
			}
		} catch (Exception ex) {
			Logger.logError(logTag5, ex);
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public final void onOrderSaved(
			PickerDialogHost activity,
			String guestName,
			String guestPhone,
			int guestPax,
			DateTime guestDateTime,
			Order order) {
		// The guest details are saved through the order dialogs, and the list reloads when they
		// finish.
		OrderDialogs.saveGuestDetails(activity, guestName, guestPhone, guestPax, guestDateTime, order, true, new Callable() {
			@Override
			public Object call() throws Exception {
				OrderListActivity.this.refresh(true);
				return null;
			}
		});
	}

	@Override
	public void onContextMenuClosed(Menu menu) {
		// Closing the menu also returns sync to background mode and resumes the session paused in
		// onCreateContextMenu.
		errorDeferred = true;
		AppSession2.getInstance().resume();
		super.onContextMenuClosed(menu);
	}

	@Override
	public final void onTransfer(final Order order) {
		// The picker opens with the order's current table preselected. Auto-select is off, so the
		// user always sees the list.
		if (OrderManager.canTransfer(order)) {
			showTablePicker(OrderListActivity.this , order.getTable(), new ImageViewHelper.ResultCallback() {
				@Override
				public void onResult(Object data) {
					final Table table = (Table) data;
					new DialogHelper.SyncedTask(
							OrderListActivity.this, R.string.saving, R.string.saved, order, new Callable() {
						@Override
						public Object call() throws Exception {
							try {
								Table t= table;
								// The table change runs inside an edit on the order. On failure
								// the edit is cancelled and the exception rethrown, so SyncedTask
								// sees it.
								order.beginEdit();
								// A table with id -1 is stored as no table on the order.
								if (t.id == -1) {
									order.setTable(null);
								} else {
									order.setTable(t);
								}
								EntityRepository.saveWithTimestamps(order);
								order.commitEdit();
							} catch (Exception ex) {
								order.cancelEdit();
								throw ex;
							}
							return null;
						}
					}, new Callable() {
						@Override
						public Object call() throws Exception {
							OrderListActivity.this.refresh(true);
							return null;
						}
					}).execute();
				}
			}, false
			);
		} else {
			Navigator.showError(this,new Exception(getString(R.string.order_can_not_be_transferred)));
		}
	}

	@Override
	public final void onStatusChanged(Order order) {
		OrderDialogs.chooseStatus(OrderListActivity.this, order);
	}

	@Override
	public final void onExtendedStatusChanged(Order order) {
		OrderDialogs.chooseExtendedStatus(OrderListActivity.this, order, new Callable() {
			@Override
			public Object call() throws Exception {
				OrderListActivity.this.refresh(true);
				return null;
			}
		});
	}

	public interface OrderSortListener {
		void onSortSelected(SettingsDTO.OrderListSort orderListSort);
	}

	/**
	 * Puts the placeholder from TableQueries.createEmptyTable at position 0, so with 3 tables the
	 * list has 4 entries. With auto-select and no real tables, the list size is 1: the placeholder
	 * goes straight to the callback and no dialog is shown. The list returned by findTables has to
	 * accept the insert.
	 */
	public static void showTablePicker(final Context context,
									   final Table selectedTable,
									   final ImageViewHelper.ResultCallback<Table>callback,
									   boolean autoSelectIfOnlyOne) {
		final Context themedContext = Navigator.getThemedContext(context);
		AlertDialog.Builder builder = new AlertDialog.Builder(themedContext);
		builder.setTitle(R.string.order_locations);
		View view = LayoutInflater.from(themedContext).inflate(R.layout.list_dialog, null);
		builder.setView(view);
		final ListView listView = (ListView) view.findViewById(R.id.list);
		final List<Table> tables = TableQueries.findTables(SettingsDTO.OrderLocationListFilter.ALL);
		Table selected = selectedTable;
		final Table all = TableQueries.createEmptyTable();
		tables.add(0, all);
		if (tables.size() == 1 && autoSelectIfOnlyOne) {
			callback.onResult(tables.get(0));
		} else {
			// With no table given, the placeholder row is the one shown as selected.
			if (selected == null) {
				selected = all;
			}
			listView.setAdapter(
					new TableListAdapter(context, tables, null, Integer.valueOf(R.layout.item_selectable_row), selected));
			final AlertDialog dialog = builder.create();
			dialog.show();
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// The dialog closes before the callback runs, so a callback that opens another
					// screen does not leave the picker on top.
					dialog.dismiss();
					Table table = (Table) parent.getAdapter().getItem(position);
					if (callback != null) {
						callback.onResult(table);
					}
				}
			});
			// Scrolling once now and once after the list's first layout pass brings the selected
			// row into view even if the list had not been measured yet.
			Navigator.scrollToSelection(listView);
			listView.post(new Runnable() {
				@Override
				public void run() {
					Navigator.scrollToSelection(listView);
				}
			});
		}
	}

	private void setViewType(SettingsDTO.OrderListViewType type) {
		// The sort and filter are read from settings at the moment the adapter is built. Later
		// changes reach the adapter through refresh(true).
		this.viewType = type;
		SettingsDTO.OrderListSort sort = SettingsManager.getInstance().getSettings().orderListSort;
		SettingsDTO.OrderListFilter filter = SettingsManager.getInstance().getSettings().orderListFilter;
		// The plain view gets a new backing list and a new OrderAdapter with the current sort and
		// filter. Any change in that adapter calls refresh(false), which updates the title, menu
		// and visibility without reloading. Because of that, refresh(true) cannot loop back into
		// itself.
		if (this.viewType == SettingsDTO.OrderListViewType.PLAIN_LIST) {
			orders = new ArrayList<>();
			adapter = new OrderAdapter(this, orders, filter, new OrderManager.OrderComparator(sort));
			adapter.registerDataSetObserver(new DataSetObserver() {
				@Override
				public void onChanged() {
					OrderListActivity.this.refresh(false);
					super.onChanged();
				}

				@Override
				public void onInvalidated() {
					OrderListActivity.this.refresh(false);
					super.onInvalidated();
				}
			});
			views.listView.setAdapter(adapter);
		} else {
			// The grouped view keeps its own rows. The last argument picks grouping by status and
			// order location instead of the other grouped type, and populate fills the rows from
			// the list before the adapter is attached.
			OrderListAdapter adapter = new OrderListAdapter(
					this,
					LayoutInflater.from(this),
					new ArrayList<ListRow>(),
					sort,
					filter,
					type == SettingsDTO.OrderListViewType.GROUPED_BY_STATUS_AND_ORDER_LOCATION);
			adapter.populate(views.listView);
			views.listView.setAdapter(adapter);
		}
		// A tap on a row opens the same context menu as a long press.
		views.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				parent.showContextMenuForChild(view);
			}
		});
	}

	@Override
	@SuppressWarnings("unchecked")
	public final void refresh(boolean reload) {
		// Reloading depends on which adapter the list holds. Whether or not it reloads, the method
		// then resets the title, subtitle, menu, list visibility and toolbar labels.
		ListAdapter la = views.listView.getAdapter();
		if (reload) {
			if (la instanceof OrderAdapter) {
				// The adapter's monitor is held while the shared backing list is rewritten.
				synchronized (la) {
					orders.clear();
					if (table == null) {
						orders.addAll(OrderManager.findAll());
					} else {
						orders.addAll(OrderManager.findByTable(table));
					}
				}
				((OrderAdapter) la).comparator = new OrderManager.OrderComparator(SettingsManager.getInstance().getSettings().orderListSort);
				((OrderAdapter) la).listFilter = SettingsManager.getInstance().getSettings().orderListFilter;
				((OrderAdapter) la).getFilter().filter(null);
				if( !TextUtils.isEmpty(views.searchView.getText()) ){
					this.adapter.applyFilter(views.searchView.getText());
				}
			} else if (la instanceof OrderListAdapter) {
				((OrderListAdapter) la).sortOrder = SettingsManager.getInstance().getSettings().orderListSort;
				((OrderListAdapter) la).filter = SettingsManager.getInstance().getSettings().orderListFilter;
				((OrderListAdapter) la).populate(views.listView);
				((OrderListAdapter) la).notifyDataSetChanged();
			}
		}

		setTitle(R.string.orders);
		getSupportActionBar().setSubtitle(table == null ? null : table.name);
		invalidateOptionsMenu();
		// An empty result hides the list instead of showing an empty view.
		if( views.listView.getAdapter().getCount() != 0)
			views.listView.setVisibility(View.VISIBLE);
		else
			views.listView.setVisibility(View.GONE);

		views.toolBarViews.label.setText(R.string.filter);
		views.toolBarViews.value.setText(SettingsManager.getInstance().getSettings().orderListSort.getTitle());
	}

	private TextWatcher searchWatcher = new TextWatcher() {
		// The last query, lowercased, so only real changes do work: typing "Ab" after "ab" changes
		// nothing.
		String lastQuery = null;

		@Override
		public final void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public final void onTextChanged(CharSequence s, int start, int before, int count) {

		}

		@Override
		public final void afterTextChanged(Editable s) {

			String query = s.toString().toLowerCase(Locale.getDefault());
			if ((TextUtils.isEmpty(query) && !TextUtils.isEmpty(lastQuery))
					|| (!TextUtils.isEmpty(query) && TextUtils.isEmpty(lastQuery))
					|| (!TextUtils.isEmpty(query) && !TextUtils.isEmpty(lastQuery) && !query.equals(lastQuery))
					) {
				lastQuery = query;
				// An empty query restores the saved view type if a search had replaced it, then
				// reloads.
				if (TextUtils.isEmpty(query)) {
					if (viewType != SettingsManager.getInstance().getSettings().orderListViewType) {
						setViewType(SettingsManager.getInstance().getSettings().orderListViewType);
					}
					refresh(true);
				} else {
					// Searching needs the plain list, so any grouped view is replaced and loaded
					// first. The switch is not saved, which is why clearing the search can restore
					// the saved type.
					if (viewType != SettingsDTO.OrderListViewType.PLAIN_LIST) {
						setViewType(SettingsDTO.OrderListViewType.PLAIN_LIST);
						refresh(true);
					}
					// adapter is the plain list adapter that setViewType installed for the search.
					adapter.applyFilter(query);
				}
			}
		}
	};


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		boolean reloadList = true;
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case 769: // sign-in request
				// After a successful sign-in a user-started sync begins, and its success broadcast
				// reloads the list, so no reload is done here. A cancelled sign-in only hides the
				// progress.
				if (resultCode == RESULT_OK) {
					// signed in: synchronize
					requestSync(false);
					reloadList = false;
				} else {
					hideProgress();
				}
				break;
			default:
				break;
		}
		if (reloadList) {
			refresh(true);
		}
	}

	/**
	 * Holds the view references that onCreate looks up once, so other methods do not call
	 * findViewById again.
	 */
	final static class ActivityViews{
		EditText  searchView;
		FormViewHolders.SectionHolder toolBarViews;
		ListView listView;
		View loadingView;
		TextView leftPlaceText;
		TextView rightPlaceText;

	}
}
