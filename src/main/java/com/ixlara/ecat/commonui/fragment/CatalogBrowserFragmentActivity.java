/*
 * Shows the contents of one catalog folder as a list or a grid. The user can open folders and go
 * back up, and a tap either opens a product, returns a picked folder or product to the caller, or
 * edits the catalog, depending on the browser style. onCreate restores the current folder, the
 * selected folder, the filter and the style, then binds one adapter over the shared entities list
 * to the view chosen by applyViewType. refresh(true) refills that list from MenuManager and
 * reapplies the filter, while the adapter's observer calls refresh(false) to update titles and
 * visibility. A local sync receiver, registered in onResume and removed in onPause, turns sync
 * status broadcasts into progress UI or into a deferred error that the options menu exposes.
 */
package com.ixlara.ecat.commonui.fragment;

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
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.ixlara.ecat.commonui.activity.BaseSearchableActivity;
import com.ixlara.ecat.commonui.activity.BaseWithBannerAdsFromAdmobActivity;
import com.ixlara.ecat.commonui.activity.ItemViewV2SliderFragmentActivity;
import com.ixlara.ecat.commonui.activity.SearchableCatalog;
import com.ixlara.ecat.commonui.activity.SortItemsFromCategoryActivity;
import com.ixlara.ecat.commonui.adapter.EnhancedListAdapter;
import com.ixlara.ecat.core.data.domainentities.BaseEntity;
import com.ixlara.ecat.core.data.domainentities.Folder;
import com.ixlara.ecat.core.data.domainentities.Product;
import com.ixlara.ecat.core.data.domainentities.UserPrivileges;
import com.ixlara.ecat.core.data.domainentities.UserRoles;
import com.ixlara.ecat.core.data.domainentities.dtos.CategoryParamsDTO;
import com.ixlara.ecat.core.data.domainentities.dtos.SettingsDTO;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.joda.time.DateTime;

import unnamed.AppContext;
import unnamed.AppInitializer;
import unnamed.R;
import unnamed.AppSession;
import unnamed.AccessControl;
import unnamed.AccountActions;
import unnamed.BusinessManager;
import unnamed.CatalogItemViews;
import unnamed.DialogHelper;
import unnamed.DrawableHelper;
import unnamed.EntityRepository;
import unnamed.FolderListener;
import unnamed.FolderUtils;
import unnamed.FragmentItemPagerAdapter;
import unnamed.ImageViewHelper;
import unnamed.ItemDetailDialogFragment;
import unnamed.ItemPagerDialog;
import unnamed.LocalBroadcastHelper;
import unnamed.Logger;
import unnamed.MenuItemUtils;
import unnamed.MenuManager;
import unnamed.ProductListAdapter;
import unnamed.SerializationUtils;
import unnamed.SettingsManager;
import unnamed.SignInManager;
import unnamed.SyncManager;
import unnamed.ThemeUtils;
import unnamed.TrueTimeHelper;
import unnamed.ViewHolders;

/**
 * Only one folder is shown at a time: every navigation step replaces currentFolder, clears the
 * selection and calls refresh(true), which rebuilds the entity list from that folder.
 */
public class CatalogBrowserFragmentActivity extends BaseWithBannerAdsFromAdmobActivity implements FolderListener
{
    /**
     * Catalog browser style
     */
    public enum BrowserStyle
    {
        /**
         * Used to select the specific individual item
         */
        SELECTOR,

        /**
         * Used to manage the content through the designer
         */
        DESIGNER,

        /**
         * Used to browse over the catalog for common use
         */
        BROWSER
    }

    private static final String TAG = CatalogBrowserFragmentActivity.class.getSimpleName();

    /**
     * Static, so it is shared by every instance of this activity. It is created only when errors
     * are not deferred, and it is dismissed and nulled by resetSyncState and releaseDialogs.
     */
    private static Dialog loadingDialog = null;
    /**
     * Static switch between two ways of reporting sync. When true, errors are stored in
     * lastSyncError and offered through the error menu item; when false, a progress dialog is
     * shown and errors appear at once. It goes back to true on resume, after a success, after an
     * error has been shown and when the progress dialog is cancelled.
     */
    private static boolean deferErrors = true;
    /**
     * Holds the error kept back while errors are deferred. onPrepareOptionsMenu shows the error
     * item only while this is non-null and deferErrors is true. It is cleared on a successful sync
     * or once the error is displayed.
     */
    private static Exception lastSyncError = null;
    /**
     * Static and null until the first onResume with a valid sync interval sets it to the current
     * time. That first check therefore measures from that moment and does not start a sync
     * straight away.
     */
    private static DateTime lastSyncTime;

    /**
     * This same list instance is handed to the adapter, so refresh(true) clears and refills it in
     * place instead of replacing it. When the folder is not the root, its first element is a
     * placeholder folder named with the go-up string.
     */
    private List<BaseEntity> entities;
    /**
     * Stays null when picking a category, so isAtRoot treats a null current folder as the root. In
     * all other cases it holds FolderUtils.getRootFolder().
     */
    private Folder rootFolder = null;
    /**
     * The folder whose content is listed. It is null only above the root, which happens when
     * picking a category or after navigateUp reaches a parent without a GUID.
     */
    Folder currentFolder = null;
    public Folder selectedFolder = null;
    public BrowserStyle browserStyle;
    /**
     * Defaults to ALL. It is serialized into a string for the adapter's filter, while the entity
     * list itself is always loaded unfiltered.
     */
    public MenuManager.ItemListFilter entityFilter = null;
    private BaseAdapter adapter;
    /**
     * Whichever of listView or gridView applyViewType last bound the adapter to. The filter, the
     * empty-state visibility and the context menu positions are all read through it.
     */
    private AbsListView currentView;
    private BroadcastReceiver syncReceiver;
    /**
     * True from the first started or progress status until resetSyncState. onPrepareOptionsMenu
     * uses it to show the status item in place of the sync item.
     */
    private boolean syncing;
    private ViewHolder views = null;
    /**
     * False only when a category is being picked; the list view is then forced and the view-type
     * menu item is hidden.
     */
    private boolean viewTypeSwitchable;

    /**
     * Each key is used both for intent extras and for the saved-state bundle, so onCreate can read
     * the same key from either source.
     */
    private static final String CURRENT_CATEGORY_KEY = "CURRENT_CATEGORY";
    private static final String SELECTED_CATEGORY_KEY = "SELECTED_CATEGORY";
    private static final String CATALOG_BROWSER_STYLE_KEY = "CATALOG_BROWSER_STYLE";

    public interface EntitiesListener
    {
        void onEntitiesChanged(List<BaseEntity> entities);
    }

