/*
 * Creates one ProductImageFragment per list entity, each styled with the theme given to the
 * constructor.
 */
package unnamed;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.ixlara.ecat.core.data.domainentities.BaseEntity;
import com.ixlara.ecat.core.data.domainentities.Product;

import java.util.List;

public final class ProductImagePagerAdapter extends FragmentItemPagerAdapter
{
    private int theme;

    @Override
    protected final Fragment createFragment(BaseEntity entity)
    {
        // Every entity in the list must be a Product, or this cast throws ClassCastException.
        return ProductImageFragment.newInstance(ProductImageFragment.createArguments(theme, (Product)entity));
    }

    public ProductImagePagerAdapter(FragmentManager fm, List<BaseEntity> list, int theme)
    {
        super(fm, list);
        this.theme = theme;
    }
}
