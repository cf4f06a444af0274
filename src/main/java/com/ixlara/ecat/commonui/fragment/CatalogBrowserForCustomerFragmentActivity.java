/*
 * Customer catalog browsing screen with a search action, plus a nested activity for one category
 * panel. The main activity hosts a catalog browser fragment, and each resume refreshes it and the
 * options menu and schedules slide autoplay. Search is launched with a mode bundle after clearing
 * any earlier result. On the next resume a pending product result opens the item detail slider.
 * The nested SecondPanelActivity builds a category menu fragment from a folder and an optional
 * subcategory index and uses the same search flow.
 */
package com.ixlara.ecat.commonui.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

import com.ixlara.ecat.commonui.activity.BaseSearchableActivity;
import com.ixlara.ecat.commonui.activity.BaseWithBannerAdsFromAdmobActivity;
import com.ixlara.ecat.commonui.activity.ItemViewV2SliderFragmentActivity;
import com.ixlara.ecat.commonui.activity.SearchableCatalog;
import com.ixlara.ecat.commonui.helpers.SlideHelper;
import com.ixlara.ecat.core.data.domainentities.Folder;
import com.ixlara.ecat.core.data.domainentities.Product;
import com.ixlara.ecat.core.data.domainentities.UserRoles;
import com.ixlara.ecat.core.data.domainentities.dtos.SettingsDTO;

import unnamed.AccessControl;
import unnamed.AppContext;
import unnamed.R;
import unnamed.BusinessHelper;
import unnamed.Cart;
import unnamed.CatalogBrowserFragment;
import unnamed.CategoryMenuFragment;
import unnamed.DelayedActionScheduler;
import unnamed.DialogHelper;
import unnamed.MenuItemUtils;
import unnamed.Refreshable;
import unnamed.ThemeUtils;
import unnamed.UrlHelper;

/**
 * Activity to browse the catalog
 */
public class CatalogBrowserForCustomerFragmentActivity extends BaseWithBannerAdsFromAdmobActivity implements Refreshable {

  private static final String logTag = CatalogBrowserForCustomerFragmentActivity.class.getSimpleName();

  public static Intent newIntent(Context context) {
    Intent intent = new Intent(context, CatalogBrowserForCustomerFragmentActivity.class);
    return intent;
  }

  /**
   * Holds the loading progress bar, found once in onCreate and hidden straight away.
   */
  private ProgressHolder panelHolder = new ProgressHolder();

  private CatalogBrowserFragment catalogFragment;

  final class ProgressHolder {
    ProgressBar progressBar;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // The business theme must be set before super.onCreate so that inflation uses it.
    setTheme(BusinessHelper.getThemeResId());
    super.onCreate(savedInstanceState);
    setContentView(R.layout.catalog_browser_for_customer);

    panelHolder.progressBar = (ProgressBar) findViewById(R.id.prb_loading);

    Bundle extras = getIntent() != null ? getIntent().getExtras() : null;

    // On restore the fragment manager has already re-added the fragment to its container, so it is
    // looked up by container id rather than added twice.
    catalogFragment = savedInstanceState == null ? null
        : (CatalogBrowserFragment) getSupportFragmentManager().findFragmentById(R.id.lyt_first_panel);
    if (catalogFragment == null) {
      catalogFragment = new CatalogBrowserFragment();
      // The launch intent's extras become the fragment's arguments unchanged.
      catalogFragment.setArguments(extras);

      getSupportFragmentManager().beginTransaction().add(R.id.lyt_first_panel, catalogFragment).commit();
    }

    panelHolder.progressBar.setVisibility(View.GONE); // initially

    if (AccessControl.hasRole(UserRoles.Role.GUEST) || AccessControl.hasRole(UserRoles.Role.ANONYMOUS)) {
      DialogHelper.setImmersiveMode(this);
    }

    // The cart is loaded only when guest ordering is allowed.
    if (UrlHelper.isGuestOrderingAllowed()) {
      Cart.getInstance().load();
    }
  }

  /* onResume(): prepare the screen */

  @Override
  public void onResume() {
    super.onResume();

    // A result left by the search started in onSearchRequested is taken here, which also removes
    // it; every search mode, the default included, opens the item view for the product.
    if (SearchableCatalog.getPendingResult() != null) {
      switch (SearchableCatalog.getSearchMode()) {
        case TO_VIEW_ITEM_DETAILS:
        default:
          startActivity(ItemViewV2SliderFragmentActivity.createIntent(this, (Product)SearchableCatalog.takePendingResult()));
          break;
      }
    }

    // Each resume rebuilds the menu and refreshes the catalog fragment.
    refresh();

    SlideHelper.scheduleAutoplay(this, SettingsDTO.SettingType.PLAY_SLIDES_PARAMS_CONFIG_01);
  }

