/*
 * Shows order items grouped by product and status, and lets the user mark quantities of each group
 * for a bulk status change. reloadItems queries the groups under the saved filter and builds a new
 * GroupedOrderItemAdapter, which keeps the source list and a filtered, sorted copy. The row plus
 * and minus buttons edit pending counts in the static itemStates table, keyed per group. A status
 * button then applies those counts inside a confirmed background task. A local broadcast receiver,
 * registered in onResume and removed in onPause, turns sync events into progress display, reloads,
 * errors or navigation.
 */
package com.ixlara.ecat.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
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
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixlara.ecat.commonui.activity.BaseSearchableActivity;
import com.ixlara.ecat.commonui.activity.BaseWithBannerAdsFromAdmobActivity;
import com.ixlara.ecat.commonui.activity.SearchableCatalog;
import com.ixlara.ecat.core.data.domainentities.EntityImage;
import com.ixlara.ecat.core.data.domainentities.ItemModifier;
import com.ixlara.ecat.core.data.domainentities.OrderItem;
import com.ixlara.ecat.core.data.domainentities.Product;
import com.ixlara.ecat.core.data.domainentities.dtos.SettingsDTO;
import com.ixlara.ecat.managers.GroupedOrderItemListManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import unnamed.AppBootstrap;
import unnamed.AppContext;
import unnamed.AppInitializer;
import unnamed.AppSession2;
import unnamed.AccountActions;
import unnamed.DialogFragmentHelper;
import unnamed.DialogHelper;
import unnamed.DrawableHelper;
import unnamed.FolderListener;
import unnamed.FragmentItemPagerAdapter;
import unnamed.ImageViewHelper;
import unnamed.ItemDetailDialogFragment;
import unnamed.ItemTypes;
import unnamed.JsonHelper;
import unnamed.LocalBroadcastHelper;
import unnamed.Logger;
import unnamed.MenuItemUtils;
import unnamed.Navigator;
import unnamed.OrderItemUtils;
import unnamed.ProgressDialogFragment;
import unnamed.R;
import unnamed.SettingsManager;
import unnamed.SoundManager;
import unnamed.SyncManager;
import unnamed.ThemeUtils;
import unnamed.ValueFormatter;
import unnamed.ViewHolders;
import unnamed.ErrorHandler;

/**
 * Implements FolderListener, so outside callers can trigger refresh, which always rebuilds the
 * list through reloadItems.
 */
public class GroupedOrderItemListActivity extends BaseWithBannerAdsFromAdmobActivity implements FolderListener {

    private static final String logTag2 = GroupedOrderItemListActivity.class.getSimpleName();
    /**
     * Static, so its value outlives any one activity instance; the sync error branch reads it and
     * may set it back to true.
     */
    private static boolean errorAlertPending = true;

    public static Intent newIntent(Context context) {
        return new Intent(context, GroupedOrderItemListActivity.class);
    }


    ActivityViews views = null;
    GroupedOrderItemAdapter adapter;
    List<GroupedOrderItemListManager.GroupedOrderItem> items;
    /**
     * Pending change counts for each grouped item, shared by every instance and kept across
     * recreation because it is created only when still null; the adapter's static bindRow and the
     * click listeners read and write it directly.
     */
    static Hashtable<String, GroupedOrderItemListManager.PendingChanges> itemStates;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme has to be set before super.onCreate and setContentView, or the inflated views
        // would not pick it up.
        setTheme(Navigator.getThemeResId());
        super.onCreate(savedInstanceState);

        final GroupedOrderItemListActivity activity = this;
        setContentView(R.layout.grouped_order_item_list);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        /***** views *****/
        views = new ActivityViews();
        // All views are looked up once into the ActivityViews holder, so later code never calls
        // findViewById again.
        views.listView = (ListView) findViewById(R.id.list_view);
        //status buttons
        views.openButton = findViewById(R.id.btn_open);
        views.requestedButton = findViewById(R.id.btn_requested);
        views.processingButton = findViewById(R.id.btn_processing);
        views.readyButton = findViewById(R.id.btn_ready);
        views.sendingButton = findViewById(R.id.btn_sending);
        views.deliveredButton = findViewById(R.id.btn_delivered);
        views.canceledButton = findViewById(R.id.btn_canceled);
        // search
        views.searchField = (EditText) LayoutInflater.from(this).inflate(R.layout.search, null); // for search toolbar to use later
        // The search field is inflated without a parent because onCreateOptionsMenu later installs
        // it as the action view of the search menu item.
        views.searchField.addTextChangedListener(searchWatcher);

