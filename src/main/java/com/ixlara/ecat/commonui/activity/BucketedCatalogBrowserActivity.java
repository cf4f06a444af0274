/*
 * Shows a catalog folder as a scrolling list with pull-to-refresh, keeping the list in step with
 * sync and order broadcasts. The folder comes from saved state first, then from the launching
 * intent. refresh() maps it through FolderUtils.findRootFolder, sets the toolbar title and either
 * rebuilds the FolderAdapter after a short delay or just redraws the current one. A local
 * broadcast receiver, registered in onResume and unregistered in onPause, triggers refreshes and
 * stops the refresh indicator. Menu actions open the designer browser, search, the order dialog, a
 * slideshow or a manual sync, and up/back walks to the parent folder before leaving the screen.
 */
package com.ixlara.ecat.commonui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.ixlara.ecat.commonui.fragment.CatalogBrowserFragmentActivity;
import com.ixlara.ecat.commonui.helpers.SlideHelper;
import com.ixlara.ecat.core.data.domainentities.Folder;
import com.ixlara.ecat.core.data.domainentities.Product;
import com.ixlara.ecat.core.data.domainentities.UserPrivileges;
import com.ixlara.ecat.core.data.domainentities.UserRoles;
import com.ixlara.ecat.core.data.domainentities.dtos.SettingsDTO;

import java.io.Serializable;

import unnamed.AccessControl;
import unnamed.AppContext;
import unnamed.AppInitializer;
import unnamed.R;
import unnamed.BusinessHelper;
import unnamed.Cart;
import unnamed.DelayedActionScheduler;
import unnamed.DialogHelper;
import unnamed.DrawableHelper;
import unnamed.EntityRepository;
import unnamed.FolderAdapter;
import unnamed.FolderListener;
import unnamed.FolderSelectListener;
import unnamed.FolderUtils;
import unnamed.LocalBroadcastHelper;
import unnamed.Logger;
import unnamed.MenuItemUtils;
import unnamed.MenuManager;
import unnamed.OrderDialogFragment;
import unnamed.OrderManager;
import unnamed.Refreshable;
import unnamed.SyncManager;
import unnamed.ThemeUtils;
import unnamed.UrlHelper;

/**
 * Serves as the Refreshable target through refresh() and refresh(boolean), and as the folder
 * listener through onFolderSelected, which swaps the shown folder in place instead of starting a
 * new activity.
 */
