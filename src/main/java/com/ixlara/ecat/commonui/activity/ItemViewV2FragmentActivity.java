/*
 * Shows one product's detail screen: a toolbar over a single content fragment built from the
 * product, with action-bar items to add it to or remove it from the shared cart, open the order
 * dialog, search, share or comment. The product comes from the launching intent, is taken from
 * saved state instead on recreation, and is then passed through the entity repository before use.
 * While the screen is resumed, a local broadcast receiver rebuilds the menu on order changes so
 * item visibility follows the cart. Search hands back its pick through SearchableCatalog's pending
 * result, which onResume consumes to open another detail screen.
 */
package com.ixlara.ecat.commonui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuItem;

import com.ixlara.ecat.core.data.domainentities.ItemModifier;
import com.ixlara.ecat.core.data.domainentities.Price;
import com.ixlara.ecat.core.data.domainentities.Product;

import java.util.List;

import unnamed.AppContext;
import unnamed.R;
import unnamed.AppVersionChecks;
import unnamed.BusinessHelper;
import unnamed.Cart;
import unnamed.DialogHelper;
import unnamed.DrawableHelper;
import unnamed.EntityRepository;
import unnamed.Logger;
import unnamed.OrderDialogFragment;
import unnamed.OrderItems;
import unnamed.OrderManager;
import unnamed.PriceUtils;
import unnamed.ProductFormatter;
import unnamed.ProductItemFragment;
import unnamed.Refreshable;
import unnamed.SyncManager;
import unnamed.ThemeUtils;
import unnamed.UrlHelper;
import android.support.v7.widget.Toolbar;

public class ItemViewV2FragmentActivity extends BaseWithBannerAdsFromAdmobActivity implements Refreshable {
    /**
     * The same style is applied to the activity in onCreate and passed to the fragment arguments,
     * so both render with it.
     */
    private static final int themeRes = R.style.Theme_MenuDroid;
    private final static String logTag8 = ItemViewV2FragmentActivity.class.getSimpleName();
    /**
     * Created in onCreate, registered in onResume and unregistered in onPause, so it only fires
     * while the screen is in the foreground.
     */
    private BroadcastReceiver orderChangedReceiver;
    private Fragment contentFragment;
    private Product product;

