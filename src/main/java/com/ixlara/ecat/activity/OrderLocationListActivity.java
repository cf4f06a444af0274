/*
 * Lists order locations (Table entities) in a list or a grid, and lets the user open, create or
 * browse the orders of a table while it drives data synchronization with progress and error
 * feedback. onCreate builds the views and one TableListAdapter over the tables list. refresh(true)
 * refills that list from TableQueries and reapplies the saved filter, and the adapter's data
 * observer calls refresh(false) to update visibility and the filter label. Sync status arrives
 * through a local broadcast receiver that is registered in onResume and removed in onPause. The
 * static showErrorDialogs and lastSyncException decide whether a failure is shown at once or waits
 * behind the error menu item that onPrepareOptionsMenu toggles.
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
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.ixlara.ecat.commonui.activity.BaseWithBannerAdsFromAdmobActivity;
import com.ixlara.ecat.core.data.domainentities.Order;
import com.ixlara.ecat.core.data.domainentities.Table;
import com.ixlara.ecat.core.data.domainentities.UserPrivileges;
import com.ixlara.ecat.core.data.domainentities.dtos.SettingsDTO;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Callable;

import unnamed.AccessControl;
import unnamed.AccountActions;
import unnamed.AppBootstrap;
import unnamed.AppInitializer;
import unnamed.R;
import unnamed.AppSession2;
import unnamed.DialogHelper;
import unnamed.ErrorHandler;
import unnamed.FolderListener;
import unnamed.FormViewHolders;
import unnamed.LocalBroadcastHelper;
import unnamed.Logger;
import unnamed.MenuItemUtils;
import unnamed.OrderManager;
import unnamed.OrderWrapperFactory;
import unnamed.SerializationUtils;
import unnamed.SettingsManager;
import unnamed.SignInManager;
import unnamed.SyncManager;
import unnamed.TableListAdapter;
import unnamed.TableQueries;
import unnamed.ThemeUtils;
import unnamed.ViewHolders;
import android.support.v7.widget.Toolbar;

public class OrderLocationListActivity extends BaseWithBannerAdsFromAdmobActivity implements FolderListener {
    private static final String TAG = OrderLocationListActivity.class.getSimpleName();
    private BroadcastReceiver syncReceiver;
    /**
     * Set only by startSync, which copies its argument here: true is automatic mode, where errors
     * are kept in lastSyncException for the error menu item; false is a sync the user started,
     * which shows a progress dialog, shows errors at once and launches sign-in when needed. It is
     * static, so it outlives activity recreation and is shared by every instance.
     */
    private static boolean showErrorDialogs = true;
    /**
     * Error from the last failed automatic sync. While it is non-null and the mode is automatic,
     * onPrepareOptionsMenu shows the error item; selecting that item shows the error and clears
     * it.
     */
    private static Exception lastSyncException = null;
    /**
     * Progress dialog created by showSyncMessage; static so that releaseDialogs and later sync
     * broadcasts can still dismiss it after the activity is recreated.
     */
    private static Dialog currentDialog = null;
    /**
     * True from the first started or progress status until hideSyncProgress; while true the sync
     * item is disabled and the error item is hidden.
     */
    private boolean syncing;

    /**
     * Holds the two alternative layouts inside the ViewSwitcher and the overlay shown while the
     * first sync runs.
     */
    public static final class ListViews {
        public ViewSwitcher switcher;
        public ListView listView;
        public GridView gridView;
        public RelativeLayout listLayout, gridLayout;
        public View loadingLayout;
    }

    private ListViews views = null;
    private FormViewHolders.SectionHolder toolBar = null;
    private TableListAdapter tableAdapter;
    /**
     * Whichever of listView or gridView setupViewType last activated; both use tableAdapter, so
     * the filter, context menus and refresh all reach the data through this field.
     */
    private AbsListView currentView;
    /**
     * Backing list handed to tableAdapter. refresh(true) clears and refills it in place, so it
     * must remain the same instance the adapter was built with.
     */
    private List<Table> tables;
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Depends on each row view's tag being the SortableRowHolder set by the adapter, with
            // the row's Table as its entity; the same listener serves the list and the grid.
            ViewHolders.SortableRowHolder holder = (ViewHolders.SortableRowHolder) view.getTag();
            Table table = (Table) holder.entity;
            openOrdersForTable(table);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme has to be set before super.onCreate and setContentView, or the inflated layout
        // will not use it.
        setTheme(DialogHelper.getTheme());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.order_location_list_panel);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        // Starts idle; if a sync is already running, onResume restores the indicator from the last
        // status SyncManager kept.
        syncing = false;
        hideProgressBar();
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        views = new ListViews();
        views.switcher = (ViewSwitcher) findViewById(R.id.view_switcher);
        views.listView = (ListView) findViewById(R.id.list_view);
        views.gridView = (GridView) findViewById(R.id.grid_view);
        views.listLayout = (RelativeLayout) findViewById(R.id.list_view_layout);
        views.gridLayout = (RelativeLayout) findViewById(R.id.grid_view_layout);
        views.loadingLayout = findViewById(R.id.loading_layout);

        toolBar = new FormViewHolders.SectionHolder();
        toolBar.leftPanel = (LinearLayout) findViewById(R.id.slim_tool_bar_layout);
        toolBar.rightPanel = (LinearLayout) findViewById(R.id.filter_layout);
        toolBar.label = (TextView) findViewById(R.id.filter_text);
        toolBar.panel = (LinearLayout) findViewById(R.id.sort_layout);
        // Tapping the filter label on the slim toolbar opens the same dialog as the filter menu
        // action.
        toolBar.rightPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFilterDialog();
            }
        });
        // Sort controls are hidden on this screen; only the filter label and its tap target are
        // used.
        toolBar.panel.setVisibility(View.GONE);

        tables = new ArrayList<Table>();
        // The adapter starts empty, with the saved filter in serialized form, the same form
        // applyFilter passes later; the rows arrive in onResume through refresh(true).
        tableAdapter = new TableListAdapter(this, tables, SerializationUtils.serialize(SettingsManager.getInstance().getSettings().tableListFilter));
        // Any adapter change, including a published filter result, runs refresh(false). That call
        // only toggles visibility and the label and never alters the adapter's data, so it does
        // not trigger this observer again.
        tableAdapter.registerDataSetObserver(new DataSetObserver() {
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

        // Restores the layout chosen last time; any value other than GRID_VIEW falls back to the
        // list.
        if (SettingsManager.getInstance().getSettings().orderLocationViewType == SettingsDTO.OrderLocationViewTypeEnum.GRID_VIEW) {
            currentView = setupViewType(views, SettingsDTO.OrderLocationViewTypeEnum.GRID_VIEW);
        } else {
            currentView = setupViewType(views, SettingsDTO.OrderLocationViewTypeEnum.LIST_VIEW);
        }

        // Reacts to SyncManager status broadcasts; registered only between onResume and onPause,
        // so statuses sent while paused are missed here and only the last one is replayed on
        // resume.
        syncReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                SyncManager.SyncStatus status = (SyncManager.SyncStatus) intent.getSerializableExtra(SyncManager.SyncStatus.class.getName());
                switch (status) {
                    // Without a usable account, an automatic sync records an error for the menu
                    // item, while a user-started sync goes straight to sign-in.
                    case CURRENT_USER_IS_UNDEFINED:
                    case CURRENT_USER_IS_NOT_ACTIVE:
                        if (showErrorDialogs) {
                            hideSyncProgress();
                            lastSyncException = new Exception(getString(R.string.authenticated_account_is_required));
                            invalidateOptionsMenu();
                        } else {
                            // the sign-in result comes back to onActivityResult with request code 769
                            AccountActions.launchSignIn(OrderLocationListActivity.this, Integer.valueOf(769));
                        }
                        break;

                    // Without a selected business, an automatic sync records an error, while a
                    // user-started sync opens the synchronization screen instead.
                    case CURRENT_BUSINESS_IS_UNDEFINED:
                        if (showErrorDialogs) {
                            hideSyncProgress();
                            lastSyncException = new Exception(getString(R.string.business_selected_is_required));
                            invalidateOptionsMenu();
                        } else {
                            Intent i = new Intent(OrderLocationListActivity.this, SynchronizationActivity.class);
                            startActivity(i);
                        }
                        break;

                    // During a user-started sync, each of these broadcasts dismisses the progress
                    // dialog and shows a new one through showSyncMessage.
                    case SYNC_CHANGES_STARTED:
                    case SYNC_IMAGES_PROGRESS:
                    case SYNC_ENTITIES_NOT_SYNCHRONIZED_STARTED:
                    case SYNC_IMAGES_STARTED:
                        showSyncMessage(R.string.synchronizing);
                        break;

                    case SYNC_CHANGES_FINISHED:
                        hideSyncProgress();
                        break;

                    // Success clears any stored error, returns to automatic mode and reloads every
                    // table from storage, so rows added by the sync appear.
                    case SYNC_CHANGES_SUCCESS:
                        hideSyncProgress();
                        lastSyncException = null;
                        showErrorDialogs = true;
                        refresh(true);
                        break;

                    // In automatic mode the error is kept for the error menu item. In user-started
                    // mode it is shown now, nothing is stored, and the mode falls back to
                    // automatic.
                    case SYNC_CHANGES_ERROR:
                    case SYNC_ENTITIES_NOT_SYNCHRONIZED_ERROR:
                    case SYNC_IMAGES_ERROR:
                        Exception exc = (Exception) intent.getSerializableExtra(Exception.class.getName());
                        hideSyncProgress();
                        if (showErrorDialogs) {
                            lastSyncException = exc;
                        } else {
                            ErrorHandler.showThrowable(OrderLocationListActivity.this, exc);
                            lastSyncException = null;
                            showErrorDialogs = true;
                        }

                        // Rebuilds the menu so onPrepareOptionsMenu can show or hide the error
                        // item for the new state.
                        invalidateOptionsMenu();
                        break;
                }
            }
        };

        // The first-sync overlay starts hidden; showSyncMessage shows it only while
        // needsInitialSync is true.
        views.loadingLayout.setVisibility(View.GONE);

        // The first sync runs in automatic mode and is posted to the main thread, so it starts
        // only after onCreate has returned.
        if (SignInManager.needsInitialSync()) {
            Handler loopHandler = new Handler();
            loopHandler.post(new Runnable() {
                @Override
                public void run() {
                    startSync(true);
                }
            });
        }

        AppInitializer.prepare();
        AppBootstrap.getDelegate();
        AppBootstrap.getDelegate();
        AppInitializer.attach(this);
    }

    @Override
    protected void onRestart() {
        // After coming back from another screen, an automatic sync is queued two seconds later
        // when the saved sync interval is valid. It is skipped if by then the window has no focus,
        // for example because a dialog or another activity is on top.
        if (SettingsManager.getInstance().getSettings().isSyncIntervalValid()) {
            Handler loopHandler = new Handler();
            loopHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (OrderLocationListActivity.this.hasWindowFocus()) {
                        startSync(true);
                    }
                }
            }, 2000);
        }

        super.onRestart();
    }

    @Override
    protected void onResume() {
        // Reloads the tables each time the screen returns, then resets to automatic mode before
        // any new status can arrive.
        refresh(true);
        showErrorDialogs = true;
        AppSession2.getInstance().refresh();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(SyncManager.SYNC_KEY);
        LocalBroadcastHelper.getManager(this).register(syncReceiver, intentFilter);

        // Replays the last kept status so the busy indicator comes back if a sync is still
        // running; finished, success and error statuses are not replayed here.
        Intent lastStatus = SyncManager.getInstance().getLastIntent();
        if (lastStatus != null) {
            SyncManager.SyncStatus initialStatus = (SyncManager.SyncStatus) lastStatus.getSerializableExtra(SyncManager.SyncStatus.class.getName());
            switch (initialStatus) {
                case SYNC_IMAGES_STARTED:
                case SYNC_CHANGES_STARTED:
                case SYNC_IMAGES_PROGRESS:
                case SYNC_ENTITIES_NOT_SYNCHRONIZED_STARTED:
                    showSyncMessage(R.string.synchronizing);
                    break;
            }
        }

        super.onResume();
    }

    @Override
    protected void onPause() {
        // A failure to unregister is only logged, and the pause continues.
        try {
            LocalBroadcastHelper.getManager(this).unregister(syncReceiver);
        } catch (Exception ex) {
            Logger.logError(TAG, ex);
        }

        // The progress UI is hidden on pause; onResume shows it again if the last kept status says
        // a sync is still running.
        hideSyncProgress();
        super.onPause();
    }

    @Override
    protected final void releaseDialogs() {
        // Dismisses the static progress dialog and drops the reference before the base class
        // releases its own dialogs.
        if (currentDialog != null) {
            currentDialog.dismiss();
            currentDialog = null;
        }

        super.releaseDialogs();
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Static because it only touches static state and the SyncManager singleton; the argument
     * becomes showErrorDialogs, so true gives an automatic sync and false a user-started one.
     */
    private static void startSync(boolean hideErrorDialog) {
        showErrorDialogs = hideErrorDialog;
        SyncManager.getInstance().startSync(true, true, false);
    }

    public final void showSyncMessage(int msg) {
        syncing = true;
        showProgressBar();
        invalidateOptionsMenu();

        // A modal progress dialog is used only for user-started syncs, and only while the app
        // is in the foreground. Any earlier dialog is dismissed first so only one is shown.
        if (!showErrorDialogs) {
            if (AppBootstrap.getAppContext().isInForeground()) {
                if (currentDialog != null) {
                    currentDialog.dismiss();
                }

                currentDialog = DialogHelper.createProgressDialogFromRes(this, msg);
                currentDialog.show();
            }
        }

        // The full-screen loading overlay is used only while the initial sync is still needed,
        // when there are no tables to show yet.
        if (SignInManager.needsInitialSync()) {
            views.loadingLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Undoes showSyncMessage and rebuilds the menu. The dialog is dismissed, but the static
     * reference stays until showSyncMessage replaces it or releaseDialogs clears it.
     */
    public final void hideSyncProgress() {
        syncing = false;
        hideProgressBar();
        invalidateOptionsMenu();

        if (currentDialog != null) {
            currentDialog.dismiss();
        }

        views.loadingLayout.setVisibility(View.GONE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Both sync items are always added; onPrepareOptionsMenu then decides whether the sync
        // item is enabled and whether the error item is visible.
        final MenuItem item = menu.add(0, R.id.action_bar_sync, 0, R.string.synchronize);
        item.setIcon(ThemeUtils.getThemeDrawable(this, R.attr.mdIcActionRefresh, true));
        MenuItemUtils.setShowAsAction(item, 4);

        final MenuItem itemError = menu.add(0, R.id.action_bar_sync_error, 0, getString(R.string.error));
        itemError.setIcon(ThemeUtils.getThemeDrawable(this, R.attr.mdIcActionError, true));
        MenuItemUtils.setShowAsAction(itemError, 4);

        // The swap item names and shows the layout it switches to, not the current one: while the
        // list is shown it offers the grid, and the reverse.
        MenuItem miSwapView = menu.add(0, R.id.action_bar_swap_view, 0, getSwapViewTitle(currentView));
        miSwapView.setIcon(getSwapViewIcon(currentView));
        MenuItemUtils.setShowAsAction(miSwapView, 6);

        return true;
    }

    private static Drawable getSwapViewIcon(AbsListView currentView) {

        // Gives the grid icon when a non-grid view is current and the list icon otherwise; the
        // theme lookup uses the view's own context.
        return currentView != null && !(currentView instanceof GridView) ?
                ThemeUtils.getThemeDrawable(currentView.getContext(), R.attr.mdIcActionViewAsGrid, true) :
                ThemeUtils.getThemeDrawable(currentView.getContext(), R.attr.mdIcActionList, true);
    }

    private static int getSwapViewTitle(AbsListView currentView) {
        return currentView != null && !(currentView instanceof GridView) ?
                R.string.grid_view :
                R.string.list_view;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Three states: while syncing, sync is disabled and the error item is hidden; when idle in
        // automatic mode with a stored error, both items are active; otherwise only sync is shown.
        if (syncing) {
            menu.findItem(R.id.action_bar_sync).setEnabled(false);
            menu.findItem(R.id.action_bar_sync_error).setVisible(false);
        } else {
            if (showErrorDialogs == true && lastSyncException != null) {
                menu.findItem(R.id.action_bar_sync).setEnabled(true);
                menu.findItem(R.id.action_bar_sync_error).setVisible(true);
            } else {
                menu.findItem(R.id.action_bar_sync).setEnabled(true);
                menu.findItem(R.id.action_bar_sync_error).setVisible(false);
            }
        }


        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.action_bar_back) {
            DialogHelper.finishUnlessMain(this);
        }
        else if (itemId == R.id.action_bar_swap_view) {
            // A null or grid view switches to the list, and the list switches to the grid. The
            // choice is saved first, so onCreate restores it next time.
            if (currentView == null || currentView instanceof GridView) {
                SettingsManager.getInstance().getSettings().orderLocationViewType =
                        SettingsDTO.OrderLocationViewTypeEnum.LIST_VIEW;
                SettingsManager.getInstance().save();
                currentView = setupViewType(views, SettingsDTO.OrderLocationViewTypeEnum.LIST_VIEW);
            } else {
                SettingsManager.getInstance().getSettings().orderLocationViewType =
                        SettingsDTO.OrderLocationViewTypeEnum.GRID_VIEW;
                SettingsManager.getInstance().save();
                currentView = setupViewType(views, SettingsDTO.OrderLocationViewTypeEnum.GRID_VIEW);
            }

            // The same adapter is now attached to the other view, and the saved filter is run
            // again against it.
            applyFilter();

            // The item is updated in place because the menu is not rebuilt here.
            item.setIcon(getSwapViewIcon(currentView));
            item.setTitle(getSwapViewTitle(currentView));
        } else if (itemId == R.id.action_bar_filter) {
            showFilterDialog();
        } else if (itemId == R.id.action_bar_sync) {
            // User-started sync: shows a progress dialog, reports errors at once and may launch
            // sign-in.
            startSync(false);
        } else if (itemId == android.R.id.home) {
            DialogHelper.finishUnlessMain(this);
        } else if (itemId == R.id.action_bar_sync_error) {
            // Shows the stored error once, then clears it so the rebuilt menu hides the error
            // item.
            ErrorHandler.showThrowable(this, lastSyncException);
            lastSyncException = null;
            invalidateOptionsMenu();
        }
        else if (itemId == R.id.action_bar_edit) {
            startActivity(GenericListForEditing.createIntent(this, Table.class));
        }

        return true;
    }

    private void showFilterDialog() {
        // The choices are every filter value except TAKEN, so the array is one shorter than
        // values(). The checked row is the saved filter's ordinal, and a tap stores values()[item]
        // using the tapped position directly.
        CharSequence[] modeList = new CharSequence[SettingsDTO.OrderLocationListFilter.values().length - 1];
        int index = 0;
        for (SettingsDTO.OrderLocationListFilter m : SettingsDTO.OrderLocationListFilter.values()) {
            if (m != SettingsDTO.OrderLocationListFilter.TAKEN) {
                modeList[index] = m.getTitle();
                index++;
            }
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.filter);
        // Choosing an option saves it, refilters at once and closes the dialog; there are no
        // confirm or cancel buttons.
        builder.setSingleChoiceItems(modeList, SettingsManager.getInstance().getSettings().tableListFilter.ordinal(), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                SettingsManager.getInstance().getSettings().tableListFilter = SettingsDTO.OrderLocationListFilter.values()[item];
                SettingsManager.getInstance().save();
                applyFilter();
                dialog.dismiss();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // The long-pressed row is read through currentView, so the context menu works in whichever
        // layout is active.
        Table table = (Table) currentView.getItemAtPosition(info.position);
        menu.setHeaderTitle(table.name);
        // New order is always listed but enabled only with the ADD_ORDER privilege; edit is
        // enabled when the table has at least one OPEN or LOCKED order; the order list is always
        // enabled.
        menu.add(0, R.id.order_add, 0, R.string.cmd_order_new).setEnabled(AccessControl.hasPrivilege(UserPrivileges.Privilege.ADD_ORDER));
        List<Order> openable = OrderManager.findByTableAndStatus(table, Order.OrderStatus.OPEN);
        List<Order> editable = OrderManager.findByTableAndStatus(table, Order.OrderStatus.LOCKED);

        menu.add(0, R.id.order_edit, 0, R.string.edit_open_locked_order).setEnabled(openable.size() > 0 || editable.size() > 0);
        menu.add(0, R.id.order_list_show, 0, R.string.show_order_list);
    }

    /**
     * With no open orders it offers to create one, and only to users with ADD_ORDER; without that
     * privilege nothing happens. A single order opens directly, and two or more open a chooser.
     */
    protected final void openOrdersForTable(final Table table) {
        final List<Order> orders = OrderManager.findOpenOrdersByTable(table);
        // newest orders first
        Collections.sort(orders, new Comparator<Order>() {
            @Override
            public int compare(Order o1, Order o2) {
                Long createdFirst = o1.getCreated().getMillis();
                Long createdSecond = o2.getCreated().getMillis();
                // Negating the ascending comparison puts larger creation times first; for times
                // 100 and 200 the order becomes 200, then 100.
                return createdFirst.compareTo(createdSecond) * -1;
            }
        });

        if (orders.size() == 0) {
            if (AccessControl.hasPrivilege(UserPrivileges.Privilege.ADD_ORDER)) {
                DialogHelper.showYesNo(this, getString(R.string.question_create_order_in_available_location),
                        getString(R.string.information),
                        new Callable() {
                            @Override
                            public Object call() throws Exception {
                                startActivity(OrderActivity.createIntent(OrderLocationListActivity.this, (Order) null, table));
                                return null;
                            }
                        }, null);
            }
        } else if (orders.size() == 1) {
            startActivity(OrderActivity.createIntent(OrderLocationListActivity.this, orders.get(0), table));
        } else {
            // Chooser rows follow the sorted list, so the index the dialog returns maps straight
            // back into orders; row 0, the newest, is preselected.
            CharSequence[] items = new CharSequence[orders.size()];
            int i = 0;
            for (Order o : orders) {
                items[i] = getString(R.string.order) + " " + OrderWrapperFactory.create(o).getSummary(false);
                i++;
            }

            AlertDialog.Builder orderSelection = new AlertDialog.Builder(this);
            orderSelection.setTitle(table.name + " - " + getString(R.string.editable_orders));
            orderSelection.setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Dismisses first, then opens the chosen order with its table.
                    dialog.dismiss();
                    Order o = orders.get(which);
                    startActivity(OrderActivity.createIntent(OrderLocationListActivity.this, o, table));
                }
            });

            AlertDialog alert = orderSelection.create();
            alert.show();
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = false;
        AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        Table table = (Table) currentView.getItemAtPosition(menuInfo.position);
        // Each handled item returns true; any other id goes to the base class.
        if (item.getItemId() == R.id.order_add) {
            startActivity(OrderActivity.createIntent(OrderLocationListActivity.this, (Order) null, table));
            result = true;
        } else if (item.getItemId() == R.id.order_edit) {
            openOrdersForTable(table);
            result = true;
        } else if (item.getItemId() == R.id.order_list_show) {
            startActivity(OrderListActivity.createIntent(this, table));
            result = true;
        } else {
            result = super.onContextItemSelected(item);
        }

        return result;
    }

    private void applyFilter() {
        // The filter key is the serialized saved setting, in the same form the adapter got at
        // construction. Android's Filter.filter does its work off the main thread and delivers the
        // result later, so the rows change after this returns.
        final TableListAdapter listAdapter = (TableListAdapter) currentView.getAdapter();
        listAdapter.getFilter().filter(SerializationUtils.serialize(SettingsManager.getInstance().getSettings().tableListFilter));
    }

    @Override
    public final void refresh(boolean getBestTab) {
        // With getBestTab true, every table is loaded whatever the filter and the adapter's filter
        // then narrows them; with false, only visibility and the label are updated.
        if (getBestTab) {
            // The clear and refill run while holding the adapter's monitor, so other code that
            // synchronizes on tableAdapter never sees the list half rebuilt.
            synchronized (tableAdapter) {
                tables.clear();
                List<Table> data = TableQueries.findByFilter(SettingsDTO.OrderLocationListFilter.ALL);
                tables.addAll(data);
            }
            applyFilter();
        }

        setTitle(R.string.order_locations);

        TableListAdapter listAdapter = (TableListAdapter) currentView.getAdapter();
        // The active view is hidden when the adapter currently reports no rows, and shown
        // otherwise.
        if (listAdapter.getCount() != 0) {
            currentView.setVisibility(View.VISIBLE);
        } else {
            currentView.setVisibility(View.GONE);
        }

        // Shows the saved filter's title on the toolbar, so it matches the filter after every
        // refresh.
        toolBar.label.setText(SettingsManager.getInstance().getSettings().tableListFilter.getTitle());
    }

    /**
     * Attaches the shared adapter and click listener to the chosen view and returns it, since the
     * local currentView shadows the field and the caller must assign the result. Both layouts are
     * set to GONE first, and setDisplayedChild then makes only the chosen child visible.
     */
    private AbsListView setupViewType(final ListViews vm, final SettingsDTO.OrderLocationViewTypeEnum orderLocationViewTypeEnum) {
        AbsListView currentView = null;
        int currentIndex = 0;

        switch (orderLocationViewTypeEnum) {
            case LIST_VIEW:
                currentView = vm.listView;
                currentIndex = vm.switcher.indexOfChild(vm.listLayout);
                vm.listView.setAdapter(tableAdapter);
                vm.listView.setOnItemClickListener(itemClickListener);
                break;

            case GRID_VIEW:
                currentView = vm.gridView;
                currentIndex = vm.switcher.indexOfChild(vm.gridLayout);
                vm.gridView.setAdapter(tableAdapter);
                vm.gridView.setOnItemClickListener(itemClickListener);
                break;
        }

        vm.listLayout.setVisibility(View.GONE);
        vm.gridLayout.setVisibility(View.GONE);

        vm.switcher.setDisplayedChild(currentIndex);
        // Registers each time a view is activated; the previously active view stays registered but
        // is hidden.
        registerForContextMenu(currentView);

        return currentView;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        boolean result = false;

        switch (requestCode) {
            // sign-in requested before synchronizing
            case 769:
                // A successful sign-in restarts the sync in user-started mode; any other result
                // just hides the progress UI.
                if (resultCode == RESULT_OK) {
                    startSync(false);
                    result = true;
                } else {
                    hideSyncProgress();
                }
                break;
        }

        // Other returning screens, and a failed sign-in, reload the tables so that changes made
        // there show up here.
        if (!result) {
            refresh(true);
        }
    }

}
