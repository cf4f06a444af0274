/*
 * Shows the products of one folder in a ViewPager with an underline indicator, starting on the
 * entity given at launch. onCreate restores that entity (under the key "ENTITY") and the view mode
 * from saved state first and from the intent second. It refreshes the entity and its folder,
 * builds the page list through MenuManager, and moves the pager to the entity. The entity field
 * then follows the selected page, drives the title and subtitle, and is what onSaveInstanceState
 * stores, so recreation reopens the page last shown. setSelection changes the shared view mode and
 * rebuilds the menu, and releaseResources detaches the pager and indicator.
 */
package com.ixlara.ecat.commonui.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;

import com.ixlara.ecat.core.data.domainentities.BaseEntity;
import com.ixlara.ecat.core.data.domainentities.Folder;
import com.ixlara.ecat.core.data.domainentities.Product;
import com.ixlara.ecat.core.data.domainentities.interfaces.ICatalogItem;
import com.viewpagerindicator.UnderlinePageIndicator;

import java.util.List;

import unnamed.AppContext;
import unnamed.R;
import unnamed.DialogHelper;
import unnamed.EntityRepository;
import unnamed.FolderUtils;
import unnamed.FragmentItemPagerAdapter;
import unnamed.ItemAdapter;
import unnamed.MenuItemUtils;
import unnamed.MenuManager;
import com.viewpagerindicator.PageIndicator;
import unnamed.SelectionHolder;
import unnamed.ThemeUtils;
import android.support.v7.widget.Toolbar;

