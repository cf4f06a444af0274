/*
 * Lists an order's items as rows for a checkout fragment. The constructor wraps the order through
 * OrderWrapperFactory and adds one OrderItemRow per item, each storing its zero-based view type in
 * count and its layout in tagId. getView attaches listeners once per fresh view, then bindRow
 * fills the row from the OrderItem in the holder's entity. Because rows are recycled, listeners
 * capture no item: bindRow puts the holder into the icon, picker and remove button tags, and each
 * listener reads the current entity when it fires. Changes go to the Cart singleton, then the
 * fragment, cast to OrderCheckoutFragment, is asked to refresh.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixlara.ecat.commonui.activity.ItemViewV2SliderFragmentActivity;
import com.ixlara.ecat.core.data.domainentities.EntityImage;
import com.ixlara.ecat.core.data.domainentities.ItemModifier;
import com.ixlara.ecat.core.data.domainentities.Order;
import com.ixlara.ecat.core.data.domainentities.OrderItem;
import com.ixlara.ecat.core.data.domainentities.Product;
import com.ixlara.widget.IntPicker;

import unnamed.ViewHolders.SortableRowHolder;
import unnamed.ItemTypes.ItemType;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public final class OrderItemsAdapter extends ArrayAdapter<ItemCount> {

    private final LayoutInflater inflater;
    /**
     * The activity context wrapped in themeId; the inflater and the tinted cancel icon resolve
     * through it so rows follow that theme.
     */
    private ContextThemeWrapper themedContext;
    private boolean editable;

    private Fragment fragment;

    public OrderItemsAdapter(Fragment fragment, int themeId, Order order, boolean editable) {
        super(fragment.getActivity(), -1);

        this.fragment = fragment;
        themedContext = new ContextThemeWrapper(getContext(), themeId);
        // The system inflater is cloned into the themed context, so inflated layouts resolve
        // attributes against themeId.
        inflater = ((LayoutInflater) themedContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .cloneInContext(themedContext);
        loadOrder(order);
        // Read when a row is inflated, to decide which listeners to attach, and on every bindRow,
        // to enable the picker and remove button.
        this.editable = editable;
    }

    private void loadOrder(Order order) {
        // Clears first so the adapter holds only this order's items, in the order getAllItems
        // yields them.
        this.clear();
        OrderViewModel orderWrapper = OrderWrapperFactory.create(order);
        Iterable<OrderItem> orderItems = orderWrapper.getAllItems();
        for (OrderItem orderItem : orderItems) {
            this.add(new OrderItemRow(orderItem));
        }
    }

    @Override
    public final int getViewTypeCount() {
        return RowType.copyTypes().length;
    }

    @Override
    public final int getItemViewType(int position) {
        ItemCount item = getItem(position);
        // The row's count field is its zero-based view type, e.g. an OrderItemRow stores TYPE_ITEM
        // - 1 = 0.
        return item.count;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {

        View view = convertView;

        final ItemCount item = getItem(position);

        int type = item.count;

        SortableRowHolder viewHolder = null;

        // Listeners and styling are set up only on fresh views; a recycled view keeps them and
        // only gets rebound below.
        if (view == null) {

            if (type == RowType.TYPE_ITEM - 1) {
                int layoutId = item.tagId;
                OrderRowViewHolder orderRowViewHolder = new OrderRowViewHolder();
                view = inflater.inflate(layoutId, null);
                orderRowViewHolder.iconView = (ImageView) view.findViewById(R.id.icon);
                orderRowViewHolder.nameView = (TextView) view.findViewById(R.id.txt_name);
                orderRowViewHolder.priceName = (TextView) view.findViewById(R.id.txt_price_name);
                orderRowViewHolder.modifiersAndNote = (TextView) view.findViewById(R.id.txt_modifiers_and_note);
                orderRowViewHolder.pricesLayout = view.findViewById(R.id.lyt_prices);
                orderRowViewHolder.totalWithoutDiscount = (TextView) view.findViewById(R.id.txt_total_amount_without_discount);
                orderRowViewHolder.total = (TextView) view.findViewById(R.id.txt_total_amount);
                orderRowViewHolder.quantityPicker = (IntPicker) view.findViewById(R.id.pckr_number);
                orderRowViewHolder.removeButton = (ImageView) view.findViewById(R.id.btn_remove);

                PickerStyler.setBackground(view, PickerStyler.resolveDrawable(getContext(), R.color.transparent));

                PickerStyler.setBackground(orderRowViewHolder.removeButton, PickerStyler.resolveDrawable(getContext(), android.R.color.transparent));

                // Tinted through the themed context so the remove icon follows themeId.
                TintStateDrawable cancelIcon = PickerStyler.getTintedDrawable(themedContext, R.drawable.ic_action_cancel_black);
                orderRowViewHolder.removeButton.setImageDrawable(cancelIcon);

                // The icon's tag is set by bindRow, so a tap opens the product of whichever item
                // the row shows now, after closing the order dialog.
                orderRowViewHolder.iconView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View v) {
                        OrderDialogFragment.close(fragment.getActivity());
                        OrderItem orderItem = (OrderItem) ((SortableRowHolder) v.getTag()).entity;
                        Intent myItems = ItemViewV2SliderFragmentActivity
                                .createIntent(getContext(), orderItem.getProduct());
                        fragment.getActivity().startActivity(myItems);
                    }
                });
                // Editing listeners are attached only while editable; a view inflated that way
                // keeps them when recycled.
                if (editable) {
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            SortableRowHolder viewHolder = (SortableRowHolder) v.getTag();
                            final OrderItem orderItem = (OrderItem) viewHolder.entity;
                            // The edit dialog's new quantity, modifiers and note go straight to
                            // Cart.updateItem; this row is not rebound here.
                            OrderItems.editOrderItem(fragment.getActivity(), orderItem, new OrderItems.OrderItemEditedListener() {
                                @Override
                                public void onItemEdited(OrderItem editedOrderItem, int quantity, List<ItemModifier> modifiers, String note) {
                                    Cart.getInstance().updateItem(editedOrderItem, quantity, modifiers, note);
                                }
                            });

                        }
                    });
                }
                if (editable) {
                    orderRowViewHolder.quantityPicker.setOnValueChangedListener(new IntPicker.ValueChangedListener() {
                        @Override
                        public void onValueChanged(View v, final Integer value) {
                            // The picker's tag is the holder from bindRow, so the value applies to
                            // the row's current item.
                            final OrderRowViewHolder viewHolder =  (OrderRowViewHolder)v.getTag();
                            final OrderItem orderItem = (OrderItem) viewHolder.entity;
                            // The task gets the saving message, the item, one callable that writes
                            // the new quantity to the cart, and a second one that rebinds this row
                            // so prices match the quantity and then asks the fragment to recompute
                            // totals.
                            new DialogHelper.SyncedTask(
                                    getContext(), R.string.saving, null, orderItem,
                                    new Callable<Integer>() {
                                        @Override
                                        public Integer call() throws Exception {
                                            Cart.getInstance().setQuantity(orderItem, value);
                                            return null;
                                        }
                                    },
                                    new Callable<Integer>() {
                                        @Override
                                        public Integer call() throws Exception {
                                            bindRow(viewHolder);
                                            ((OrderCheckoutFragment) fragment).refreshTotals();
                                            return null;
                                        }
                                    }).execute();
                        }
                    });
                }
                if (editable) {
                    orderRowViewHolder.removeButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Cart.removeItems takes a list, so the single item is wrapped in one;
                            // the adapter's rows are left for the fragment's refreshItems to
                            // update.
                            OrderItem orderItem = (OrderItem) ((SortableRowHolder) v.getTag()).entity;
                            Cart cart = Cart.getInstance();
                            List<OrderItem> orderItems = new ArrayList<OrderItem>();
                            orderItems.add(orderItem);
                            cart.removeItems(orderItems);
                            ((OrderCheckoutFragment) fragment).refreshItems();
                        }
                    });
                }
                viewHolder = orderRowViewHolder;
            }
            // Stored on the row view so the row click listener and later recycled calls can find
            // the holder.
            view.setTag(viewHolder);
        } else {
            viewHolder = (SortableRowHolder) view.getTag();
        }

        // Binding runs on every call, fresh or recycled. The holder's entity is switched to this
        // position's item before bindRow reads it.
        if (type == RowType.TYPE_ITEM - 1) {
            OrderItemRow orderItemRow = (OrderItemRow) item;
            viewHolder.entity = orderItemRow.orderItem;
            bindRow((OrderRowViewHolder) viewHolder);
        } else if (type == RowType.TYPE_FOOTER - 1) {
            OrderFooterItem orderFooterItem = (OrderFooterItem) item;
            viewHolder.entity = orderFooterItem.order;
        } else if (type == RowType.TYPE_HEADER - 1) {
            OrderHeaderItem orderHeaderItem = (OrderHeaderItem) item;
            viewHolder.entity = orderHeaderItem.order;
        }

        return view;
    }

    private void bindRow(OrderRowViewHolder viewHolder) {
        // A null holder leaves the row unbound.
        if (viewHolder == null) {
            return;
        }

        final OrderItem orderItem = (OrderItem) viewHolder.entity;

        // Retagged on every bind so listeners attached at inflation act on the item now shown, not
        // the one the view was first created for.
        viewHolder.iconView.setTag(viewHolder);
        viewHolder.quantityPicker.setTag(viewHolder);
        viewHolder.removeButton.setTag(viewHolder);

        Product product = orderItem.getProduct();
        // The undefined item type's icon is passed to setEntityImage together with the product's
        // rounded thumbnail.
        Drawable itemTypeDrawable = DrawableHelper.getThemedDrawable(viewHolder.iconView.getContext(), ItemType.UNDEFINED.getIcon(false), false);
        ImageViewHelper.setEntityImage(viewHolder.iconView, product, product.getImage(), EntityImage.ClientImageType.THUMBNAIL_ROUNDED, itemTypeDrawable);

        viewHolder.nameView.setText(product.name);

        String modifiersAndNote = OrderItemUtils.formatModifiersAndNote(orderItem.getModifiers(), orderItem.note);
        viewHolder.modifiersAndNote.setText(modifiersAndNote);

        // When prices are not to be shown, the whole price block is hidden and no price is
        // computed.
        if (UrlHelper.shouldShowPrices()) {
            viewHolder.pricesLayout.setVisibility(View.VISIBLE);
            viewHolder.priceName.setText(orderItem.selectedPriceName);

            // The undiscounted total is always computed; the discounted one only when discount is
            // nonzero. E.g. 20.0 without and 18.0 with discount shows 20.0 struck through beside
            // 18.0. With discount 0 both are equal, so the struck-through view is hidden.
            float amountWithoutDiscount = OrderItemUtils.calculatePrice(orderItem, false, false);
            float amount;
            if (orderItem.discount == 0) {
                amount = amountWithoutDiscount;
            } else {
                amount = OrderItemUtils.calculatePrice(orderItem, true, false);
            }
            if (amountWithoutDiscount != amount) {
                viewHolder.totalWithoutDiscount.setVisibility(View.VISIBLE);
                DialogHelper.strikeThrough(viewHolder.totalWithoutDiscount);
                viewHolder.totalWithoutDiscount.setText(ValueFormatter.formatCurrency(amountWithoutDiscount));
            } else {
                viewHolder.totalWithoutDiscount.setVisibility(View.GONE);
            }
            viewHolder.total.setText(ValueFormatter.formatCurrency(amount));
        } else {
            viewHolder.pricesLayout.setVisibility(View.GONE);
        }

        viewHolder.quantityPicker.setValue(orderItem != null ? (int) orderItem.quantity : 0);
        // The picker and remove button are enabled only when the adapter is editable and
        // OrderItemUtils.canEditItem allows the item.
        viewHolder.quantityPicker.setEnabled(editable && OrderItemUtils.canEditItem(orderItem));
        viewHolder.removeButton.setEnabled(editable && OrderItemUtils.canEditItem(orderItem));
    }

    public final class OrderItemRow extends ItemCount {
        final OrderItem orderItem;

        public OrderItemRow(OrderItem orderItem) {
            // Fixes the item view type and the guest order row layout, and keeps the OrderItem
            // that getView places into the holder's entity.
            super(RowType.TYPE_ITEM - 1, R.layout.order_item_row_for_guest);
            this.orderItem = orderItem;
        }
    }

    public final class OrderFooterItem extends ItemCount {
        /**
         * getView copies this order into the holder's entity for the footer view type;
         * OrderHeaderItem does the same for the header type.
         */
        Order order;

        protected OrderFooterItem() {
            super(0);
        }
    }

    public final class OrderHeaderItem extends ItemCount {
        Order order;

        protected OrderHeaderItem() {
            super(0);
        }
    }

    // Row type ids; the adapter's view types are these values minus one.
    static final class RowType {
        /**
         * Ids start at 1, so every stored view type is id - 1.
         */
        public static final int TYPE_ITEM = 1;
        public static final int TYPE_FOOTER = 2;
        public static final int TYPE_HEADER = 3;

        private static final int[] values = {TYPE_ITEM, TYPE_FOOTER, TYPE_HEADER};

        public static int[] copyTypes() {
            // Returns a copy so callers cannot change the shared array.
            return values.clone();
        }

        protected RowType() {
        }
    }

    /**
     * Adds price, quantity and remove views to the fields inherited from SortableRowHolder, of
     * which this adapter uses entity, iconView and nameView.
     */
    public static final class OrderRowViewHolder extends SortableRowHolder {
        public TextView priceName;
        public TextView modifiersAndNote;
        public View pricesLayout;
        public TextView totalWithoutDiscount;
        public TextView total;
        public IntPicker quantityPicker;
        public ImageView removeButton;
    }
}
