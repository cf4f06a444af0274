/*
 * Shows a live, filterable list of orders and keeps it in step with a background sync. Orders are
 * loaded from OrderManager into a shared list that backs a MonitorOrderAdapter, and refresh
 * rebuilds that list, reapplies the saved sort and filter settings, and then reapplies any search
 * text. A local broadcast receiver turns sync status intents into toolbar progress, errors,
 * sign-in prompts or a reload. The static foreground flag records whether the current sync was
 * started automatically (true) or by the user (false), and it decides whether errors are deferred
 * to an action bar error item or shown at once. Tapping a row opens a context menu whose actions
 * hand off to OrderDialogs, OrderManager and other activities, and each of them reloads the list
 * when it finishes.
 */
package com.ixlara.ecat.activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.os.Handler;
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
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ixlara.ecat.commonui.activity.BaseSearchableActivity;
import com.ixlara.ecat.commonui.activity.BaseWithBannerAdsFromAdmobActivity;
import com.ixlara.ecat.core.data.domainentities.Order;
import com.ixlara.ecat.core.data.domainentities.Table;
import com.ixlara.ecat.core.data.domainentities.dtos.SettingsDTO;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.joda.time.DateTime;

import unnamed.AccountActions;
import unnamed.AppBootstrap;
import unnamed.AppOpenAdsStartupManager;
import unnamed.R;
import unnamed.AppSession2;
import unnamed.DialogHelper;
import unnamed.DrawableTints;
import unnamed.EntityRepository;
import unnamed.ErrorHandler;
import unnamed.FolderListener;
import unnamed.FormViewHolders;
import unnamed.GroupRow;
import unnamed.ImageViewHelper;
import unnamed.LocalBroadcastHelper;
import unnamed.Logger;
import unnamed.MenuItemUtils;
import unnamed.MonitorOrderAdapter;
import unnamed.Navigator;
import unnamed.OrderDetailsDialog;
import unnamed.OrderDialogs;
import unnamed.OrderDetailsFragment;
import unnamed.OrderManager;
import unnamed.OrderRow;
import unnamed.OrderWrapperFactory;
import unnamed.PickerDialogHost;
import unnamed.SettingsManager;
import unnamed.SignInManager;
import unnamed.SyncManager;
import unnamed.ThemeUtils;

