/*
 * Shows one product in a single ItemFragment under a toolbar, with the product name as the title
 * and its folder path as the subtitle. onCreate takes the product and the view mode from saved
 * state first and from the launch intent second. It refreshes the product through
 * EntityRepository, and it closes the activity when no product is left. The view mode is state
 * shared by the menu and the fragment: setSelection changes it, reloads the fragment and rebuilds
 * the menu, so the menu offers the action that switches to the other mode. onSaveInstanceState
 * writes the same keys that onCreate reads, so a recreated activity keeps its product and mode.
 */
package com.ixlara.ecat.commonui.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import com.ixlara.ecat.core.data.domainentities.BaseEntity;
import com.ixlara.ecat.core.data.domainentities.Product;

import unnamed.AppContext;
import unnamed.R;
import unnamed.DialogHelper;
import unnamed.EntityRepository;
import unnamed.FolderUtils;
import unnamed.FragmentItemPagerAdapter;
import unnamed.ItemFragment;
import unnamed.MenuItemUtils;
import unnamed.SelectionHolder;
import unnamed.ThemeUtils;

public class ItemViewFragmentActivity extends BaseAppCompatActivity implements SelectionHolder {
    private Product product;
    private FragmentItemPagerAdapter.PageType viewMode;
    private ItemFragment itemFragment;

    /**
     * The extras are keyed by the simple class names BaseEntity and PageType, which onCreate and
     * onSaveInstanceState also use. The entity must be Parcelable for the cast, and onCreate reads
     * it back as a Product. FLAG_ACTIVITY_NO_HISTORY keeps the activity out of the back stack once
     * the user leaves it.
     */
    public static Intent createIntent(Context context, BaseEntity baseEntity, FragmentItemPagerAdapter.PageType viewMode) {
        Intent intent = new Intent(context, ItemViewFragmentActivity.class);
        intent.putExtra(BaseEntity.class.getSimpleName(), (Parcelable) baseEntity);
        intent.putExtra(FragmentItemPagerAdapter.PageType.class.getSimpleName(), viewMode);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so that it applies before any view is inflated.
        setTheme(DialogHelper.getAppTheme());
        super.onCreate(savedInstanceState);

        setContentView(R.layout.toolbar_plus_frame);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // getExtras can be null when the intent carries no extras, so every later read from
        // argsBundle is guarded.
        final Bundle argsBundle = getIntent() != null ? getIntent().getExtras() : null;

        Bundle bundle = savedInstanceState;
        // Saved state wins over the intent, so after recreation the product that was saved is used
        // and not the one from the original launch.
        product = bundle == null
                ? null : (Product) bundle.getParcelable(BaseEntity.class.getSimpleName());

        if (product == null) {
            product = argsBundle == null
                    ? null : (Product) argsBundle.get(BaseEntity.class.getSimpleName());
        }

        if (product != null) {
            // refreshEntity can also give null, and that case ends in the finish branch below.
            product = (Product) EntityRepository.refreshEntity(product);
        }

        if (product != null) {
            bundle = savedInstanceState;
            // viewMode can stay null when neither source holds it, and then onPrepareOptionsMenu
            // hides both mode actions.
            viewMode = bundle == null ? null
                    : (FragmentItemPagerAdapter.PageType) bundle.getSerializable(FragmentItemPagerAdapter.PageType.class.getSimpleName());

            if (viewMode == null) {
                viewMode = (FragmentItemPagerAdapter.PageType) (argsBundle == null ? null
                        : argsBundle.getSerializable(FragmentItemPagerAdapter.PageType.class.getSimpleName()));
            }

            setTitle(product.name);
            getSupportActionBar().setSubtitle(FolderUtils.getFolderPath(product.getFolder()));

            // After recreation the fragment manager has already restored the fragment under this
            // tag, and reusing it avoids stacking a second ItemFragment.
            if (savedInstanceState != null) {
                itemFragment = (ItemFragment) getSupportFragmentManager().findFragmentByTag(
                        "ITEM_VIEW_FRAGMENT_TAG");
            }

            if (itemFragment == null) {
                itemFragment = ItemFragment.newInstance(product);
            }

            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.frg_container, itemFragment, "ITEM_VIEW_FRAGMENT_TAG")
                    .commit();
        }
        else {
            // finish is posted to the main looper, so it runs after onCreate has returned and not
            // in the middle of it.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public final void setSelection(FragmentItemPagerAdapter.PageType viewMode) {
        // Selecting the mode that is already current does nothing, which avoids a needless reload
        // and menu rebuild.
        if (this.viewMode != viewMode) {
            this.viewMode = viewMode;
            itemFragment.reloadContent();
            // Rebuilding the menu runs onPrepareOptionsMenu again, so the visible action follows
            // the new mode.
            invalidateOptionsMenu();
        }
    }

    @Override
    public final FragmentItemPagerAdapter.PageType getSelection() {
        return viewMode;
    }

    @Override
    public final void clearSelection() {
        finish();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // These keys match the reads in onCreate. The stored product is the refreshed copy, not
        // the one from the intent.
        outState.putParcelable(BaseEntity.class.getSimpleName(), product);
        outState.putSerializable(FragmentItemPagerAdapter.PageType.class.getSimpleName(), viewMode);
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Both actions are always added, and onPrepareOptionsMenu decides which one is visible.
        MenuItem item1 = menu.add(0, R.id.action_bar_item_image_zoom, 0, R.string.zoom)
                .setIcon(ThemeUtils.getThemeDrawable(this, R.attr.mdIcActionFullScreen, true));

        MenuItemUtils.setShowAsAction(item1, MenuItem.SHOW_AS_ACTION_ALWAYS|MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        MenuItem item2 = menu.add(0, R.id.action_bar_item_details, 0, R.string.details)
                .setIcon(ThemeUtils.getThemeDrawable(this, R.attr.mdIcActionReturnFromFullScreen, true));

        MenuItemUtils.setShowAsAction(item2, MenuItem.SHOW_AS_ACTION_ALWAYS|MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Only the action for the other mode is shown. In ITEM_IMAGE, only details is visible, and
        // in ITEM_DETAILS, only zoom. For null or any other mode, both are hidden.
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

        // The back item and the home (up) button both go through the app callbacks, not through a
        // plain finish.
        if (itemId == R.id.action_bar_back) {
            AppContext.getCallbacks().navigateBack(this);
        }
        else if (itemId == android.R.id.home) {
            AppContext.getCallbacks().navigateBack(this);
        }
        else if (itemId == R.id.action_bar_item_image_zoom) {
            // This goes through setSelection, so tapping zoom while already in ITEM_IMAGE does
            // nothing.
            setSelection(FragmentItemPagerAdapter.PageType.ITEM_IMAGE);
        }
        else if (itemId == R.id.action_bar_item_details) {
            setSelection(FragmentItemPagerAdapter.PageType.ITEM_DETAILS);
        }

        // super is called for every item, including the ones handled above.
        return super.onOptionsItemSelected(item);
    }
}
