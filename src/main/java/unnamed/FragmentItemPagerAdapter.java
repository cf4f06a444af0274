/*
 * Pages through a list of entities, creating one fragment per position with createFragment. Each
 * fragment is cached in a SparseArray keyed by position, so getItem keeps returning the same
 * instance for a position. Titles come from entity names, and position lookups go straight to the
 * list. releaseFragments releases and drops the cached fragments and the list.
 * pauseVisibleFragments asks visible fragments to reload. instantiateItem sets the class loader on
 * restored fragment state, and destroyItem logs an IllegalStateException instead of throwing it.
 */
package unnamed;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.ixlara.ecat.core.data.domainentities.BaseEntity;
import com.ixlara.ecat.core.data.domainentities.interfaces.IEntityWithName;

import java.lang.reflect.Field;
import java.util.List;

/**
 * Adapter for paging {@link Fragment}s and showing details for {@link BaseEntity}
 */
public abstract class FragmentItemPagerAdapter<T extends BaseEntity, U extends Fragment & ImageLoadCallback> extends FragmentStatePagerAdapter implements PageProvider, EntityLookup<T>
{
    private static final String TAG = FragmentItemPagerAdapter.class.getSimpleName();

    /**
     * Kept alongside the copy held by the superclass; no method shown reads it.
     */
    private FragmentManager fragmentManager;
    private List<T> items;
    /**
     * Holds one fragment per adapter position; an entry is never replaced while the adapter lives,
     * even if the list changes order.
     */
    private SparseArray<U> fragmentCache;

    public FragmentItemPagerAdapter(final FragmentManager fragmentManager, final List<T> entities)
    {
        super(fragmentManager);

        this.fragmentManager = fragmentManager;
        this.items = entities;
        this.fragmentCache = new SparseArray<U>();
    }

    @Override
    public Fragment getItem(final int position)
    {
        Fragment fragment = null;

        if (items != null)
        {
            if (fragmentCache.get(position) == null)
            {
                fragmentCache.put(position, createFragment(getEntity(position)));
            }

            fragment = fragmentCache.get(position);
        }

        return fragment;
    }

    protected abstract U createFragment(final T item);

    public final boolean hasFragment(final int position)
    {
        return fragmentCache.get(position) != null;
    }

    @Override
    public int getCount()
    {
        return items == null ? 0 : items.size();
    }

    @Override
    public CharSequence getPageTitle(final int adapterPosition)
    {
        // Each entity must implement IEntityWithName; otherwise the cast throws
        // ClassCastException.
        return items == null ? "" : ((IEntityWithName) getEntity(adapterPosition)).getName();
    }

    @Override
    public final T getEntity(final int adapterPosition)
    {
        return items.get(adapterPosition);
    }

    @Override
    public final int getPosition(final T entity)
    {
        // indexOf compares with equals() and returns -1 when the entity is not in the list.
        return items.indexOf(entity);
    }

    @Override
    public int getItemPosition(final Object object)
    {
        // When there are no items, POSITION_NONE tells the ViewPager to drop every existing page.
        return items == null ? POSITION_NONE : super.getItemPosition(object);
    }

    /**
     * Calls releaseResources() on each cached fragment, then clears and nulls both the cache and
     * the list. The clear also empties the list object the caller passed in. Afterwards getCount()
     * returns 0 and pauseVisibleFragments does nothing.
     */
    public final void releaseFragments()
    {
        for (int i = 0; i < fragmentCache.size(); i++)
        {
            U fragment = fragmentCache.valueAt(i);
            fragment.releaseResources();
        }

        fragmentCache.clear();
        fragmentCache = null;

        if (items != null)
        {
            items.clear();
            items = null;
        }
    }

    public final void pauseVisibleFragments()
    {
        if (fragmentCache != null)
        {
            for (int i = 0; i < fragmentCache.size(); i++)
            {
                Fragment fragment = fragmentCache.valueAt(i);
                // Only fragments that are currently visible are asked to reload; cached fragments
                // off screen are left alone.
                if (fragment.isVisible())
                {
                    ((ImageLoadCallback) fragment).reloadContent();
                }
            }
        }
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position)
    {
        final Object result = super.instantiateItem(container, position);

        try
        {
            // Reads the support Fragment's private saved-state bundle through reflection and gives
            // it the Fragment class loader, so parcelable types in it can be rebuilt. If the field
            // cannot be read, only a warning is logged.
            Field fragmentField = Fragment.class.getDeclaredField("mSavedFragmentState");
            fragmentField.setAccessible(true);
            Bundle savedFragmentState = (Bundle) fragmentField.get(result);
            if (savedFragmentState != null)
            {
                savedFragmentState.setClassLoader(Fragment.class.getClassLoader());
            }
        }
        catch (Exception e)
        {
            Logger.logWarnFormat(TAG, "Could not get mSavedFragmentState field: " + e.getMessage());
        }

        return result;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object)
    {
        try
        {
            // An IllegalStateException from the base class is logged and swallowed; any other
            // exception still propagates.
            super.destroyItem(container, position, object);
        }
        catch (IllegalStateException e)
        {
            Logger.logError(TAG, e);
        }
    }

    public enum PageType
    {
        ITEM_DETAILS,
        ITEM_IMAGE
    }
}