    /**
     * Packs the four values as extras under the keys onCreate reads. Any of them may be null, and
     * onCreate then falls back to no folder, the ALL filter or the BROWSER style. The casts select
     * the Parcelable overload of putExtra.
     */
    public static Intent createIntent(Context context, Folder static_currentFolder, Folder static_selectedFolder, BrowserStyle browserStyle, MenuManager.ItemListFilter static_menuItemListFilter)
    {
        Intent intent = new Intent(context, CatalogBrowserFragmentActivity.class);
        intent.putExtra(CURRENT_CATEGORY_KEY, (Parcelable) static_currentFolder);
        intent.putExtra(SELECTED_CATEGORY_KEY, (Parcelable) static_selectedFolder);
        intent.putExtra(CATALOG_BROWSER_STYLE_KEY, browserStyle);
        intent.putExtra(MenuManager.ItemListFilter.class.getName(), static_menuItemListFilter);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The theme must be set before super.onCreate and setContentView so that the views
        // inflated afterwards use it.
        setTheme(DialogHelper.getThemeResId());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.catalog_browser);

        // The views are looked up once here; applyViewType later swaps the grid view instance
        // stored in this holder.
        views = new ViewHolder();
        views.viewSwitcher = findViewById(R.id.view_switcher);
        views.listViewLayout = findViewById(R.id.list_view_layout);
        views.gridViewLayout = findViewById(R.id.grid_view_layout);
        views.listView = findViewById(R.id.list_view);
        views.gridView = findViewById(R.id.grid_view);
        views.subtitleView = findViewById(R.id.subtitle);
        views.loadingLayout = findViewById(R.id.loading_layout);

        Toolbar toolbar = findViewById(R.id.toolbar);
        // Must run before the getSupportActionBar calls below, which need this toolbar installed
        // as the action bar.
        setSupportActionBar(toolbar);

        syncing = false;
        showBanner();
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // load intent extras
        Bundle extras;
        if (getIntent() != null)
        {
            extras = getIntent().getExtras();
        }
        else
        {
            extras = null;
        }

        // Saved state takes priority over the intent. After a configuration change the activity
        // therefore reopens the folder the user had navigated to, not the one it was started with.
        // The parcelled folder is passed through EntityRepository.refreshEntity, and the instance
        // it returns is used from then on.
        currentFolder = savedInstanceState == null ? null : (Folder) savedInstanceState.getParcelable(CURRENT_CATEGORY_KEY);
        if (currentFolder == null)
        {
            currentFolder = extras != null ? (Folder) extras.get(CURRENT_CATEGORY_KEY) : null;
        }
        if (currentFolder != null)
        {
            currentFolder = EntityRepository.refreshEntity(currentFolder);
        }

        // Same restore order as the current folder: saved state first, then the intent extra, then
        // the repository refresh.
        selectedFolder = savedInstanceState == null ? null : (Folder) savedInstanceState.getParcelable(SELECTED_CATEGORY_KEY);
        if (selectedFolder == null)
        {
            selectedFolder = extras != null ? (Folder) extras.get(SELECTED_CATEGORY_KEY) : null;
        }
        if (selectedFolder != null)
        {
            selectedFolder = EntityRepository.refreshEntity(selectedFolder);
        }

        // Restored the same way as the folders, and falls back to ALL when neither source provides
        // a filter.
        entityFilter = savedInstanceState == null ? null : (MenuManager.ItemListFilter) savedInstanceState.getSerializable(MenuManager.ItemListFilter.class.getName());
        if (entityFilter == null)
        {
            entityFilter = extras != null ? (MenuManager.ItemListFilter) extras.get(MenuManager.ItemListFilter.class.getName()) : null;
        }
        if (entityFilter == null)
        {
            entityFilter = MenuManager.ItemListFilter.ALL;
        }

        // Falls back to BROWSER when neither the saved state nor the intent names a style.
        browserStyle = savedInstanceState == null ? null : (BrowserStyle) savedInstanceState.getSerializable(CATALOG_BROWSER_STYLE_KEY);
        if (browserStyle == null)
        {
            browserStyle = extras != null ? (BrowserStyle) extras.get(CATALOG_BROWSER_STYLE_KEY) : null;
        }
        if (browserStyle == null)
        {
            browserStyle = BrowserStyle.BROWSER;
        }

        // When picking a category, browsing starts above the root: rootFolder and currentFolder
        // are both null, so isAtRoot holds and the title reads as the catalog. Every other
        // combination anchors navigation at the application's root folder.
        if (browserStyle == BrowserStyle.SELECTOR && entityFilter == MenuManager.ItemListFilter.CATEGORIES)
        {
            rootFolder = null;
        }
        else
        {
            rootFolder = FolderUtils.getRootFolder();
        }

        // Example: SELECTOR with CATEGORIES gives false, so the list view is forced below;
        // SELECTOR with ALL, or any other style, gives true and uses the stored view type for that
        // style.
        viewTypeSwitchable = browserStyle != BrowserStyle.SELECTOR || entityFilter != MenuManager.ItemListFilter.CATEGORIES;

        entities = new ArrayList<>();
        // The adapter receives the live entities list and the serialized filter as its initial
        // filter string.
        adapter = new ProductListAdapter(this, entities, SerializationUtils.serialize(entityFilter));
        // Any data change or invalidation from the adapter, for example after the filter publishes
        // results, calls refresh(false). That only updates the subtitle, the titles, the view
        // visibility and the menu; it does not reload the entities.
        adapter.registerDataSetObserver(new DataSetObserver()
        {
            @Override
            public void onChanged()
            {
                refresh(false);
                super.onChanged();
            }

            @Override
            public void onInvalidated()
            {
                refresh(false);
                super.onInvalidated();
            }
        });

        if (!viewTypeSwitchable)
        {
            currentView = applyViewType(views, SettingsDTO.CatalogBrowserViewTypeEnum.LIST_VIEW);
        }
        else
        {
            currentView = applyViewType(views, ProductListAdapter.getViewType(browserStyle));
        }