public class BucketedCatalogBrowserActivity
        extends BaseWithBannerAdsFromAdmobActivity
        implements Refreshable, FolderListener, FolderSelectListener {
    private static final String logTag6 =    BucketedCatalogBrowserActivity.class.getSimpleName();

    /**
     * Filled once in onCreate; every later callback dereferences these views and so relies on
     * onCreate having run.
     */
    private ActivityViews views;

    /**
     * Folder on display. It is null until onCreate reads it, and after any refresh(boolean) it
     * holds the result of findRootFolder, or FolderUtils.getRootFolder() when that result is null.
     */
    private Folder currentFolder = null;

    /**
     * Set when the edit item is chosen. The next delayed reinit in refresh then rebuilds the
     * adapter even if the folder is unchanged, and clears the flag, so returning from the designer
     * shows the edited data.
     */
    private boolean editRequested;

    final class ActivityViews {
        ListView listView;
        ProgressBar progressBar;
        SwipeRefreshLayout swipeRefresh;
    }

    /**
     * The folder goes under "CURRENT_CATEGORY", the same key that onCreate reads and
     * onSaveInstanceState writes. The cast requires the Folder to be Parcelable, or the call
     * throws ClassCastException.
     */
    public static Intent newIntent(Context context, Folder surface) {
        Intent intent = new Intent(context, BucketedCatalogBrowserActivity.class);
        intent.putExtra("CURRENT_CATEGORY", (Parcelable) surface);
        intent.putExtra(MenuManager.ItemListFilter.class.getName(), (Serializable)null);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate and setContentView so that the inflated
        // layout uses it.
        setTheme(R.style.Theme_MenuDroid);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.catalog_browser_play_store_style);


        this.views = new ActivityViews();
        views.listView = (ListView) findViewById(R.id.lst_bucket);
        views.progressBar = (ProgressBar) findViewById(R.id.prb_loading);
        views.swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swiperefresh);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        Bundle extras = getIntent() != null ? getIntent().getExtras(): null;

        // Saved state wins over the intent extra, so after recreation the folder reached through
        // onFolderSelected is kept instead of the one the activity was launched with.
        Object cur = savedInstanceState == null? null: savedInstanceState.getParcelable("CURRENT_CATEGORY");

        currentFolder = (Folder) cur;

        if(currentFolder == null)
            currentFolder = extras != null?
                    (Folder)extras.get("CURRENT_CATEGORY"):
                    null;


        // Reloads the folder from the repository so a parcelled copy does not show stale fields;
        // skipped when no folder was given.
        if(currentFolder != null)
            currentFolder = EntityRepository.refreshEntity(currentFolder);


        BusinessHelper.applyActivityLogo(this, true);

        views.listView.setItemsCanFocus(true);

        // Not installed on its own; the combined listener further down forwards state changes
        // here. It marks the adapter dirty while the list moves and clears the flag and redraws
        // once scrolling goes idle. Any exception, such as a null adapter before the first delayed
        // refresh has set one, is reported silently.
        final OnScrollListener adapterScrollListener = new AbsListView.OnScrollListener() {
            @Override
            public final void onScroll(final AbsListView view, final int first, final int count, final int total) {}


            @Override
            public final void onScrollStateChanged(final AbsListView view, final int scrollState) {
                try {
                    final FolderAdapter folderAdapter1 = (FolderAdapter) views.listView.getAdapter();
                    switch (scrollState) {
                        case OnScrollListener.SCROLL_STATE_IDLE:
                            folderAdapter1.dirty = false;
                            folderAdapter1.notifyDataSetChanged();
                            break;
    
                        default:
                            folderAdapter1.dirty = true;
                            break;
                    }
                }
                catch (final Exception e) {
                    AppInitializer.reportSilentException(e);
                }
            }

        };



        // Only receives while the activity is resumed, because onResume registers it and onPause
        // unregisters it. An intent may carry an order event, a sync status or both, and each is
        // handled on its own.
        syncReceiver = new BroadcastReceiver() {
            @Override
            public final void onReceive(final Context context, final Intent intent) {
    
                final OrderManager.OrderEvent eventObject = (OrderManager.OrderEvent)intent.getSerializableExtra(OrderManager.OrderEvent.class.getName());
    
                if(eventObject != null)
                    switch(eventObject) {
                        case ORDER_DETAILS_HAVE_CHANGED:
                        case ORDER_HAS_BEEN_CREATED:
                        case ORDER_HAS_BEEN_CLOSED:
                        case ORDER_ITEM_HAS_CHANGED:
                        case ORDER_HAS_BEEN_SYNCHRONIZED:
                        case ORDER_HAS_BEEN_DISCARDED:
                            // Order changes only redraw the existing adapter (refresh(false)); no
                            // new adapter is built.
                            refresh(false);
                            break;
                    }
    
                final SyncManager.SyncStatus syncStatus = (SyncManager.SyncStatus)intent.getSerializableExtra(SyncManager.SyncStatus.class.getName());
    
                if(syncStatus != null)
                    switch(syncStatus) {
                        case SYNC_CHANGES_STARTED:
                        case SYNC_IMAGES_STARTED:
                        case SYNC_ENTITIES_NOT_SYNCHRONIZED_STARTED:
                            // Shown only when the callbacks enable sync progress; finishRefresh
                            // checks the same flag before hiding it, so showing and hiding stay
                            // paired.
                            if( AppContext.getCallbacks().isSyncProgressEnabled() )
                                showSyncProgress();
                            break;
                        case SYNC_CHANGES_SUCCESS:
                            // A successful change sync can alter the folder tree, so this path
                            // takes the full reinit.
                            BucketedCatalogBrowserActivity.this.refresh(true);
                            break;
                        case SYNC_CHANGES_FINISHED:
                            finishRefresh();
                            break;
                        case SYNC_CHANGES_ERROR:
                        case SYNC_IMAGES_ERROR:
                        case SYNC_ENTITIES_NOT_SYNCHRONIZED_ERROR:
                            intent.getSerializableExtra(Exception.class.getName());
                            finishRefresh();
                            break;
                    }
            }
        };

        // Hidden from the start; loading feedback comes from the swipe indicator and the sync
        // progress instead.
        views.progressBar.setVisibility(View.GONE);

        // The adapter is not set here directly; refresh(true) posts that work with a 5 ms delay.
        refresh(true);

        DialogHelper.tintActionBar(this, BusinessHelper.getThemeResId());

        // The cart is loaded only when guest ordering is allowed, the same condition under which
        // onPrepareOptionsMenu reads its order items.
        if(UrlHelper.isGuestOrderingAllowed())
            Cart.getInstance().load();


        // Resolves the colour against the business theme rather than the activity theme, so the
        // swipe spinner matches the tinted action bar.
        int accentColor = ThemeUtils.getThemeColor(new ContextThemeWrapper(this, BusinessHelper.getThemeResId()), R.attr.mdColorTheme100);

        views.swipeRefresh.setColorSchemeColors(accentColor);
        views.swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A swipe only starts a sync; the spinner stops in finishRefresh when
                // SYNC_CHANGES_FINISHED or an error status arrives.
                SyncManager.getInstance().startSync(false,false, false);
            }
        });



        // Pull-to-refresh is only enabled while the list is scrolled to its top
        views.listView.setOnScrollListener(
                new AbsListView.OnScrollListener() {
                    // A ListView keeps only one scroll listener, so this one forwards state
                    // changes to adapterScrollListener and handles the swipe gating itself.
                    @Override
                    public void onScrollStateChanged(AbsListView absListView, int i) {
                        adapterScrollListener.onScrollStateChanged(absListView, i);
                    }

                    @Override
                    public void onScroll(
                            AbsListView absListView,
                            int firstVisibleItem,
                            int visibleItemCount,
                            int totalItemCount)
                    {
                        // Offset of the first visible row; 0 when the list has no children. For
                        // example, if item 0 is visible but scrolled up by 12 px, its top is -12
                        // and swipe stays disabled; at 0 it is enabled.
                        int topRowVerticalPosition =
                                (views.listView == null
                                        || views.listView.getChildCount() == 0)
                                    ? 0
                                    : views.listView.getChildAt(0).getTop();
                        views.swipeRefresh.setEnabled(firstVisibleItem == 0 && topRowVerticalPosition >= 0);
                    }
                });
    }

    /**
     * Ends both forms of refresh feedback; called from the receiver on finish and on every error
     * status.
     */
    private void finishRefresh() {
        if( AppContext.getCallbacks().isSyncProgressEnabled() )
            hideSyncProgress();
        views.swipeRefresh.setRefreshing(false);
    }

    /**
     * Every item is added each time the menu is built; which ones show is decided in
     * onPrepareOptionsMenu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuItem item;
        Drawable drawable;

        item = menu.add(0, R.id.action_bar_order, 0, R.string.order);
        drawable = ThemeUtils.getThemeDrawable(this, R.attr.mdIcActionCheckout, true);
        item.setIcon(drawable);
        MenuItemUtils.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        item = menu.add(0, R.id.action_bar_search, 0, R.string.search);
        drawable = ThemeUtils.getThemeDrawable(this, R.attr.mdIcActionSearch, true);
        item.setIcon(drawable);
        MenuItemUtils.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        item = menu.add(0, R.id.action_bar_edit, 0, R.string.edit);
        drawable = DrawableHelper.loadDrawable(this, R.drawable.ic_action_edit_black, false);
        item.setIcon(drawable);
        MenuItemUtils.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        item = menu.add(0, R.id.action_bar_play_slides, 0, R.string.play_slides);
        drawable = DrawableHelper.loadDrawable(this, R.drawable.ic_action_play_holo_dark, false);
        item.setIcon(drawable);
        MenuItemUtils.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_NEVER);

        item = menu.add(0, R.id.action_bar_sync, 0, R.string.synchronize);
        drawable = ThemeUtils.getThemeDrawable(this, R.attr.mdIcActionRefresh, true);
        item.setIcon(drawable);
        MenuItemUtils.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_NEVER);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem editItem = menu.findItem(R.id.action_bar_edit);
        // The edit item is visible only to users holding the EDIT_CATALOG privilege.
        boolean found = AccessControl.hasPrivilege(UserPrivileges.Privilege.EDIT_CATALOG);
        editItem.setVisible(found);

        // Short-circuit: the cart is inspected only when guest ordering is allowed, and the order
        // item shows only when it holds at least one item.
        boolean orderHasItems = UrlHelper.isGuestOrderingAllowed()
                && Cart.getInstance().orderManager.orderItems.size()>0;
        MenuItem orderItem = menu.findItem(R.id.action_bar_order);
        orderItem.setVisible(orderHasItems);


        // The slideshow item is hidden whenever no shortcut name is configured; otherwise that
        // name becomes its title.
        String playSlideLabel = SlideHelper.getShortcutName(SettingsDTO.SettingType.PLAY_SLIDES_PARAMS_CONFIG_01);
        MenuItem playSlidesItem = menu.findItem(R.id.action_bar_play_slides);
        playSlidesItem.setVisible( ! TextUtils.isEmpty(playSlideLabel) );
        playSlidesItem.setTitle(playSlideLabel);

        MenuItem syncItem = menu.findItem(R.id.action_bar_sync);
        syncItem.setVisible( SyncManager.isSyncAllowed() );

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Both the custom back item and the toolbar home button lead to navigateUp. The super
        // result is returned whether or not an item matched.
        final int id = item.getItemId();
        if(id == R.id.action_bar_back)
            navigateUp();
        else
        if(id == android.R.id.home)
            navigateUp();
        else
        if(id == R.id.action_bar_search)
            onSearchRequested();
        else
        if(id == R.id.action_bar_edit) {
            // The flag is set before the designer starts so that the refresh(true) in onResume, on
            // return, rebuilds the adapter.
            editRequested = true;
            startActivity(CatalogBrowserFragmentActivity.createIntent(
                    this
                    , this.currentFolder
                    , null
                    , CatalogBrowserFragmentActivity.BrowserStyle.DESIGNER
                    , null
            ));
        } else
        if(id == R.id.action_bar_order)
            OrderDialogFragment.show(this,  BusinessHelper.getThemeResId() );
        else
        if(id == R.id.action_bar_play_slides)
            SlideHelper.startSlideshow(this, SettingsDTO.SettingType.PLAY_SLIDES_PARAMS_CONFIG_01);
        else
        if(id == R.id.action_bar_sync)
            SyncManager.getInstance().startSync(false,false, false);

        return super.onOptionsItemSelected(item);
    }

    /**
     * With a parent folder, the activity stays open and shows it through onFolderSelected; at the
     * top it defers to the app callbacks to leave.
     */
    private void navigateUp() {
        if(currentFolder != null && currentFolder.getFolder() != null)
            onFolderSelected(currentFolder.getFolder());
        else
            AppContext.getCallbacks().navigateBack(this);
    }

    @Override
    public void onBackPressed() {
        // Back acts exactly like up, so the hardware key walks up the folder tree first.
        navigateUp();
    }

    @Override
    public boolean onSearchRequested() {
        // The search mode tells the search screen to open item details. Clearing the pending
        // result stops a stale one from being opened in onResume.
        Bundle appSearchData = new Bundle();
        appSearchData.putString(SearchableCatalog.SEARCH_MODE_KEY, BaseSearchableActivity.SearchMode.TO_VIEW_ITEM_DETAILS.getKey());

        SearchableCatalog.clearPendingResult();

        startSearch(null, false, appSearchData, false);
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(SyncManager.SYNC_KEY);
        intentFilter.addAction(OrderManager.ORDER_UPDATE_ACTION);
        LocalBroadcastHelper.getInstance(this).registerReceiver( syncReceiver, intentFilter);


        // A search result waiting here is taken (so it is consumed once) and opened in the item
        // viewer; every search mode goes to the same viewer.
        if ( SearchableCatalog.getPendingResult() != null )
            switch (SearchableCatalog.getSearchMode())
            {
                case TO_VIEW_ITEM_DETAILS:
                default:
                    startActivity(ItemViewV2SliderFragmentActivity.createIntent(this, (Product) SearchableCatalog.takePendingResult()));
                    break;
            }


        // Refreshes on each resume, which is also how editRequested and data changed in other
        // screens reach the list.
        refresh(true);

        // Any autoplay scheduled here is cancelled in onPause through DelayedActionScheduler.
        SlideHelper.scheduleAutoplay(this, SettingsDTO.SettingType.PLAY_SLIDES_PARAMS_CONFIG_01);
    }

    @Override
    public final void refresh(final boolean doReinit) {
        // differentRootSelected is true when no folder was set, or when the folder differs from
        // what findRootFolder returns for it. Only when they are equal can the existing adapter be
        // reused.
        final Folder rootFolder = FolderUtils.findRootFolder(currentFolder);
        final boolean differentRootSelected = currentFolder == null || !currentFolder.equals(rootFolder);
        currentFolder = rootFolder;

        if(currentFolder == null)
            currentFolder = FolderUtils.getRootFolder();


        // The top-level folder shows the catalog name; any other folder shows its own name, plus
        // its description as subtitle when that is not empty.
        if(currentFolder.equals(FolderUtils.getRootFolder())) {
            getSupportActionBar().setTitle(UrlHelper.getCatalogName());
            getSupportActionBar().setSubtitle( null );
        }
        else {
            getSupportActionBar().setTitle(currentFolder.name);
            getSupportActionBar().setSubtitle( TextUtils.isEmpty(currentFolder.description)? null: currentFolder.description );
        }

        // changed is captured now, but editRequested and the adapter are read when the Runnable
        // runs 5 ms later on this thread's looper.
        if(doReinit) {
            final boolean changed = differentRootSelected;
            new Handler().postDelayed(
                 new Runnable() {
                     @Override
                     public void run() {
                         FolderAdapter ropadapter = (FolderAdapter) views.listView.getAdapter();
                         // Rebuilds when there is no adapter (onFolderSelected clears it), when
                         // the root changed, or after an edit; otherwise it only redraws.
                         if (ropadapter == null || changed || editRequested) {
                             editRequested = BucketedCatalogBrowserActivity.this.editRequested = false;// As soon as one edit request has been processed, this flag must be restored...
                             final int themeResId = BusinessHelper.getThemeResId();
                             ropadapter = new FolderAdapter(BucketedCatalogBrowserActivity.this, themeResId, BucketedCatalogBrowserActivity.this.currentFolder);
                             views.listView.setAdapter(ropadapter);
                         } else {
                             ropadapter.notifyDataSetChanged();
                         }
                     }
                },
                 5
            );
        } else {
            // Without reinit this is only a redraw and does nothing before the first adapter
            // exists.
            FolderAdapter ropadapter = (FolderAdapter) views.listView.getAdapter();
            if(ropadapter != null)
                ropadapter.notifyDataSetChanged();
        }

        if(AccessControl.hasRole(UserRoles.Role.GUEST) || AccessControl.hasRole(UserRoles.Role.ANONYMOUS)) {
        }

        // Makes onPrepareOptionsMenu run again, so cart, privilege and sync visibility track the
        // new state.
        invalidateOptionsMenu();
    }

    /**
     * The no-argument form used through Refreshable always does the full reinit.
     */
    @Override
    public final void refresh() {
        refresh(true);
    }

    /**
     * Created in onCreate, registered in onResume and unregistered in onPause.
     */
    private BroadcastReceiver syncReceiver;

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored under the key that onCreate checks first, so the restored folder beats the intent
        // extra.
        outState.putParcelable("CURRENT_CATEGORY", (Parcelable) currentFolder);
    }


    @Override
    public void onPause() {
        try {
            // Unregistering is wrapped so that any exception from it is logged and does not stop
            // the pause from finishing.
            LocalBroadcastHelper.getInstance(this).unregisterReceiver( syncReceiver );
        }
        catch(Exception e) {
            Logger.logError(logTag6, e);
        }

        // Cancels pending delayed actions such as the slideshow autoplay scheduled in onResume.
        DelayedActionScheduler.getInstance().cancel();
        super.onPause();
    }

    @Override
    public final void onFolderSelected(final Folder folder) {
        // Clearing the adapter forces the delayed refresh to build a new one for the selected
        // folder, even if the root is unchanged.
        this.currentFolder = folder;
        views.listView.setAdapter(null);
        refresh(true);
    }
}
