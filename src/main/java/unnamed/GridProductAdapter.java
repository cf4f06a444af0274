/*
 * Binds catalog products into the cells of a grid whose column count comes from the base adapter,
 * and lets the user add products to the cart or open a product's detail screen. The constructor
 * calls the supplied listener's onBind once and builds a cart listener that adds items to the Cart
 * singleton. bindCell creates a holder the first time it sees a view, picking a layout and icon
 * size from the column count, and then rebinds that holder on every call. The image type depends
 * on the listener's large-image mode, and in normal mode on whether the image-show license is
 * held.
 */
package unnamed;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixlara.ecat.commonui.activity.ItemViewV2SliderFragmentActivity;
import com.ixlara.ecat.core.data.domainentities.BaseEntity;
import com.ixlara.ecat.core.data.domainentities.EntityImage;
import com.ixlara.ecat.core.data.domainentities.ItemModifier;
import com.ixlara.ecat.core.data.domainentities.Price;
import com.ixlara.ecat.core.data.domainentities.Product;
import com.ixlara.ecat.core.data.domainentities.interfaces.IEntityWithDescription;
import com.ixlara.ecat.core.data.domainentities.interfaces.IEntityWithImage;
import com.ixlara.ecat.core.data.domainentities.interfaces.IEntityWithName;
import com.ixlara.md.core.data.domainentities.BaseLicense;

import java.util.List;

public final class GridProductAdapter extends CellRowAdapter {
    /**
     * Created once in the constructor and handed to OrderItems.updateAddButton for every bound
     * product. Add failures go to the error callback rather than being thrown out of the listener.
     */
    private OrderItems.ProductAddedListener cartListener;
    /**
     * Must be non-null when passed in, since the constructor calls onBind on it right away. Read
     * on each bind to choose between thumbnail and small images.
     */
    private ListenerContract listener;
    private static final Integer minWidth = null;
    private static final Integer maxWidth = 160;

    /**
     * Extends the sortable row holder with the cell container, the limited-license label and the
     * price and add-button views, so that all lookups happen once per view.
     */
    public static final class GridRowHolder extends ViewHolders.SortableRowHolder {
        public ViewGroup cell;
        public TextView limitedLicenseLabel;
        public OrderItems.ProductViewHolder priceHolder = new OrderItems.ProductViewHolder();
    }

    public GridProductAdapter(FragmentActivity activity, int colCount, ListenerContract act) {
        super(activity, colCount, minWidth, maxWidth);
        this.listener = act;
        this.listener.onBind();
        this.cartListener = new OrderItems.ProductAddedListener() {
            @Override // unnamed.OrderItems.ProductAddedListener
            public final void onProductAdded(Product product, Price price, int quantity, List<ItemModifier> itemModifiers, String note) {
                try {
                    Cart.getInstance().addItem(product, price, quantity, itemModifiers, note);
                } catch (Exception e) {
                    AppContext.getCallbacks().showError(GridProductAdapter.this.activity, e);
                }
            }
        };
    }

