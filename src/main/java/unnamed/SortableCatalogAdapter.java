/*
 * ListView adapter for reordering catalog entities by drag and drop. It never moves entries in the
 * list itself. An order array maps each display position to an index in the list; it starts as the
 * identity and is reset on every notifyDataSetChanged. getItem and getItemId go through that
 * mapping, and moveItem shifts entries within it. Folders with a negative id are drawn without a
 * drag handle or description and use the "up" icon. A move whose target is such a folder is pushed
 * one row past it.
 */
package unnamed;

import android.graphics.drawable.Drawable;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixlara.ecat.core.data.domainentities.BaseEntity;
import com.ixlara.ecat.core.data.domainentities.EntityImage;
import com.ixlara.ecat.core.data.domainentities.Folder;
import com.ixlara.ecat.core.data.domainentities.Product;
import com.ixlara.ecat.core.data.domainentities.interfaces.IEntityWithDescription;
import com.ixlara.ecat.core.data.domainentities.interfaces.IEntityWithImage;
import com.ixlara.ecat.core.data.domainentities.interfaces.IEntityWithName;

import java.util.List;

import unnamed.ItemTypes.ItemType;

public final class SortableCatalogAdapter extends BaseAdapter implements SortableListAdapter
{
    private AppCompatActivity activity;
    private LayoutInflater inflater;
    private List<BaseEntity> items;
    /**
     * order[displayPosition] is an index into items; after a reset its length equals items.size().
     */
    private int[] order;
    private int capacity;

    public SortableCatalogAdapter(final AppCompatActivity activity, final List<BaseEntity> items, final int capacity)
    {
        super();

        this.inflater = LayoutInflater.from(activity);
        this.activity = activity;

        this.items = items;
        this.capacity = capacity;
        // items must not be null, because its size is read at once.
        resetOrder(this.items.size());
    }

    private void resetOrder(final int newSize)
    {
        this.order = new int[newSize];
        for (int i = 0; i < newSize; i++)
        {
            this.order[i] = i;
        }
    }

    public final View getView(final int position, final View convertView, final ViewGroup viewGroup)
    {
        final BaseEntity item = (BaseEntity) getItem(position);
        final ViewHolders.SortableRowHolder holder;
        View result = convertView;

        if (convertView == null)
        {
            holder = new ViewHolders.SortableRowHolder();
            // The row is inflated with no parent, so the root's layout parameters from the XML are
            // not applied.
            result = ((LayoutInflater) this.inflater).inflate(R.layout.catalog_item_row_for_sorting, null);
            holder.iconView = (ImageView) result.findViewById(R.id.icon);
            holder.nameView = (TextView) result.findViewById(R.id.txt_name);
            holder.descriptionView = (TextView) result.findViewById(R.id.txt_description);
            holder.statusView = (TextView) result.findViewById(R.id.txt_status);
            holder.handleView = (ImageView) result.findViewById(R.id.btn_handler);

            // The handle drawable is set once when the row is created; recycled rows keep it.
            final Drawable drawable = DrawableHelper.getDrawable(activity, R.drawable.ic_action_sort_handler_black, false);
            holder.handleView.setImageDrawable(drawable);

            result.setTag(holder);
        }
        else
        {
            holder = (ViewHolders.SortableRowHolder) convertView.getTag();
        }

        if (item != null)
        {
            holder.entity = item;
            holder.nameView.setText(((IEntityWithName) item).getName());
            holder.descriptionView.setText(((IEntityWithDescription) item).getDescription());

            // Both branches set visibility explicitly, because a recycled row may still carry the
            // state left by a different kind of entity.
            if (isSpecialFolder(item))
            {
                holder.handleView.setVisibility(View.GONE);
                holder.descriptionView.setVisibility(View.GONE);
            }
            else
            {
                holder.handleView.setVisibility(View.VISIBLE);
                holder.descriptionView.setVisibility(View.VISIBLE);
            }

            DialogHelper.showUnavailableStatus(holder.statusView, item);

            // Every row uses the rounded thumbnail type, so largeSize is the same for all rows.
            final EntityImage.ClientImageType cropCircle = EntityImage.ClientImageType.THUMBNAIL_ROUNDED;
            final boolean largeSize = ImageViewHelper.isLargeImageType(cropCircle);

            if (isSpecialFolder(item))
            {
                final int iconRes = ItemType.CATEGORY_UP.getIcon(largeSize);
                final Drawable placeholder  = DrawableHelper.getDrawable(activity, iconRes, false);
                ImageViewHelper.setEntityImage(holder.iconView, null, null, cropCircle, placeholder);
            }
            else
            {
                // Entities without an image get null, and the placeholder is shown instead.
                final EntityImage image = item instanceof IEntityWithImage ? ((IEntityWithImage) item).getImage() : null;
                // Products fall back to the UNDEFINED icon; any other entity falls back to the
                // CATEGORY icon.
                final int iconRes = item instanceof Product ? ItemType.UNDEFINED.getIcon(largeSize) : ItemType.CATEGORY.getIcon(largeSize);
                final Drawable placeholder = DrawableHelper.getDrawable(activity, iconRes, false);
                ImageViewHelper.setEntityImage(holder.iconView, item, image, cropCircle, placeholder);
            }
        }

        return result;
    }

