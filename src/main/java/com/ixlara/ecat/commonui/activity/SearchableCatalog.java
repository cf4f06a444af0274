/*
 * Configures the shared searchable activity for products by supplying the entity class, the
 * CatalogProvider content URI, layout, title and a cursor adapter. For each row the adapter reads
 * the "_id" column, loads that product from the repository, and binds its name, description,
 * selection, thumbnail, price and availability into a ProductRowHolder. newView builds the holder
 * once and stores it as the view's tag. The search mode decides whether rows are pickable, and
 * EDIT_CATALOG holders get an edit action that opens the entity, except while picking.
 */
package com.ixlara.ecat.commonui.activity;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.widget.CursorAdapter;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.ixlara.ecat.core.data.CatalogProvider;
import com.ixlara.ecat.core.data.domainentities.BaseEntity;
import com.ixlara.ecat.core.data.domainentities.EntityImage;
import com.ixlara.ecat.core.data.domainentities.Product;
import com.ixlara.ecat.core.data.domainentities.UserPrivileges;
import com.ixlara.ecat.core.data.domainentities.interfaces.IEntityWithDescription;
import com.ixlara.ecat.core.data.domainentities.interfaces.IEntityWithImage;
import com.ixlara.ecat.core.data.domainentities.interfaces.IEntityWithName;

import unnamed.AccessControl;
import unnamed.AppContext;
import unnamed.R;
import unnamed.CatalogItemViews;
import unnamed.DialogHelper;
import unnamed.DrawableHelper;
import unnamed.EntityRepository;
import unnamed.ImageViewHelper;
import unnamed.ItemTypes.ItemType;
import unnamed.OrderItems;
import unnamed.OrderItems.ProductViewHolder;
import unnamed.ViewHolders.SortableRowHolder;

public class SearchableCatalog extends BaseSearchableActivity
{
    static final class ProductCursorAdapter extends CursorAdapter
    {
        public ProductCursorAdapter(BaseSearchableActivity sampleActivity, Cursor cursor)
        {
            // false turns off the CursorAdapter's automatic requery.
            super(sampleActivity, cursor, false);
        }

        @Override
        public final void bindView(View view, Context context, Cursor cursor)
        {
            // _id is read as text and parsed, so the column must hold a decimal integer or parsing
            // throws NumberFormatException.
            int id = Integer.valueOf(cursor.getString(cursor.getColumnIndex("_id"))).intValue();
            Product product = (Product) EntityRepository.getById(Product.class, id);

            // The tag is set in newView, so every bound view must have been created there.
            ProductRowHolder rowHolder = (ProductRowHolder) view.getTag();
            rowHolder.entity = product;

            // Either pick-up mode makes the row pickable and, below, turns off the edit action.
            boolean canPickUpItem =
                getSearchMode() == SearchMode.TO_PICK_UP_ITEM_DIRECTLY ||
                getSearchMode() == SearchMode.TO_PICK_UP_ITEM_FROM_ITEM_DETAILS;

            // Without the privilege, or while picking, null is passed and no edit click is wired.
            boolean showEditIcon = AccessControl.hasPrivilege(UserPrivileges.Privilege.EDIT_CATALOG) && !canPickUpItem;

            CatalogItemViews.bindItemActions(mContext, rowHolder, canPickUpItem, showEditIcon ? new CatalogItemViews.EntityClickListener()
            {
                @Override
                public final void onEntityClicked(BaseEntity proEntity)
                {
                    // mContext is the activity given to the constructor, so it must be an
                    // AppCompatActivity for this cast.
                    AppContext.getCallbacks().getEntityOpener().openEntity((AppCompatActivity)mContext, proEntity);
                }
            } : null, false, false, null, null);

            // These casts require Product to implement IEntityWithName and IEntityWithDescription.
            rowHolder.nameView.setText(((IEntityWithName) product).getName());
            rowHolder.descriptionView.setText(((IEntityWithDescription) product).getDescription());

            rowHolder.checkBox.setChecked(product.isSelected);

            EntityImage image = null;
            if (product instanceof IEntityWithImage) {
                image = ((IEntityWithImage) product).getImage();
            }


            // The undefined item type's icon is the fallback passed along with the image, which is
            // null when the product has no IEntityWithImage.
            Drawable defaultIcon = DrawableHelper.loadDrawable(mContext, ItemType.UNDEFINED.getIcon(false), false);
            ImageViewHelper.setEntityImage(rowHolder.iconView, product, image, EntityImage.ClientImageType.THUMBNAIL_ROUNDED, defaultIcon);

            ProductViewHolder priceHolder = rowHolder.priceViews;
            // The price is shown with the current tax value; the add-to-order button is hidden in
            // every search row.
            OrderItems.updateProductPrice(priceHolder, OrderItems.getTaxValue(), product);
            rowHolder.priceViews.addButton.setVisibility(View.GONE);

            DialogHelper.showUnavailableStatus(rowHolder.statusView, product);
        }