    @Override // unnamed.CellRowAdapter
    protected final void bindCell(View convertView, Object object) {
        BaseEntity baseEntity = (BaseEntity) object;
        if (!(baseEntity instanceof Product)) {
            return;
        }
        // The holder is cached in the view's tag, so this block runs only the first time a
        // recycled view is bound.
        GridRowHolder gridRowHolder = (GridRowHolder) convertView.getTag();
        if (gridRowHolder == null) {
            gridRowHolder = new GridRowHolder();
            gridRowHolder.cell = (ViewGroup) convertView.findViewById(R.id.lyt_cell);
            View child = null;
            // Two columns or fewer use the row-style layout, and more than two use the icon
            // layout. The child is added into lyt_cell before any of the lookups below.
            if (this.cellCount.intValue() <= 2) {
                child = View.inflate(this.context, R.layout.catalog_item_row_base_lyt_03, null);
            } else if (this.cellCount.intValue() > 2) {
                child = View.inflate(this.context, R.layout.catalog_item_icon_base, null);
            }
            gridRowHolder.cell.addView(child);
            gridRowHolder.iconView = (ImageView) gridRowHolder.cell.findViewById(R.id.image);
            gridRowHolder.nameView = (TextView) gridRowHolder.cell.findViewById(R.id.txt_name);
            gridRowHolder.descriptionView = (TextView) gridRowHolder.cell.findViewById(R.id.txt_description);
            gridRowHolder.limitedLicenseLabel = (TextView) gridRowHolder.cell.findViewById(R.id.lbl_limited_license);
            gridRowHolder.statusView = (TextView) gridRowHolder.cell.findViewById(R.id.txt_status);
            gridRowHolder.priceHolder.root = gridRowHolder.cell.findViewById(R.id.lyt_price);
            gridRowHolder.priceHolder.discountView = (TextView) gridRowHolder.cell.findViewById(R.id.txt_price_without_discount);
            gridRowHolder.priceHolder.priceView = (TextView) gridRowHolder.cell.findViewById(R.id.txt_price);
            gridRowHolder.priceHolder.addButton = (ImageView) gridRowHolder.cell.findViewById(R.id.btn_add_order_item);
            gridRowHolder.priceHolder.countView = (TextView) gridRowHolder.cell.findViewById(R.id.txt_quantity);
            // Each cell gets the screen width in dp minus both margins, split by the column count,
            // less 14 dp, then converted to pixels. For a 360 dp width, margins of 8 and 8 and
            // three columns, this is (360-16)/3-14 ≈ 100.7 dp.
            float cellSize = DisplayUtils.dpToPx(this.activity, ((DisplayUtils.getScreenWidthDp(this.activity) - this.cellMarginStart) - this.cellMarginEnd) / this.cellCount.intValue() - 14.0f);
            // The icon is square. It fills the whole cell width with more than two columns, 30% of
            // it with two and 20% with one, so a 100 px cell gives a 30 px icon at two columns.
            if (this.cellCount.intValue() > 2) {
                gridRowHolder.iconView.getLayoutParams().width = (int) cellSize;
                gridRowHolder.iconView.getLayoutParams().height = (int) cellSize;
            } else if (this.cellCount.intValue() == 2) {
                gridRowHolder.iconView.getLayoutParams().width = (int) (cellSize * 0.3d);
                gridRowHolder.iconView.getLayoutParams().height = (int) (cellSize * 0.3d);
            } else if (this.cellCount.intValue() == 1) {
                gridRowHolder.iconView.getLayoutParams().width = (int) (cellSize * 0.2d);
                gridRowHolder.iconView.getLayoutParams().height = (int) (cellSize * 0.2d);
            }
            gridRowHolder.cell.setOnClickListener(new View.OnClickListener() {
                @Override // android.view.View.OnClickListener
                public final void onClick(View view) {
                    Product product = (Product) view.getTag();
                    Intent intent = ItemViewV2SliderFragmentActivity.createIntent(GridProductAdapter.this.activity, product);
                    GridProductAdapter.this.activity.startActivity(intent);
                }
            });
            convertView.setTag(gridRowHolder);
        }
        // These fields are reassigned on every bind because a recycled holder still carries the
        // previous product.
        gridRowHolder.entity = baseEntity;
        gridRowHolder.cell.setTag(baseEntity);
        gridRowHolder.nameView.setText(((IEntityWithName) baseEntity).getName());
        gridRowHolder.descriptionView.setText(((IEntityWithDescription) baseEntity).getDescription());
        DialogHelper.showUnavailableStatus(gridRowHolder.statusView, baseEntity);
        OrderItems.updateAddButton(this.activity, gridRowHolder.priceHolder, (Product) baseEntity, this.cartListener);
        // Hidden by default (8 is View.GONE). The large-image branch returns with it still hidden;
        // only the normal branch may show it.
        gridRowHolder.limitedLicenseLabel.setVisibility(8);
        Drawable drawable = DrawableHelper.getTintedDrawable(this.context, ItemTypes.ItemType.UNDEFINED.getIcon(true), false);
        EntityImage entityImage = null;
        if (baseEntity instanceof IEntityWithImage) {
            entityImage = ((IEntityWithImage) baseEntity).getImage();
        }
        // In large-image mode a thumbnail is set with no extra value and the license check is
        // skipped.
        if (this.listener != null && this.listener.isLargeImageMode()) {
            EntityImage.ClientImageType imageType = EntityImage.ClientImageType.THUMBNAIL_ROUNDED_10_PERCENT;
            ImageViewHelper.setEntityImageWithAlpha(gridRowHolder.iconView, baseEntity, entityImage, imageType, drawable, null);
            return;
        }
        EntityImage.ClientImageType imageType2 = EntityImage.ClientImageType.SMALL_ROUNDED_10_PERCENT;
        // A license notice is needed only when the entity actually has a small image and the
        // IMAGE_SHOW license is missing. In that case LayoutConstants.DEFAULT_CODE is passed to
        // the image helper and the label is shown (0 is View.VISIBLE); otherwise null is passed
        // and the label stays hidden.
        boolean needPayment = ImageViewHelper.hasClientImage(entityImage, imageType2) && !LicenseChecker.hasLicense(BaseLicense.LicenseTypeEnum.IMAGE_SHOW);
        Integer value = needPayment ? LayoutConstants.DEFAULT_CODE : null;
        gridRowHolder.limitedLicenseLabel.setVisibility(needPayment ? 0 : 8);
        ImageViewHelper.setEntityImageWithAlpha(gridRowHolder.iconView, baseEntity, entityImage, imageType2, drawable, value);
    }
}