    /**
     * The product is stored under the Product class name; onCreate and onSaveInstanceState use the
     * same key, so all three must stay in step.
     */
    public static Intent newIntent(Context context, Product product) {
        Intent intent = new Intent(context, ItemViewV2FragmentActivity.class);
        intent.putExtra(Product.class.getName(), (Parcelable) product);
        return intent;
    }
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // Set before super.onCreate and setContentView so the inflated layout and toolbar pick up
        // this theme.
        setTheme(themeRes);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.toolbar_plus_frame);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Without extras there is no product to show, so the activity finishes at once and builds
        // neither the fragment nor the receiver.
        Bundle extras = getIntent() != null ? getIntent().getExtras() : null;
        if (extras == null) {
            finish();
        } else {
            // Saved state is checked first, so after recreation the saved product wins over the
            // one in the launch intent.
            product = savedInstanceState == null
                    ? null
                    : (Product) savedInstanceState.getParcelable(Product.class.getName());
            if (product == null)
                product = extras.getParcelable(Product.class.getName());

            if (product != null) {
                // The parcelled copy is replaced by whatever the repository returns, so the screen
                // shows the repository's current data.
                product = EntityRepository.refreshEntity(product);
            }
            this.setTitle(product.name);
            DialogHelper.applyTheme(this, BusinessHelper.getThemeResId());
            BusinessHelper.applyActivityLogo(this, true);
            orderChangedReceiver = new BroadcastReceiver() {
                @Override
                public final void onReceive(Context context, Intent intent) {
                    // The event is read as a serializable extra keyed by the enum's class name;
                    // broadcasts without it, or with any other event, are ignored.
                    OrderManager.OrderEvent event = (OrderManager.OrderEvent) intent.getSerializableExtra(OrderManager.OrderEvent.class.getName());
                    if (event != null) {
                        switch(event) {
                            case ORDER_DETAILS_HAVE_CHANGED:
                                // Invalidating the menu makes the framework call
                                // onPrepareOptionsMenu again, which recomputes which items are
                                // visible.
                                invalidateOptionsMenu();
                                break;
                        }
                    }
                }
            };
            // On first launch there is no saved state, so a new fragment is always built; on
            // recreation the fragment manager's restored instance is reused under the tag.
            if (savedInstanceState != null)
                contentFragment = getSupportFragmentManager().findFragmentByTag("ITEM_VIEW_CONTENT_FRAGMENT_TAG");
            if (contentFragment == null) {
                contentFragment = new ProductItemFragment();
                Bundle args = ProductItemFragment.newArguments(themeRes, product);
                contentFragment.setArguments(args);
            }
            // The tag given here is the one looked up above, so a later recreation can find this
            // fragment again.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.frg_container, contentFragment, "ITEM_VIEW_CONTENT_FRAGMENT_TAG")
                    .commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Items are added with fixed ids and their visibility is decided in onPrepareOptionsMenu,
        // which looks them up by these ids; an id used there but not added here makes findItem
        // return null.
        MenuItemCompat.setShowAsAction(
                menu.add(Menu.NONE, R.id.action_bar_add, Menu.NONE, R.string.add_order_item)
                        .setIcon(ThemeUtils.getThemeDrawable(this, R.attr.mdIcActionNew, true)),
                MenuItem.SHOW_AS_ACTION_ALWAYS|MenuItem.SHOW_AS_ACTION_WITH_TEXT
        );

        MenuItemCompat.setShowAsAction(
                menu.add(Menu.NONE, R.id.action_bar_order, Menu.NONE, R.string.order)
                        .setIcon(ThemeUtils.getThemeDrawable(this, R.attr.mdIcActionCheckout, true)),
                MenuItem.SHOW_AS_ACTION_ALWAYS|MenuItem.SHOW_AS_ACTION_WITH_TEXT
        );

        MenuItemCompat.setShowAsAction(
                menu.add(Menu.NONE, R.id.action_bar_search, Menu.NONE, R.string.search)
                        .setIcon(ThemeUtils.getThemeDrawable(this, R.attr.mdIcActionSearch, true)),
                MenuItem.SHOW_AS_ACTION_ALWAYS|MenuItem.SHOW_AS_ACTION_WITH_TEXT
        );

        // Remove is the only item kept in the overflow menu rather than shown on the bar.
        MenuItemCompat.setShowAsAction(
                menu.add(Menu.NONE, R.id.action_bar_remove, Menu.NONE, R.string.remove_order_item)
                        .setIcon(ThemeUtils.getThemeDrawable(this, R.attr.mdIcActionRemove, true)),
                MenuItem.SHOW_AS_ACTION_NEVER
        );
        MenuItemCompat.setShowAsAction(
                menu.add(Menu.NONE, R.id.action_bar_share, Menu.NONE, R.string.share)
                        .setIcon(DrawableHelper.getTintedDrawable(this, R.drawable.ic_action_share_black, false)),
                MenuItem.SHOW_AS_ACTION_ALWAYS|MenuItem.SHOW_AS_ACTION_WITH_TEXT
        );
        MenuItemCompat.setShowAsAction(
                menu.add(Menu.NONE, R.id.action_bar_comment, Menu.NONE, R.string.comment)
                        .setIcon(DrawableHelper.getTintedDrawable(this, R.drawable.ic_action_message_black, false)),
                MenuItem.SHOW_AS_ACTION_ALWAYS|MenuItem.SHOW_AS_ACTION_WITH_TEXT
        );
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Whichever branch runs, control falls through to the super call at the end, so the base
        // activity also sees every selection.
        int menuItemId = item.getItemId();
        if (menuItemId == R.id.action_bar_back)
            navigateBack();
        else if (menuItemId == android.R.id.home)
            navigateBack();
        else if (menuItemId == R.id.action_bar_search)
            onSearchRequested();
        else if (menuItemId == R.id.action_bar_add)
            OrderItems.showPricePicker(this, Cart.getInstance().orderManager.order, product,
                    new OrderItems.PriceSelectedListener() {
                        @Override
                        public void onPriceSelected(Product product, Price price) {
                            OrderItems.addProductToOrder(ItemViewV2FragmentActivity.this, Cart.getInstance().orderManager.order, product, price, new OrderItems.ProductAddedListener() {
                                @Override
                                public void onProductAdded(Product product, Price price, int qty, List<ItemModifier> selectedItemModifiers, String optionString) {
                                    try {
                                        Cart.getInstance().addItem(product, price, qty, selectedItemModifiers, optionString);
                                    } catch (Exception e) {
                                        AppContext.getCallbacks().showError(ItemViewV2FragmentActivity.this, e);
                                    }
                                }
                            });
                        }
                    }
            );
        else if (menuItemId == R.id.action_bar_remove)
             Cart.getInstance().removeProduct(product);
        else if (menuItemId == R.id.action_bar_order)
            OrderDialogFragment.show(this, BusinessHelper.getThemeResId());
        else if (menuItemId == R.id.action_bar_share) {
            Product product = this.product;
            final String uri = ProductFormatter.format(product);
            // The formatted product text is shared with the product name as its subject and a
            // localized chooser title.
            DialogHelper.shareText(this, product.name, uri, getString(R.string.share_via));
        }
        else if (menuItemId == R.id.action_bar_comment) {
            AppContext.getCallbacks();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Both the up arrow and the custom back item go through here, so the app callbacks decide
     * where back leads.
     */
    private void navigateBack() {
        AppContext.getCallbacks().navigateBack(this);
    }

    @Override
    public boolean onSearchRequested() {
        // The search is tagged with a mode so onResume knows the result is a product to open, and
        // any stale pending result is cleared first so only this search's pick is acted on.
        Bundle appData = new Bundle();
        appData.putString(SearchableCatalog.SEARCH_MODE_KEY, BaseSearchableActivity.SearchMode.TO_VIEW_ITEM_DETAILS.getKey());
        SearchableCatalog.clearPendingResult();
        startSearch(null, false, appData, false);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Add needs an orderable product with at least one price; a product with zero prices never
        // shows Add, even if it is orderable.
        boolean canAdd = Cart.getInstance().canOrder(product) && PriceUtils.getPricesForProduct(product).size() > 0;
        MenuItem menuItem = menu.findItem(R.id.action_bar_add);
        menuItem.setVisible(canAdd);
        // Remove needs the same conditions plus at least one unit of the product already in the
        // cart.
        boolean canRemove = Cart.getInstance().canOrder(product) && PriceUtils.getPricesForProduct(product).size() > 0 && Cart.getInstance().countInCart(product) > 0;
        menuItem = menu.findItem(R.id.action_bar_remove);
        menuItem.setVisible(canRemove);
        // Order is shown only when guest ordering is allowed and the cart holds at least one item.
        boolean needToOrder = UrlHelper.isGuestOrderingAllowed() && Cart.getInstance().orderManager.orderItems.size() > 0;
        menuItem = menu.findItem(R.id.action_bar_order);
        menuItem.setVisible(needToOrder);
        menuItem = menu.findItem(R.id.action_bar_share);
        AppContext.getApp();
        // Share is shown only for custom builds, and comment only for the custom edition.
        menuItem.setVisible(AppVersionChecks.isCustom());
        menuItem = menu.findItem(R.id.action_bar_comment);
        AppContext.getApp();
        menuItem.setVisible(AppVersionChecks.isCustomEdition());
        return super.onPrepareOptionsMenu(menu);
    }
    @Override
    public final void refresh() {
        // A refresh only rebuilds the menu; the content fragment is left as it is.
        invalidateOptionsMenu();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Both sync and order-update broadcasts reach the receiver, but it acts only on the
        // order-details event carried in the extra.
        IntentFilter orderChangedIntentFilter = new IntentFilter();
        orderChangedIntentFilter.addAction(SyncManager.SYNC_KEY);
        orderChangedIntentFilter.addAction(OrderManager.ORDER_UPDATE_ACTION);
        LocalBroadcastManager.getInstance(this).registerReceiver(orderChangedReceiver, orderChangedIntentFilter);
        // The pending result is set by the search launched from onSearchRequested and is checked
        // on every resume.
        if (SearchableCatalog.getPendingResult() != null) {
            BaseSearchableActivity.SearchMode searchMode = SearchableCatalog.getSearchMode();
            switch (searchMode) {
                case TO_VIEW_ITEM_DETAILS:
                    // open the product picked in search unless it is the one already shown
                    Product result = (Product) SearchableCatalog.takePendingResult();
                    // Taking the result consumes it; if its id matches the product already shown,
                    // nothing new opens. With NO_HISTORY, the opened detail screen is dropped from
                    // the back stack once the user leaves it.
                    if (product.id != result.id) {
                        Intent intent = newIntent(this, result);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                        startActivity(intent);
                    }
                    // Returning here skips the rest of onResume once a search result has been
                    // handled.
                    return;
            }
        }
    }

    @Override
    public void onPause() {
        // An unregister failure is only logged, so super.onPause always runs.
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(orderChangedReceiver);
        } catch (Exception ex) {
            Logger.logError(logTag8, ex);
        }
        super.onPause();
    }
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saved under the same key that onCreate reads first, so a recreated activity restores
        // this product instead of the launch extra.
        outState.putParcelable(Product.class.getName(), product);
        super.onSaveInstanceState(outState);
    }

}