        @Override
        public final View newView(Context context, Cursor cursor, ViewGroup parent)
        {
            // The context must be a BaseSearchableActivity to supply its themed inflater.
            LayoutInflater inflater = ((BaseSearchableActivity)context).createThemedInflater();
            View view = inflater.inflate(R.layout.item_view_row, null);

            ProductRowHolder rowHolder = new ProductRowHolder();

            rowHolder.iconView = (ImageView) view.findViewById(R.id.icon);
            rowHolder.nameView = (TextView) view.findViewById(R.id.txt_name);
            rowHolder.descriptionView = (TextView) view.findViewById(R.id.txt_description);
            rowHolder.statusView = (TextView) view.findViewById(R.id.txt_status);
            rowHolder.leftView = (ImageView) view.findViewById(R.id.btn_visible_for_guest_and_anonymous_roles);
            rowHolder.rightView = (ImageView) view.findViewById(R.id.btn_details);
            rowHolder.accessoryView = (ImageView) view.findViewById(R.id.btn_edit);
            rowHolder.checkBox = (CheckBox) view.findViewById(R.id.chk_selected);
            rowHolder.radioButton = (RadioButton) view.findViewById(R.id.opt_selected);
            rowHolder.priceViews.root = view.findViewById(R.id.lyt_price);
            rowHolder.priceViews.discountView = (TextView) view.findViewById(R.id.txt_price_without_discount);
            rowHolder.priceViews.priceView =  (TextView) view.findViewById(R.id.txt_price);
            rowHolder.priceViews.addButton = (ImageView) view.findViewById(R.id.btn_add_order_item);
            rowHolder.priceViews.countView = (TextView) view.findViewById(R.id.txt_quantity);

            view.setTag(rowHolder);

            // The fresh row is filled at once from the cursor's current position.
            bindView(view, context, cursor);

            return view;
        }
    }

    public final static class ProductRowHolder extends SortableRowHolder {
        /**
         * Created with the holder, so newView can assign the price views' fields directly.
         */
        public ProductViewHolder priceViews = new ProductViewHolder();
    }

    @Override
    protected final <T extends BaseEntity> Class<T> getEntityClass() {
        // The cast goes through raw Class because Class<Product> cannot be cast straight to
        // Class<T>.
        return (Class<T>) (Class) Product.class;
    }

    @Override
    protected final Uri getContentUri() {
        return CatalogProvider.getContentUri(getApplication());
    }

    @Override
    protected final int getLayoutRes() {
        return R.layout.searchable;
    }

    @Override
    protected final int getTitleRes() {
        return R.string.search_label_catalog;
    }

    @Override
    protected final CursorAdapter createAdapter(BaseSearchableActivity activity, Cursor cursor)
    {
        // Each adapter gets the activity as its context, which bindView and newView then cast.
        return new ProductCursorAdapter(activity, cursor);
    }
}