public class ItemViewSliderFragmentActivity extends BaseAppCompatActivity
        implements SelectionHolder {
    private ViewPager viewPager;
    private PageIndicator pageIndicator;

    /**
     * Holds one page per entry in entities, and page indices match positions in that list.
     */
    FragmentItemPagerAdapter<?, ?> adapter;
    private Folder folder;
    /**
     * Holds the entity on the visible page. It is set in onCreate and replaced in onPageSelected,
     * and setSelection uses it to find the current index.
     */
    BaseEntity entity;
    private List<BaseEntity> entities;
    private FragmentItemPagerAdapter.PageType viewMode;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setTheme(DialogHelper.getAppTheme());
        super.onCreate(savedInstanceState);

        setContentView(R.layout.view_pager_simple_underline);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        final Bundle intentBundle = getIntent() != null ? getIntent().getExtras() : null;
        Bundle bundle = savedInstanceState;

        // Unlike ItemViewFragmentActivity, this activity uses the literal key "ENTITY", so
        // launchers must put the entity under that key.
        entity = bundle == null
                ? null : (BaseEntity) bundle.getParcelable("ENTITY");

        if (entity == null) {
            entity = intentBundle == null
                    ? null : (BaseEntity) intentBundle.get("ENTITY");
        }

        if (entity != null) {
            entity = (BaseEntity) EntityRepository.refreshEntity(entity);
        }

        if (entity != null) {
            // The entity must implement ICatalogItem for this cast. Its folder decides which list
            // of pages is shown.
            folder = ((ICatalogItem) entity).getFolder();

            if (folder != null) {
                folder = (Folder) EntityRepository.refreshEntity(folder);
            }
        }

        bundle = savedInstanceState;
        // The view mode is read whether or not an entity was found, with saved state winning over
        // the intent.
        viewMode = bundle == null ? null
                : (FragmentItemPagerAdapter.PageType) bundle.getSerializable(FragmentItemPagerAdapter.PageType.class.getSimpleName());

        if (viewMode == null) {
            viewMode = (FragmentItemPagerAdapter.PageType) (intentBundle == null ? null
                    : intentBundle.getSerializable(FragmentItemPagerAdapter.PageType.class.getSimpleName()));
        }

        viewPager = (ViewPager) findViewById(R.id.pager);
        pageIndicator = (UnderlinePageIndicator) findViewById(R.id.indicator);

        entities = MenuManager.getMenuItemList(folder, MenuManager.ItemListFilter.ITEMS, true);
        // The adapter and the entities field share the same list, so an index from
        // entities.indexOf matches a page position.
        adapter = new ItemAdapter(getSupportFragmentManager(), entities);
        viewPager.setAdapter(adapter);
        pageIndicator.setViewPager(viewPager);
        pageIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i2) { }

            @Override
            public void onPageScrollStateChanged(int i) { }

            @Override
            public void onPageSelected(int index) {
                Product product = (Product) adapter.getEntity(index);
                entity = product;

                if (product != null) {
                    showProduct(product);
                }
                else {
                    updateTitle(getString(R.string.item), null);
                }
            }
        });

        // indexOf compares with equals on the refreshed entity. When the entity is not in the
        // list, it gives -1.
        int index = entities.indexOf(entity);
        viewPager.setCurrentItem(index);
        // A null entity here means nothing could be restored, and showProduct then closes the
        // activity.
        showProduct((Product) entity);
    }

    /**
     * A product sets the title to its name and the subtitle to its folder path, and null finishes
     * the activity.
     */
    private void showProduct(Product product) {
        if (product != null) {
            updateTitle(product.name, FolderUtils.getFolderPath(product.getFolder()));
        }
        else {
            finish();
        }
    }

    final void updateTitle(String title, String subtitle) {
        setTitle(title);
        getSupportActionBar().setSubtitle(subtitle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public final void setSelection(FragmentItemPagerAdapter.PageType viewMode) {
        // Unlike ItemViewFragmentActivity, there is no check for an unchanged mode, so every call
        // pauses fragments and rebuilds the menu.
        this.viewMode = viewMode;
        adapter.pauseVisibleFragments();
        final int index = entities.indexOf(entity);
        Handler handler = new Handler();

        // When the adapter holds no fragment for the current page, the adapter is set again and
        // the position restored on a later pass of the main looper, not during this call.
        if (!adapter.hasFragment(index)) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    viewPager.setAdapter(adapter);
                    viewPager.setCurrentItem(index);
                }
            });
        }

        invalidateOptionsMenu();
    }

    @Override
    public final FragmentItemPagerAdapter.PageType getSelection() {
        return viewMode;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The page entity is stored, not the one from the launch, so recreation reopens the page
        // last viewed.
        outState.putParcelable("ENTITY", entity);
        outState.putSerializable(FragmentItemPagerAdapter.PageType.class.getSimpleName(), viewMode);
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Both actions are always added, and onPrepareOptionsMenu picks the visible one from
        // viewMode.
        MenuItem item1 = menu.add(0, R.id.action_bar_item_image_zoom, 0, R.string.zoom)
                .setIcon(ThemeUtils.getThemeDrawable(this, R.attr.mdIcActionFullScreen, true));

        MenuItemUtils.setShowAsAction(item1, MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        MenuItem item2 = menu.add(0, R.id.action_bar_item_details, 0, R.string.details)
                .setIcon(ThemeUtils.getThemeDrawable(this, R.attr.mdIcActionReturnFromFullScreen, true));

        MenuItemUtils.setShowAsAction(item2, MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // In ITEM_IMAGE, only details is shown, and in ITEM_DETAILS, only zoom. For a null mode,
        // both are hidden.
        if (viewMode == FragmentItemPagerAdapter.PageType.ITEM_IMAGE) {
            menu.findItem(R.id.action_bar_item_image_zoom).setVisible(false);
            menu.findItem(R.id.action_bar_item_details).setVisible(true);
        }
        else if (viewMode == FragmentItemPagerAdapter.PageType.ITEM_DETAILS) {
            menu.findItem(R.id.action_bar_item_image_zoom).setVisible(true);
            menu.findItem(R.id.action_bar_item_details).setVisible(false);
        }
        else {
            menu.findItem(R.id.action_bar_item_image_zoom).setVisible(false);
            menu.findItem(R.id.action_bar_item_details).setVisible(false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();

        if (itemId == R.id.action_bar_back) {
            AppContext.getCallbacks().navigateBack(this);
        }
        else if (itemId == android.R.id.home) {
            AppContext.getCallbacks().navigateBack(this);
        }
        else if (itemId == R.id.action_bar_item_image_zoom) {
            setSelection(FragmentItemPagerAdapter.PageType.ITEM_IMAGE);
        }
        else if (itemId == R.id.action_bar_item_details) {
            setSelection(FragmentItemPagerAdapter.PageType.ITEM_DETAILS);
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The adapter's fragments are released first, then the adapter and the indicator are detached
     * from the pager, and only then does the base class release its own resources.
     */
    @Override
    public final void releaseResources() {
        adapter.releaseFragments();
        viewPager.setAdapter(null);
        pageIndicator.setViewPager(null);
        super.releaseResources();
    }

    @Override
    public final void clearSelection() {
        finish();
    }
}
