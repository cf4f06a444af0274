/*
 * Shows the catalog's items as a full-screen swipeable pager with an underline indicator, opening
 * on a product taken from saved state or the launch intent. onCreate resolves that product and its
 * folder through the repository, flattens the menu tree under the root folder into one item list,
 * and hands the list to a pager adapter. A page listener keeps the product field matched to the
 * visible page. onResume scrolls to that product's page and fades out the arrow buttons a second
 * later. The pager's scroller is replaced by reflection so every page change animates over a fixed
 * time.
 */
package com.ixlara.ecat.commonui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import com.ixlara.ecat.commonui.fragment.BaseAppCompatActivity;
import com.ixlara.ecat.core.data.domainentities.BaseEntity;
import com.ixlara.ecat.core.data.domainentities.Folder;
import com.ixlara.ecat.core.data.domainentities.Product;
import com.viewpagerindicator.UnderlinePageIndicator;

import java.lang.reflect.Field;
import java.util.List;

import unnamed.R;
import unnamed.EntityLookup;
import unnamed.EntityRepository;
import unnamed.DialogHelper;
import unnamed.FolderUtils;
import unnamed.MenuManager;
import unnamed.MenuManager.ItemListFilter;
import unnamed.NoOpPageTransformer;
import com.viewpagerindicator.PageIndicator;
import unnamed.ProductImagePagerAdapter;
import unnamed.Refreshable;
import unnamed.ViewFader;

public class ItemViewV4SliderFragmentActivity extends BaseAppCompatActivity implements Refreshable
{
    /**
     * Used both in setTheme and as an argument to the pager adapter, so the activity and its pages
     * receive the same style resource.
     */
    private static final int themeResId = R.style.Theme_MenuDroid;

    private static final String logTag = ItemViewV4SliderFragmentActivity.class.getSimpleName();

    /**
     * The product on screen: set in onCreate, replaced on each page selection, and read by
     * onResume, onSaveInstanceState and onBackPressed.
     */
    Product product;
    private Folder folder;
    private List<BaseEntity> entities;
    /**
     * Cast to EntityLookup in onResume and in the page listener, so the adapter must implement
     * that interface.
     */
    FragmentStatePagerAdapter pagerAdapter;

    private PagerViews viewHolder;