public class OrderListMonitorActivity extends BaseWithBannerAdsFromAdmobActivity implements FolderListener, OrderDetailsFragment.OrderEditListener {
    /**
     * Log tag used when unregistering the receiver or handling a context menu action fails.
     */
    private static final String TAG = OrderListMonitorActivity.class.getSimpleName();
    private ActivityViews views = null;
    /**
     * True from a sync start or progress status until the next finish, success or error;
     * onPrepareOptionsMenu reads it to disable the sync action.
     */
    private boolean syncing;
    private BroadcastReceiver syncReceiver;
    private MonitorOrderAdapter adapter;
    private List<Order> orders;
    /**
     * Static, so it is shared by every instance and outlives activity recreation; true means an
     * automatic sync, and false means one started from the sync action or after sign-in.
     */
    private static boolean foreground = true;
    /**
     * Error from an automatic sync, held until the user taps the error action bar item; static
     * like foreground.
     */
    private static Exception pendingError = null;
    /**
     * Static so that releaseDialogs can dismiss a dialog left by an earlier instance.
     */
    private static Dialog progressDialog = null;
    private TextWatcher searchWatcher = new TextWatcher() {
        // Last query that was acted on, lower-cased; null until the first change.
        String lastQuery = null;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Lower-cased with the default locale so that matching ignores case.
            String query = s.toString().toLowerCase(Locale.getDefault());
            // True when exactly one of the two queries is empty, or both are non-empty and differ.
            // For example, null then "" is not a change, while "ab" then "abc" is.
            boolean changed = ((TextUtils.isEmpty(query) && !TextUtils.isEmpty(lastQuery))
                    || (!TextUtils.isEmpty(query) && TextUtils.isEmpty(lastQuery))
                    || (!TextUtils.isEmpty(query) && !TextUtils.isEmpty(lastQuery) && !query.equals(lastQuery)));

            if (changed) {
                lastQuery = query;
                // Clearing the query reloads the full list from storage; a non-empty query only
                // filters what the adapter already holds.
                if (TextUtils.isEmpty(query)) {
                    refresh(true);
                } else {
                    adapter.applyFilter(query);
                }
            }

        }
    };

    /**
     * Records who started the sync before starting it, so that the receiver's status handling and
     * showError can pick the right behaviour.
     */
    private static void startSync(boolean foreground) {
        OrderListMonitorActivity.foreground = foreground;
        SyncManager.getInstance().startSync(true, true, false);
    }

    private void showError(Exception error) {
        // Any error ends the sync, so the progress UI is cleared first.
        hideSyncProgress();
        // an automatic sync keeps the error for the action bar; a user-started one shows it right away
        if (foreground) {
            pendingError = error;
        } else {
            ErrorHandler.showThrowable(this, error);
            pendingError = null;
            foreground = true;
        }
        // Rebuilds the menu so the error item's visibility follows pendingError.
        invalidateOptionsMenu();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so that it applies to the inflated layout.
        setTheme(Navigator.getThemeResId());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.order_list_with_toolbar);
        views = new ActivityViews();
        // The generic SectionHolder fields are reused for the filter and sort views of this
        // layout: label and value hold the filter and sort texts.
        views.toolbarLayout = new FormViewHolders.SectionHolder();
        views.toolbarLayout.leftPanel = (LinearLayout) findViewById(R.id.slim_tool_bar_layout);
        views.toolbarLayout.rightPanel = (LinearLayout) findViewById(R.id.filter_layout);
        views.toolbarLayout.label = (TextView) findViewById(R.id.filter_text);
        views.toolbarLayout.panel = (LinearLayout) findViewById(R.id.sort_layout);
        views.toolbarLayout.value = (TextView) findViewById(R.id.sort_text);

        views.listView = (ListView) findViewById(R.id.list_view);
        views.loadingView = findViewById(R.id.loading_layout);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        syncing = false;
        hideToolbarProgress();

        // Inflated without a parent because it becomes the action view of the search menu item in
        // onCreateOptionsMenu.
        views.searchField = (EditText) LayoutInflater.from(this).inflate(R.layout.search, null);
        views.searchField.addTextChangedListener(searchWatcher);

        // The slim toolbar panel is hidden on this screen.
        views.toolbarLayout.leftPanel.setVisibility(View.GONE);
        SettingsDTO.OrderListSort orderListSort = SettingsManager.getInstance().getSettings().orderListMonitorSort;
        SettingsDTO.OrderListFilter listFilter = SettingsManager.getInstance().getSettings().orderListMonitorFilter;
        // Starts empty; the adapter and this activity share the list, and refresh(true) fills it
        // from onResume.
        orders = new ArrayList<>();
        adapter = new MonitorOrderAdapter(this, orders, listFilter,
                new OrderManager.OrderComparator(orderListSort));
        // Passing false keeps these callbacks to title, visibility and label updates, with no
        // reload of orders.
        adapter.registerDataSetObserver(new DataSetObserver() {

            public void onChanged() {
                refresh(false);
                super.onChanged();
            }

            public void onInvalidated() {
                refresh(false);
                super.onInvalidated();
            }
        });
        views.listView.setAdapter(adapter);
        views.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A plain tap opens the same context menu as a long press.
                parent.showContextMenuForChild(view);
            }
        });
        registerForContextMenu(views.listView);

        syncReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Each sync broadcast carries its SyncStatus as a serializable extra keyed by the
                // enum's class name.
                SyncManager.SyncStatus syncStatus = (SyncManager.SyncStatus) intent.
                        getSerializableExtra(SyncManager.SyncStatus.class.getName());
                switch (syncStatus) {
                    case CURRENT_USER_IS_UNDEFINED:
                        // During an automatic sync a missing account becomes a deferred error;
                        // during a user-started one, sign-in is launched with request code 769,
                        // which onActivityResult handles.
                        if (foreground) {
                            showError(new Exception(getString(R.string.authenticated_account_is_required)));
                        } else {
                            AccountActions.launchSignIn(OrderListMonitorActivity.this,
                                    Integer.valueOf(769));
                        }

                        break;
                    case CURRENT_USER_IS_NOT_ACTIVE:
                        if (foreground) {
                            showError(new Exception(getString(R.string.authenticated_account_is_required)));
                        } else {
                            AccountActions.launchSignIn(OrderListMonitorActivity.this,
                                    Integer.valueOf(769));
                        }
                        break;
                    case CURRENT_BUSINESS_IS_UNDEFINED:
                        if (foreground) {
                            // When no business is selected, an automatic sync only records the
                            // error, while a user-started one opens SynchronizationActivity.
                            showError(new Exception(getString(R.string.business_selected_is_required)));
                        } else {
                            startActivity(new Intent(OrderListMonitorActivity.this,
                                    SynchronizationActivity.class));
                        }
                        break;
                    case SYNC_CHANGES_STARTED:
                    case SYNC_IMAGES_STARTED:
                    case SYNC_IMAGES_PROGRESS:
                        showSyncProgress(R.string.synchronizing);
                        break;
                    case SYNC_CHANGES_FINISHED:
                        hideSyncProgress();
                        break;
                    // Success clears any deferred error, marks the next sync as automatic by
                    // default and reloads the orders.
                    case SYNC_CHANGES_SUCCESS:
                        hideSyncProgress();
                        pendingError = null;
                        foreground = true;
                        refresh(true);
                        break;
                    case SYNC_CHANGES_ERROR:
                    case SYNC_IMAGES_ERROR:
                    case SYNC_ENTITIES_NOT_SYNCHRONIZED_ERROR:
                        // The failure itself travels as a serializable extra keyed by Exception's
                        // class name.
                        showError((Exception) intent.getSerializableExtra(Exception.class.getName()));
                        break;
                    case SYNC_ENTITIES_NOT_SYNCHRONIZED_STARTED:
                        showSyncProgress(R.string.synchronizing);
                        break;
                    default:
                }
            }
        };

        views.loadingView.setVisibility(View.GONE);

        // A first-time sync is posted so that it runs after onCreate returns, once the receiver
        // can be registered in onResume.
        if (SignInManager.needsInitialSync()) {
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    startSync(true);
                }
            });
        }
        AppOpenAdsStartupManager.getInstance();
        AppBootstrap.getDelegate();
        AppBootstrap.getDelegate();
        AppOpenAdsStartupManager.performAdsInitialization(this);
    }


    @Override
    protected void onRestart() {
        // Returning to the activity triggers an automatic sync only when the saved sync interval
        // is valid.
        if (SettingsManager.getInstance().getSettings().isSyncIntervalValid()) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // only sync if the window still has focus after the delay
                    if (OrderListMonitorActivity.this.hasWindowFocus()) {
                        startSync(true);
                    }
                }
            }, 2000);
        }
        super.onRestart();
    }

    @Override
    protected void onResume() {
        // Reloads first so that changes made in other screens show up.
        refresh(true);
        foreground = true;
        AppSession2.getInstance().start();
        IntentFilter filter = new IntentFilter();
        filter.addAction(SyncManager.SYNC_KEY);
        // The receiver is registered only between onResume and onPause, so broadcasts sent while
        // paused are missed.
        LocalBroadcastHelper.getInstance(this).registerReceiver(syncReceiver, filter);
        // Replays the last broadcast status so that a sync already running when the activity
        // resumes still shows progress.
        Intent lastIntent = SyncManager.getInstance().getLastIntent();
        if (lastIntent != null) {
            SyncManager.SyncStatus syncStatus = (SyncManager.SyncStatus) lastIntent.getSerializableExtra(SyncManager.SyncStatus.class.getName());
            switch (syncStatus) {
                case SYNC_CHANGES_STARTED:
                case SYNC_IMAGES_STARTED:
                case SYNC_IMAGES_PROGRESS:
                case SYNC_ENTITIES_NOT_SYNCHRONIZED_STARTED:
                    showSyncProgress(R.string.synchronizing);
                    break;
                default:

            }
        }
        invalidateOptionsMenu();
        Navigator.applyActivitySettings(this);
        super.onResume();
    }

    @Override
    protected void onPause() {
        try {
            // Unregistering is guarded so that a failure here is logged rather than stopping the
            // pause.
            LocalBroadcastHelper.getInstance(this).unregisterReceiver(syncReceiver);
        } catch (Exception e) {
            Logger.logError(TAG, e);
        }
        // Progress UI is cleared because status updates stop arriving once the receiver is
        // unregistered; onResume restores it from the last intent.
        hideSyncProgress();
        super.onPause();
    }

    @Override
    protected final void releaseDialogs() {
        // Also clears the static reference, so the next showSyncProgress does not dismiss a stale
        // dialog.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        super.releaseDialogs();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }


    /**
     * Besides the toolbar indicator, a blocking dialog appears only for a user-started sync while
     * the app is in the foreground, and the full loading view only while the initial sync is
     * pending.
     */
    public final void showSyncProgress(int message) {
        syncing = true;
        showToolbarProgress();
        invalidateOptionsMenu();
        if (!foreground && AppBootstrap.getAppContext().isInForeground()) {
            // Any earlier dialog is dismissed before it is replaced, so only one is on screen.
            if (progressDialog != null) progressDialog.dismiss();
            progressDialog = Navigator.createProgressDialog(this, message);
            progressDialog.show();
        }
        if (SignInManager.needsInitialSync()) {
            views.loadingView.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Clears each progress indicator that showSyncProgress may have shown, whichever of them is
     * visible.
     */
    public final void hideSyncProgress() {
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
        // The menu is rebuilt only while the search field is empty, so sync and error item states
        // are not refreshed while a query is typed.
        if (views.searchField.getText().toString().equals("")) {
            super.invalidateOptionsMenu();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Search
        MenuItem item = menu.add(Menu.NONE, R.id.action_bar_integrated_search, Menu.NONE, R.string.search);
        item.setIcon(ThemeUtils.getThemeDrawable(this, R.attr.mdIcActionSearch, true));
        // Search uses the inflated EditText as a collapsible action view rather than a separate
        // search screen.
        MenuItemUtils.setActionView(item, views.searchField);
        MenuItemUtils.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT
                | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        views.searchField.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        MenuItemUtils.setOnActionExpandListener(menu.findItem(R.id.action_bar_integrated_search), new MenuItemUtils.MenuActionCallbacks() {
            @Override
            public boolean onExpand() {
                // On expand, the field takes focus and the soft keyboard is forced open.
                views.searchField.requestFocus();
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_NOT_ALWAYS);
                }
                return true;
            }

            @Override
            public boolean onCollapse() {
                // Clearing the text on collapse fires the watcher, which reloads the full list.
                views.searchField.setText("");
                views.searchField.clearFocus();
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(views.searchField.getWindowToken(), 0);
                }
                return true;
            }
        });

        // Sync
        MenuItem syncItem = menu.add(Menu.NONE, R.id.action_bar_sync, Menu.NONE, R.string.synchronize);
        syncItem.setIcon(ThemeUtils.getThemeDrawable(this, R.attr.mdIcActionRefresh, true));
        MenuItemUtils.setShowAsAction(syncItem, MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        // SyncError
        MenuItem syncError = menu.add(Menu.NONE, R.id.action_bar_sync_error, Menu.NONE, getString(R.string.error));
        syncError.setIcon(ThemeUtils.getThemeDrawable(this, R.attr.mdIcActionError, true));
        MenuItemUtils.setShowAsAction(syncError, MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        // Sort
        MenuItem sortItem = menu.add(Menu.NONE, R.id.action_bar_sort, Menu.NONE, R.string.sort);
        sortItem.setIcon(DrawableTints.loadThemedDrawable(this, R.drawable.ic_action_sort_list_black, false));
        MenuItemUtils.setShowAsAction(sortItem, MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        // Filter
        MenuItem filterItem = menu.add(Menu.NONE, R.id.action_bar_filter, Menu.NONE, R.string.filter);
        filterItem.setIcon(DrawableTints.loadThemedDrawable(this, R.drawable.ic_action_filter_list_black, false));
        MenuItemUtils.setShowAsAction(filterItem, MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // While syncing, the sync action is disabled and the error item is hidden. Otherwise the
        // error item shows only for an automatic sync that left a pendingError.
        if (syncing) {
            menu.findItem(R.id.action_bar_sync).setEnabled(false);
            menu.findItem(R.id.action_bar_sync_error).setVisible(false);
        } else {
            if (foreground && pendingError != null) {
                menu.findItem(R.id.action_bar_sync).setEnabled(true);
                menu.findItem(R.id.action_bar_sync_error).setVisible(true);
            } else {
                menu.findItem(R.id.action_bar_sync).setEnabled(true);
                menu.findItem(R.id.action_bar_sync_error).setVisible(false);
            }
        }
        // Search
        if (!TextUtils.isEmpty(views.searchField.getText())) {
            adapter.applyFilter(views.searchField.getText());
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_bar_back) {
            Navigator.navigateUp(this);
        } else if (id == R.id.action_bar_search) {
            onSearchRequested();
        } else if (id == R.id.action_bar_sync) {
            // A sync from the action bar is user-started, so its errors appear at once instead of
            // going to the error item.
            startSync(false);
        } else if (id == android.R.id.home) {
            Navigator.navigateUp(this);
        } else if (id == R.id.action_bar_sync_error) {
            // Shows the deferred error once, then clears it and rebuilds the menu to hide the
            // item.
            ErrorHandler.showThrowable(this, pendingError);
            pendingError = null;
            invalidateOptionsMenu();
        } else if (id == R.id.action_bar_sort) {
            // The chosen sort is saved to the monitor-specific settings before the reload, because
            // refresh reads it from there.
            OrderListActivity.showSortDialog(this, SettingsManager.getInstance().getSettings().orderListMonitorSort,
                    new OrderListActivity.OrderSortListener() {
                        @Override
                        public void onSortSelected(SettingsDTO.OrderListSort orderSort) {
                            SettingsManager.getInstance().getSettings().orderListMonitorSort = orderSort;
                            SettingsManager.getInstance().save();
                            refresh(true);
                        }
                    });
        } else if (id == R.id.action_bar_filter) {
            // The filter dialog edits the settings' filter object, and the callback only reloads
            // so that refresh picks up the change.
            OrderListActivity.showFilterDialog(this, SettingsManager.getInstance().getSettings().orderListMonitorFilter, new Callable<Integer>() {
                public Integer call() throws Exception {
                    refresh(true);
                    return null;
                }
            });
        }
        return true;
    }

    @Override
    public boolean onSearchRequested() {
        Bundle appData = new Bundle();
        // The bundle tells the search screen which SearchMode to use, and any earlier pending
        // result is cleared before the search starts.
        appData.putString(SearchableOrderItem.SEARCH_MODE_KEY, BaseSearchableActivity.SearchMode.TO_PICK_UP_ITEM_DIRECTLY.getKey());
        SearchableOrderItem.clearPendingResult();
        startSearch(null, false, appData, false);
        return true;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        // The session is stopped while the context menu is open and restarted in
        // onContextMenuClosed.
        AppSession2.getInstance().stop();
        AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // A row may be an OrderRow wrapper, a bare Order or a GroupRow header; only the first two
        // yield an order.
        Object selectedItem = views.listView.getItemAtPosition(acmi.position);
        Order o = null;
        if (selectedItem instanceof OrderRow) {
            o = ((OrderRow) selectedItem).order;
        } else if (selectedItem instanceof Order) {
            o = (Order) selectedItem;
        } else if (selectedItem instanceof GroupRow) {
            GroupRow groupRow = ((GroupRow) selectedItem);

            // A group header is rebound to its view and gets no menu items, so no menu is shown
            // for it.
            groupRow.bindHeader(acmi.targetView);
        }
        if (o != null) {
            // The header combines the order label with the wrapper's short summary.
            menu.setHeaderTitle(getString(R.string.order) + " " + OrderWrapperFactory.create(o).getSummary(false));
            menu.add(Menu.NONE, R.id.order_details, Menu.NONE,
                    R.string.properties).setEnabled(true);
            menu.add(Menu.NONE, R.id.order_edit, Menu.NONE,
                    R.string.order_items).setEnabled(true);
            menu.add(Menu.NONE, R.id.order_print, Menu.NONE,
                    R.string.print).setEnabled(true);
            menu.add(Menu.NONE, R.id.order_share, Menu.NONE,
                    R.string.share).setEnabled(true);
            menu.add(Menu.NONE, R.id.order_status, Menu.NONE,
                    R.string.status).setEnabled(true);
            menu.add(Menu.NONE, R.id.order_extended_status, Menu.NONE,
                    R.string.extended_status).setEnabled(true);
            MenuItem transferItem = menu.add(Menu.NONE, R.id.order_transfer, Menu.NONE,
                    R.string.transfer);
            // Transfer is enabled only when OrderManager allows it, and when it is not allowed it
            // is hidden only if the user chose to hide unavailable options.
            boolean canTransfer = OrderManager.canTransfer(o);
            transferItem.setEnabled(canTransfer);
            transferItem.setVisible(canTransfer || !SettingsManager.getInstance().getSettings().hideOptionsIfTheyAreNotAvailable);
            MenuItem deleteItem = menu.add(Menu.NONE, R.id.order_delete, Menu.NONE, R.string.delete);
            boolean canDelete = OrderManager.canDelete(o);
            deleteItem.setEnabled(canDelete);
            deleteItem.setVisible(canDelete || !SettingsManager.getInstance().getSettings().hideOptionsIfTheyAreNotAvailable);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        try {
            AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            // The order is resolved again from the menu's list position, the same way as in
            // onCreateContextMenu.
            Object selectedItem = views.listView.getItemAtPosition(acmi.position);
            Order o = null;
            if (selectedItem instanceof OrderRow) {
                o = ((OrderRow) selectedItem).order;
            } else if (selectedItem instanceof Order) {
                o = (Order) selectedItem;
            }
            if (o != null) {
                final int groupId = item.getItemId();
                if (groupId == R.id.order_details) {
                    OrderDetailsDialog.show(this, Navigator.getThemeResId(), o);
                    return true;
                } else if (groupId == R.id.order_print) {
                    OrderDialogs.printOrder(this, o);
                    return true;
                } else if (groupId == R.id.order_share) {
                    OrderDialogs.shareOrder(this, o);
                    return true;
                } else if (groupId == R.id.order_status) {
                    OrderDialogs.chooseStatus(this, o);
                    return true;
                } else if (groupId == R.id.order_extended_status) {
                    onExtendedStatusChanged(o);
                    return true;
                } else if (groupId == R.id.order_edit) {
                    Intent intent = OrderActivity.createIntent(this, o);
                    startActivity(intent);
                    return true;
                } else if (groupId == R.id.order_open) {
                    OrderDialogs.changeStatus(this, o, Order.OrderStatus.OPEN);
                    return true;
                } else if (groupId == R.id.order_transfer) {
                    onTransfer(o);
                    return true;
                } else if (groupId == R.id.order_lock) {
                    OrderDialogs.changeStatus(this, o, Order.OrderStatus.LOCKED);
                    return true;
                } else if (groupId == R.id.order_close) {
                    OrderDialogs.changeStatus(this, o, Order.OrderStatus.CLOSED);
                    return true;
                } else if (groupId == R.id.order_verify) {
                    OrderDialogs.changeStatus(this, o, Order.OrderStatus.VERIFIED);
                    return true;
                } else if (groupId == R.id.order_pay) {
                    OrderDialogs.changeStatus(this, o, Order.OrderStatus.PAID);
                    return true;
                } else if (groupId == R.id.order_cancel) {
                    OrderDialogs.changeStatus(this, o, Order.OrderStatus.CANCELED);
                    return true;
                } else if (groupId == R.id.order_delete) {
                    // Copied to a final local so that the anonymous callback can capture it.
                    final Order theOrder = o;
                    OrderDialogs.deleteOrder(this, o, new Callable<Integer>() {
                        @Override
                        public Integer call() throws Exception {
                            // Runs after the delete is confirmed: the order is removed using the
                            // entity check result, and then the list is reloaded.
                            OrderManager.deleteOrder(theOrder, EntityRepository.validateEntity(theOrder));
                            refresh(true);
                            return null;
                        }
                    });
                    return true;
                } else if (groupId == R.id.menu_option_cancel) return true;
            }
        } catch (Exception e) {
            // Any failure in an action is logged, and handling then falls through to the
            // superclass.
            Logger.logError(TAG, e);
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public final void onStatusChanged(Order order) {
        OrderDialogs.chooseStatus(this, order);
    }

    @Override
    public final void onExtendedStatusChanged(Order order) {
        // Reloads the list once an extended status is picked.
        Callable<Integer> refreshCallback = new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                refresh(true);
                return null;
            }
        };

        OrderDialogs.chooseExtendedStatus(this, order, refreshCallback);
    }

    @Override
    public void onContextMenuClosed(Menu menu) {
        // Closing the menu resets the sync mode to automatic and resumes the session stopped in
        // onCreateContextMenu.
        foreground = true;
        AppSession2.getInstance().start();
        super.onContextMenuClosed(menu);
    }

    @Override
    public final void refresh(boolean reload) {
        // This local shadows the field; both point to the same MonitorOrderAdapter set on the list
        // in onCreate.
        ListAdapter adapter = views.listView.getAdapter();
        MonitorOrderAdapter orderAdapter = (MonitorOrderAdapter) adapter;
        if (reload) {
            // Locks on the adapter while the shared list is replaced, so the adapter never sees it
            // half-filled.
            synchronized (orderAdapter) {
                orders.clear();
                orders.addAll(OrderManager.findAll());
            }
            // Sort and filter are re-read from settings on each reload, so changes from the sort
            // and filter dialogs take effect.
            orderAdapter.comparator = new OrderManager.OrderComparator(SettingsManager.getInstance().getSettings().
                    orderListMonitorSort);
            orderAdapter.listFilter = SettingsManager.getInstance().getSettings().orderListMonitorFilter;
            // A null constraint runs the adapter's filter with the settings filter only; a typed
            // query is layered on top afterwards.
            orderAdapter.getFilter().filter(null);
            if (!TextUtils.isEmpty(views.searchField.getText())) {
                this.adapter.applyFilter(views.searchField.getText());
            }
        }
        setTitle(R.string.orders);
        // An empty result hides the list entirely.
        if (adapter.getCount() != 0) {
            views.listView.setVisibility(View.VISIBLE);
        } else {
            views.listView.setVisibility(View.GONE);
        }

        views.toolbarLayout.label.setText(R.string.filter);
        // The toolbar value text shows the title of the current sort.
        views.toolbarLayout.value.setText(SettingsManager.getInstance().getSettings().orderListMonitorSort.getTitle());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        boolean skipRefreshList = false;
        switch (requestCode) {
            // Result of the sign-in launched by the receiver. On success, a user-started sync
            // follows and the refresh here is skipped, since a successful sync reloads anyway.
            // Otherwise the progress UI is cleared.
            case 769:
                if (resultCode == RESULT_OK) {
                    skipRefreshList = true;
                    startSync(false);
                } else {
                    hideSyncProgress();
                }
                break;
            default:
                break;
        }
        if (!skipRefreshList) {
            refresh(true);
        }
    }

    @Override
    public final void onOrderSaved(PickerDialogHost dialogHost, String guestName, String guestPhone, int guestCount, DateTime time, Order order) {
        // Reloads the list after the guest details are saved.
        Callable<Integer> refreshCallback = new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                refresh(true);
                return null;
            }
        };
        OrderDialogs.saveGuestDetails(dialogHost, guestName, guestPhone, guestCount, time, order, true, refreshCallback);
    }

    @Override
    public final void onTransfer(final Order order) {
        // The check is made again here because this method can also be reached through the edit
        // listener interface, not only from the menu.
        if (OrderManager.canTransfer(order)) {
            ImageViewHelper.ResultCallback transferOrderCallback = new ImageViewHelper.ResultCallback() {
                @Override
                public void onResult(Object res) {
                    // The picker returns the chosen Table as an untyped result.
                    final Table selectedTable = (Table) res;
                    // Runs the save callable with the saving and saved messages, then the second
                    // callable reloads the list.
                    DialogHelper.SyncedTask syncedTask = new DialogHelper.SyncedTask(OrderListMonitorActivity.this,
                            Integer.valueOf(R.string.saving),
                            Integer.valueOf(R.string.saved), order,
                            new Callable<Integer>() {
                                @Override
                                public Integer call() throws Exception {
                                    try {
                                        Table table = selectedTable;
                                        // beginEdit comes before the table is changed and
                                        // commitEdit after the save. On failure, editing is
                                        // reopened and the exception is rethrown so the synced
                                        // task sees the error.
                                        order.beginEdit();
                                        // an id of -1 stands for "no table"
                                        if (table.id == -1) {
                                            order.setTable((Table) null);
                                        } else {
                                            order.setTable(table);
                                        }
                                        EntityRepository.saveWithTimestamps(order);
                                        order.commitEdit();
                                        return null;
                                    } catch (Exception ex) {
                                        order.cancelEdit();
                                        throw ex;
                                    }
                                }
                            },
                            new Callable<Integer>() {
                                public Integer call() throws Exception {
                                    refresh(true);
                                    return null;
                                }
                            });
                    syncedTask.execute();
                }
            };
            // The picker is given the order's current table together with the callback that
            // performs the move.
            OrderListActivity.showTablePicker(this, order.getTable(), transferOrderCallback, false);
        } else {
            Navigator.showError(this, new Exception(getString(R.string.order_can_not_be_transferred)));
        }
    }

    /**
     * Holder for the views looked up once in onCreate and read by the menu, search and refresh
     * code.
     */
    public static final class ActivityViews {
        ListView listView;
        View loadingView;
        EditText searchField;
        FormViewHolders.SectionHolder toolbarLayout;
    }
}