  @Override
  public void onPause() {
    // Cancelling the shared scheduler's pending action stops it running while the activity is
    // paused.
    DelayedActionScheduler.getInstance().cancel();
    super.onPause();
  }

  @Override
  public final void refresh() {
    invalidateOptionsMenu();
    catalogFragment.refresh();
  }

  /* options menu */

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Adds the search item with a themed icon; it is the one entry in this menu.
    MenuItemUtils.setShowAsAction(menu.add(0, R.id.action_bar_search, 0,
        R.string.search)
        .setIcon(ThemeUtils.getThemeDrawable(this, R.attr.mdIcActionSearch, true)), 6);

    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    final int id = item.getItemId();

    if (id == R.id.action_bar_back) {
      AppContext.getCallbacks().navigateBack(this);
    } else if (id == android.R.id.home) {
      AppContext.getCallbacks().navigateBack(this);
    } else if (id == R.id.action_bar_search) {
      onSearchRequested();
    }
    // Back and home both navigate back, then the item is still passed to the superclass.
    return super.onOptionsItemSelected(item);
  }

  @Override
  public boolean onSearchRequested() {
    Bundle appDataBundle = new Bundle();
    // The mode in the app data tells the search side which mode to use; TO_VIEW_ITEM_DETAILS
    // matches the case that onResume handles.
    appDataBundle.putString(SearchableCatalog.SEARCH_MODE_KEY,
        BaseSearchableActivity.SearchMode.TO_VIEW_ITEM_DETAILS.getKey());

    // Clearing first means that the next onResume sees only a result from this search.
    SearchableCatalog.clearPendingResult(); // reset prior to launching search

    startSearch(null, false, appDataBundle, false);
    return true; // search activated
  }

  /**
   * Single-panel activity showing one folder's category menu, with the same search-to-item-view
   * flow as the outer activity.
   */
  public static class SecondPanelActivity extends BaseWithBannerAdsFromAdmobActivity implements Refreshable {

    private static final String logTag = SecondPanelActivity.class.getSimpleName();

    private CategoryMenuFragment panelFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
      setTheme(BusinessHelper.getThemeResId());
      super.onCreate(savedInstanceState);

      Bundle extras = getIntent() != null ? getIntent().getExtras() : null;

      // The folder and subcategory index come from saved state first and then from the intent
      // extras; either may stay null.
      Folder folder = savedInstanceState == null ? null : (Folder) savedInstanceState.getParcelable(Folder.class.getSimpleName());
      if (folder == null) {
        folder = extras == null ? null : (Folder) extras.get(Folder.class.getSimpleName());
      }

      Integer categoryIndex = savedInstanceState == null ? null : (Integer) savedInstanceState.getSerializable("SUBCATEGORY_INDEX");
      if (categoryIndex == null) {
        categoryIndex = extras == null ? null : (Integer) extras.getSerializable("SUBCATEGORY_INDEX");
      }

      // only on a fresh start (no saved state)
      if (savedInstanceState == null) {

        // The fragment is built from folder and index and then also gets the full extras as
        // arguments.
        panelFragment = CategoryMenuFragment.newInstance(folder, categoryIndex);
        panelFragment.setArguments(extras);

        getSupportFragmentManager().beginTransaction().add(
            android.R.id.content, panelFragment).commit();
      } else {
        // On restore the fragment is found in the content container rather than created again.
        panelFragment = (CategoryMenuFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
      }
    }

    @Override
    public final void refresh() {
      // The field may be null when no fragment was restored, so refresh does
      // nothing then.
      if (panelFragment != null) {
        panelFragment.refresh();
      }
    }

    @Override
    public void onResume() {
      super.onResume();

      if (SearchableCatalog.getPendingResult() != null) {
        switch (SearchableCatalog.getSearchMode()) {
          case TO_VIEW_ITEM_DETAILS:
          default:
            // A pending search result is taken and opened in the item view, as in the outer
            // activity.
            startActivity(ItemViewV2SliderFragmentActivity.createIntent(this, (Product) SearchableCatalog.takePendingResult()));
            break;
        }
      }
    }

    /* search support */

    @Override
    public boolean onSearchRequested() {
      Bundle appDataBundle = new Bundle();
      appDataBundle.putString(SearchableCatalog.SEARCH_MODE_KEY, BaseSearchableActivity.SearchMode.TO_VIEW_ITEM_DETAILS.getKey());

      SearchableCatalog.clearPendingResult(); // reset prior to launching search

      startSearch(null, false, appDataBundle, false);
      return true; // search activated
    }

  }

}
