/*
 * Shows one product per page of a ViewPager and keeps the title and the action menu in step with
 * the page on screen. onCreate resolves the product from saved state first and then the launching
 * intent, builds the page list from the items of the product's folder, and opens on that product's
 * page. Each page change goes through showProduct, which makes the shown product the target of
 * every menu action. onPrepareOptionsMenu recomputes the menu on each invalidateOptionsMenu: on
 * page change, on refresh, and on the sync and order-update broadcasts received between onResume
 * and onPause.
 */
package com.ixlara.ecat.commonui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import com.ixlara.ecat.core.data.domainentities.BaseEntity;
import com.ixlara.ecat.core.data.domainentities.Folder;
import com.ixlara.ecat.core.data.domainentities.ItemModifier;
import com.ixlara.ecat.core.data.domainentities.Price;
import com.ixlara.ecat.core.data.domainentities.Product;
import com.viewpagerindicator.PageIndicator;

import java.util.ArrayList;
import java.util.List;

import unnamed.AppContext;
import unnamed.BusinessHelper;
import unnamed.Cart;
import unnamed.DialogHelper;
import unnamed.DrawableHelper;
import unnamed.EntityRepository;
import unnamed.Logger;
import unnamed.MenuManager;
import unnamed.OrderDialogFragment;
import unnamed.OrderItems;
import unnamed.OrderManager;
import unnamed.PriceUtils;
import unnamed.ProductFormatter;
import unnamed.ProductPagerAdapter;
import unnamed.R;
import unnamed.Refreshable;
import unnamed.SyncManager;
import unnamed.ThemeUtils;
import unnamed.UrlHelper;

/**
 * Item view that pages through the items of the product's category: each page is the product
 * view (image, video, description, prices with add to cart). The menu adds the shown product to
 * the cart, removes it, opens the order, searches the catalogue and shares the product.
 */
public class ItemViewV2SliderFragmentActivity extends BaseWithBannerAdsFromAdmobActivity implements Refreshable {

    /**
     * Applied both to the activity in onCreate and to the pages through ProductPagerAdapter, so
     * the pages and the screen share one theme.
     */
    private static final int themeRes = R.style.Theme_MenuDroid;
    private static final String logTag = ItemViewV2SliderFragmentActivity.class.getSimpleName();

    /**
     * The product on screen. showProduct replaces it on each page change and onSaveInstanceState
     * stores it, so the menu actions and a recreated screen both act on the page last shown.
     */
    private Product product;
    /**
     * The pager's pages in order; an index in this list is the page position used by the
     * indicator, the adapter and onResume's search handling.
     */
    private List<BaseEntity> entities;
    private ProductPagerAdapter adapter;
    private ViewPager viewPager;
    private PageIndicator pageIndicator;
    /**
     * Created in onCreate and registered only between onResume and onPause; it only invalidates
     * the menu, so the cart-dependent items are evaluated again.
     */
    private BroadcastReceiver orderChangedReceiver;