        // Turns each SyncStatus broadcast into UI state. A broadcast without a status extra is
        // ignored, as are statuses not listed here.
        syncReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                SyncManager.SyncStatus syncStatus = (SyncManager.SyncStatus) intent.getSerializableExtra(SyncManager.SyncStatus.class.getName());
                if (syncStatus != null) switch (syncStatus)
                {
                    // With deferErrors true, a missing or inactive user is recorded as the
                    // authenticated-account error and the menu is refreshed so the error item
                    // appears. With it false, meaning the user asked for this sync, sign-in is
                    // launched under request code 769, which onActivityResult handles.
                    case CURRENT_USER_IS_UNDEFINED:
                    case CURRENT_USER_IS_NOT_ACTIVE:
                    {
                        if (deferErrors)
                        {
                            Exception error = new Exception(getString(R.string.authenticated_account_is_required));
                            resetSyncState();
                            if (deferErrors)
                            {
                                lastSyncError = error;
                            }
                            else
                            {
                                DialogHelper.showError(CatalogBrowserFragmentActivity.this, error);
                                lastSyncError = null;
                                deferErrors = true;
                            }
                            invalidateOptionsMenu();
                        }
                        else
                        {
                            AccountActions.launchSignIn(CatalogBrowserFragmentActivity.this, Integer.valueOf(769));
                        }
                    }
                    break;
                    // The sync run ended; the progress UI is cleared without touching any stored
                    // error.
                    case SYNC_CHANGES_FINISHED:
                        resetSyncState();
                        break;
                    // Mirrors the user case. Deferred mode records the business-required error;
                    // otherwise the business chooser intent, built before the branch, is started.
                    case CURRENT_BUSINESS_IS_UNDEFINED:
                    {
                        Intent businessSelectionChooserIntent = AppContext.getCallbacks().getSelectBusinessIntent(CatalogBrowserFragmentActivity.this);
                        if (deferErrors)
                        {
                            Exception error = new Exception(getString(R.string.business_selected_is_required));
                            resetSyncState();
                            if (deferErrors)
                            {
                                lastSyncError = error;
                            }
                            else
                            {
                                DialogHelper.showError(CatalogBrowserFragmentActivity.this, error);
                                lastSyncError = null;
                                deferErrors = true;
                            }
                            invalidateOptionsMenu();
                        }
                        else
                        {
                            startActivity(businessSelectionChooserIntent);
                        }
                    }
                    break;
                    // Both start statuses share one loading message; whether a dialog appears
                    // depends on deferErrors inside showLoadingMessage.
                    case SYNC_CHANGES_STARTED:
                    case SYNC_IMAGES_STARTED:
                        showLoadingMessage(R.string.synchronizing);
                        break;
                    case SYNC_IMAGES_PROGRESS:
                    {
                        // A missing PROGRESS extra is read as 0.
                        int progress = intent.getIntExtra("PROGRESS", 0);
                        showSyncProgress(progress);
                    }
                    break;
                    case SYNC_CHANGES_SUCCESS:
                    {
                        // The information dialog appears only in debug mode with
                        // showInformationDialogs enabled, and it falls back to the generic success
                        // text when the broadcast message is empty.
                        if (AppContext.getAppCore().isDebugMode() && SettingsManager.getInstance().getSettings().showInformationDialogs)
                        {
                            String message = intent.getStringExtra("INFORMATION_MESSAGE");
                            DialogHelper.showInfo(CatalogBrowserFragmentActivity.this, getString(R.string.synchronization),
                                    TextUtils.isEmpty(message) ? getString(R.string.successful_synchronization_process) : message);
                        }
                        // Success clears any stored error, returns to deferred reporting and
                        // reloads the folder so the synced data is shown.
                        resetSyncState();
                        lastSyncError = null;
                        deferErrors = true;
                        refresh(true);
                    }
                    break;
                    case SYNC_CHANGES_ERROR:
                    case SYNC_IMAGES_ERROR:
                    case SYNC_ENTITIES_NOT_SYNCHRONIZED_ERROR:
                    {
                        // The exception travels as a serializable extra keyed by the Exception
                        // class name. If it is missing, error is null; in deferred mode
                        // lastSyncError then becomes null and no error item is shown.
                        Exception error = (Exception) intent.getSerializableExtra(Exception.class.getName());
                        resetSyncState();
                        if (deferErrors)
                        {
                            lastSyncError = error;
                        }
                        else
                        {
                            DialogHelper.showError(CatalogBrowserFragmentActivity.this, error);
                            lastSyncError = null;
                            deferErrors = true;
                        }
                        // Refreshing the menu lets onPrepareOptionsMenu switch from the status
                        // item to the error or sync item.
                        invalidateOptionsMenu();
                    }
                    break;
                }
            }
        };

        // The full-screen loading layout starts hidden and is shown only while a sync runs and
        // isInitialSyncNeeded still holds.
        views.loadingLayout.setVisibility(View.GONE);

        // Starting the sync through a posted Runnable makes it run after onCreate returns, not
        // during it. It uses deferred errors, so failures go to the menu instead of a dialog.
        if (isInitialSyncNeeded())
        {
            new Handler().post(new Runnable()
            {
                @Override
                public void run()
                {
                    startSync(true);
                }
            });
        }
        AppInitializer.initialize();
        if (AccessControl.hasRole(UserRoles.Role.GUEST) || AccessControl.hasRole(UserRoles.Role.ANONYMOUS))
        {
            DialogHelper.fadeInContent(this);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // A search result left by the search screen is consumed here, once. The search mode set
        // when the search began decides what to do with it.
        if (SearchableCatalog.getPendingResult() != null)
        {
            BaseEntity resultItem = SearchableCatalog.takePendingResult();
            switch (SearchableCatalog.getSearchMode())
            {
                case TO_VIEW_ITEM_DETAILS:
                     // Signed-in users get the details dialog; guest and anonymous users are sent
                     // to the product slider activity instead.
                     if (!AccessControl.hasRole(UserRoles.Role.GUEST) && !AccessControl.hasRole(UserRoles.Role.ANONYMOUS))
                     {
                         ItemDetailDialogFragment.show(this, resultItem, FragmentItemPagerAdapter.PageType.ITEM_DETAILS);
                     }
                     else
                     {
                         Intent intent = ItemViewV2SliderFragmentActivity.createIntent(this, (Product) resultItem);
                         startActivity(intent);
                     }
                    break;
                // This mode is set by onSearchRequested in SELECTOR style, so the found entity
                // goes straight back to the caller and this activity finishes.
                case TO_PICK_UP_ITEM_DIRECTLY:
                    returnEntity(resultItem);
                    break;
                default:
                    if (!AccessControl.hasRole(UserRoles.Role.GUEST) && !AccessControl.hasRole(UserRoles.Role.ANONYMOUS))
                    {
                        ItemPagerDialog.show(this, resultItem, FragmentItemPagerAdapter.PageType.ITEM_DETAILS);
                    }
                    else
                    {
                        Intent intent = ItemViewV2SliderFragmentActivity.createIntent(this, (Product) resultItem);
                        startActivity(intent);
                    }
                    break;
            }
        }

        // Reloading on every resume picks up changes made in screens opened from here, such as
        // editing, adding or sorting.
        refresh(true);

        // Each resume returns to deferred error reporting and clears any selection left in the
        // list.
        deferErrors = true;
        EntityRepository.setSelected(entities, false);

        // Make sure the receiver is registered correctly:
        IntentFilter updateFilter = new IntentFilter();
        updateFilter.addAction(SyncManager.SYNC_KEY);
        LocalBroadcastHelper.getInstance(this).registerReceiver(syncReceiver, updateFilter);

        // Replays the last status SyncManager broadcast, so a sync already running when the
        // activity resumes shows its progress. Posting makes it run after onResume returns.
        new Handler().post(new Runnable()
        {
            @Override
            public void run()
            {
                refreshSyncStatus();
            }
        });

        if (SettingsManager.getInstance().getSettings().isSyncIntervalValid())
        {
            if (lastSyncTime == null)
            {
                lastSyncTime = TrueTimeHelper.now();
            }
            // Example with syncInterval 600000: the first resume sets lastSyncTime to now, the
            // difference is 0 and nothing happens. A resume 700000 ms later exceeds the interval,
            // resets lastSyncTime and starts a deferred sync if SyncManager allows one. The time
            // is reset even when the sync is not allowed, so the next attempt waits a full
            // interval.
            if (TrueTimeHelper.now().getMillis() - lastSyncTime.getMillis() > SettingsManager.getInstance().getSettings().syncInterval)
            {
                lastSyncTime = TrueTimeHelper.now();
                if (SyncManager.isSyncAllowed())
                {
                    startSync(true);
                }
            }
        }
    }

    /**
     * Reads the last intent SyncManager kept and acts only on start and progress statuses;
     * finished, success and error statuses are left to the receiver.
     * SYNC_ENTITIES_NOT_SYNCHRONIZED_STARTED is handled here although the receiver does not list
     * it.
     */
    public final void refreshSyncStatus()
    {
        Intent i = SyncManager.getInstance().getLastIntent();
        if (i != null)
        {
            SyncManager.SyncStatus syncStatus = (SyncManager.SyncStatus) i.getSerializableExtra(SyncManager.SyncStatus.class.getName());
            if (syncStatus != null) switch (syncStatus)
            {
                case SYNC_CHANGES_STARTED:
                case SYNC_IMAGES_STARTED:
                case SYNC_ENTITIES_NOT_SYNCHRONIZED_STARTED:
                    showLoadingMessage(R.string.synchronizing);
                    break;
                case SYNC_IMAGES_PROGRESS:
                {
                    int progress = i.getIntExtra("PROGRESS", 0);
                    showSyncProgress(progress);
                }
                break;
            }
        }
    }

    @Override
    public void onPause()
    {
        // A failure to unregister is logged as a warning and does not stop the pause.
        try
        {
            LocalBroadcastHelper.getInstance(this).unregisterReceiver(syncReceiver);
        }
        catch (Exception e)
        {
            Logger.logWarn(TAG, e);
        }
        // The progress UI is torn down on pause; if the sync is still running, the
        // refreshSyncStatus call in onResume brings it back.
        resetSyncState();
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        // These are the same keys onCreate checks before looking at the intent extras.
        outState.putParcelable(CURRENT_CATEGORY_KEY, currentFolder);
        outState.putParcelable(SELECTED_CATEGORY_KEY, selectedFolder);
        outState.putSerializable(MenuManager.ItemListFilter.class.getName(), entityFilter);
        outState.putSerializable(CATALOG_BROWSER_STYLE_KEY, browserStyle);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected final void releaseDialogs()
    {
        // The dialog is held in a static field, so it is dismissed and cleared here so that it
        // does not outlive this instance.
        if (loadingDialog != null)
        {
            loadingDialog.dismiss();
            loadingDialog = null;
        }

        super.releaseDialogs();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // The CRUD menu supplies the select, deselect, invert and delete items.
        // onPrepareOptionsMenu looks them up only under this same canEditCatalog condition.
        if (canEditCatalog())
        {
            getMenuInflater().inflate(R.menu.generic_crud_menu, menu);
        }
        //add sync menu items
        MenuItem item;
        // Every item is added unconditionally; which ones are visible or enabled is decided each
        // time in onPrepareOptionsMenu.
        item = menu.add(Menu.NONE, R.id.action_bar_sync, Menu.NONE, R.string.synchronize);
        item.setIcon(ThemeUtils.getThemeDrawable(this, R.attr.mdIcActionRefresh, true));
        MenuItemUtils.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        item = menu.add(Menu.NONE, R.id.action_bar_sync_status, Menu.NONE, R.string.sync_status);
        item.setIcon(ThemeUtils.getThemeDrawable(this, R.attr.mdIcActionInfo, true));
        MenuItemUtils.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        item = menu.add(Menu.NONE, R.id.action_bar_sync_error, Menu.NONE, R.string.sync_error);
        item.setIcon(ThemeUtils.getThemeDrawable(this, R.attr.mdIcActionError, true));
        MenuItemUtils.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        item = menu.add(Menu.NONE, R.id.action_bar_view_type, Menu.NONE, R.string.view);
        item.setIcon(DrawableHelper.getIconDrawable(this, R.drawable.ic_action_view_type_black, false));
        MenuItemUtils.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        item = menu.add(Menu.NONE, R.id.action_bar_search, Menu.NONE, R.string.search);
        item.setIcon(ThemeUtils.getThemeDrawable(this, R.attr.mdIcActionSearch, true));
        MenuItemUtils.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        item = menu.add(Menu.NONE, R.id.action_bar_add, Menu.NONE, R.string.add);
        item.setIcon(ThemeUtils.getThemeDrawable(this, R.attr.mdIcActionNew, true));
        MenuItemUtils.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        item = menu.add(Menu.NONE, R.id.action_bar_sort, Menu.NONE, R.string.sort);
        item.setIcon(DrawableHelper.getIconDrawable(this, R.drawable.ic_action_sort_list_black, false));
        MenuItemUtils.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        item = menu.add(Menu.NONE, R.id.action_bar_edit, Menu.NONE, R.string.edit);
        item.setIcon(DrawableHelper.getIconDrawable(this, R.drawable.ic_action_edit_black, false));
        MenuItemUtils.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        item = menu.add(Menu.NONE, R.id.action_bar_go_up, Menu.NONE, R.string.go_up);
        item.setIcon(ThemeUtils.getThemeDrawable(this, R.attr.mdIcActionUp, true));
        MenuItemUtils.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // For non-selector, signed-in users, exactly one of the three sync items is visible. The
        // status item shows while syncing, the error item when an error is held back, and the sync
        // item otherwise. Selector style and guest or anonymous users see none of them.
        if (browserStyle != BrowserStyle.SELECTOR && !AccessControl.hasRole(UserRoles.Role.GUEST) && !AccessControl.hasRole(UserRoles.Role.ANONYMOUS))
        {
            if (syncing)
            {
                menu.findItem(R.id.action_bar_sync).setVisible(false);
                menu.findItem(R.id.action_bar_sync_status).setVisible(true);
                menu.findItem(R.id.action_bar_sync_error).setVisible(false);
            }
            else
            {
                if (deferErrors && lastSyncError != null)
                {
                    menu.findItem(R.id.action_bar_sync).setVisible(false);
                    menu.findItem(R.id.action_bar_sync_status).setVisible(false);
                    menu.findItem(R.id.action_bar_sync_error).setVisible(true);
                }
                else
                {
                    menu.findItem(R.id.action_bar_sync).setVisible(true);
                    menu.findItem(R.id.action_bar_sync_status).setVisible(false);
                    menu.findItem(R.id.action_bar_sync_error).setVisible(false);
                }
            }
        }
        else
        {
            menu.findItem(R.id.action_bar_sync).setVisible(false);
            menu.findItem(R.id.action_bar_sync_status).setVisible(false);
            menu.findItem(R.id.action_bar_sync_error).setVisible(false);
        }
        menu.findItem(R.id.action_bar_view_type).setVisible(viewTypeSwitchable);

        if (canEditCatalog())
        {
            MenuItem addMenuItem = menu.findItem(R.id.action_bar_add);

            MenuItem selectAllMenuItem = menu.findItem(R.id.select_all);
            MenuItem deselectAllMenuItem = menu.findItem(R.id.deselect_all);
            MenuItem invertSelectionMenuItem = menu.findItem(R.id.invert_selection);
            MenuItem deleteSelectedMenuItem = menu.findItem(R.id.entity_delete_selected);

            // Everything starts disabled; adding is enabled only inside a folder, because the add
            // dialog opens the editor with currentFolder as its parent.
            addMenuItem.setEnabled(false);
            selectAllMenuItem.setEnabled(false);
            deselectAllMenuItem.setEnabled(false);
            invertSelectionMenuItem.setEnabled(false);
            deleteSelectedMenuItem.setEnabled(false);
            if (currentFolder != null)
            {
                addMenuItem.setEnabled(true);
            }

            // Selection actions are evaluated only in the list view and stay disabled in grid
            // views. entities.size() counts the go-up entry too when it is present.
            if (currentView instanceof ListView)
            {
                int numOfItemsSelected = 0;
                int overallNumberOfRows = entities.size();
                for (BaseEntity entity : entities)
                {
                    if (entity.isSelected)
                    {
                        numOfItemsSelected++;
                    }
                }

                // Example with 5 rows: none selected enables select all and invert; 2 selected
                // enables all four; 5 selected disables only select all.
                if (overallNumberOfRows == 0)
                {
                    selectAllMenuItem.setEnabled(false);
                    deselectAllMenuItem.setEnabled(false);
                    invertSelectionMenuItem.setEnabled(false);
                    deleteSelectedMenuItem.setEnabled(false);
                }
                else if (numOfItemsSelected == 0)
                {
                    selectAllMenuItem.setEnabled(true);
                    deselectAllMenuItem.setEnabled(false);
                    invertSelectionMenuItem.setEnabled(true);
                    deleteSelectedMenuItem.setEnabled(false);
                }
                else if (numOfItemsSelected == overallNumberOfRows)
                {
                    selectAllMenuItem.setEnabled(false);
                    deselectAllMenuItem.setEnabled(true);
                    invertSelectionMenuItem.setEnabled(true);
                    deleteSelectedMenuItem.setEnabled(true);
                }
                else
                {
                    selectAllMenuItem.setEnabled(true);
                    deselectAllMenuItem.setEnabled(true);
                    invertSelectionMenuItem.setEnabled(true);
                    deleteSelectedMenuItem.setEnabled(true);
                }
            }
        }

        // Search is hidden when picking a category, matching the check in onSearchRequested. Go up
        // is always hidden because moving up happens through the placeholder row and the back key.
        menu.findItem(R.id.action_bar_search).setVisible(browserStyle != BrowserStyle.SELECTOR || entityFilter != MenuManager.ItemListFilter.CATEGORIES);
        menu.findItem(R.id.action_bar_add).setVisible(canEditCatalog());
        menu.findItem(R.id.action_bar_edit).setVisible(AccessControl.hasPrivilege(UserPrivileges.Privilege.EDIT_CATALOG) && browserStyle != BrowserStyle.SELECTOR);
        menu.findItem(R.id.action_bar_go_up).setVisible(false);
        menu.findItem(R.id.action_bar_sort).setVisible(AccessControl.hasPrivilege(UserPrivileges.Privilege.EDIT_CATALOG) && browserStyle != BrowserStyle.SELECTOR);
        return true;
    }

    /**
     * Editing needs the EDIT_CATALOG privilege and is never offered in SELECTOR style. It gates
     * the CRUD menu, the add item and the context menu.
     */
    public final boolean canEditCatalog()
    {
        return AccessControl.hasPrivilege(UserPrivileges.Privilege.EDIT_CATALOG) && browserStyle != BrowserStyle.SELECTOR;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Every branch ends by returning true, so each item, including ones not handled here, is
        // reported as consumed.
        int id = item.getItemId();
        if (id == R.id.action_bar_go_up)
        {
            navigateUp();
        }
        else if (id == R.id.action_bar_view_type)
        {
            // The dialog offers five view types whose item ids are the enum ordinals, and the
            // callback maps the chosen id back with values()[id]. The choice is stored in the
            // setting for the current style, saved, applied to the views, and the filter is rerun
            // for the new view.
            final SettingsDTO.CatalogBrowserViewTypeEnum static_currentViewType = ProductListAdapter.getViewType(browserStyle);
            final ImageViewHelper.ResultCallback callback = new ImageViewHelper.ResultCallback()
            {
                @Override
                public void onResult(Object result)
                {
                    EnhancedListAdapter.Item newItem = (EnhancedListAdapter.Item) result;
                    SettingsDTO.CatalogBrowserViewTypeEnum newViewType = SettingsDTO.CatalogBrowserViewTypeEnum.values()[newItem.id];
                    if (browserStyle == BrowserStyle.SELECTOR)
                    {
                        SettingsManager.getInstance().getSettings().catalogBrowserForSelectViewType = newViewType;
                    }
                    else if (browserStyle == BrowserStyle.DESIGNER)
                    {
                        SettingsManager.getInstance().getSettings().catalogBrowserForDesignerViewType = newViewType;
                    }
                    else if (browserStyle == BrowserStyle.BROWSER)
                    {
                        SettingsManager.getInstance().getSettings().catalogBrowserViewType = newViewType;
                    }
                    SettingsManager.getInstance().saveSettings();
                    currentView = applyViewType(views, newViewType);
                    refreshFilter();
                }
            };
            Context dialogContext = DialogHelper.wrapDialogContext(this);
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(dialogContext);
            dialogBuilder.setTitle(R.string.choose_view_type);
            final LayoutInflater inflater = LayoutInflater.from(dialogContext);
            View dialogLayout = inflater.inflate(R.layout.list_dialog, null);
            dialogBuilder.setView(dialogLayout);
            final ListView listView = dialogLayout.findViewById(R.id.list);
            List<EnhancedListAdapter.Item> items = new ArrayList<>();
            items.add(new EnhancedListAdapter.Item(SettingsDTO.CatalogBrowserViewTypeEnum.LIST_VIEW.ordinal(), R.string.list_view, R.drawable.ic_launcher_list_view_icons_black));
            items.add(new EnhancedListAdapter.Item(SettingsDTO.CatalogBrowserViewTypeEnum.GRID_VIEW_SMALL_ICONS.ordinal(), R.string.small_icons, R.drawable.ic_launcher_grid_view_small_icons_black));
            items.add(new EnhancedListAdapter.Item(SettingsDTO.CatalogBrowserViewTypeEnum.GRID_VIEW_MEDIUM_ICONS.ordinal(), R.string.medium_icons, R.drawable.ic_launcher_grid_view_medium_icons_black));
            items.add(new EnhancedListAdapter.Item(SettingsDTO.CatalogBrowserViewTypeEnum.GRID_VIEW_BIG_ICONS.ordinal(), R.string.big_icons, R.drawable.ic_launcher_grid_view_big_icons_black));
            items.add(new EnhancedListAdapter.Item(SettingsDTO.CatalogBrowserViewTypeEnum.GRID_VIEW_BIGGER_ICONS.ordinal(), R.string.bigger_icons, R.drawable.ic_launcher_grid_view_bigger_icons_black));
            // A null stored type is shown as the list view being selected.
            SettingsDTO.CatalogBrowserViewTypeEnum viewType = static_currentViewType == null ? SettingsDTO.CatalogBrowserViewTypeEnum.LIST_VIEW : static_currentViewType;
            listView.setAdapter(new EnhancedListAdapter(this, items, R.layout.item_selectable_row, viewType.ordinal()));
            final AlertDialog dialog = dialogBuilder.create();
            // show it
            dialog.show();
            // A tap dismisses the dialog before applying the choice.
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                {
                    dialog.dismiss();
                    EnhancedListAdapter.Item selectedItem = (EnhancedListAdapter.Item) parent.getAdapter().getItem(position);
                    if (callback != null)
                    {
                        callback.onResult(selectedItem);
                    }
                }
            });
            // fadeIn is applied immediately and once more from the list's message queue through
            // post.
            DialogHelper.fadeIn(listView);

            listView.post(new Runnable()
            {
                @Override
                public void run()
                {
                    DialogHelper.fadeIn(listView);
                }
            });
        }
        else if (id == R.id.action_bar_search)
        {
            onSearchRequested();
        }
        else if (id == R.id.action_bar_sync)
        {
            // A sync started from the menu is not deferred, so it shows the progress dialog and
            // reports errors at once.
            startSync(false);
        }
        else if (id == android.R.id.home)
        {
            onBackPressed();
        }
        else if (id == R.id.action_bar_sync_status)
        {
            // Switching to non-deferred mode and replaying the last status brings up the progress
            // dialog for the sync that is already running.
            deferErrors = false;
            refreshSyncStatus();
        }
        else if (id == R.id.action_bar_sync_error)
        {
            // Once shown, the error is cleared, and the menu refresh replaces the error item with
            // the sync item.
            DialogHelper.showError(this, lastSyncError);
            lastSyncError = null;
            invalidateOptionsMenu();
        }
        else if (id == R.id.action_bar_add)
        {
            final CharSequence[] items = {getString(R.string.category), getString(R.string.item)};
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.add);
            builder.setItems(items, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int item)
                {
                    // Index 0 opens a new category and index 1 a new item, both with currentFolder
                    // as the parent.
                    switch (item)
                    {
                        case 0:
                            AppContext.getCallbacks().getFolderOpener().openFolder(CatalogBrowserFragmentActivity.this, Folder.class, currentFolder);
                            break;
                        case 1:
                            AppContext.getCallbacks().getFolderOpener().openFolder(CatalogBrowserFragmentActivity.this, Product.class, currentFolder);
                            break;
                    }
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        }
        else if (id == R.id.select_all)
        {
            // Each selection change is followed by refreshFilter so the rows are redrawn with
            // their new selection state.
            EntityRepository.setSelected(entities, true);
            refreshFilter();
        }
        else if (id == R.id.deselect_all)
        {
            EntityRepository.setSelected(entities, false);
            refreshFilter();
        }
        else if (id == R.id.invert_selection)
        {
            EntityRepository.toggleSelected(entities);
            refreshFilter();
        }
        else if (id == R.id.entity_delete_selected)
        {
            // The whole entity list is handed over for deletion; the callback reloads the folder
            // once deletion finishes.
            CatalogItemViews.deleteEntities(this, entities, true, new Callable<Integer>()
            {
                @Override
                public Integer call() throws Exception
                {
                    refresh(true);
                    return null;
                }
            });
        }
        else if (id == R.id.action_bar_edit)
        {
            AppContext.getCallbacks().getEntityOpener().openEntity(this, currentFolder);
        }
        else if (id == R.id.action_bar_sort)
        {
            CatalogItemViews.showSortingDialog(this, currentFolder, new CatalogItemViews.OrderingListener()
            {
                @Override
                public void onOrderingSelected(final CategoryParamsDTO.Ordering ordering)
                {
                    // The ordering code is written into currentFolder's params inside an edit and
                    // saved with timestamps, while the task shows the saving and saved messages.
                    // Afterwards CUSTOM opens the manual sorting screen, and any other ordering
                    // just reloads the folder.
                    new DialogHelper.SyncedTask(
                            CatalogBrowserFragmentActivity.this,
                            R.string.saving,
                            R.string.saved,
                            currentFolder,
                            //progress task
                            new Callable<Integer>()
                            {
                                @Override
                                public Integer call() throws Exception
                                {
                                    // The ordering is written inside an edit of currentFolder. On
                                    // any exception the edit is reverted and the failure is
                                    // rethrown, so the task shows it instead of "saved".
                                    try
                                    {
                                        currentFolder.beginEdit();
                                        CategoryParamsDTO categoryParams = currentFolder.getParams();
                                        categoryParams.putParam(CategoryParamsDTO.ParamType.ORDERING, ordering.mCodeValue);
                                        currentFolder.setParams(categoryParams);
                                        EntityRepository.saveWithTimestamps(currentFolder);
                                        currentFolder.commitEdit();
                                    }
                                    catch (Exception ex)
                                    {
                                        currentFolder.cancelEdit();
                                        throw ex;
                                    }
                                    return null;
                                }
                            },
                            //follow-up task
                            new Callable<Integer>()
                            {
                                @Override
                                public Integer call() throws Exception
                                {
                                    if (ordering == CategoryParamsDTO.Ordering.CUSTOM)
                                    {
                                        Intent sortingIntent = SortItemsFromCategoryActivity.createIntent(CatalogBrowserFragmentActivity.this, currentFolder);
                                        startActivity(sortingIntent);
                                    }
                                    else
                                    {
                                        refresh(true);
                                    }
                                    return null;
                                }
                            }
                    ).execute();
                }
            });
        }
        return true;
    }

    @Override
    public boolean onSearchRequested()
    {
        // Searching is not possible when picking a category. In SELECTOR style the search returns
        // its hit directly, which onResume passes to returnEntity; otherwise the hit is browsed.
        if (browserStyle != BrowserStyle.SELECTOR || entityFilter != MenuManager.ItemListFilter.CATEGORIES)
        {
            Bundle mSearchPassBundle = new Bundle();
            if (browserStyle == BrowserStyle.SELECTOR)
            {
                mSearchPassBundle.putString(SearchableCatalog.SEARCH_MODE_KEY, BaseSearchableActivity.SearchMode.TO_PICK_UP_ITEM_DIRECTLY.getKey());
            }
            else
            {
                mSearchPassBundle.putString(SearchableCatalog.SEARCH_MODE_KEY, BaseSearchableActivity.SearchMode.TO_BROWSE_THROUGH_ALL_ITEMS.getKey());
            }
            // clear previous result
            SearchableCatalog.clearPendingResult();
            startSearch(null, false, mSearchPassBundle, false);
        }
        return true;
    }

    /**
     * Static so it can change the shared deferErrors flag before the sync starts; every status
     * broadcast from this run is then handled in the chosen mode.
     */
    private static void startSync(boolean deferErrors)
    {
        CatalogBrowserFragmentActivity.deferErrors = deferErrors;
        SyncManager.getInstance().startSync(false, false, true);
    }

    /**
     * Marks the sync as running, hides the banner and refreshes the menu. In non-deferred mode it
     * replaces any existing dialog with a new progress dialog. Cancelling that dialog returns to
     * deferred mode, so later errors go to the menu instead.
     */
    public final void showLoadingMessage(int message)
    {
        syncing = true;
        hideBanner();
        invalidateOptionsMenu();

        if (!deferErrors)
        {
            if (loadingDialog != null)
                loadingDialog.dismiss();
            loadingDialog = DialogHelper.createProgressDialogWithFlag(this, message, true);
            loadingDialog.setCanceledOnTouchOutside(true);
            loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    deferErrors = true;
                }
            });
            loadingDialog.show();
        }
        if (isInitialSyncNeeded())
        {
            views.loadingLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Same state changes as showLoadingMessage, except that the current dialog, which may be null,
     * is handed to DialogHelper.updateProgressDialog and the dialog it returns is kept.
     */
    private void showSyncProgress(int progress)
    {
        syncing = true;
        hideBanner();
        invalidateOptionsMenu();

        if (!deferErrors)
        {
            loadingDialog = DialogHelper.updateProgressDialog(this, loadingDialog, progress);
            loadingDialog.setCanceledOnTouchOutside(true);
            loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    deferErrors = true;
                }
            });
            loadingDialog.show();
        }
        if (isInitialSyncNeeded())
        {
            views.loadingLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The current business is restored before the check. && binds tighter than ||, so the result
     * is: signed in and either userLastSyncTs is 0, or a current menu exists and menuLastSyncTs is
     * 0. Example: userLastSyncTs 5, menu present, menuLastSyncTs 0 gives true.
     */
    private static boolean isInitialSyncNeeded()
    {
        BusinessManager.restoreCurrentBusiness();
        return SignInManager.isActive() && (AppSession.getInstance().getDevice().userLastSyncTs == 0 || MenuManager.getCurrentMenu() != null && AppSession.getInstance().getDevice().menuLastSyncTs == 0);
    }

    /**
     * Undoes showLoadingMessage and showSyncProgress: clears syncing, restores the banner,
     * dismisses the static dialog and hides the loading layout.
     */
    public final void resetSyncState()
    {
        syncing = false;
        showBanner();
        invalidateOptionsMenu();

        if (loadingDialog != null)
        {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
        views.loadingLayout.setVisibility(View.GONE);
    }

    /**
     * Runs the bound adapter's filter with the serialized entityFilter; the adapter then publishes
     * the filtered rows, which triggers the observer set in onCreate.
     */
    private void refreshFilter()
    {
        ((ProductListAdapter) currentView.getAdapter()).getFilter().filter(SerializationUtils.serialize(entityFilter));
    }

    /**
     * With reload true the entity list is rebuilt and refiltered before the UI is updated; with
     * false only the titles, visibility and menu are updated. Any exception is printed and the
     * rest of the update is skipped.
     */
    @Override
    public final void refresh(boolean reload)
    {
        try
        {
            if (reload)
            {
                // a folder with the empty GUID is resolved through its root folder
                if (currentFolder != null)
                {
                    if (currentFolder.guid.equals("00000000-0000-0000-0000-000000000000"))
                    {
                        currentFolder = FolderUtils.findRootFolder(currentFolder);
                        // If no root folder is found, both currentFolder and rootFolder are reset
                        // to the application's root folder.
                        if (currentFolder == null)
                        {
                            currentFolder = rootFolder = FolderUtils.getRootFolder();
                        }
                    }
                }
                if (entities != null)
                {
                    entities.clear();
                    // The placeholder folder added first acts as the go-up row; the click listener
                    // and the context menu recognise it through
                    // ProductListAdapter.isCategoryUpFolder.
                    if (!isAtRoot())
                    {
                        Folder up = new Folder((byte) 0);
                        up.name = getString(R.string.go_up);
                        entities.add(up);
                    }
                    // Entities are always loaded with ALL; narrowing to entityFilter happens
                    // afterwards in the adapter's filter.
                    entities.addAll(MenuManager.getMenuItemList(currentFolder, MenuManager.ItemListFilter.ALL, true));
                    refreshFilter();
                }
                else
                {
                    // A null list means there is nothing to show, so the activity finishes from a
                    // posted Runnable after the current call returns.
                    new Handler().post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            finish();
                        }
                    });
                }
            }

            views.subtitleView.setText(FolderUtils.getFolderPath(currentFolder));

            // The view is hidden when the adapter reports no rows after filtering.
            if (currentView.getAdapter().getCount() != 0)
            {
                currentView.setVisibility(AbsListView.VISIBLE);
            }
            else
            {
                currentView.setVisibility(AbsListView.GONE);
            }
            String availableOptions = null;
            if (browserStyle == BrowserStyle.SELECTOR)
            {
                // In SELECTOR style the subtitle reads as "select" followed by "category" or
                // "item", depending on the filter.
                availableOptions = entityFilter == MenuManager.ItemListFilter.CATEGORIES ? getString(R.string.select) + " " + getString(R.string.category) : getString(R.string.select) + " " + getString(R.string.item);
            }

            // Picking a category starts above the root with no current folder: the catalogue is
            // the title then.
            String mainTitle = currentFolder == null ? getString(R.string.catalog) : currentFolder.name;
            // Subtitle order of precedence: the selector prompt, then a non-empty folder
            // description, otherwise none.
            String subTitle = availableOptions != null ? availableOptions : (currentFolder == null || TextUtils.isEmpty(currentFolder.description) ? null : currentFolder.description);
            getSupportActionBar().setTitle(mainTitle);
            getSupportActionBar().setSubtitle(subTitle);

            invalidateOptionsMenu();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    private AbsListView applyViewType(ViewHolder views, SettingsDTO.CatalogBrowserViewTypeEnum viewType)
    {
        // Both views lose their adapter and click listener first, so the adapter is bound to only
        // one view at a time.
        views.gridView.setAdapter(null);
        views.gridView.setOnItemClickListener(null);
        views.listView.setAdapter(null);
        views.listView.setOnItemClickListener(null);
        AbsListView currentView;
        int viewId;
        if (viewType == SettingsDTO.CatalogBrowserViewTypeEnum.LIST_VIEW)
        {
            currentView = views.listView;
            viewId = views.viewSwitcher.indexOfChild(views.listViewLayout);
            views.listView.setAdapter(adapter);
            views.listView.setOnItemClickListener(itemClickListener);
        }
        else
        {
            // Small icons is the starting layout; the switch overrides it for the other grid
            // sizes.
            int layoutId = R.layout.gridview_icon_small;
            switch (viewType)
            {
                case GRID_VIEW_SMALL_ICONS:
                    layoutId = R.layout.gridview_icon_small;
                    break;
                case GRID_VIEW_MEDIUM_ICONS:
                    layoutId = R.layout.gridview_icon_normal;
                    break;
                case GRID_VIEW_BIG_ICONS:
                    layoutId = R.layout.gridview_icon_big;
                    break;
                case GRID_VIEW_BIGGER_ICONS:
                    layoutId = R.layout.gridview_icon_bigger;
                    break;
            }
            // Each grid choice inflates a fresh GridView, puts it in place of the grid layout's
            // child and stores it in the holder, so the next call detaches this instance.
            views.gridView = (GridView) getLayoutInflater().inflate(layoutId, null);
            views.gridViewLayout.removeAllViews();
            views.gridViewLayout.addView(views.gridView);
            currentView = views.gridView;
            viewId = views.viewSwitcher.indexOfChild(views.gridViewLayout);
            views.gridView.setAdapter(adapter);
            views.gridView.setOnItemClickListener(itemClickListener);
        }
        // Both layouts are set to GONE, then the ViewSwitcher shows the one holding the chosen
        // view.
        views.listViewLayout.setVisibility(View.GONE);
        views.gridViewLayout.setVisibility(View.GONE);
        views.viewSwitcher.setDisplayedChild(viewId);
        // Registering the active view makes a long press open the menu built in
        // onCreateContextMenu.
        registerForContextMenu(currentView);
        return currentView;
    }

    /**
     * The entity is placed under the class name of Folder or Product. Any other type yields an
     * intent with no entity, but the result is still RESULT_OK and the activity finishes.
     */
    public final void returnEntity(BaseEntity entity)
    {
        Intent resultIntent = new Intent();
        if (entity instanceof Folder)
        {
            resultIntent.putExtra(Folder.class.getName(), (Parcelable) entity);
        }
        else if (entity instanceof Product)
        {
            resultIntent.putExtra(Product.class.getName(), (Parcelable) entity);
        }
        setResult(RESULT_OK, resultIntent);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        boolean entityChanged = false;
        switch (requestCode)
        {
            // 769 is the request code used for sign-in in the sync receiver. On success, sync
            // restarts with immediate error reporting and the reload is skipped, since the sync
            // will refresh the data when it succeeds. Otherwise the sync UI is reset.
            case 769:
            {
                if (resultCode == RESULT_OK)
                {
                    startSync(false);
                    entityChanged = true;
                }
                else
                {
                    resetSyncState();
                }
            }
            break;
            case 514:
            {
                // For request code 514 with RESULT_OK, the returned data becomes this activity's
                // result and the activity finishes.
                if (resultCode == RESULT_OK)
                {
                    setResult(RESULT_OK, data);
                    finish();
                }
            }
            break;
        }
        // Every other result, including cancelled ones, reloads the folder.
        if (!entityChanged)
        {
            refresh(true);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        if (canEditCatalog())
        {
            // The long-pressed row is resolved through currentView. The go-up row gets no menu,
            // and other rows get a header such as "Item: name" with edit and delete options.
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            BaseEntity e = (BaseEntity) currentView.getItemAtPosition(info.position);
            if (!ProductListAdapter.isCategoryUpFolder(e))
            {
                String itemName = null, Name = null;
                if (e instanceof Product)
                {
                    itemName = getString(R.string.item);
                    Name = ((Product) e).name;
                }
                else if (e instanceof Folder)
                {
                    itemName = getString(R.string.category);
                    Name = ((Folder) e).name;
                }
                menu.setHeaderTitle(itemName + ": " + Name);
                menu.add(0, R.id.menu_option_edit, 0, R.string.edit);
                menu.add(0, R.id.menu_option_delete, 0, R.string.delete);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The position comes from the context menu info of the view registered in applyViewType.
        // Edit opens the entity editor; delete reloads the folder when it finishes.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        BaseEntity e = (BaseEntity) currentView.getItemAtPosition(info.position);
        int id = item.getItemId();
        if (id == R.id.menu_option_edit)
        {
            AppContext.getCallbacks().getEntityOpener().openEntity(this, e);
        }
        else if (id == R.id.menu_option_delete)
        {
            CatalogItemViews.deleteEntity(this, e, new Callable<Integer>()
            {
                @Override
                public Integer call() throws Exception
                {
                    refresh(true);
                    return null;
                }
            });
        }
        return super.onContextItemSelected(item);
    }

    public final boolean navigateUp()
    {
        // Moves up only from a folder with a positive id that is not the root. A parent without a
        // GUID becomes null, placing the browser above the root. It returns false when nothing
        // moved, which onBackPressed uses to leave the screen instead.
        if (currentFolder != null && currentFolder.id > 0 && !isAtRoot())
        {
            currentFolder = currentFolder.getFolder();
            // a parent without GUID is treated as no folder
            if (currentFolder != null && currentFolder.guid == null)
            {
                currentFolder = null;
            }
            EntityRepository.setSelected(entities, false);
            refresh(true);
            return true;
        }
        return false;
    }

    @Override
    public void onBackPressed()
    {
        if (!navigateUp())
        {
            // Back first walks up the folder tree; only at the top does it leave through the
            // application's navigation callback.
            AppContext.getCallbacks().navigateBack(this);
        }
    }

    private boolean isAtRoot()
    {
        // True when both folders are null, which is the category-picking start, or when the
        // current folder has a positive id and the same GUID as the root. When true, refresh(true)
        // adds no go-up row.
        return rootFolder == null && currentFolder == null || currentFolder != null && currentFolder.id > 0 && rootFolder != null && currentFolder.guid.equals(rootFolder.guid);
    }

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener()
    {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            // The entity comes from the row's view holder, not from the adapter position.
            ViewHolders.SortableRowHolder holder = (ViewHolders.SortableRowHolder) view.getTag();
            BaseEntity entity = holder.entity;
            if (ProductListAdapter.isCategoryUpFolder(entity))
            {
                navigateUp();
            }
            else if (entity instanceof Folder)
            {
                // Folders are always opened, except when picking a category and the tapped folder
                // equals selectedFolder. Example: SELECTOR with CATEGORIES and selectedFolder
                // equal to the tapped folder gives false, and the tap does nothing.
                boolean navigateToNewCategory = browserStyle != BrowserStyle.SELECTOR || entityFilter != MenuManager.ItemListFilter.CATEGORIES || (selectedFolder == null || !selectedFolder.equals(entity));
                if (navigateToNewCategory)
                {
                    currentFolder = (Folder) entity;
                    EntityRepository.setSelected(entities, false);
                    refresh(true);
                }
            }
            else if (entity instanceof Product)
            {
                // In SELECTOR style a tapped product is returned to the caller at once. Otherwise
                // signed-in users get the item pager dialog and guest or anonymous users get the
                // slider activity.
                if (browserStyle == BrowserStyle.SELECTOR)
                {
                    returnEntity(entity);
                }
                else
                {
                    if (!AccessControl.hasRole(UserRoles.Role.GUEST) && !AccessControl.hasRole(UserRoles.Role.ANONYMOUS))
                    {
                        ItemPagerDialog.show(CatalogBrowserFragmentActivity.this, entity, FragmentItemPagerAdapter.PageType.ITEM_DETAILS);
                    }
                    else
                    {
                        Intent intent = ItemViewV2SliderFragmentActivity.createIntent(CatalogBrowserFragmentActivity.this, (Product) entity);
                        startActivity(intent);
                    }
                }
            }
        }
    };

    /**
     * Holds the views found in onCreate; gridView is replaced whenever applyViewType inflates a
     * new grid.
     */
    static final class ViewHolder
    {
        ListView listView;
        GridView gridView;
        ViewSwitcher viewSwitcher;
        RelativeLayout listViewLayout;
        RelativeLayout gridViewLayout;
        TextView subtitleView;
        View loadingLayout;
    }
}
