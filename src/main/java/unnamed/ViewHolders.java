/*
 * Plain holders that group a row's child views with the data bound to it, so an adapter can keep
 * one in a row's tag and skip repeated view lookups. None of them has any behaviour.
 */
package unnamed;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.ixlara.ecat.core.data.domainentities.BaseEntity;
import com.ixlara.ecat.core.data.domainentities.Modifier;
import com.ixlara.ecat.core.data.domainentities.Price;

public class ViewHolders
{
    public static final class ItemRowHolder
    {
        public ImageView imageView;
        public ImageView iconView;
        public ImageView accessoryView;
        public ImageView arrowView;
        public CheckBox checkBox;
        public RadioButton radioButton;

        public TextView nameView;
        public TextView descriptionView;
        public TextView statusView;

        /**
         * The modifier shown by the row, kept with its views.
         */
        public Modifier modifier;
    }

    public static class PriceRowHolder
    {
        public ImageView imageView;
        public ImageView iconView;
        public ImageView arrowView;
        public CheckBox checkBox;
        public RadioButton radioButton;

        public TextView nameView;
        public TextView subtitleView;

        /**
         * The price shown by the row, kept with its views.
         */
        public Price price;
    }

    public static class SortableRowHolder
    {
        public ImageView leftView;
        public ImageView middleView;
        public ImageView rightView;
        public ImageView accessoryView;
        public CheckBox checkBox;
        public RadioButton radioButton;

        public TextView nameView;
        public TextView descriptionView;
        public TextView statusView;
        public ImageView iconView;
        public ImageView handleView;

        /**
         * Set each time SortableCatalogAdapter binds the row, so it always holds the entity
         * currently drawn.
         */
        public BaseEntity entity;
    }

    public static final class FolderRowHolder
    {
        public View headerView;
        public TextView titleView;
        public View footerView;
        public TextView countView;
        public ViewGroup container;
        /**
         * Unlike the other holders, this one holds no data object, only views.
         */
        public View dividerView;
    }

    public static final class SimpleRowHolder
    {
        public View contentView;
        public TextView titleView;
        public View rootView;
    }
}