        /***** state buttons *****/
        views.openButton.setVisibility(View.GONE);
        // Every status button routes to applyStatusChange with its own target status; the open and
        // canceled buttons are wired the same way but start hidden.
        views.openButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                applyStatusChange(OrderItem.OrderItemStatus.OPEN);
            }
        });
        views.requestedButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                applyStatusChange(OrderItem.OrderItemStatus.REQUESTED);
            }
        });
        views.processingButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                applyStatusChange(OrderItem.OrderItemStatus.PROCESSING);
            }
        });
        views.readyButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                applyStatusChange(OrderItem.OrderItemStatus.READY);
            }
        });
        views.sendingButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                applyStatusChange(OrderItem.OrderItemStatus.SENDING);
            }
        });
        views.deliveredButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                applyStatusChange(OrderItem.OrderItemStatus.DELIVERED);
            }
        });
        views.canceledButton.setVisibility(View.GONE);
        views.canceledButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                applyStatusChange(OrderItem.OrderItemStatus.CANCELED);
            }
        });

        // Only created when absent, so pending selections made in an earlier instance survive a
        // new onCreate.
        if (itemStates == null) {
            itemStates = new Hashtable<String, GroupedOrderItemListManager.PendingChanges>();
        }

        // Registered for the context menu because a row click opens that menu (see reloadItems),
        // and opening it clears the row's highlight.
        registerForContextMenu(views.listView);

        // Turns each sync status carried in the broadcast into UI work; intents without a
        // SyncStatus extra are ignored.
        syncReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final SyncManager.SyncStatus syncState = (SyncManager.SyncStatus) intent.getSerializableExtra(SyncManager.SyncStatus.class.getName());
                if (syncState != null) {
                    switch (syncState) {
                        case SYNC_IMAGES_STARTED:
                        case SYNC_CHANGES_STARTED:
                        case SYNC_ENTITIES_NOT_SYNCHRONIZED_STARTED: {
                            showSyncProgress();
                            break;
                        }
                        case SYNC_ENTITIES_NOT_SYNCHRONIZED_ERROR:
                        case SYNC_CHANGES_ERROR:
                        case SYNC_IMAGES_ERROR: {
                            Exception e = (Exception) intent.getSerializableExtra(Exception.class.getName());
                            hideSyncProgress();
                            // When the flag is true the error is only reported, with no dialog;
                            // otherwise it is shown to the user and the flag is reset to true, so
                            // at most one dialog follows each time the flag is cleared.
                            if (errorAlertPending) {
                                ErrorHandler.reportThrowable(e);
                            } else {
                                ErrorHandler.showThrowable(activity, e);
                                errorAlertPending = true;
                            }
                            break;
                        }
                        case SYNC_CHANGES_SUCCESS:
                            // A successful change sync may alter statuses, so the list is queried
                            // again.
                            reloadItems();
                            break;
                        case SYNC_CHANGES_FINISHED:
                            hideSyncProgress();
                            break;
                        case CURRENT_BUSINESS_IS_UNDEFINED:
                        {
                            hideSyncProgress();
                            // take to syncactivity
                            Intent i = new Intent(activity, com.ixlara.ecat.activity.SynchronizationActivity.class);
                            startActivity(i);
                            break;
                        }
                        case CURRENT_USER_IS_UNDEFINED:
                        case CURRENT_USER_IS_NOT_ACTIVE: {
                            hideSyncProgress();
                            AccountActions.launchSignIn(activity, 769);
                            break;
                        }
                    }
                }
            }
        };

        AppInitializer.init();
        AppBootstrap.getDelegate();
        AppBootstrap.getDelegate();
        AppInitializer.onActivityCreated(this);
    }

    /**
     * The busy indicator appears only when the app callbacks enable the sync indicator; otherwise
     * sync runs with no visible progress here.
     */
    private void showSyncProgress(){
        if (AppContext.getCallbacks().isSyncIndicatorEnabled()){
            showBusyIndicator();
        }
    }
    private void hideSyncProgress(){
        if (AppContext.getCallbacks().isSyncIndicatorEnabled()){
            hideBusyIndicator();
        }
        // The progress dialog fragment is dismissed even when the indicator setting is off, so a
        // dialog left open from elsewhere is closed too.
        DialogFragmentHelper.dismissDialog(this, ProgressDialogFragment.class);
    }

    /****** Events: Click *******/

    private void selectAllItems() {
        // Marks every listed group by setting its pending count to the quantity value held in its
        // PendingChanges, creating an entry where none exists, then rebuilds the list so rows and
        // buttons show the new counts.
        Hashtable<String, GroupedOrderItemListManager.PendingChanges> p = itemStates;
        for (GroupedOrderItemListManager.GroupedOrderItem item : items) {
            GroupedOrderItemListManager.PendingChanges pc = GroupedOrderItemListManager.getOrCreatePending(p, item);
            pc.setPendingChanges(pc.quantity);
        }
        reloadItems();
    }

    /****** Lifecycle ********/

    private BroadcastReceiver syncReceiver;
    @Override protected void onResume() {
        // Reloading on every resume picks up changes made on other screens while this one was
        // hidden.
        reloadItems();
        AppSession2.getInstance().refresh();

        IntentFilter filter = new IntentFilter();
        filter.addAction(SyncManager.SYNC_KEY);
        LocalBroadcastHelper.getInstance(this).registerReceiver(syncReceiver, filter);

        // The receiver only gets broadcasts sent after registration, so the last sync intent is
        // replayed to show progress for a sync that is already running; this check also covers
        // SYNC_IMAGES_PROGRESS, which the live receiver does not handle.
        Intent intent=SyncManager.getInstance().getLastIntent();
        if (intent!=null) {

            final SyncManager.SyncStatus syncState = (SyncManager.SyncStatus) intent.getSerializableExtra(SyncManager.SyncStatus.class.getName());
            switch (syncState){
                case SYNC_IMAGES_STARTED:
                case SYNC_CHANGES_STARTED:
                case SYNC_ENTITIES_NOT_SYNCHRONIZED_STARTED:
                case SYNC_IMAGES_PROGRESS: {
                    showSyncProgress();
                    break;
                }
            }
        }

        // Keeps the keyboard hidden on return even when the search field held focus.
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(views.searchField.getWindowToken(), 0);
        }
        super.onResume();
    }

    @Override
    protected void onPause() {
        // The unregister call is wrapped so that a failure is only logged and the progress cleanup
        // and super.onPause still run.
        try {
            LocalBroadcastHelper.getInstance(this).unregisterReceiver(syncReceiver);
        } catch (Exception e) {
            Logger.logError(logTag2, e);
        }
        hideSyncProgress();
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }


    /****** options menu (integrated search) *******/

    public void invalidateOptionsMenu() {
        // The menu is rebuilt only when the search field is empty, so a typed query is not lost to
        // a menu refresh while the search view is open.
        boolean isSearchFieldEmpty=views.searchField.getText().toString().equals("");
        if (isSearchFieldEmpty) {
            super.invalidateOptionsMenu();
        }
    }

    public boolean onCreateOptionsMenu(final Menu menu) {
        // The search item uses the pre-inflated search field as its action view; expanding focuses
        // it and forces the keyboard, collapsing clears the text (which resets the filter through
        // searchWatcher) and hides the keyboard.
        MenuItem searchItem = menu.add(Menu.NONE, R.id.action_bar_integrated_search, Menu.NONE, R.string.search)
                .setIcon(ThemeUtils.getThemeDrawable(this, R.attr.mdIcActionSearch, true));
        MenuItemUtils.setActionView(searchItem, views.searchField);
        MenuItemUtils.setShowAsAction(searchItem, 14);
        views.searchField.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        MenuItemUtils.setOnActionExpandListener(menu.findItem(R.id.action_bar_integrated_search), new MenuItemUtils.MenuActionCallbacks() {
            @Override
            public boolean onExpand() {
                views.searchField.requestFocus();
                InputMethodManager imm = (InputMethodManager) GroupedOrderItemListActivity.this.getSystemService(INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.SHOW_FORCED);
                }
                return true;
            }

            @Override
            public boolean onCollapse() {
                views.searchField.setText("");
                views.searchField.clearFocus();
                InputMethodManager imm = (InputMethodManager) GroupedOrderItemListActivity.this.getSystemService(INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(views.searchField.getWindowToken(), 0);
                }
                return true;
            }
        });

        // Sort and filter stay on the action bar; select all, discard and sync go to the overflow
        // menu.
        MenuItemUtils.setShowAsAction(menu.add(Menu.NONE, R.id.action_bar_sort, Menu.NONE, R.string.sort)
                .setIcon(DrawableHelper.getDrawable(this, R.drawable.ic_action_sort_list_black, false)), MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        MenuItemUtils.setShowAsAction(menu.add(Menu.NONE, R.id.action_bar_filter, Menu.NONE, R.string.filter)
                .setIcon(DrawableHelper.getDrawable(this, R.drawable.ic_action_filter_list_black, false)), MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        MenuItemUtils.setShowAsAction(menu.add(Menu.NONE, R.id.action_bar_select_all, Menu.NONE, R.string.select_all)
                .setIcon(DrawableHelper.getDrawable(this, R.drawable.ic_action_select_all_holo_light, false)), MenuItem.SHOW_AS_ACTION_NEVER);

        MenuItemUtils.setShowAsAction(menu.add(Menu.NONE, R.id.action_bar_discard, Menu.NONE, R.string.discard_pending_changes)
                .setIcon(ThemeUtils.getThemeDrawable(this, R.attr.mdIcActionDiscard, true)), MenuItem.SHOW_AS_ACTION_NEVER);

        MenuItemUtils.setShowAsAction(menu.add(Menu.NONE, R.id.action_bar_sync, Menu.NONE, R.string.synchronize)
                .setIcon(ThemeUtils.getThemeDrawable(this, R.attr.mdIcActionRefresh, true)), MenuItem.SHOW_AS_ACTION_NEVER);

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // The sync item is shown only while SyncManager allows a sync, and is checked each time
        // the menu is prepared.
        menu.findItem(R.id.action_bar_sync).setVisible(SyncManager.isSyncAllowed());

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Except for home, which returns early, every branch falls through to the base class,
        // whose result is what gets returned.
        boolean done = true;
        int id = item.getItemId();
        if (id == R.id.action_bar_back) {
            // left to the base class below

        } else if (id == R.id.action_bar_search) {
            onSearchRequested();

        } else if (id == android.R.id.home) {
            Navigator.finishUnlessMain(this);
            return done;

        } else if (id == R.id.action_bar_sort) {
            /***** sort order items *****/
            final int[] is;
            final CharSequence[] sequences;
            {
                // Builds parallel arrays of sort ordinals and titles in enum order, and records
                // the index of the saved option so the dialog opens with it checked.
                int i = 0;
                is = new int[SettingsDTO.GroupedOrderItemListSort.values().length];
                sequences = new CharSequence[SettingsDTO.GroupedOrderItemListSort.values().length];
                int selection = 0;
                for (SettingsDTO.GroupedOrderItemListSort option : SettingsDTO.GroupedOrderItemListSort.values()) {
                    is[i] = option.ordinal();
                    sequences[i] = AppInitializer.getAppContext().getString(option.getTitleResId());
                    if (option.ordinal() == SettingsManager.getInstance().getSettings().groupedOrderItemListSort.ordinal())
                        selection = i;
                    ++i;
                }
                final AlertDialog.Builder builder = new AlertDialog.Builder(GroupedOrderItemListActivity.this);
                builder.setTitle(R.string.sort);
                builder.setSingleChoiceItems(sequences, selection, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        // The choice maps back through is to an enum value, is saved, and becomes
                        // the adapter's new comparator; filterBy(null) re-sorts the whole list,
                        // and when a query is present a second request re-applies it with the new
                        // order.
                        SettingsManager.getInstance().getSettings().groupedOrderItemListSort = SettingsDTO.GroupedOrderItemListSort.values()[is[item]];
                        SettingsManager.getInstance().save();
                        adapter.comparator = new GroupedOrderItemListManager.GroupedOrderItemComparator(SettingsManager.getInstance().getSettings().groupedOrderItemListSort);
                        adapter.filterBy(null);
                        if (!TextUtils.isEmpty(views.searchField.getText())) {
                            adapter.filterBy(views.searchField.getText());
                        }
                        dialog.dismiss();
                    }
                });
                final AlertDialog alert = builder.create();
                alert.show();
            }
        }

        /****** filter order items *******/
        else if (id == R.id.action_bar_filter) {
            // Reuses the filter dialog of OrderItemListActivity with this screen's saved filter;
            // the callable reloads the list once the dialog reports a change.
            OrderItemListActivity.showFilterDialog(this, SettingsManager.getInstance().getSettings().groupedOrderItemListFilter, true, new Callable() {
                public Object call() throws Exception {
                    reloadItems();
                    return null;
                }
            });
        }

        else if (id == R.id.action_bar_sync) {
            SyncManager.getInstance().startSync(false, false, false);
        }

        else if (id == R.id.action_bar_select_all) {
            selectAllItems();
        }

        else if (id == R.id.action_bar_discard) {
            // Dropping every pending count and reloading resets each row's counters to zero and
            // disables the status buttons.
            itemStates.clear();
            reloadItems();
        }

        done = super.onOptionsItemSelected(item);

        return done;
    }

    /**
     * Back goes through the same navigation helper as the home button instead of the default
     * finish.
     */
    public void onBackPressed() {
        Navigator.finishUnlessMain(this);
    }


    /**** Helpers: Business Logic ****/

    private synchronized void applyStatusChange(final OrderItem.OrderItemStatus status) {
        // Nothing is asked or applied unless the pending counts add up to more than zero; the
        // total is also shown in the confirmation text with the target status.
        if (GroupedOrderItemListManager.sumPendingChanges(items, itemStates) > 0)
            Navigator.showConfirm(GroupedOrderItemListActivity.this,
                    String.format(getString(R.string.question_order_items_status_changes),
                            String.valueOf(GroupedOrderItemListManager.sumPendingChanges(items, itemStates)), status.getDisplayName()),
                    status.getDisplayName(), true,
                    getString(R.string.apply_changes), getString(R.string.cancel), new Callable() {
                        public Object call() throws Exception {
                            // The Handler is created in the confirm callback, before the task
                            // starts, so the reload posted from the task body runs on that
                            // callback's thread.
                            android.os.Handler handler = new android.os.Handler();
                            new DialogHelper.SyncedTask(GroupedOrderItemListActivity.this, R.string.applying_changes, R.string.changes_applied, new Callable() {
                                public Object call() throws Exception {
                                    List<GroupedOrderItemListManager.GroupedOrderItem> items = GroupedOrderItemListActivity.this.items;
                                    Hashtable<String, GroupedOrderItemListManager.PendingChanges> exposedItemsState = GroupedOrderItemListActivity.itemStates;
                                    int pendingSum = GroupedOrderItemListManager.sumPendingChanges(items, exposedItemsState);
                                    int appliedSum = 0;
                                    // Each group gets the target status; changeStatus is asked to
                                    // move the pending number of units and returns how many it
                                    // moved, which is removed from the pending count and added to
                                    // appliedSum.
                                    for (GroupedOrderItemListManager.GroupedOrderItem item : items) {
                                        item.newOrderItemStatus = status;
                                        GroupedOrderItemListManager.PendingChanges changes = GroupedOrderItemListManager.getOrCreatePending(exposedItemsState, item);
                                        int y = item.changeStatus(changes.pendingChanges, item.newOrderItemStatus);
                                        changes.removePending(y);
                                        appliedSum += y;
                                    }
                                    handler.post(new Runnable() {
                                        public void run() {
                                            reloadItems();
                                        }
                                    });
                                    // Any shortfall is an error: with 5 pending and 3 applied, 5 -
                                    // 3 = 2 is above zero and the task throws, while the moved
                                    // units stay applied and 2 remain pending.
                                    if (pendingSum - appliedSum > 0)
                                        throw new Exception(getString(R.string.error_applying_order_items_status_changes));
                                    return null;
                                }
                            }, new Callable() {
                                public Object call() throws Exception {
                                    reloadItems();
                                    return null;
                                }
                            }).execute();
                            return null;
                        }
                    }
                    , null);
    }


    /*** Search ***/

    @Override
    public boolean onSearchRequested() {
        // Opens the system search in the mode that picks an item directly, clearing any earlier
        // catalog search result first.
        Bundle appData = new Bundle();
        appData.putString(SearchableOrder.SEARCH_MODE_KEY, BaseSearchableActivity.SearchMode.TO_PICK_UP_ITEM_DIRECTLY.getKey());
        SearchableCatalog.clearPendingResult();
        startSearch(null, false, appData, false);
        return true;
    }


    /***** Context Menu *****/

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (v.getId() == R.id.list_view) {
            // The menu is used only to clear a selection: a highlighted item is unselected and its
            // visible row repainted.
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            GroupedOrderItemListManager.GroupedOrderItem item = (GroupedOrderItemListManager.GroupedOrderItem) views.listView.getItemAtPosition(info.position);
            if (item != null && item.isSelected) {
                item.isSelected = false;
                int listViewPos = views.listView.getFirstVisiblePosition();
                // Child views are indexed from the first visible row, so with the first visible
                // row at 10 and a press at position 12 the row is child 2; a row scrolled off
                // screen gives null and is skipped.
                View rowView = views.listView.getChildAt(info.position - listViewPos);
                if (rowView != null) {
                    GroupedOrderItemAdapter.updateRowHighlight(rowView, item);
                    rowView.invalidate();
                }
            }
        }
    }


    /***** Functions ****/

    @Override
    public final void refresh(boolean reload) {
        reloadItems();
    }

    void reloadItems() {
        // The new query result is built before the shared list is touched.
        final List<GroupedOrderItemListManager.GroupedOrderItem> items1;
        items1 = GroupedOrderItemListManager.queryGroupedOrderItems(SettingsManager.getInstance().getSettings().groupedOrderItemListFilter);
        if (items != null) {
            // The existing list object is refilled instead of replaced because the current adapter
            // holds it as sourceItems; locking that adapter keeps a background filter pass from
            // reading the list while it is half updated.
            synchronized (adapter) {
                items.clear();
                items.addAll(items1);
            }
        }
        else {
            items = items1;
        }

        final SettingsDTO.GroupedOrderItemListSort sortOption = SettingsManager.getInstance().getSettings().groupedOrderItemListSort;

        // A new adapter is built on each reload using the saved sort, so the view always starts
        // from fresh sorted data.
        adapter = new GroupedOrderItemAdapter(this, items, new GroupedOrderItemListManager.GroupedOrderItemComparator(sortOption));

        // Each data change, including the result of every filter pass, refreshes the enabled state
        // of the status buttons; onChanged also scrolls the list back to its selection.
        adapter.registerDataSetObserver(new DataSetObserver() {
            public void onChanged() {
                updateActionButtons(false);
                super.onChanged();
                Navigator.scrollToSelection(views.listView);
            }

            public void onInvalidated() {
                updateActionButtons(false);
                super.onInvalidated();
            }
        });
        views.listView.setAdapter(adapter);
        views.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // A row tap opens the context menu for that row.
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                adapterView.showContextMenuForChild(view);
            }
        });

        // Brings back the current search text after a filter or sort change, since a new adapter
        // starts unfiltered.
        if (!TextUtils.isEmpty(views.searchField.getText())) { /* when filter/sort come back to last filter text*/
            adapter.filterBy(views.searchField.getText());
        }

        updateActionButtons(false);
    }

    public void updateActionButtons(boolean deep) {

        // The boolean argument is not read; status buttons are enabled exactly when the pending
        // counts add up to more than zero.
        final boolean hasChanges = (GroupedOrderItemListManager.sumPendingChanges(items, itemStates) > 0);

        views.openButton.setEnabled(hasChanges);
        views.requestedButton.setEnabled(hasChanges);
        views.processingButton.setEnabled(hasChanges);
        views.readyButton.setEnabled(hasChanges);
        views.sendingButton.setEnabled(hasChanges);
        views.deliveredButton.setEnabled(hasChanges);
        views.canceledButton.setEnabled(hasChanges);

        // The title is reset on each update.
        setTitle(R.string.order_items);
    }


    /**** Listeners ****/

    private TextWatcher searchWatcher = new TextWatcher() {
        // Holds the last lowercased query that was applied, so repeated identical text does not
        // start another filter pass.
        String lastQuery = null;
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }
        public void afterTextChanged(Editable s) {
            final String query = s.toString().toLowerCase(Locale.getDefault());
            // A change counts only when text goes from empty to non-empty, from non-empty to
            // empty, or between two different non-empty values; with lastQuery null and an empty
            // field nothing happens, while going from "ab" to empty filters with an empty query
            // and shows every item.
            final boolean modified =
                    (TextUtils.isEmpty(query) && !TextUtils.isEmpty(lastQuery)) ||
                            (!TextUtils.isEmpty(query) && TextUtils.isEmpty(lastQuery)) ||
                            (!TextUtils.isEmpty(query) && !TextUtils.isEmpty(lastQuery) && !query.equals(lastQuery));
            if (modified) {
                lastQuery = query;
                adapter.filterBy(query);
            }
        }
    };


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Keeps the full source list from the activity and a separate visible list that is filtered
     * and sorted; only the visible list backs the rows.
     */
    public static final class GroupedOrderItemAdapter extends BaseAdapter implements Filterable {

        public GroupedOrderItemAdapter(GroupedOrderItemListActivity activity, List<GroupedOrderItemListManager.GroupedOrderItem> sourceItems, Comparator<GroupedOrderItemListManager.GroupedOrderItem> comparator) {
            inflater = LayoutInflater.from(activity);
            this.activity = activity;
            this.sourceItems = sourceItems;
            this.comparator = comparator;
            // The first visible list is the whole source, sorted, with no query.
            visibleItems = filterAndSort(this.sourceItems, null, this.comparator);
        }

        /**
         * performFiltering runs off the UI thread and publishResults on it; both lock the adapter,
         * as do getCount and getItem, so the visible list is never swapped while being read.
         */
        final class ItemFilter extends android.widget.Filter {
            @Override
            protected FilterResults performFiltering(CharSequence query) {
                synchronized (GroupedOrderItemAdapter.this) {
                    List<GroupedOrderItemListManager.GroupedOrderItem> filtered =
                            filterAndSort(sourceItems, query, comparator);
                    FilterResults result = new FilterResults();
                    result.values = filtered;
                    result.count = filtered.size();
                    return result;
                }
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                synchronized (GroupedOrderItemAdapter.this) {
                    List<GroupedOrderItemListManager.GroupedOrderItem> ds = (List<GroupedOrderItemListManager.GroupedOrderItem>) results.values;
                    // The visible list object is refilled in place, then observers are notified,
                    // which also triggers the activity's button update.
                    visibleItems.clear();
                    visibleItems.addAll(ds);
                    notifyDataSetChanged();
                }
            }
        }

        /**
         * Always returns a new list, so sorting never reorders the caller's list; an empty or null
         * constraint keeps every item, otherwise filterBySearch picks the matches, and a null
         * comparator leaves the result in source order.
         */
        public static List<GroupedOrderItemListManager.GroupedOrderItem> filterAndSort(List<GroupedOrderItemListManager.GroupedOrderItem> items,
                                                                                       CharSequence constraint, Comparator<GroupedOrderItemListManager.GroupedOrderItem> comparator) {
            List<GroupedOrderItemListManager.GroupedOrderItem> source = items;
            List<GroupedOrderItemListManager.GroupedOrderItem> result = new ArrayList<GroupedOrderItemListManager.GroupedOrderItem>();
            if (TextUtils.isEmpty(constraint)) {
                result.addAll(source);
            } else {
                result.addAll(GroupedOrderItemListManager.filterBySearch(source, constraint.toString()));
            }
            if (comparator != null) {
                Collections.sort(result, comparator);

            }
            return result;
        }

        /**
         * Holds the row's views plus the item currently bound, so listeners set once on a recycled
         * row act on whatever item the row now shows.
         */
        public static final class ItemViewHolder {
            public GroupedOrderItemListManager.GroupedOrderItem item;
            public ImageView iconView;
            public TextView nameText;
            public TextView descriptionText;
            public TextView statusText;
            public TextView plusButton;
            public TextView priceNameText;
            public TextView modifiersText;
            public TextView quantityText;
            public TextView minusButton;
            public TextView totalQuantityText;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final GroupedOrderItemListManager.GroupedOrderItem item = (GroupedOrderItemListManager.GroupedOrderItem) getItem(position);
            ItemViewHolder viewHolder;
            // Views are looked up and listeners set only when a row is first inflated; recycled
            // rows reuse the holder stored in the tag.
            if (convertView == null) {
                viewHolder = new ItemViewHolder();
                convertView = inflater.inflate(R.layout.grouped_order_item_row, null);
                viewHolder.iconView = (ImageView) convertView.findViewById(R.id.icon);
                viewHolder.nameText = (TextView) convertView.findViewById(R.id.txt_name);
                viewHolder.priceNameText = (TextView) convertView.findViewById(R.id.txt_price_name);
                viewHolder.descriptionText = (TextView) convertView.findViewById(R.id.txt_description);
                viewHolder.statusText = (TextView) convertView.findViewById(R.id.txt_status);
                viewHolder.modifiersText = (TextView) convertView.findViewById(R.id.txt_modifiers_and_note);
                viewHolder.quantityText = (TextView) convertView.findViewById(R.id.txt_quantity);
                viewHolder.totalQuantityText = (TextView) convertView.findViewById(R.id.txt_total_quantity);
                viewHolder.plusButton = (TextView) convertView.findViewById(R.id.btn_plus);
                viewHolder.minusButton = (TextView) convertView.findViewById(R.id.btn_minus);
                viewHolder.iconView.setOnClickListener(
                        new View.OnClickListener() {
                            public void onClick(View v) {
                                // The clicked view's tag is the holder set by bindRow, so the item
                                // is read at click time, not captured when the listener was made.
                                ItemViewHolder vh = (ItemViewHolder) v.getTag();
                                GroupedOrderItemListManager.GroupedOrderItem i = vh.item;
                                ItemDetailDialogFragment.show(activity, i.getProduct(), FragmentItemPagerAdapter.PageType.ITEM_DETAILS);
                            }
                        }
                );
                viewHolder.plusButton.setOnClickListener(
                        new View.OnClickListener() {
                            public void onClick(View v) {
                                ItemViewHolder vh = (ItemViewHolder) v.getTag();
                                GroupedOrderItemListManager.GroupedOrderItem i = vh.item;
                                try {
                                    // Adds one pending unit for this group, then redraws only this
                                    // row and refreshes the status buttons instead of rebuilding
                                    // the list.
                                    GroupedOrderItemListManager.getOrCreatePending(itemStates, i).incrementPending();

                                    bindRow(vh);
                                    activity.updateActionButtons(false);

                                } catch (Exception e) {
                                    Navigator.showError(activity, e);
                                }
                            }
                        }
                );
                // Returns false so the touch is not consumed and the click listener still runs;
                // sound and a short vibration happen on release.
                viewHolder.plusButton.setOnTouchListener(new View.OnTouchListener() {
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            Navigator.playSound(SoundManager.SoundEffect.PLUS);
                            Navigator.vibrate(50L);
                        }
                        return false;
                    }
                });
                viewHolder.minusButton.setOnClickListener(
                        new View.OnClickListener() {
                            public void onClick(View v) {
                                ItemViewHolder vh = (ItemViewHolder) v.getTag();
                                GroupedOrderItemListManager.GroupedOrderItem i = vh.item;
                                try {
                                    // Removes one pending unit; the minus button is disabled at
                                    // zero, so this is only reached with a positive count.
                                    GroupedOrderItemListManager.getOrCreatePending(itemStates, i).decrementPending();

                                    bindRow(vh);
                                    activity.updateActionButtons(false);

                                } catch (Exception e) {
                                    Navigator.showError(activity, e);
                                }
                            }
                        }
                );
                viewHolder.minusButton.setOnTouchListener(new View.OnTouchListener() {
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            Navigator.playSound(SoundManager.SoundEffect.MINUS);
                            Navigator.vibrate(50L);
                        }
                        return false;
                    }
                });
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ItemViewHolder) convertView.getTag();
            }
            // Binding the current item into the holder before bindRow is what keeps recycled rows
            // pointing at the right item.
            viewHolder.item = item;

            bindRow(viewHolder);
            updateRowHighlight(convertView, item);

            return convertView;
        }

        /**
         * Selection is shown only through the row background; unselected rows have it cleared, so
         * a recycled row does not keep an old highlight.
         */
        public static void updateRowHighlight(final View rowView, final GroupedOrderItemListManager.GroupedOrderItem item) {
            if (item.isSelected) {
                rowView.setBackgroundResource(R.drawable.shape_row_highlighted);
            } else {
                rowView.setBackgroundDrawable(null);
            }
        }

        private static void bindRow(ItemViewHolder viewHolder) {
            if (viewHolder != null) {
                final GroupedOrderItemListManager.GroupedOrderItem item = viewHolder.item;

                // Each clickable view carries the holder in its tag, which is how the shared
                // listeners find their item.
                viewHolder.iconView.setTag(viewHolder);
                viewHolder.statusText.setTag(viewHolder);
                viewHolder.plusButton.setTag(viewHolder);
                viewHolder.minusButton.setTag(viewHolder);

                final Product model = item.getProduct();
                // The undefined item type icon is the placeholder until the product thumbnail
                // loads.
                final Drawable placeholder = DrawableHelper.getDrawable(viewHolder.iconView.getContext(), ItemTypes.ItemType.UNDEFINED.getIcon(false), false);
                ImageViewHelper.setEntityImage(viewHolder.iconView, model, model.getImage(), EntityImage.ClientImageType.THUMBNAIL_ROUNDED, placeholder);

                /*** status and quantity ***/
                viewHolder.statusText.setText(OrderItem.OrderItemStatus.fromCodeValue(item.orderItemStatusId).getDisplayName());
                // Both buttons show the quantity of a single unit, which is the step each press
                // adds or removes.
                viewHolder.plusButton.setText("+ " + String.valueOf(item.quantity));
                viewHolder.minusButton.setText("- " + String.valueOf(item.quantity));

                /*** pending changes ***/
                final GroupedOrderItemListManager.PendingChanges pending = GroupedOrderItemListManager.getOrCreatePending(itemStates, item);
                // Plus stays enabled while fewer units are pending than the group's count, minus
                // while any are pending, keeping the pending count between 0 and count.
                viewHolder.plusButton.setEnabled(pending.pendingChanges < item.count);
                viewHolder.minusButton.setEnabled(pending.pendingChanges > 0);
                // The displayed amount is pending units times unit quantity, so 2 pending units of
                // quantity 3 show 6; zero and non-zero amounts use different text colors.
                final int quantity = pending.pendingChanges * item.quantity;
                viewHolder.quantityText.setText(ValueFormatter.getInstance().formatPlain(quantity));
                if (quantity == 0)
                    viewHolder.quantityText.setTextColor(Color.parseColor("#80cccccc"));
                else
                    viewHolder.quantityText.setTextColor(Color.parseColor("#ff0000ff"));
                viewHolder.totalQuantityText.setText(ValueFormatter.getInstance().formatPlain((item.getTotalQuantity())));

                /*** modifiers ***/
                if (item.mModifierListCached == null) {
                    item.mModifierListCached = JsonHelper.parseArray(ItemModifier[].class, item.modifierArraySerialized);
                }
                final String mods = OrderItemUtils.formatModifiersAndNote(item.mModifierListCached, item.note);
                viewHolder.modifiersText.setText(mods);

                /*** header ***/
                viewHolder.nameText.setText(model.name);
                // Checked for null because the row layout may not include a description view.
                if (viewHolder.descriptionText != null) {
                    viewHolder.descriptionText.setText(model.description);
                }
                viewHolder.priceNameText.setText(item.selectedPriceName);
            }
        }


        /****** Adapter requirements *******/

        @Override
        public Filter getFilter() {
            // One filter is created lazily and reused for every query.
            if (filter == null) {
                filter = new ItemFilter();
            }
            return filter;
        }

        public void filterBy(CharSequence query) {
            getFilter().filter(query);
        }

        @Override
        public long getItemId(int position) {
            // Row position is the id, so ids are not stable across filtering or sorting.
            return position;
        }

        @Override
        public int getCount() {
            synchronized (this) {
                return visibleItems.size();
            }
        }

        @Override
        public Object getItem(int position) {
            synchronized (this) {
                // Reads from the visible list, so positions refer to filtered and sorted rows, not
                // to the source list.
                return visibleItems.get(position);
            }
        }

        /****** fields ********/

        private LayoutInflater inflater;
        private ItemFilter filter;

        private GroupedOrderItemListActivity activity;
        private List<GroupedOrderItemListManager.GroupedOrderItem> sourceItems;
        private List<GroupedOrderItemListManager.GroupedOrderItem> visibleItems;

        /**
         * Package-visible so the activity's sort dialog can replace it before asking for a new
         * filter pass.
         */
        Comparator<GroupedOrderItemListManager.GroupedOrderItem> comparator;

    }


    /**
     * Plain holder for the views found in onCreate; the status buttons are kept as plain Views
     * since only their visibility, enabled state and click listeners are used.
     */
    static final class ActivityViews {
        ListView listView;
        View openButton;
        View requestedButton;
        View processingButton;
        View readyButton;
        View sendingButton;
        View deliveredButton;
        View canceledButton;
        EditText searchField;
    }
}
