/*
 * Shows order items in a filterable, sortable list, either for one order or for every order when
 * no order is passed. onCreate builds the views, the adapter and a sync broadcast receiver.
 * refresh reloads and re-filters the items. Static flags shared by all instances decide how sync
 * results are handled: deferErrors chooses between parking a sync error in pendingError, flagged
 * by an error menu item, and showing it or redirecting the user at once. Item taps open a context
 * menu. Its entries either change an item's status or open a details dialog whose save runs
 * through ItemSaver in a background task.
 */
package com.ixlara.ecat.activity;

import com.andreabaccega.formedittextvalidator.AndValidator;
import android.app.Activity;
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
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.andreabaccega.widget.FormEditText;
import com.ixlara.ecat.commonui.activity.BaseSearchableActivity;
import com.ixlara.ecat.commonui.activity.BaseWithBannerAdsFromAdmobActivity;
import com.ixlara.ecat.core.data.domainentities.ItemModifier;
import com.ixlara.ecat.core.data.domainentities.Order;
import com.ixlara.ecat.core.data.domainentities.OrderItem;
import com.ixlara.ecat.core.data.domainentities.dtos.SettingsDTO;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import unnamed.AccountActions;
import unnamed.AppBootstrap;
import unnamed.AppInitializer;
import unnamed.AppSession2;
import unnamed.DialogHelper;
import unnamed.DrawableTints;
import unnamed.EntityRepository;
import unnamed.ErrorHandler;
import unnamed.FolderListener;
import unnamed.FormViewHolders;
import unnamed.LocalBroadcastHelper;
import unnamed.Logger;
import unnamed.MenuItemUtils;
import unnamed.ModifierAdapter;
import unnamed.ItemCount;
import unnamed.Navigator;
import unnamed.OrderItemAdapter;
import unnamed.OrderItemUtils;
import unnamed.OrderManager;
import unnamed.OrderWrapperFactory;
import unnamed.R;
import unnamed.SerializationUtils;
import unnamed.SettingsManager;
import unnamed.SignInManager;
import unnamed.SyncManager;
import unnamed.ThemeUtils;

/**
 * Item list screen with a banner; as a FolderListener it gets refresh(boolean) calls, which the
 * adapter observer and sync results also use.
 */
public class OrderItemListActivity extends BaseWithBannerAdsFromAdmobActivity implements FolderListener {

    private static final String TAG = OrderItemListActivity.class.getSimpleName();

    /**
     * Puts the order key into the extras with a null value, so onCreate reads a null order and
     * refresh loads the items of all orders instead of one.
     */
    public static Intent createIntent(Context context) {
        Intent result = new Intent(context, OrderItemListActivity.class);
        result.putExtra(Order.class.getName(), (Parcelable) null);
        return result;
    }

    /**
     * The order whose items are listed; null means every order item is listed and no subtitle is
     * shown.
     */
    private Order order;

    /**
     * Static, so the progress dialog is shared across instances; releaseDialogs and hideLoading
     * dismiss it.
     */
    private static Dialog loadingDialog = null;
    /**
     * True between showLoading and hideLoading; onPrepareOptionsMenu disables the sync action
     * while it is set.
     */
    private boolean loading;

    /**
     * Holds view references found once in onCreate; methods such as invalidateOptionsMenu
     * dereference it, so they expect onCreate to have run.
     */
    private Views views = null;

    /**
     * Backing list owned by the adapter; refresh clears and refills it in place instead of
     * replacing the reference.
     */
    private List<OrderItem> items;

    private OrderItemAdapter adapter;
    /**
     * When true, sync errors are kept in pendingError instead of being shown at once; startSync
     * sets it, and showing an error, a sync success, resume or a closed context menu set it back
     * to true.
     */
    private static boolean deferErrors = true;
    /**
     * Last deferred sync error; the error menu item is visible only while this is non-null and
     * errors are deferred.
     */
    private static Exception pendingError = null;

    /**
     * Created in onCreate, registered in onResume and unregistered in onPause, so sync broadcasts
     * reach it only while the screen is in the foreground.
     */
    private BroadcastReceiver syncReceiver;

    /**
     * Plain holder of the views looked up in onCreate, so later calls avoid repeated findViewById
     * lookups.
     */
    public static final class Views {

        ListView list;

        FormViewHolders.SectionHolder toolBar;

        EditText searchView;

        View loadingLayout;

    }

