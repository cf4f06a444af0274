/*
 * Pages through catalog entities, creating one ProductItemFragment per item with the adapter's
 * theme. Each item is cast to Product, so the data list must hold only products.
 */
package unnamed;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.ixlara.ecat.core.data.domainentities.BaseEntity;
import com.ixlara.ecat.core.data.domainentities.Product;

import java.util.List;

public final class ProductPagerAdapter extends FragmentItemPagerAdapter
{
    private int themeId;

    public ProductPagerAdapter(FragmentManager manager, List<BaseEntity> data, int themeId)
    {
        super(manager, data);
        this.themeId = themeId;
    }

    @Override
    protected final Fragment createFragment(BaseEntity item)
    {
        return ProductItemFragment.newInstance(
                ProductItemFragment.newArguments(themeId, (Product)item)
        );
    }
}