    /**
     * The product goes in under its class name, the same key onCreate reads and
     * onSaveInstanceState writes; the cast requires Product to be Parcelable.
     */
    public static Intent newIntent(Context context, Product product)
    {
        Intent intent = new Intent(context, ItemViewV4SliderFragmentActivity.class);
        intent.putExtra(Product.class.getName(), (Parcelable) product);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The theme has to be set before super.onCreate and setContentView to apply to the
        // inflated layout.
        setTheme(themeResId);
        super.onCreate(savedInstanceState);

        Bundle extras = (getIntent() != null ? getIntent().getExtras() : null);
        // With no extras there is no product to show, so the activity closes before inflating
        // anything.
        if (extras == null) {
            finish();
            return;
        }

        DialogHelper.setImmersiveMode((Activity) this);
        setContentView(R.layout.item_view_with_pager_and_indicator_v4);

        // Saved state is checked before the intent, so after recreation the pager returns to the
        // last page viewed rather than the one first opened.
        product = (Product) (savedInstanceState == null ? null : savedInstanceState.getParcelable(Product.class.getName()));
        if (product == null)
            product = (Product) (extras != null ? extras.getParcelable(Product.class.getName()) : null);

        if (product != null)
            product = EntityRepository.refreshEntity(product);
        // The folder is only looked up when the refreshed product is non-null; otherwise it stays
        // null.
        if (product != null) {
            folder = product.getFolder();
            if (folder != null)
                folder = EntityRepository.refreshEntity(folder);
        }

        viewHolder = new PagerViews();
        viewHolder.pager = (ViewPager) findViewById(R.id.pager);
        viewHolder.indicator = (UnderlinePageIndicator) findViewById(R.id.indicator);
        viewHolder.leftButton = findViewById(R.id.btn_go_left);
        viewHolder.rightButton = findViewById(R.id.btn_go_right);

        // The list holds items from the whole tree under the root folder, not just the product's
        // folder, so swiping can move across folders.
        entities = MenuManager.getMenuItemListFlattened(
                FolderUtils.getRootFolder(),
                ItemListFilter.ITEMS,
                false);
        // A final local copy is needed because the anonymous page listener below captures it.
        final FragmentStatePagerAdapter pagerAdapter = new ProductImagePagerAdapter(getSupportFragmentManager(), entities, themeResId);
        this.pagerAdapter = pagerAdapter;

        viewHolder.pager.setAdapter(pagerAdapter);
        viewHolder.pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
            @Override
            public final void onPageScrollStateChanged(int position)
            {
                // nothing to do
            }
            @Override
            public final void onPageSelected(int position)
            {
                // Rebuilding the options menu lets it reflect the product now on screen.
                product = (Product) ((EntityLookup)pagerAdapter).getEntity(position);
                invalidateOptionsMenu();
            }
            @Override
            public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
            {
                // nothing to do
            }
        });

        viewHolder.pager.setPageTransformer(true, new NoOpPageTransformer());
        ViewPager mPager = viewHolder.pager;

        // Replace the pager's scroller with one that uses a fixed scroll duration
        try
        {
            // Both names are private fields of the support ViewPager; reading sInterpolator lets
            // the replacement keep the pager's own easing. If a lookup or assignment throws, the
            // pager keeps its default scroller.
            Field mScroller = ViewPager.class.getDeclaredField("mScroller");
            mScroller.setAccessible(true);
            Field interpolator = ViewPager.class.getDeclaredField("sInterpolator");
            interpolator.setAccessible(true);

            FixedDurationScroller scroller = new FixedDurationScroller(mPager.getContext(), (Interpolator)interpolator.get(null));
            // Every page change, from a swipe settling or from setCurrentItem, takes 700 ms.
            scroller.duration = 700;
            mScroller.set(mPager, scroller);
        }
        catch (NoSuchFieldException | IllegalArgumentException | IllegalAccessException e)
        {
        }

        viewHolder.indicator.setViewPager(viewHolder.pager);
    }

    @Override
    public final void refresh()
    {
        invalidateOptionsMenu();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Done on every resume, so returning to the activity lands on the page of the product last
        // selected.
        final int position = ((EntityLookup) pagerAdapter).getPosition(product);
        viewHolder.pager.setCurrentItem(position);

        // The Handler is created on the main thread, so after 1000 ms the fade runs there.
        new Handler().postDelayed(new Runnable()
        {
            @Override
            public final void run()
            {
                ViewFader.fadeOut(viewHolder.leftButton);
                ViewFader.fadeOut(viewHolder.rightButton);
            }
        }, 1000);
    }

    @Override
    public void onBackPressed()
    {
        // super is not called, so this activity does not finish on back; the V2 slider opens on
        // the current product instead.
        startActivity(ItemViewV2SliderFragmentActivity.createIntent(this, product));
    }

    @Override
    protected void onSaveInstanceState(Bundle bundle)
    {
        bundle.putParcelable(Product.class.getName(), product);
        super.onSaveInstanceState(bundle);
    }

    @Override
    public final void releaseResources()
    {
        // Adapter and indicator are detached from the pager before the base class does its own
        // release.
        viewHolder.pager.setAdapter(null);
        viewHolder.indicator.setViewPager(null);
        DialogHelper.setupContentView(this);

        super.releaseResources();
    }

    /**
     * Ignores any duration passed to startScroll and uses its duration field instead: 5000 ms
     * unless changed, and onCreate sets it to 700 ms.
     */
    static final class FixedDurationScroller extends Scroller
    {
        int duration = 5000;

        public FixedDurationScroller(Context context)
        {
            super(context);
        }

        public FixedDurationScroller(Context context, Interpolator interpolator)
        {
            super(context, interpolator);
        }

        @Override
        public final void startScroll(int startX, int startY, int dx, int dy, int duration)
        {
            // Ignore received duration, use fixed one instead
            super.startScroll(startX, startY, dx, dy, this.duration);
        }

        @Override
        public final void startScroll(int startX, int startY, int dx, int dy)
        {
            // Ignore received duration, use fixed one instead
            super.startScroll(startX, startY, dx, dy, duration);
        }
    }

    /**
     * Holds the views looked up once in onCreate for the later lifecycle callbacks.
     */
    final static class PagerViews
    {
        ViewPager pager;
        PageIndicator indicator;
        View leftButton;
        View rightButton;
    }
}