    /**
     * Dismisses the shared static progress dialog and clears the reference, so a later showLoading
     * creates a new one for the current activity.
     */
    @Override
    protected final void releaseDialogs() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
        super.releaseDialogs();
    }

    /**
     * When the sync interval setting is valid, schedules a sync 2000 ms after returning to the
     * screen. It runs only if the window still has focus then, and errors stay deferred.
     */
    @Override
    protected void onRestart() {
        if (SettingsManager.getInstance().getSettings().isSyncIntervalValid()) {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (OrderItemListActivity.this.hasWindowFocus()) {

                        startSync(true);
                    }
                }
            }, 2000);
        }
        super.onRestart();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate and setContentView inflate any views, or it
        // would not apply to them.
        setTheme(Navigator.getThemeId());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.order_item_list);
        views = new Views();

        // The toolbar holder reuses generic section fields: the filter layout and text become
        // rightPanel and label, and the sort layout and text become panel and value.
        views.toolBar = new FormViewHolders.SectionHolder();
        views.toolBar.leftPanel = (LinearLayout) findViewById(R.id.slim_tool_bar_layout);
        views.toolBar.rightPanel = (LinearLayout) findViewById(R.id.filter_layout);
        views.toolBar.label = (TextView) findViewById(R.id.filter_text);
        views.toolBar.panel = (LinearLayout) findViewById(R.id.sort_layout);
        views.toolBar.value = (TextView) findViewById(R.id.sort_text);

        views.list = (ListView) findViewById(R.id.list_view);
        views.loadingLayout = (View) findViewById(R.id.loading_layout);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        loading = false;
        hideProgressBar();

        // A saved state takes priority over the launching intent; an intent from createIntent
        // yields null here, meaning the list covers all orders.
        order = savedInstanceState == null ? null : (Order) savedInstanceState.getParcelable(Order.class
                .getName());
        if (order == null) {
            Bundle bundle = getIntent() != null ? getIntent().getExtras() : null;
            order = bundle != null ? (Order) bundle.get(Order.class.getName()) : null;
        }
        // Reloads the order from the repository so the list reflects its stored state rather than
        // the parcelled copy.
        if (order != null) {
            order = EntityRepository.refreshEntity(order);

        }

        // The search box is inflated without a parent, because onCreateOptionsMenu later attaches
        // it as the search menu item's action view.
        views.searchView = (EditText) LayoutInflater.from(this).inflate(R.layout.search, null);
        views.searchView.addTextChangedListener(searchWatcher);

        // The left toolbar panel is never used on this screen.
        views.toolBar.leftPanel.setVisibility(View.GONE);

        items = new ArrayList<OrderItem>();

        // The adapter starts with the stored filter, serialized in the same form refresh passes to
        // its filter, and a comparator for the stored sort. ItemSaver handles saves from its rows.
        adapter =
                new OrderItemAdapter(this, items, SerializationUtils.serialize(SettingsManager.getInstance()
                        .getSettings().orderItemListFilter), new OrderItemUtils.OrderItemComparator(SettingsManager
                        .getInstance().getSettings().orderItemListSort), new ItemSaver());

        // Any change or invalidation of the adapter calls refresh(false). That only updates the
        // title, subtitle and visibility, so these notifications do not trigger another reload.
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                OrderItemListActivity.this.refresh(false);
                super.onChanged();
            }

            @Override
            public void onInvalidated() {
                OrderItemListActivity.this.refresh(false);
                super.onInvalidated();
            }
        });

        views.list.setAdapter(adapter);
        // A tap opens the same context menu as a long press, so every item action is reachable
        // with one tap.
        views.list.setOnItemClickListener(new ListView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                parent.showContextMenuForChild(view);
            }

        });

        // Registers the list so onCreateContextMenu can build the per-item menu.
        this.registerForContextMenu(views.list);
        // Maps each SyncManager status broadcast to UI changes; the status comes as a serializable
        // extra keyed by the enum class name.
        syncReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                SyncManager.SyncStatus status =
                        (SyncManager.SyncStatus) intent
                                .getSerializableExtra(SyncManager.SyncStatus.class.getName());
                // Statuses with no case here, such as image sync success, are ignored.
                switch (status) {
                    case SYNC_IMAGES_STARTED:
                    case SYNC_CHANGES_STARTED:
                    case SYNC_IMAGES_PROGRESS:
                    case SYNC_ENTITIES_NOT_SYNCHRONIZED_STARTED:
                        showLoading(R.string.synchronizing);
                        break;
                    // With deferErrors set, the missing-account error is stored as pendingError
                    // and shown through the error menu item. Otherwise the sign-in screen is
                    // launched with request code 769, which onActivityResult handles.
                    case CURRENT_USER_IS_UNDEFINED:
                    case CURRENT_USER_IS_NOT_ACTIVE:
                        if (deferErrors) {
                            Exception ex =
                                    new Exception(
                                            getString(R.string.authenticated_account_is_required));
                            hideLoading();
                            if (deferErrors) {
                                pendingError = ex;
                            } else {
                                ErrorHandler.showThrowable(
                                        OrderItemListActivity.this, ex);
                                pendingError = null;
                                deferErrors = true;
                            }
                            invalidateOptionsMenu();
                        } else {
                            // 769 is the request code that onActivityResult matches to resume
                            // syncing after a successful sign-in.
                            AccountActions.launchSignIn(OrderItemListActivity.this,
                                    Integer.valueOf(769));
                        }
                        break;
                    // Same deferral rule as the account case: either park the error, or send the
                    // user to the synchronization screen to pick a business.
                    case CURRENT_BUSINESS_IS_UNDEFINED:
                        if (deferErrors) {
                            Exception ex =
                                    new Exception(
                                            getString(R.string.business_selected_is_required));
                            hideLoading();
                            if (deferErrors) {
                                pendingError = ex;
                            } else {
                                ErrorHandler.showThrowable(
                                        OrderItemListActivity.this, ex);
                                pendingError = null;
                                deferErrors = true;
                            }
                            invalidateOptionsMenu();
                        } else {
                            Intent syncIntent =
                                    new Intent(OrderItemListActivity.this,
                                            SynchronizationActivity.class);
                            startActivity(syncIntent);
                        }
                        break;
                    // The failure comes as a serializable Exception extra. It is deferred or shown
                    // at once, and showing it resets deferErrors to true so the next automatic
                    // sync defers again.
                    case SYNC_CHANGES_ERROR:
                    case SYNC_IMAGES_ERROR:
                    case SYNC_ENTITIES_NOT_SYNCHRONIZED_ERROR:
                        Exception error =
                                (Exception) intent.getSerializableExtra(Exception.class.getName());
                        hideLoading();
                        if (deferErrors) {
                            pendingError = error;
                        } else {
                            ErrorHandler.showThrowable(OrderItemListActivity.this, error);
                            pendingError = null;
                            deferErrors = true;
                        }
                        invalidateOptionsMenu();
                        break;
                    // A successful sync discards any stale deferred error and reloads the items,
                    // since the data may have changed.
                    case SYNC_CHANGES_SUCCESS:
                        hideLoading();
                        pendingError = null;
                        deferErrors = true;
                        refresh(true);
                        break;
                    // Finished only ends the loading state; the items are reloaded only on
                    // SYNC_CHANGES_SUCCESS.
                    case SYNC_CHANGES_FINISHED:
                        hideLoading();
                        break;
                }
            }
        };

        // The full-screen loading layout starts hidden; showLoading shows it only while the
        // initial sync is needed.
        views.loadingLayout.setVisibility(View.GONE);

        // Posting the sync lets onCreate finish first, so the views exist when broadcasts start
        // arriving.
        if (SignInManager.needsInitialSync()) {
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    startSync(true);
                }
            });
        }

        AppInitializer.initialize();
        AppBootstrap.getDelegate();
        AppBootstrap.getDelegate();
        AppInitializer.attach(this);
    }

    /**
     * Filters the list as the user types in the search box, comparing lower-cased text with the
     * last query it acted on.
     */
    private TextWatcher searchWatcher = new TextWatcher() {
        // Text of the last applied search; null before the first search.
        String lastQuery = null;

        @Override
        public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
        }

        @Override
        public void beforeTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {
        }

        // Example: lastQuery null, typing "a" filters on "a", then "ab" filters again. Typing "AB"
        // over "ab" lowercases to the same query and does nothing. Clearing the box calls
        // refresh(true), which restores the settings-based filter. Empty text after empty text is
        // a no-op.
        @Override
        public void afterTextChanged(Editable cs) {
            // Lower-casing with the default locale makes searches case-insensitive.
            String query = cs.toString().toLowerCase(Locale.getDefault());
            boolean performClearFilter =
                    (TextUtils.isEmpty(query) && !TextUtils.isEmpty(lastQuery));
            boolean performFiltering =
                    (!TextUtils.isEmpty(query) && TextUtils.isEmpty(lastQuery));
            performFiltering |=
                    (!TextUtils.isEmpty(query) && !TextUtils.isEmpty(lastQuery) && !query
                            .equals(lastQuery));
            // lastQuery changes only when an action is taken, so repeated identical queries skip
            // the adapter.
            if (performClearFilter || performFiltering) {
                lastQuery = query;
                // An empty query means the search was cleared, so the full list is rebuilt instead
                // of filtering with an empty string.
                if (TextUtils.isEmpty(query)) {
                    OrderItemListActivity.this.refresh(true);
                } else {
                    adapter.filterItems(query);
                }
            }
        }
    };

    /**
     * Reloads the items, resets error deferral and registers the sync receiver. It then replays
     * SyncManager's last broadcast, so a sync already running while the screen was away still
     * shows the loading state.
     */
    @Override
    protected void onResume() {
        refresh(true);
        // Syncs that are already running report their errors in deferred form after a resume.
        deferErrors = true;
        AppSession2.getInstance().resume();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(SyncManager.SYNC_KEY);
        LocalBroadcastHelper.getInstance(this).registerReceiver(syncReceiver, intentFilter);

        // The receiver missed any broadcasts sent while paused; the last intent is checked only
        // for the started or in-progress statuses.
        Intent intent = SyncManager.getInstance().getLastIntent();
        if (intent != null) {
            SyncManager.SyncStatus status =
                    (SyncManager.SyncStatus) intent.getSerializableExtra(SyncManager.SyncStatus.class
                            .getName());
            switch (status) {
                case SYNC_IMAGES_STARTED:
                case SYNC_CHANGES_STARTED:
                case SYNC_IMAGES_PROGRESS:
                case SYNC_ENTITIES_NOT_SYNCHRONIZED_STARTED:
                    showLoading(R.string.synchronizing);
                    break;
            }
        }

        // Rebuilds the menu so the sync and error items match the current loading and pendingError
        // state.
        invalidateOptionsMenu();
        super.onResume();
    }

    /**
     * Unregisters the receiver and ends the loading state. Unregister failures are only logged, so
     * pausing never throws.
     */
    @Override
    protected void onPause() {
        try {
            LocalBroadcastHelper.getInstance(this).unregisterReceiver(
                    syncReceiver);
        } catch (Exception e) {
            Logger.logError(TAG, e);
        }
        // Hiding the loading state here keeps a progress dialog from staying on screen while the
        // activity is away; onResume shows it again if the sync is still running.
        hideLoading();
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Static, because it only sets the shared deferErrors flag and starts a sync through the
     * SyncManager singleton.
     */
    private static void startSync(boolean deferringErrors) {
        // Set before the sync starts, so the receiver and showLoading already see the right mode.
        // Passing false, as the sync action does, shows errors at once and shows a progress
        // dialog.
        deferErrors = deferringErrors;
        SyncManager.getInstance().startSync(true, true, false);
    }

    /**
     * Saves an item edited in the details dialog in a background task with "saving" and "saved"
     * messages, then refreshes the screen.
     */
    final class ItemSaver implements OrderItemUtils.ItemSaveCallback {

        @Override
        public void onSave(final OrderItem orderItem,
                final List<ItemModifier> itemModifiers, final String tags,
                final String note) throws Exception {
            // The first Callable does the save work; the second runs afterwards to update the menu
            // and reload the list.
            new DialogHelper.SyncedTask(OrderItemListActivity.this,
                    R.string.saving,
                    R.string.saved,
                    orderItem, new Callable() {
                        @Override
                        public Void call() throws Exception {
                            // A new OrderManager per save, built on the item's own order, applies
                            // the modifiers, tags and note. commitLocked then stores the change.
                            OrderManager orderController = new OrderManager(orderItem.getOrder());
                            // The item's current quantity is passed back narrowed to int, so only
                            // modifiers, tags and note change here.
                            orderController.configureItem(orderItem, (int) orderItem.quantity,
                                    itemModifiers, tags, note);
                            orderController.commitLocked();
                            return null;
                        }
                    }, new Callable() {
                        @Override
                        public Void call() throws Exception {
                            invalidateOptionsMenu();
                            refresh(true);
                            return null;
                        }
                    })
                    .execute();
        }
    }

    /**
     * Sets the loading flag and progress bar and rebuilds the menu so the sync action is disabled.
     */
    public final void showLoading(int message) {
        loading = true;

        showProgressBar();
        invalidateOptionsMenu();

        // A modal progress dialog appears only for syncs whose errors are shown at once, and only
        // while the app is in the foreground. An older dialog is dismissed first so only one is on
        // screen.
        if (!deferErrors && AppBootstrap.getAppContext().isInForeground()) {
            if (loadingDialog != null) {
                loadingDialog.dismiss();
            }
            loadingDialog = Navigator.createProgressDialog(this, message);
            loadingDialog.show();
        }

        // The full-screen loading layout is shown only while the first sync after sign-in is still
        // needed.
        if (SignInManager.needsInitialSync()) {
            views.loadingLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reverses showLoading. It also hides the loading layout and dismisses the shared dialog, if
     * any, but keeps the reference, which the next showLoading replaces.
     */
    public final void hideLoading() {
        loading = false;
        hideProgressBar();
        invalidateOptionsMenu();
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
        views.loadingLayout.setVisibility(View.GONE);
    }

    /**
     * While the search box holds text the menu is not rebuilt, so the expanded search action view
     * and its contents stay as they are. Clearing the text lets later calls through.
     */
    @Override
    public void invalidateOptionsMenu() {
        if (!views.searchView.getText().toString().equals("")) {
            return;
        } else {
            super.invalidateOptionsMenu();
        }
    }

    /**
     * Builds the menu in code: search with the inline search box, sync, sync error, sort and
     * filter. onPrepareOptionsMenu then toggles sync and error by state.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {

        MenuItem searchMenuItem =
                menu.add(Menu.NONE, R.id.action_bar_integrated_search, Menu.NONE,
                        R.string.search).setIcon(
                                ThemeUtils.getThemeDrawable(this, R.attr.mdIcActionSearch, true));

        // The search box from onCreate becomes the collapsible action view of the search item.
        MenuItemUtils.setActionView(searchMenuItem, views.searchView);
        MenuItemUtils.setShowAsAction(searchMenuItem,
                MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW | MenuItem.SHOW_AS_ACTION_WITH_TEXT
                        | MenuItem.SHOW_AS_ACTION_ALWAYS);
        views.searchView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // Expanding focuses the search box and forces the keyboard up. Collapsing clears the text,
        // which makes the search watcher call refresh(true) if a query was active, and hides the
        // keyboard.
        MenuItemUtils.setOnActionExpandListener(menu.findItem(R.id.action_bar_integrated_search),
                new MenuItemUtils.MenuActionCallbacks() {
                    @Override
                    public boolean onExpand() {
                        views.searchView.requestFocus();
                        InputMethodManager imm =
                                (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (imm != null) {
                            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.SHOW_FORCED);
                        }
                        return true;
                    }

                    @Override
                    public boolean onCollapse() {
                        views.searchView.setText("");
                        views.searchView.clearFocus();
                        InputMethodManager imm =
                                (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (imm != null) {
                            imm.hideSoftInputFromWindow(views.searchView.getWindowToken(), 0);
                        }
                        return true;
                    }
                });

        // Manual sync; onOptionsItemSelected starts it with errors shown at once.
        MenuItem menuItem =
                menu.add(Menu.NONE, R.id.action_bar_sync, Menu.NONE, R.string.synchronize);
        menuItem.setIcon(ThemeUtils.getThemeDrawable(this, R.attr.mdIcActionRefresh, true));
        MenuItemUtils.setShowAsAction(menuItem, MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        // The error item shows pendingError when tapped; onPrepareOptionsMenu makes it visible
        // only while a deferred error is pending.
        menuItem =
                menu.add(Menu.NONE, R.id.action_bar_sync_error, Menu.NONE, getString(R.string.error));
        menuItem.setIcon(ThemeUtils.getThemeDrawable(this, R.attr.mdIcActionError, true));
        MenuItemUtils.setShowAsAction(menuItem, MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        // The sort and filter items are always shown as actions; they open the dialogs built in
        // onOptionsItemSelected.
        menuItem =
                menu.add(Menu.NONE, R.id.action_bar_sort, Menu.NONE, R.string.sort);
        menuItem.setIcon(DrawableTints.loadThemedDrawable(this, R.drawable.ic_action_sort_list_black, false));
        MenuItemUtils.setShowAsAction(menuItem,
                MenuItem.SHOW_AS_ACTION_WITH_TEXT | MenuItem.SHOW_AS_ACTION_ALWAYS);

        menuItem =
                menu.add(Menu.NONE, R.id.action_bar_filter, Menu.NONE, R.string.filter);
        menuItem.setIcon(DrawableTints.loadThemedDrawable(this, R.drawable.ic_action_filter_list_black, false));
        MenuItemUtils.setShowAsAction(menuItem,
                MenuItem.SHOW_AS_ACTION_WITH_TEXT | MenuItem.SHOW_AS_ACTION_ALWAYS);

        return true;
    }

    /**
     * findItem is called without null checks, so this relies on onCreateOptionsMenu having added
     * the sync and error items.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Three states: while loading, sync is disabled and the error is hidden; with a deferred
        // error pending, both are enabled and shown; otherwise sync is enabled and the error is
        // hidden.
        if (loading) {
            menu.findItem(R.id.action_bar_sync).setEnabled(false);
            menu.findItem(R.id.action_bar_sync_error).setVisible(false);
        } else if (deferErrors && pendingError != null) {
            menu.findItem(R.id.action_bar_sync).setEnabled(true);
            menu.findItem(R.id.action_bar_sync_error).setVisible(true);
        } else {
            menu.findItem(R.id.action_bar_sync).setEnabled(true);
            menu.findItem(R.id.action_bar_sync_error).setVisible(false);
        }
        // Reapplies an active search after the menu is prepared, so the visible list keeps
        // matching the search text.
        if (!TextUtils.isEmpty(views.searchView.getText())) {
            adapter.filterItems(views.searchView.getText());
        }
        return true;
    }

    /**
     * Every branch returns true, so any item, handled or not, counts as consumed.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        if (itemId == R.id.action_bar_back) {
            Navigator.navigateUp(this);
        } else if (itemId == R.id.action_bar_search) {
            onSearchRequested();
        } else if (itemId == R.id.action_bar_sync) {
            // A user-started sync passes false, so its errors and progress dialog are shown at
            // once.
            startSync(false);
        } else if (itemId == android.R.id.home) {
            Navigator.navigateUp(this);
        } else if (itemId == R.id.action_bar_sync_error) {
            // Shows the parked error once, then clears it and rebuilds the menu, which hides the
            // error item.
            ErrorHandler.showThrowable(this, pendingError);
            pendingError = null;
            invalidateOptionsMenu();
        } else if (itemId == R.id.action_bar_sort) {
            // Tag based sorts are not offered in this list
            final int[] sortValues = new int[SettingsDTO.OrderItemListSort.values().length - 2];
            // The sort dialog lists only the non-tag sorts; sortNames[j] and sortValues[j]
            // describe the same choice.
            CharSequence[] sortNames = new CharSequence[sortValues.length];
            // Stays 0 if the stored sort is a tag sort, which has no entry here, so the first
            // entry is preselected.
            int currentSortIndex = 0;
            int j = 0;
            for (SettingsDTO.OrderItemListSort value : SettingsDTO.OrderItemListSort.values()) {
                if (value == SettingsDTO.OrderItemListSort.TAGS_ASC
                        || value == SettingsDTO.OrderItemListSort.TAGS_DESC) {
                    continue;
                }
                // Ordinals are stored because the dialog index j differs from the enum position
                // once the tag sorts are skipped.
                sortValues[j] = value.ordinal();
                sortNames[j] = value.getTitle();
                if (value.ordinal() == SettingsManager.getInstance().getSettings()
                        .orderItemListSort.ordinal()) {
                    currentSortIndex = j;
                }
                j++;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.sort);
            // Example: if the tag sorts were the 3rd and 4th of 6 values, picking index 2 maps to
            // sortValues[2], ordinal 4. The chosen sort is saved and the list reloads with it.
            builder.setSingleChoiceItems(sortNames, currentSortIndex, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    SettingsManager.getInstance().getSettings().orderItemListSort =
                            SettingsDTO.OrderItemListSort.values()[sortValues[which]];
                    SettingsManager.getInstance().save();
                    refresh(true);
                    dialog.dismiss();
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
        } else if (itemId == R.id.action_bar_filter) {
            // Passes the settings' own filter object, which the dialog edits in place and saves;
            // the callback reloads the list with it.
            showFilterDialog(this, SettingsManager.getInstance().getSettings().orderItemListFilter, true,
                    new Callable<Integer>() {
                        public Integer call() throws Exception {
                            refresh(true);
                            return null;
                        }
                    });
        }
        return true;
    }

    /**
     * Starts the platform search with a mode that picks an item directly, clearing any result left
     * from an earlier search first.
     */
    @Override
    public boolean onSearchRequested() {
        Bundle appDataBundle = new Bundle();
        appDataBundle.putString(
                SearchableOrderItem.SEARCH_MODE_KEY,
                BaseSearchableActivity.SearchMode.TO_PICK_UP_ITEM_DIRECTLY.getKey());
        SearchableOrderItem.clearPendingResult();
        startSearch(null, false, appDataBundle, false);
        return true;
    }

    /**
     * Static so other screens can reuse it. It edits the given filter object in place and saves
     * settings only when OK is pressed; Cancel leaves the filter unchanged. canFilterOrders adds
     * the order status section.
     */
    public static void showFilterDialog(Context context, final SettingsDTO.OrderItemListFilter filter,
            final boolean canFilterOrders, final Callable<Integer> onApply) {
        // Inflates through a themed context so the dialog follows the app theme, whatever context
        // the caller passes.
        Context c = Navigator.getThemedContext(context);
        View view = LayoutInflater.from(c).inflate(R.layout.order_item_filter_selection, null);
        View orderStatuses = view.findViewById(R.id.lyt_order_statuses);
        final CheckBox allOrders = (CheckBox) view.findViewById(R.id.chk_all_order_statuses);
        final CheckBox openOrders = (CheckBox) view.findViewById(R.id.chk_open_orders);
        final CheckBox lockedOrders =
                (CheckBox) view.findViewById(R.id.chk_locked_orders);
        final CheckBox closedOrders =
                (CheckBox) view.findViewById(R.id.chk_closed_orders);
        final CheckBox verifiedOrders =
                (CheckBox) view.findViewById(R.id.chk_verified_orders);
        final CheckBox paidOrders =
                (CheckBox) view.findViewById(R.id.chk_paid_orders);
        final CheckBox canceledOrders =
                (CheckBox) view.findViewById(R.id.chk_canceled_orders);
        view.findViewById(R.id.lyt_order_item_statuses);
        final CheckBox allOrderItems =
                (CheckBox) view.findViewById(R.id.chk_all_order_item_statuses);
        final CheckBox openOrderItems =
                (CheckBox) view.findViewById(R.id.chk_open_order_items);
        final CheckBox requestedOrderItems =
                (CheckBox) view.findViewById(R.id.chk_requested_order_items);
        final CheckBox preparingOrderItems =
                (CheckBox) view.findViewById(R.id.chk_preparing_order_items);
        final CheckBox preparedOrderItems =
                (CheckBox) view.findViewById(R.id.chk_prepared_order_items);
        final CheckBox sendingOrderItems =
                (CheckBox) view.findViewById(R.id.chk_sending_order_items);
        final CheckBox deliveredOrderItems =
                (CheckBox) view.findViewById(R.id.chk_delivered_order_items);
        final CheckBox canceledOrderItems =
                (CheckBox) view.findViewById(R.id.chk_canceled_order_items);
        // The open and canceled boxes, for orders and for items, appear only when the matching
        // filter uses non-countable statuses.
        openOrders
        .setVisibility(filter.orderListFilter.useNonCountableStatuses ? View.VISIBLE
                : View.GONE);
        canceledOrders
        .setVisibility(filter.orderListFilter.useNonCountableStatuses ? View.VISIBLE
                : View.GONE);
        openOrderItems
        .setVisibility(filter.useNonCountableStatuses ? View.VISIBLE : View.GONE);
        canceledOrderItems
        .setVisibility(filter.useNonCountableStatuses ? View.VISIBLE : View.GONE);
        // Alias for the nested order filter; the OK handler writes to it only when order filtering
        // is offered.
        final SettingsDTO.OrderListFilter orderFilter = filter.orderListFilter;
        // When orders can be filtered the locked box is hidden, but its state is still loaded and
        // written back.
        if (canFilterOrders) {
            orderStatuses.setVisibility(View.VISIBLE);
            lockedOrders.setVisibility(View.GONE);
            // Checking "all orders" disables the individual boxes, since they do not apply then.
            allOrders.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView,
                        boolean isChecked) {
                    openOrders.setEnabled(!isChecked);
                    lockedOrders.setEnabled(!isChecked);
                    closedOrders.setEnabled(!isChecked);
                    verifiedOrders.setEnabled(!isChecked);
                    paidOrders.setEnabled(!isChecked);
                    canceledOrders.setEnabled(!isChecked);
                }
            });
            // The boxes are set before "all", and the listener is registered first. If allOrders
            // ends up checked, the listener fires and disables the others; an unchecked "all"
            // causes no change and leaves them enabled.
            openOrders.setChecked(orderFilter.isOpenOrdersNonCountable());
            lockedOrders.setChecked(orderFilter.isLockedOrdersNonCountable());
            closedOrders.setChecked(orderFilter.closedOrders);
            verifiedOrders.setChecked(orderFilter.verifiedOrders);
            paidOrders.setChecked(orderFilter.paidOrders);
            canceledOrders.setChecked(orderFilter.isCanceledOrdersNonCountable());
            allOrders.setChecked(orderFilter.allOrders);
        } else {
            orderStatuses.setVisibility(View.GONE);
        }
        // Same pattern for item statuses: the listener first, the individual boxes, then
        // allOrderItems last, so a checked "all" disables the rest at once.
        allOrderItems.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                    boolean isChecked) {
                openOrderItems.setEnabled(!isChecked);
                requestedOrderItems.setEnabled(!isChecked);
                preparingOrderItems.setEnabled(!isChecked);
                preparedOrderItems.setEnabled(!isChecked);
                sendingOrderItems.setEnabled(!isChecked);
                deliveredOrderItems.setEnabled(!isChecked);
                canceledOrderItems.setEnabled(!isChecked);
            }
        });
        openOrderItems.setChecked(filter.isOpenOrderItemsNonCountable());
        requestedOrderItems.setChecked(filter.requestedOrderItems);
        preparingOrderItems.setChecked(filter.preparingOrderItems);
        preparedOrderItems.setChecked(filter.preparedOrderItems);
        sendingOrderItems.setChecked(filter.sendingOrderItems);
        deliveredOrderItems.setChecked(filter.deliveredOrderItems);
        canceledOrderItems.setChecked(filter.isCanceledOrderItemsNonCountable());
        allOrderItems.setChecked(filter.allOrderItems);
        AlertDialog.Builder builder = new AlertDialog.Builder(c);
        builder.setTitle(R.string.filter);
        builder.setView(view);
        // On OK every checkbox state is copied into the filter, the settings are saved, and
        // onApply runs.
        builder.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                            int which) {
                        // Order status fields are written only when the section was shown, so a
                        // hidden section keeps its stored values.
                        if (canFilterOrders) {
                            orderFilter.allOrders = allOrders.isChecked();

                            orderFilter.openOrders = openOrders.isChecked();
                            orderFilter.lockedOrders = lockedOrders.isChecked();
                            orderFilter.closedOrders = closedOrders.isChecked();
                            orderFilter.verifiedOrders = verifiedOrders.isChecked();
                            orderFilter.paidOrders = paidOrders.isChecked();
                            orderFilter.canceledOrders = canceledOrders.isChecked();
                        }

                        filter.allOrderItems = allOrderItems.isChecked();
                        filter.openOrderItems = openOrderItems.isChecked();
                        filter.requestedOrderItems = requestedOrderItems.isChecked();
                        filter.preparingOrderItems = preparingOrderItems.isChecked();
                        filter.preparedOrderItems = preparedOrderItems.isChecked();
                        filter.sendingOrderItems = sendingOrderItems.isChecked();
                        filter.deliveredOrderItems = deliveredOrderItems.isChecked();
                        filter.canceledOrderItems = canceledOrderItems.isChecked();
                        // Saving goes through SettingsManager. The change reaches stored settings
                        // only when the filter passed in is that instance's object, as it is from
                        // this screen.
                        SettingsManager.getInstance().save();
                        // onApply is optional; its failures are logged, and the dialog still
                        // closes.
                        if (onApply != null) {
                            try {
                                onApply.call();
                            } catch (Exception e) {
                                Logger.logError(TAG, e);
                            }
                        }
                        dialog.dismiss();
                    }
                });
        builder.setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                            int which) {
                        dialog.dismiss();
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Builds the per-item menu: header with the product name, edit, details, status actions from
     * OrderActivity.addItemMenu, and cancel.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu,
            View v, ContextMenu.ContextMenuInfo menuInfo) {

        // Suspends the session while the menu is open; onContextMenuClosed resumes it.
        AppSession2.getInstance().suspend();

        // The position indexes the ListView, which matches the adapter's filtered and sorted view.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        OrderItem item =
                (OrderItem) views.list.getItemAtPosition(info.position);

        // With no item at the position the menu stays empty.
        if (item != null) {
            menu.setHeaderTitle(item.getProduct().name);
            menu.add(Menu.NONE, R.id.order_edit, Menu.NONE,
                    R.string.cmd_order_edit).setEnabled(true);
            menu.add(Menu.NONE, R.id.order_item_details, Menu.NONE,
                    R.string.order_item_details);
            // OrderActivity adds the status-change entries; onContextItemSelected maps their ids
            // to statuses.
            OrderActivity.addItemMenu(menu, item);
            menu.add(Menu.NONE, R.id.menu_option_cancel, Menu.NONE,
                    R.string.cancel);
        }
    }

    /**
     * Runs the chosen item action. A failed lookup is logged and treated as no item, and the call
     * is passed to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuItem.getMenuInfo();
        OrderItem item = null;
        // A failed item lookup is caught and logged; item stays null and the call goes to the
        // superclass below.
        try {
            item = (OrderItem) views.list.getItemAtPosition(info.position);
        } catch (Exception e) {
            Logger.logError(TAG, e);
        }
        if (item != null) {
            final int id = menuItem.getItemId();
            // Editing prepares the item for edit, then opens the order screen for the item's
            // order.
            if (id == R.id.order_edit) {
                OrderItemUtils.prepareForEdit(item);
                Intent intent = OrderActivity.createIntent(this, item.getOrder());
                startActivity(intent);
            } else if (id == R.id.order_item_details) {
                showItemDialog(this, item, new ItemSaver());
            } else if (id == R.id.order_item_open) {
                changeStatus(item, OrderItem.OrderItemStatus.OPEN);
            } else if (id == R.id.order_item_request) {
                changeStatus(item, OrderItem.OrderItemStatus.REQUESTED);
            } else if (id == R.id.order_item_preparation_begin) {
                changeStatus(item, OrderItem.OrderItemStatus.PROCESSING);
            } else if (id == R.id.order_item_preparation_end) {
                changeStatus(item, OrderItem.OrderItemStatus.READY);
            } else if (id == R.id.order_item_send) {
                changeStatus(item, OrderItem.OrderItemStatus.SENDING);
            } else if (id == R.id.order_item_deliver) {
                changeStatus(item, OrderItem.OrderItemStatus.DELIVERED);
            } else if (id == R.id.order_item_cancel) {
                changeStatus(item, OrderItem.OrderItemStatus.CANCELED);
            } else if (id == R.id.menu_option_cancel) {
                // The cancel entry only closes the menu.
                return true;
            } else {
                // Ids not listed here go to the superclass.
                return super.onContextItemSelected(menuItem);
            }
        } else {
            return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Closing the menu, chosen or dismissed, resets error deferral and resumes the session
     * suspended in onCreateContextMenu.
     */
    @Override
    public void onContextMenuClosed(Menu menu) {
        OrderItemListActivity.deferErrors = true;
        AppSession2.getInstance().resume();

        super.onContextMenuClosed(menu);
    }

    /**
     * Shows an item's modifiers, tags and note in a dialog. When the item or its notes are
     * editable, OK validates the tags and note and passes the selection to the callback; otherwise
     * the dialog only offers Cancel.
     */
    public static void showItemDialog(Context context, final OrderItem item,
            final OrderItemUtils.ItemSaveCallback callback) {
        // On the order screen the item is refreshed first, so the dialog shows its current state.
        if (context instanceof OrderActivity) {
            ((OrderActivity) context).refreshItem(item);
        }
        final Context c = Navigator.getThemedContext(context);
        AlertDialog.Builder builder = new AlertDialog.Builder(c);
        builder.setTitle(item.getProduct().name);
        View view = LayoutInflater.from(c).inflate(R.layout.list_dialog, null);
        builder.setView(view);
        final ListView list = (ListView) view.findViewById(R.id.list);
        // The two trailing true flags are passed as they stand to the adapter, which supplies the
        // dialog rows and holds the edited modifiers, tags and note.
        final ModifierAdapter modifierAdapter =
                new ModifierAdapter(c, Navigator.getThemeId(), item, true, true);
        list.setAdapter(modifierAdapter);
        // A row's kind comes from the count of its ItemCount entry, compared with the adapter's
        // row type constants offset by one.
        list.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                int category =
                        ((ItemCount) ((ModifierAdapter) parent.getAdapter()).getItem(position)).count;
                // Tapping a modifier row toggles its checkbox, but only when the adapter is
                // editable.
                if (category == ModifierAdapter.RowType.MODIFIER_ROW - 1) {
                    if (((ModifierAdapter) list.getAdapter()).editable) {
                        CheckBox checker =
                                (CheckBox) view.findViewById(R.id.chk_selected);
                        checker.setChecked(!checker.isChecked());
                    }
                } else if (category == ModifierAdapter.RowType.TAGS_ROW - 1
                        || category == ModifierAdapter.RowType.NOTE_ROW - 1) {
                    EditText editor =
                            (EditText) view.findViewById(R.id.text);
                    editor.requestFocus();
                }
            }
        });

        // The positive button is added with an empty listener only so it exists. Its real handler
        // is set after show, below.
        if (OrderItemUtils.canEditItem(item) || OrderItemUtils.canEditNotes(item)) {
            builder.setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                int which) {
                        }
                    });
        }
        // Cancel has an empty listener; the dialog's default button handling closes it.
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        // show must run before getButton, because the buttons exist only after the dialog is
        // shown.
        final AlertDialog dialog = builder.create();
        dialog.show();
        // Lets the soft keyboard appear for the editors inside the dialog
        dialog.getWindow().clearFlags(
                WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM
                        | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        // Lets the adapter close the dialog through this callback.
        modifierAdapter.licenseCallback = new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                dialog.dismiss();
                return null;
            }
        };
        // Replacing the positive button's click listener keeps the dialog open when validation
        // fails, since only this handler dismisses it.
        if (OrderItemUtils.canEditItem(item) || OrderItemUtils.canEditNotes(item)) {
            Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            // Validates and saves. On failure it shows a toast and keeps the dialog open.
            button.setOnClickListener(new Button.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ModifierAdapter adapter = modifierAdapter;
                    // Throwaway editors run the item's tag and note validators on the adapter's
                    // current text; they are never added to the layout.
                    FormEditText tagsText = new FormEditText(adapter.context, null);
                    tagsText.addValidator(new AndValidator(OrderItem.Validators.tagsValidators));
                    tagsText.setText(adapter.getTags());

                    FormEditText noteText =
                            new FormEditText(adapter.context, null);
                    noteText.addValidator(new AndValidator(OrderItem.Validators.noteValidators));
                    noteText.setText(adapter.getNote());

                    // The non-short-circuit & makes both validators run even when the first fails.
                    boolean finished = tagsText.testValidity() & noteText.testValidity();

                    // The dialog closes before onSave; save failures are only logged, so the user
                    // gets no message from here.
                    if (finished) {
                        dialog.dismiss();
                        try {
                            callback.onSave(item, modifierAdapter.getSelectedModifiers(),
                                    modifierAdapter.getTags(), modifierAdapter.getNote());
                        } catch (Exception e) {
                            Logger.logError(TAG, e);
                        }
                    } else {
                        // On invalid input only a toast appears, and the user can correct the
                        // input in the dialog.
                        Toast.makeText(
                                c, c.getString(
                                        R.string.validation_error_message),
                                Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }

    /**
     * Changes one item's status and stores it with timestamps in a background task, then reloads
     * the list. The false argument is passed to OrderItemUtils as it stands.
     */
    private void changeStatus(final OrderItem item, final OrderItem.OrderItemStatus newStatus) {
        new DialogHelper.SyncedTask(OrderItemListActivity.this,
                R.string.saving,
                R.string.saved,
                item, new Callable() {
                    @Override
                    public Void call() throws Exception {
                        OrderItemUtils.changeStatus(item, newStatus, false);
                        EntityRepository.saveWithTimestamps(item);
                        return null;
                    }
                }, new Callable() {
                    @Override
                    public Void call() throws Exception {
                        invalidateOptionsMenu();
                        refresh(true);
                        return null;
                    }
                }).execute();
    }

    /**
     * With true, reloads the items, resets sort and filter from settings and reapplies any search.
     * Both modes then update the title, subtitle, list visibility and toolbar texts.
     */
    @Override
    public final void refresh(boolean refresh) {
        OrderItemAdapter adapter = (OrderItemAdapter) views.list.getAdapter();
        // Observer callbacks pass false, so adapter notifications never reload items.
        if (refresh) {
            // Clearing and refilling happen under the adapter's lock, so other code that locks on
            // the adapter never sees a half-filled list.
            synchronized (adapter) {
                items.clear();
                // With no order, items of all orders are loaded; otherwise only the items of this
                // order.
                if (order == null) {
                    items.addAll(OrderItemUtils.getAllOrderItems());
                } else {
                    items.addAll(OrderWrapperFactory.create(order).getAllItems());
                }
            }
            ((OrderItemAdapter) views.list.getAdapter()).comparator =
                    new OrderItemUtils.OrderItemComparator(SettingsManager.getInstance()
                            .getSettings().orderItemListSort);
            ((OrderItemAdapter) views.list.getAdapter()).getFilter()
            .filter(
                    SerializationUtils.serialize(SettingsManager.getInstance()
                            .getSettings().orderItemListFilter));
            // Reapplies an active search after the settings filter, so the search narrows the
            // settings-filtered list.
            if (!TextUtils.isEmpty(views.searchView.getText())) {
                this.adapter.filterItems(views.searchView
                        .getText());
            }
        }
        // The subtitle names the order as "Order" plus its summary, or is cleared when listing all
        // orders.
        setTitle(R.string.order_item_list);
        getSupportActionBar().setSubtitle(
                order == null ? null : getString(R.string.order) + " "
                        + OrderWrapperFactory.create(order).getSummary(false));

        // An empty result hides the list completely.
        if (adapter.getCount() != 0) {
            views.list.setVisibility(View.VISIBLE);
        } else {
            views.list.setVisibility(View.GONE);
        }

        // The toolbar label always reads "Filter", and the value shows the current sort title.
        views.toolBar.label.setText(R.string.filter);
        views.toolBar.value
        .setText(SettingsManager.getInstance().getSettings().orderItemListSort
                .getTitle());
    }

    /**
     * Handles the sign-in started with request code 769. Success restarts the sync with errors
     * shown at once; any other result ends the loading state.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        boolean done = false;
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // 769 is the code passed to launchSignIn in the sync receiver.
            case 769:
                if (resultCode == Activity.RESULT_OK) {
                    startSync(false);
                    done = true;
                } else {
                    hideLoading();
                }
                break;
        }

        // The list is reloaded for every result except a successful sign-in, whose new sync
        // reloads it on success.
        if (!done) {
            refresh(true);
        }
    }

}