    /** The product is stored under its class name, as in ItemViewV2FragmentActivity. */
    public static Intent createIntent(Context context, Product product) {
        // The Parcelable cast selects the putExtra overload whose value onCreate reads back with
        // getParcelable.
        Intent intent = new Intent(context, ItemViewV2SliderFragmentActivity.class);
        intent.putExtra(Product.class.getName(), (Parcelable) product);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate and setContentView, so every view inflated for
        // this screen picks it up.
        setTheme(themeRes);
        super.onCreate(savedInstanceState);

        final Bundle extras = getIntent() != null ? getIntent().getExtras() : null;
        // Saved state wins over the intent: after recreation the screen reopens on the page last
        // shown, not on the product it was launched with.
        product = savedInstanceState == null ? null : (Product) savedInstanceState.getParcelable(Product.class.getName());
        if (product == null && extras != null) {
            product = extras.getParcelable(Product.class.getName());
        }
        if (product != null) {
            // The parcelled product is replaced by whatever EntityRepository.refreshEntity
            // returns, and the screen works on that entity from here on.
            product = EntityRepository.refreshEntity(product);
        }
        // With no product there is nothing to page through, so the activity finishes before any
        // layout is set.
        if (product == null) {
            finish();
            return;
        }

        setContentView(R.layout.view_pager_simple_underline);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        BusinessHelper.applyActivityLogo(this, true);

        // The pages are the items of the product's category, in catalogue order.
        Folder folder = product.getFolder();
        if (folder != null) {
            // The folder is refreshed the same way before its items are read.
            folder = EntityRepository.refreshEntity(folder);
        }
        entities = folder == null ? new ArrayList<BaseEntity>()
                : new ArrayList<BaseEntity>(MenuManager.getMenuItemList(folder, MenuManager.ItemListFilter.ITEMS, true));
        // The launched product always gets a page: when the folder's item list lacks it, or there
        // is no folder, it goes in front. Example: folder items [A, B, C] with product B stay as
        // they are and open on page 1; product X gives [X, A, B, C] and opens on page 0.
        if (!entities.contains(product)) {
            entities.add(0, product);
        }

        viewPager = (ViewPager) findViewById(R.id.pager);
        pageIndicator = (PageIndicator) findViewById(R.id.indicator);
        adapter = new ProductPagerAdapter(getSupportFragmentManager(), entities, themeRes);
        viewPager.setAdapter(adapter);
        // The page listener is set on the indicator, which setViewPager has hooked to the pager
        // and which passes page changes on.
        pageIndicator.setViewPager(viewPager);
        pageIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // The menu and title always follow the page on screen.
                showProduct((Product) adapter.getEntity(position));
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        // The index is never -1, because the product was added to the list above when it was
        // absent.
        pageIndicator.setCurrentItem(entities.indexOf(product));
        // Called directly because the pager reports no page change when it already shows that
        // page, as on page 0; otherwise the title and menu would stay unset.
        showProduct(product);

        orderChangedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Sync and order updates can change what the cart allows, so the menu is rebuilt
                // on each broadcast.
                invalidateOptionsMenu();
            }
        };
    }

    private void showProduct(Product shown) {
        // Every menu action reads this field, so it is updated before invalidateOptionsMenu leads
        // to onPrepareOptionsMenu.
        product = shown;
        setTitle(shown.name);
        invalidateOptionsMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // All items are added once here; onPrepareOptionsMenu then hides the ones that do not
        // apply to the shown product or the cart.
        menu.add(Menu.NONE, R.id.action_bar_add, Menu.NONE, R.string.add_order_item)
                .setIcon(ThemeUtils.getThemeDrawable(this, R.attr.mdIcActionNew, true))
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        menu.add(Menu.NONE, R.id.action_bar_order, Menu.NONE, R.string.order)
                .setIcon(ThemeUtils.getThemeDrawable(this, R.attr.mdIcActionCheckout, true))
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        menu.add(Menu.NONE, R.id.action_bar_search, Menu.NONE, R.string.search)
                .setIcon(ThemeUtils.getThemeDrawable(this, R.attr.mdIcActionSearch, true))
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        menu.add(Menu.NONE, R.id.action_bar_remove, Menu.NONE, R.string.remove_order_item)
                .setIcon(ThemeUtils.getThemeDrawable(this, R.attr.mdIcActionRemove, true))
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        menu.add(Menu.NONE, R.id.action_bar_share, Menu.NONE, R.string.share)
                .setIcon(DrawableHelper.getTintedDrawable(this, R.drawable.ic_action_share_black))
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Adding needs a product the cart accepts that has at least one price. Removing also needs
        // at least one unit of it in the cart, so remove is never shown without add. The order
        // action depends only on guest ordering being allowed and the order holding items.
        final boolean orderable = product != null && Cart.getInstance().canOrder(product)
                && PriceUtils.getPricesForProduct(product).size() > 0;
        menu.findItem(R.id.action_bar_add).setVisible(orderable);
        menu.findItem(R.id.action_bar_remove).setVisible(orderable && Cart.getInstance().countInCart(product) > 0);
        menu.findItem(R.id.action_bar_order).setVisible(UrlHelper.isGuestOrderingAllowed()
                && Cart.getInstance().orderManager.orderItems.size() > 0);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        if (id == android.R.id.home) {
            AppContext.getCallbacks().navigateBack(this);
            return true;
        } else if (id == R.id.action_bar_search) {
            return onSearchRequested();
        } else if (id == R.id.action_bar_add) {
            // Adding takes two steps: the price picker, then addProductToOrder for the chosen
            // price. Only its onProductAdded callback changes the cart, and an exception from
            // Cart.addItem is shown to the user instead of leaving the callback.
            OrderItems.showPricePicker(this, Cart.getInstance().orderManager.order, product, new OrderItems.PriceSelectedListener() {
                @Override
                public void onPriceSelected(Product product, Price price) {
                    OrderItems.addProductToOrder(ItemViewV2SliderFragmentActivity.this, Cart.getInstance().orderManager.order, product, price,
                            new OrderItems.ProductAddedListener() {
                                @Override
                                public void onProductAdded(Product product, Price price, int qty, List<ItemModifier> modifiers, String info) {
                                    try {
                                        Cart.getInstance().addItem(product, price, qty, modifiers, info);
                                    } catch (Exception e) {
                                        AppContext.getCallbacks().showError(ItemViewV2SliderFragmentActivity.this, e);
                                    }
                                }
                            });
                }
            });
            return true;
        } else if (id == R.id.action_bar_remove) {
            Cart.getInstance().removeProduct(product);
            return true;
        } else if (id == R.id.action_bar_order) {
            OrderDialogFragment.show(this, BusinessHelper.getThemeResId());
            return true;
        } else if (id == R.id.action_bar_share) {
            // The product's name is the share subject, and ProductFormatter's text is the body.
            DialogHelper.shareText(this, product.name, ProductFormatter.format(product), getString(R.string.share_via));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onSearchRequested() {
        final Bundle appData = new Bundle();
        // The TO_VIEW_ITEM_DETAILS mode travels with the search as app data, and onResume handles
        // a pending result only when SearchableCatalog reports this mode. Clearing the pending
        // result first keeps an older result from being taken as this search's.
        appData.putString(SearchableCatalog.SEARCH_MODE_KEY, BaseSearchableActivity.SearchMode.TO_VIEW_ITEM_DETAILS.getKey());
        SearchableCatalog.clearPendingResult();
        startSearch(null, false, appData, false);
        return true;
    }

    @Override
    public final void refresh() {
        // Refreshing only re-evaluates the menu; the pages are not rebuilt.
        invalidateOptionsMenu();
    }

    @Override
    public void onResume() {
        super.onResume();
        final IntentFilter filter = new IntentFilter();
        filter.addAction(SyncManager.SYNC_KEY);
        filter.addAction(OrderManager.ORDER_UPDATE_ACTION);
        // Registered here and unregistered in onPause, so broadcasts reach the menu only while the
        // screen is in front.
        LocalBroadcastManager.getInstance(this).registerReceiver(orderChangedReceiver, filter);

        // An item picked in the search: its page is shown when it is in this category, otherwise
        // it opens in a slider of its own category.
        if (SearchableCatalog.getPendingResult() instanceof Product
                && SearchableCatalog.getSearchMode() == BaseSearchableActivity.SearchMode.TO_VIEW_ITEM_DETAILS) {
            // takePendingResult consumes the result, so the next onResume does not handle it
            // again.
            final Product result = (Product) SearchableCatalog.takePendingResult();
            // Looked up with equals in this screen's page list. A product from another folder is
            // not found, so it opens a new slider that builds its pages from that product's
            // folder.
            final int position = entities.indexOf(result);
            if (position >= 0) {
                viewPager.setCurrentItem(position);
            } else {
                startActivity(createIntent(this, result));
            }
        }
    }

    @Override
    public void onPause() {
        // A failure to unregister is only logged, so super.onPause still runs, and it releases
        // dialogs through releaseDialogs.
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(orderChangedReceiver);
        } catch (Exception ex) {
            Logger.logError(logTag, ex);
        }
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Stores the page on screen rather than the launched product, and onCreate reads this
        // value back first.
        outState.putParcelable(Product.class.getName(), product);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void releaseResources() {
        // The adapter is detached from the pager before the reference is dropped; the null check
        // makes a second call do nothing.
        if (adapter != null) {
            viewPager.setAdapter(null);
            adapter = null;
        }
        super.releaseResources();
    }
}
