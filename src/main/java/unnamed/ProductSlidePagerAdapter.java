/*
 * Turns each entity of the list into a ProductFragment page, giving every page the theme and slide
 * params that the constructor stores. The fragment manager and list go to the inherited adapter.
 */
package unnamed;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.ixlara.ecat.commonui.helpers.SlideHelper;
import com.ixlara.ecat.core.data.domainentities.BaseEntity;
import com.ixlara.ecat.core.data.domainentities.Product;

import java.util.List;

/**
 * Every page gets the same theme and slide params.
 */
public final class ProductSlidePagerAdapter extends FragmentItemPagerAdapter {

    private int theme;
    private SlideHelper.PlaySlidesParams slideParams;

    @Override
    protected final Fragment createFragment(BaseEntity item) {
        // The cast throws ClassCastException if an entry is not a Product.
        return ProductFragment.newInstance(ProductFragment.createArguments(theme, (Product) item, slideParams));
    }

    public ProductSlidePagerAdapter(FragmentManager fm, List<BaseEntity> data, int theme,
                                SlideHelper.PlaySlidesParams slideParams) {
        super(fm, data);
        this.theme = theme;
        this.slideParams = slideParams;
    }
}
