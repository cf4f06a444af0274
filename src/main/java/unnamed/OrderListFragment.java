/*
 * Shows this device's orders in a themed list, with a search box in the action bar, sort and
 * filter items for managers, and a context menu of per-order actions. Sync progress from
 * SyncManager arrives as local broadcasts; the receiver is registered in onResume and removed in
 * onPause, and it switches the loading state and either shows sync errors or keeps them in the
 * static pendingError for the error menu item. The static errorsDeferred flag separates background
 * syncs (errors kept, no progress dialog) from user-started ones (errors shown at once). refresh
 * reloads the shared orders list, reapplies sort, filter and search on the GuestOrderAdapter, and
 * runs after every edit. The host activity must implement OrderListCallbacks, which onAttach
 * checks.
 */
package unnamed;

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
import com.ixlara.ecat.core.data.domainentities.UserRoles;
import com.ixlara.ecat.core.data.domainentities.dtos.SettingsDTO;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.joda.time.DateTime;

/**
 * OrderListFragment is a basic list of orders.
 */

public class OrderListFragment extends Fragment implements FolderListener, OrderDetailsFragment.OrderEditListener {
  /**
   * Tag for errors logged by onPause and onContextItemSelected.
   */
  private static final String logTag = OrderListFragment.class.getSimpleName();
  /**
   * Set in onAttach; onCreateView, showLoading, hideLoading and refresh all call it, so none of
   * them may run before attach.
   */
  OrderListCallbacks callbacks;
  /**
   * Stays null until onCreateView, yet showLoading, hideLoading, refreshOptionsMenu and refresh
   * dereference it, so those depend on the view existing.
   */
  ViewHolder views = null;
  /**
   * Backing list handed to the adapter; refresh clears and refills this same instance, so the
   * adapter never needs a new list reference.
   */
  private List<Order> orders;
  private GuestOrderAdapter adapter;
  /**
   * Theme id from the arguments, reused by the delayed order dialog in onCreateView.
   */
  private int theme;
  /**
   * Static, so one dialog is shared by every instance; showLoading replaces it and onDestroy
   * dismisses and clears it.
   */
  private static Dialog progressDialog = null;
  /**
   * True means syncs run in the background: errors go to pendingError and no progress dialog
   * appears. Only startSync(false) sets it false; it goes back to true after an error is shown, on
   * success, in onResume and in resetErrorState.
   */
  private static boolean errorsDeferred = true;
  /**
   * Last error kept from a background sync; while non-null and not syncing, onPrepareOptionsMenu
   * shows the error item.
   */
  private static Exception pendingError = null;
  /**
   * True between showLoading and hideLoading; the sync item is disabled meanwhile.
   */
  private boolean syncing;
  /**
   * Built in onCreateView, registered in onResume and unregistered in onPause.
   */
  private BroadcastReceiver syncReceiver;

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    // A host that does not implement OrderListCallbacks fails here, and the exception is rethrown
    // with a message naming the host and the interface.
    try {
      callbacks = (OrderListCallbacks) context;
    } catch (ClassCastException e) {
      throw new ClassCastException(context.toString() + " must implement " + OrderListCallbacks.class.getName());
    }
  }

  /**
   * Returns only an arguments bundle, not a fragment; the caller must set it as the fragment's
   * arguments, because onCreateView reads THEME and ORDER_GUID_KEY from getArguments().
   */
  public static Bundle newInstance(int theme, String loadOrder) {
    Bundle args = new Bundle();
    args.putInt("THEME", theme);
    args.putString("ORDER_GUID_KEY", loadOrder);
    return args;
  }

  /**
   * Pass true for automatic syncs and false for ones the user asked for. The flag is static, so it
   * governs how every instance treats the next sync statuses.
   */
  private static void startSync(boolean async) {
    errorsDeferred = async;
    SyncManager.getInstance().startSync(true, true, false);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Required for the fragment's onCreateOptionsMenu and onPrepareOptionsMenu to be called.
    setHasOptionsMenu(true);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    // The inflater is cloned into a context wrapped with the argument theme, so the layout
    // resolves theme attributes from that theme instead of the activity's.
    theme = getArguments().getInt("THEME");
    Context themedContext = new ContextThemeWrapper(getActivity(), theme);
    inflater = (LayoutInflater) themedContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    inflater = inflater.cloneInContext(themedContext);

    View view = inflater.inflate(R.layout.order_list, container, false);

    views = new ViewHolder();
    views.toolBarViews = new FormViewHolders.SectionHolder();
    {
      views.toolBarViews.leftPanel = (LinearLayout) view.findViewById(R.id.slim_tool_bar_layout);
      views.toolBarViews.rightPanel = (LinearLayout) view.findViewById(R.id.filter_layout);
      views.toolBarViews.label = (TextView) view.findViewById(R.id.filter_text);
      views.toolBarViews.panel = (LinearLayout) view.findViewById(R.id.sort_layout);
      // sortText
      views.toolBarViews.value = (TextView) view.findViewById(R.id.sort_text);
    }
    views.listView = (ListView) view.findViewById(R.id.list_view);
    views.loadingView = view.findViewById(R.id.loading_layout);
    syncing = false;
    // Tells the host nothing is loading when the view is first built.
    callbacks.onLoaded();

    // Inflated with no parent; it becomes the search item's action view in onCreateOptionsMenu,
    // which also sets its layout params.
    views.searchInput = (EditText) LayoutInflater.from(getContext()).inflate(R.layout.search, null);
    views.searchInput.addTextChangedListener(searchWatcher);
    views.toolBarViews.leftPanel.setVisibility(View.GONE);



    // Read once for the adapter's initial state; refresh(true) reads both settings again, so
    // choices made in the sort and filter dialogs take effect.
    final SettingsDTO.OrderListSort sort = SettingsManager.getInstance().getSettings().orderListGuestSort;
    final SettingsDTO.OrderListFilter filter = SettingsManager.getInstance().getSettings().orderListGuestFilter;

    orders = new ArrayList<Order>();
    adapter = new GuestOrderAdapter(getContext(), orders, filter, new OrderManager.OrderComparator(sort));
    // Any change or invalidation of the adapter calls refresh(false), which only updates the
    // title, list visibility and toolbar texts and does not reload the list.
    adapter.registerDataSetObserver(new DataSetObserver() {
      @Override
      public final void onChanged() {
        OrderListFragment.this.refresh(false);
        super.onChanged();
      }

      @Override
      public final void onInvalidated() {
        OrderListFragment.this.refresh(false);
        super.onInvalidated();
      }
    });
    views.listView.setAdapter(adapter);
    registerForContextMenu(views.listView);
    // Rows are either OrderRow wrappers or plain Orders; in both cases the order's guid opens the
    // order dialog with the app theme.
    views.listView.setOnItemClickListener(new ListView.OnItemClickListener() {
      @Override
      public void onItemClick(final AdapterView<?> parent, View view, int position, long id) {
        Object item = views.listView.getItemAtPosition(position);
        Order order = null;
        if (item instanceof OrderRow) {
          OrderRow row = (OrderRow) item;
          order = row.order;
        } else if (item instanceof Order) {
          order = (Order) item;
        }
        OrderDialogFragment.showWithTag(getActivity(), DialogHelper.getAppTheme(), order.guid);
      }
    });
    syncReceiver = new BroadcastReceiver() {
      @Override
      public final void onReceive(final Context context, final Intent intent) {
        // The status comes as a serializable extra keyed by the SyncStatus class name.
        final SyncManager.SyncStatus status = (SyncManager.SyncStatus) intent.getSerializableExtra(SyncManager.SyncStatus.class.getName());
        switch (status) {
          // Start and progress statuses all show the loading state.
          case SYNC_CHANGES_STARTED:
          case SYNC_ENTITIES_NOT_SYNCHRONIZED_STARTED:
          case SYNC_IMAGES_PROGRESS:
          case SYNC_IMAGES_STARTED:
            showLoading(R.string.synchronizing);
            break;
          // Finished only hides the loading state; success and error statuses do the rest of the
          // work.
          case SYNC_CHANGES_FINISHED:
            hideLoading();
            break;
          // The error comes as an extra keyed by the Exception class name. For a background sync
          // it is kept for the error item; for a user-started sync it is shown now and the flag
          // returns to background mode.
          case SYNC_CHANGES_ERROR:
          case SYNC_IMAGES_ERROR:
          case SYNC_ENTITIES_NOT_SYNCHRONIZED_ERROR:
            Exception mexp = (Exception) intent.getSerializableExtra(Exception.class.getName());
            hideLoading();
            if (errorsDeferred) {
              pendingError = mexp;
            } else {
              ErrorHandler.showThrowable(getContext(), mexp);
              pendingError = null;
              errorsDeferred = true;
            }
            // Rebuilds the menu so the error item appears or disappears.
            refreshOptionsMenu();
            break;
          // Success drops any kept error, returns to background mode and reloads the list.
          case SYNC_CHANGES_SUCCESS:
            hideLoading();
            pendingError = null;
            errorsDeferred = true;
            refresh(true);

            break;
          // During a background sync a message that a business must be selected is kept as the
          // pending error; a user-started sync opens SynchronizationActivity instead.
          case CURRENT_BUSINESS_IS_UNDEFINED:
            if (errorsDeferred) {
              Exception e = new Exception(OrderListFragment.this.getString(R.string.business_selected_is_required));
              hideLoading();
              if (errorsDeferred) {
                pendingError = e;
              } else {
                ErrorHandler.showThrowable(getContext(), e);
                pendingError = null;
                errorsDeferred = true;
              }
              refreshOptionsMenu();

            } else {
              startActivity(new Intent(getContext(), SynchronizationActivity.class));
            }
            break;
          // During a background sync a message that an account is required is kept; a user-started
          // sync launches sign-in with request code 769, whose result onActivityResult handles.
          case CURRENT_USER_IS_NOT_ACTIVE:
          case CURRENT_USER_IS_UNDEFINED:
            if (errorsDeferred) {
              Exception e = new Exception(OrderListFragment.this.getString(R.string.authenticated_account_is_required));
              hideLoading();
              if (errorsDeferred) {
                pendingError = e;
              } else {
                ErrorHandler.showThrowable(getContext(), e);
                pendingError = null;
                errorsDeferred = true;
              }
              refreshOptionsMenu();
            } else {
              AccountActions.launchSignIn(getContext(), 769);
            }
            break;
        }
      }
    };
    views.loadingView.setVisibility(View.GONE);
    // The first sync is posted to run after onCreateView returns, because showLoading touches
    // views and the options menu.
    if (SignInManager.needsInitialSync()) {
      new Handler().post(new Runnable() {
        @Override
        public final void run() {
          startSync(true);
        }
      });
    }
    AppInitializer.initialize();
    Context appContext = getContext();
    AppBootstrap.getDelegate();
    AppBootstrap.getDelegate();
    AppInitializer.initialize(appContext);


    // When the arguments name an order, its dialog opens 300 ms later, after the list has been set
    // up.
    final String orderGuid = getArguments().getString("ORDER_GUID_KEY");
    if (!TextUtils.isEmpty(orderGuid)) {
      new Handler().postDelayed(new Runnable() {
        @Override
        public final void run() {
          OrderDialogFragment.showWithTag(getActivity(), OrderListFragment.this.theme, orderGuid);
        }
      }, 300L);
    }

    return view;
  }

  @Override
  public void onStart() {
    // If the sync interval setting is valid, a background sync starts after 2000 ms, but only if
    // the activity still exists and has window focus, so covering or leaving the screen within
    // that time skips it.
    if (SettingsManager.getInstance().getSettings().isSyncIntervalValid()) {
      new Handler().postDelayed(new Runnable() {
        @Override
        public final void run() {
          if (getActivity() != null && getActivity().hasWindowFocus()) {
            startSync(true);
          }
        }
      }, 2000);
    }
    super.onStart();
  }

  @Override
  public void onResume() {

    // Reloads on every resume because orders may have changed elsewhere, and resets to background
    // mode.
    refresh(true);
    errorsDeferred = true;
    AppSession2.getInstance().refreshSession();
    IntentFilter intentFilter = new IntentFilter();
    intentFilter.addAction(SyncManager.SYNC_KEY);
    // The receiver listens only while resumed, so statuses sent while paused are missed; the last
    // sync intent is replayed below to cover that.
    LocalBroadcastHelper.getInstance(getContext()).register(syncReceiver, intentFilter);
    // Only in-progress statuses from the replayed intent restore the loading state; finished,
    // success and error statuses are ignored here.
    Intent result = SyncManager.getInstance().getLastIntent();
    if (result != null) {
      SyncManager.SyncStatus status = (SyncManager.SyncStatus) result.getSerializableExtra(SyncManager.SyncStatus.class.getName());
      switch (status) {
        case SYNC_CHANGES_STARTED:
        case SYNC_ENTITIES_NOT_SYNCHRONIZED_STARTED:
        case SYNC_IMAGES_PROGRESS:
        case SYNC_IMAGES_STARTED:
          showLoading(R.string.synchronizing);
          break;
      }
    }
    refreshOptionsMenu();
    super.onResume();
  }

  @Override
  public void onPause() {
    try {
      // Unregister failures are logged rather than thrown, and loading is hidden so no dialog or
      // spinner outlives the pause.
      LocalBroadcastHelper.getInstance(getContext()).unregister(syncReceiver);
    } catch (Exception e) {
      Logger.logError(logTag, e);
    }
    hideLoading();
    super.onPause();
  }

  @Override
  public void onDestroy() {
    // The static dialog is dismissed and nulled, so a later instance never dismisses a dialog
    // belonging to this one.
    if (progressDialog != null) {
      progressDialog.dismiss();
      progressDialog = null;
    }
    super.onDestroy();
  }

  public final void showLoading(int message) {
    // Sets syncing before refreshing the menu, so onPrepareOptionsMenu disables the sync item.
    syncing = true;
    callbacks.onLoading();
    refreshOptionsMenu();
    // The blocking progress dialog is shown only for a user-started sync while the app is in the foreground. A previous
    // dialog is dismissed first so that two never stack.
    if (!errorsDeferred && AppBootstrap.getAppContext().isInForeground()) {
      if (progressDialog != null) {
        progressDialog.dismiss();
      }
      progressDialog = Navigator.createProgressDialog(getContext(), message);
      progressDialog.show();
    }
    // The full-screen loading layout appears only while the initial sync is still needed;
    // otherwise the list stays visible behind the dialog or menu state.
    if (SignInManager.needsInitialSync()) {
      views.loadingView.setVisibility(View.VISIBLE);
    }
  }

  public final void hideLoading() {
    syncing = false;
    callbacks.onLoaded();
    refreshOptionsMenu();
    // The dialog is dismissed but its reference is kept; only onDestroy clears it.
    if (progressDialog != null) {
      progressDialog.dismiss();
    }
    views.loadingView.setVisibility(View.GONE);
  }

  private void refreshOptionsMenu() {
    // The menu is invalidated only while the search box is empty, so nothing rebuilds it while a
    // query is typed; a null activity after detach is skipped.
    if (views.searchInput.getText().toString().equals("")) {
      if (getActivity() != null) {
        getActivity().invalidateOptionsMenu();
      }
    }
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    // The search item uses searchInput as its collapsible action view and is always shown.
    MenuItem searchItem = menu.add(0, R.id.action_bar_integrated_search, 0, R.string.search).setIcon
        (ThemeUtils.getThemeDrawable(getContext(), R.attr.mdIcActionSearch, true));
    MenuItemUtils.setActionView(searchItem, views.searchInput);
    MenuItemUtils.setShowAsAction(searchItem, MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW | MenuItem.SHOW_AS_ACTION_WITH_TEXT | MenuItem.SHOW_AS_ACTION_ALWAYS);
    views.searchInput.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    MenuItemUtils.setOnActionExpandListener(menu.findItem(R.id.action_bar_integrated_search), new MenuItemUtils.MenuActionCallbacks() {
      @Override
      public final boolean onExpand() {
        // On expand the box takes focus and the soft keyboard is forced open.
        views.searchInput.requestFocus();
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null)
          imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_NOT_ALWAYS);
        return true;
      }

      @Override
      public final boolean onCollapse() {
        // Clearing the text on collapse fires searchWatcher, which for a previously non-empty
        // query calls refresh(true) and restores the full list.
        views.searchInput.setText("");
        views.searchInput.clearFocus();
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null)
          imm.hideSoftInputFromWindow(views.searchInput.getWindowToken(), 0);
        return true;
      }
    });
    // The sync, error, sort and filter items are only added here; onPrepareOptionsMenu decides
    // which are enabled and visible.
    MenuItemUtils.setShowAsAction(menu.add(0, R.id.action_bar_sync, 0, R.string.synchronize).setIcon(ThemeUtils.getThemeDrawable(getContext(), R.attr
        .mdIcActionRefresh, true)), MenuItem.SHOW_AS_ACTION_WITH_TEXT);
    MenuItemUtils.setShowAsAction(menu.add(0, R.id.action_bar_sync_error, 0, getString(R.string.error)).setIcon(ThemeUtils.getThemeDrawable(getContext(),
        R.attr.mdIcActionError, true)), MenuItem.SHOW_AS_ACTION_WITH_TEXT);
    MenuItemUtils.setShowAsAction(menu.add(0, R.id.action_bar_sort, 0, R.string.sort).setIcon(DrawableTints.loadThemedDrawable(getContext(), R.drawable
        .ic_action_sort_list_black, false)), MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
    MenuItemUtils.setShowAsAction(menu.add(0, R.id.action_bar_filter, 0, R.string.filter).setIcon(DrawableTints.loadThemedDrawable(getContext(), R.drawable
        .ic_action_filter_list_black, false)), MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
  }

  @Override
  public void onPrepareOptionsMenu(Menu menu) {
    // While syncing, sync is disabled and the error item hidden; otherwise the error item shows
    // only in background mode with a kept error.
    if (syncing) {
      menu.findItem(R.id.action_bar_sync).setEnabled(false);
      menu.findItem(R.id.action_bar_sync_error).setVisible(false);
    } else {
      if (errorsDeferred == true && pendingError != null) {
        menu.findItem(R.id.action_bar_sync).setEnabled(true);
        menu.findItem(R.id.action_bar_sync_error).setVisible(true);
      } else {
        menu.findItem(R.id.action_bar_sync).setEnabled(true);
        menu.findItem(R.id.action_bar_sync_error).setVisible(false);
      }
    }
    // Reapplies the typed query each time the menu is prepared so the list stays filtered.
    if (!TextUtils.isEmpty(views.searchInput.getText())) {
      adapter.applyFilter(views.searchInput.getText());
    }
    // Sort and filter are visible only to SUPERUSER or MANAGER roles.
    menu.findItem(R.id.action_bar_sort).setVisible(AccessControl.hasRole(UserRoles.Role.SUPERUSER) || AccessControl.hasRole(UserRoles.Role.MANAGER));
    menu.findItem(R.id.action_bar_filter).setVisible(AccessControl.hasRole(UserRoles.Role.SUPERUSER) || AccessControl.hasRole(UserRoles.Role.MANAGER));
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    final int id = item.getItemId();
    if (id == R.id.action_bar_back) {
      Navigator.finishUnlessMain(getContext());
    } else if (id == R.id.action_bar_search) {
      startSearch();
    } else if (id == R.id.action_bar_sync) {
      // A user-started sync: errors are shown at once and showLoading may open the progress
      // dialog.
      startSync(false);
    } else if (id == android.R.id.home) {
      Navigator.finishUnlessMain(getContext());
    } else if (id == R.id.action_bar_sync_error) {
      // Shows the kept error once and clears it, so the item hides on the next menu preparation.
      ErrorHandler.showThrowable(getActivity(), pendingError);
      pendingError = null;
      refreshOptionsMenu();
    } else if (id == R.id.action_bar_sort) {
      // The chosen sort is saved in settings; refresh(true) then builds a new comparator from it.
      OrderListActivity.showSortDialog(getContext(), SettingsManager.getInstance().getSettings().orderListGuestSort, new OrderListActivity.OrderSortListener() {
        @Override
        public final void onSortSelected(SettingsDTO.OrderListSort sort) {
          SettingsManager.getInstance().getSettings().orderListGuestSort = sort;
          SettingsManager.getInstance().save();
          refresh(true);
        }
      });
    } else if (id == R.id.action_bar_filter) {
      // The dialog gets the current filter; the callback's refresh(true) reads the filter from
      // settings again.
      OrderListActivity.showFilterDialog(getContext(), SettingsManager.getInstance().getSettings().orderListGuestFilter, new Callable() {
        public final Object call() throws Exception {
          refresh(true);
          return null;
        }
      });
    }
    return true;
  }

  /**
   * Asks the activity to start a search in TO_PICK_UP_ITEM_DIRECTLY mode after clearing any
   * earlier pending search result; always returns true.
   */
  public final boolean startSearch() {
    Bundle params = new Bundle();
    params.putString(SearchableOrderItem.SEARCH_MODE_KEY, BaseSearchableActivity.SearchMode.TO_PICK_UP_ITEM_DIRECTLY.getKey());
    SearchableOrderItem.clearPendingResult();
    getActivity().startSearch(null, false, params, false);
    return true;
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    // Opening the context menu counts as session activity.
    AppSession2.getInstance().touchSession();
    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
    Order selectedItem = null;
    final Object item = views.listView.getItemAtPosition(info.position);
    if (item instanceof OrderRow) {
      OrderRow row = (OrderRow) item;
      selectedItem = row.order;
    } else if (item instanceof Order) {
      selectedItem = (Order) item;
    } else if (item instanceof GroupRow) {
      // A group header row only has its header bound to the target view and gets no menu items,
      // since selectedItem stays null.
      GroupRow row = (GroupRow) item;
      row.bindHeader(info.targetView);
    }



    if (selectedItem != null) {
      // The title is the order label followed by the order's summary.
      menu.setHeaderTitle(getString(R.string.order) + " " + OrderWrapperFactory.create(selectedItem).getSummary(false));
      menu.add(0, R.id.order_details, 0, R.string.properties).setEnabled(true);
      menu.add(0, R.id.order_edit, 0, R.string.order_items).setEnabled(true);
      menu.add(0, R.id.order_print, 0, R.string.print).setEnabled(true);
      menu.add(0, R.id.order_share, 0, R.string.share).setEnabled(true);
      menu.add(0, R.id.order_status, 0, R.string.status).setEnabled(true);
      menu.add(0, R.id.order_extended_status, 0, R.string.extended_status).setEnabled(true);
      MenuItem transfer = menu.add(0, R.id.order_transfer, 0, R.string.transfer);
      // Transfer and delete are enabled from OrderManager's checks; a disabled item still shows
      // unless hideOptionsIfTheyAreNotAvailable is on. Example: canDelete false with the setting
      // off leaves delete visible but disabled; with it on, delete is hidden.
      boolean canTransfer = OrderManager.canTransfer(selectedItem);
      transfer.setEnabled(canTransfer);
      transfer.setVisible(
          canTransfer
              ||
              !SettingsManager.getInstance().getSettings().hideOptionsIfTheyAreNotAvailable);

      MenuItem delete = menu.add(0, R.id.order_delete, 0, R.string.delete);
      boolean canDelete = OrderManager.canDelete(selectedItem);
      delete.setEnabled(canDelete);
      delete.setVisible(
          canDelete
              ||
              !SettingsManager.getInstance().getSettings().hideOptionsIfTheyAreNotAvailable);
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // Any exception is logged and handling falls through to super.
    try {
      AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
      Order selectedItem = null;
      final Object o = views.listView.getItemAtPosition(info.position);
      if (o instanceof OrderRow) {
        selectedItem = ((OrderRow) o).order;
      } else if (o instanceof Order) {
        selectedItem = (Order) o;
      }
      // Each matched id returns true to consume the event; no selected order or an unmatched id
      // falls through to super.
      if (selectedItem != null) {
        final int id = item.getItemId();
        if (id == R.id.menu_option_cancel) {
          return true;
        } else if (id == R.id.order_details) {
          OrderDetailsDialog.show(getActivity(), Navigator.getDefaultTheme(), selectedItem);
          return true;
        } else if (id == R.id.order_print) {
          OrderDialogs.printOrder(getActivity(), selectedItem);
          return true;
        } else if (id == R.id.order_share) {
          OrderDialogs.shareOrder(getActivity(), selectedItem);
          return true;
        } else if (id == R.id.order_status) {
          onStatusChanged(selectedItem);
          return true;
        } else if (id == R.id.order_extended_status) {
          onExtendedStatusChanged(selectedItem);
          return true;
        } else if (id == R.id.order_edit) {
          startActivity(OrderActivity.createIntent(getContext(), selectedItem));
          return true;
        } else if (id == R.id.order_open) {
          OrderDialogs.changeStatus(getContext(), selectedItem, Order.OrderStatus.OPEN);
          return true;
        } else if (id == R.id.order_transfer) {
          onTransfer(selectedItem);
          return true;
        } else if (id == R.id.order_lock) {
          OrderDialogs.changeStatus(getContext(), selectedItem, Order.OrderStatus.LOCKED);
          return true;
        } else if (id == R.id.order_close) {
          OrderDialogs.changeStatus(getContext(), selectedItem, Order.OrderStatus.CLOSED);
          return true;
        } else if (id == R.id.order_verify) {
          OrderDialogs.changeStatus(getContext(), selectedItem, Order.OrderStatus.VERIFIED);
          return true;
        } else if (id == R.id.order_pay) {
          OrderDialogs.changeStatus(getContext(), selectedItem, Order.OrderStatus.PAID);
          return true;
        } else if (id == R.id.order_cancel) {
          OrderDialogs.changeStatus(getContext(), selectedItem, Order.OrderStatus.CANCELED);
          return true;
        } else if (id == R.id.order_delete) {
          final Order order = (Order) selectedItem;
          // The callback deletes the order with the entity from EntityRepository.validateEntity
          // and then reloads the list.
          OrderDialogs.deleteOrder(getContext(), order, new Callable() {
            public final Object call() throws Exception {
              OrderManager.deleteOrder(order, EntityRepository.validateEntity(order));
              refresh(true);
              return null;
            }
          });
          return true;
        }
      }
    } catch (Exception e) {
      Logger.logError(logTag, e);
    }
    return super.onContextItemSelected(item);
  }

  @Override
  public final void onStatusChanged(Order order) {
    OrderDialogs.chooseStatus(getContext(), order);
  }

  @Override
  public final void onExtendedStatusChanged(Order order) {
    OrderDialogs.chooseExtendedStatus(getContext(), order, new Callable() {
      public final Object call() throws Exception {
        refresh(true);
        return null;
      }
    });
  }

  /**
   * Lowercases the query with the default locale and acts only when it differs from the last one.
   * The three conditions cover empty to non-empty, non-empty to empty, and one non-empty text to
   * another. Example: "Ab" then "ab" both give "ab" and the second is ignored. An empty query
   * reloads the full list; any other filters the adapter.
   */
  private TextWatcher searchWatcher = new TextWatcher() {
    String lastQuery = null;

    public final void onTextChanged(CharSequence text, int start, int before, int count) {
    }

    public final void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
    }

    @Override
    public final void afterTextChanged(final Editable s) {
      final String query = s.toString().toLowerCase(Locale.getDefault());
      if ((TextUtils.isEmpty(query) && !TextUtils.isEmpty(lastQuery))
          || (!TextUtils.isEmpty(query) && TextUtils.isEmpty(lastQuery))
          || (!TextUtils.isEmpty(query) && !TextUtils.isEmpty(lastQuery) && !query.equals(lastQuery))) {
        lastQuery = query;
        if (TextUtils.isEmpty(query)) {
          refresh(true);
        } else {
          adapter.applyFilter(query);
        }
      }
    }
  };

  /**
   * Static reset to background mode plus a session refresh; pendingError is left as it is.
   */
  public static void resetErrorState() {
    errorsDeferred = true;
    AppSession2.getInstance().refreshSession();
  }

  /**
   * With clearFilters true it reloads the device's orders, rebuilds the comparator and list filter
   * from settings, resets the adapter filter and reapplies the search text. With false it only
   * updates the title, list visibility and toolbar texts, which is the path the adapter observer
   * takes.
   */
  @Override
  public final void refresh(final boolean clearFilters) {
    final ListAdapter adapter = views.listView.getAdapter();
    if (clearFilters) {
      // The list is replaced while holding the adapter's lock.
      synchronized (adapter) {
        orders.clear();
        orders.addAll(OrderManager.findByDeviceUUID(AppSession.getInstance().getDevice().deviceUUID));
      }
      ((GuestOrderAdapter) adapter).comparator = new OrderManager.OrderComparator(SettingsManager.getInstance().getSettings().orderListGuestSort);
      ((GuestOrderAdapter) adapter).listFilter = SettingsManager.getInstance().getSettings().orderListGuestFilter;
      ((GuestOrderAdapter) adapter).getFilter().filter(null);
      if (!TextUtils.isEmpty(views.searchInput.getText())) {
        this.adapter.applyFilter(views.searchInput.getText());
      }
    }

    callbacks.setTitle(getString(R.string.orders));


    // The list view is hidden when the adapter has no rows.
    if (views.listView.getAdapter().getCount() != 0) {
      views.listView.setVisibility(View.VISIBLE);
    } else {
      views.listView.setVisibility(View.GONE);
    }
    views.toolBarViews.label.setText(R.string.filter);
    views.toolBarViews.value.setText(SettingsManager.getInstance().getSettings().orderListGuestSort.getTitle());
  }

  /* activity callback */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    boolean absorb = false;
    switch (requestCode) {
      // 769 is the request code the receiver passes to launchSignIn. On RESULT_OK (-1) a
      // user-started sync begins and the refresh is skipped; any other result hides loading. Every
      // other request code just refreshes.
      case 769:
        if (resultCode == -1) {
          absorb = true;
          startSync(false);
        } else {
          hideLoading();
        }
        break;
    }
    if (!absorb) {
      refresh(true);
    }
  }

  @Override
  public final void onOrderSaved(PickerDialogHost pickerHost, String firstName, String lastName, int guestCount, DateTime eta, Order order) {
    // will reload after save
    OrderDialogs.saveGuestDetails(pickerHost, firstName, lastName, guestCount, eta, order, true, new Callable() {
      public final Object call() throws Exception {
        refresh(true);
        return null;
      }
    });
  }

  @Override
  public final void onTransfer(final Order order) {
    // Only orders that OrderManager allows to be transferred open the table picker, which starts
    // at the order's current table.
    if (OrderManager.canTransfer(order)) {
      // select a table
      OrderListActivity.showTablePicker(getContext(), order.getTable(), new ImageViewHelper.ResultCallback() {
        @Override
        public final void onResult(final Object result) {
          final Table selected = (Table) result;

          // Runs the save as a SyncedTask with saving and saved messages; the second callable
          // reloads the list afterwards.
          new DialogHelper.SyncedTask(getContext(), R.string.saving, R.string.saved, order, new Callable() {
            public final Object call() throws Exception {
              // The order's edit state is committed before it is saved. If anything fails,
              // cancelEdit runs before the exception is rethrown to the task.
              try {
                final Table table = selected;
                order.beginEdit();
                // A picked table whose id is -1 detaches the order from any table.
                if (table.id == -1) {
                  order.setTable((Table) null);
                } else {
                  order.setTable(table);
                }
                EntityRepository.saveWithTimestamps(order);
                order.commitEdit();
                return null;
              } catch (Exception e) {
                order.cancelEdit();
                throw e;
              }
            }
          }, new Callable() {
            public final Object call() throws Exception {
              refresh(true);
              return null;
            }
          }).execute();
        }
      }, false);
    } else {
      // Orders that cannot be transferred only get an error message.
      Navigator.showException(getContext(), new Exception(getString(R.string.order_can_not_be_transferred)));
    }
  }

  /**
   * Holds view references filled once in onCreateView.
   */
  public static final class ViewHolder {
    FormViewHolders.SectionHolder toolBarViews;
    EditText searchInput;
    ListView listView;
    View loadingView;
  }

  /**
   * The host receives onLoading and onLoaded on each showLoading and hideLoading and on view
   * creation, and setTitle on every refresh.
   */
  public interface OrderListCallbacks {
    void setTitle(String title);

    void onLoaded();

    void onLoading();
  }
}
