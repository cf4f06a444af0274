/*
 * Pager adapter whose pages are item fragments: for each entity the base adapter asks for, it
 * casts the entity to Product and wraps it in a new ItemFragment.
 */
package unnamed;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.ixlara.ecat.core.data.domainentities.BaseEntity;
import com.ixlara.ecat.core.data.domainentities.Product;

import java.util.List;

public final class ItemAdapter extends FragmentItemPagerAdapter {
    @Override
    protected final Fragment createFragment(final BaseEntity entity) {
        return ItemFragment.newInstance((Product) entity);
    }

    public ItemAdapter(final FragmentManager fragmentManager, final List entities) {
        super(fragmentManager, entities);
    }}