    // Folders with a negative id are the "go up" entries and cannot be moved
    private static boolean isSpecialFolder(final BaseEntity entity)
    {
        return entity instanceof Folder && ((Folder) entity).id < 0;
    }

    @Override
    public final long getItemId(final int position)
    {
        // The id is the index in items, so it stays with the entity through moves.
        return mapPosition(position);
    }

    public final int getCount()
    {
        return this.items.size();
    }

    @Override
    public final void notifyDataSetChanged()
    {
        // Resetting discards any order built by moveItem. For example, an order of [2,0,1] goes
        // back to [0,1,2].
        resetOrder(this.items.size());

        super.notifyDataSetChanged();
    }

    @Override
    public final Object getItem(final int position)
    {
        final int i = mapPosition(position);
        // Returns null only when the order array is null or empty.
        return i == -1 ? null : this.items.get(i);
    }

    private int mapPosition(final int position)
    {
        // Gives -1 for a missing or empty order array; otherwise it returns the list index stored
        // at that display position.
        return (this.order == null || this.order.length == 0) ? -1  : this.order[position];
    }

    @Override
    public final View getDropDownView(final int position, final View convertView, final ViewGroup parent)
    {
        return super.getDropDownView(position, convertView, parent);
    }

    @Override
    public final int getItemViewType(final int position)
    {
        return super.getItemViewType(mapPosition(position));
    }

    @Override
    public final boolean isEnabled(final int position)
    {
        return super.isEnabled(mapPosition(position));
    }

    @Override
    public final void moveItem(final int oldPosition, int newPosition)
    {
        // A target on a special folder is moved one row further, so the item lands after the "up"
        // entry.
        if (isSpecialFolder((BaseEntity) getItem(newPosition)))
        {
            newPosition++;
        }

        // Example: with order [0,1,2,3], moving 1 to 3 gives from=1. The loop sets order[1]=2 and
        // order[2]=3. The final step sets order[3]=1, which yields [0,2,3,1].
        final int from = mapPosition(oldPosition);
        if (oldPosition < newPosition)
        {
            for (int i = oldPosition; i < newPosition; i++)
            {
                this.order[i] = this.order[i + 1];
            }
        }
        else if (newPosition < oldPosition)
        {
            for (int i = oldPosition; i > newPosition; i--)
            {
                this.order[i] = this.order[i - 1];
            }
        }

        // When the two positions are equal, neither loop runs and the entry is written back
        // unchanged.
        this.order[newPosition] = from;
    }

    @Override
    public final int getCapacity()
    {
        // Returned as given to the constructor; the adapter does not use it.
        return this.capacity;
    }
}
