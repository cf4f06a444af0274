/*
 * Builds the order-entry UI around products and order items: product rows showing price, discount
 * and in-cart count, a price chooser, and a dialog for quantity, modifiers and note. Adding a
 * product runs from a row's add button through ProductAddClickListener and showPricePicker into
 * addProductToOrder. That method either reports quantity 1 directly or opens
 * AddItemDialogFragment, and editOrderItem opens the same dialog for an existing item. Inside the
 * dialog, one OrderItemViewHolder is shared by the quantity and modifier listeners, which both
 * call updateItemViews to recompute discount, subtotal, tax and total. Tax figures come from the
 * order's own tax only when the order has a tax name and the business shows taxes.
 */
package unnamed;

import com.andreabaccega.formedittextvalidator.AndValidator;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.andreabaccega.widget.FormEditText;
import com.ixlara.ecat.core.data.domainentities.ItemModifier;
import com.ixlara.ecat.core.data.domainentities.Order;
import com.ixlara.ecat.core.data.domainentities.OrderItem;
import com.ixlara.ecat.core.data.domainentities.Price;
import com.ixlara.ecat.core.data.domainentities.Product;
import com.ixlara.ecat.core.data.domainentities.UserRoles;
import com.ixlara.ecat.core.data.domainentities.dtos.BusinessParamsDTO;
import com.ixlara.ecat.core.data.domainentities.interfaces.ICatalogItem;
import com.ixlara.widget.IntPicker;

import java.util.List;

import unnamed.R;

public class OrderItems
{
    /**
     * Called from the dialog's OK button in edit mode with the picker quantity, the adapter's
     * selected modifiers and the note text.
     */
    public interface OrderItemEditedListener
    {
        void onItemEdited(OrderItem item, int quantity, List<ItemModifier> selectedModifiers, String note);
    }

    /**
     * Receives quantity 1 with null modifiers and note when the product has no modifier prices;
     * otherwise it receives the values chosen in the dialog.
     */
    public interface ProductAddedListener
    {
        void onProductAdded(Product product, Price price, int quantity, List<ItemModifier> modifiers, String note);
    }

    public interface PriceSelectedListener
    {
        void onPriceSelected(Product product, Price price);
    }



    /**
     * Row views filled by updateAddButton and updateProductPrice; countView may be null and is
     * checked, while root, priceView, discountView and addButton are used without checks.
     */
    public static final class ProductViewHolder
    {
        public View root;
        public TextView priceView;
        public TextView discountView;
        public TextView countView;
        public ImageView addButton;
    }




    /**
     * Products with an empty modifier price list skip the dialog. Otherwise a new item is built
     * for the dialog, which is opened with a null edit listener so its OK button reports through
     * productAddedListener.
     */
    public static void addProductToOrder(final FragmentActivity activity, final Order order, final Product product, final Price price, final ProductAddedListener productAddedListener)
    {
        boolean isModifierEmpty = product.getModifierPriceList().size() == 0;
        if (isModifierEmpty) {
            productAddedListener.onProductAdded(product, price, 1, null, null);
        }
        else {
            OrderItem item = OrderItemUtils.createItem(order, product, price);
            showOrderItemDialog(activity, item, null, product, price, productAddedListener);
        }
    }

    public static void updateAddButton(final FragmentActivity activity, final ProductViewHolder productHolder, final Product product, final ProductAddedListener productAddedListener)
    {
        // Works against the cart's current order; the price and count views are refreshed before
        // the add button is set up.
        final Order order = Cart.getInstance().orderManager.order;
        Float taxValue = OrderItems.getOrderTaxValue(order);
        updateProductPrice(productHolder, taxValue, product);

        List<Price> prices = PriceUtils.getPricesForProduct(product);
        // The first price from PriceUtils is the default; with none, the whole row is hidden and
        // the button is left untouched.
        Price price = (prices.size() > 0) ? prices.get(0) : null;
        if (price == null) {
            productHolder.root.setVisibility(View.INVISIBLE);
        }
        else {
            // The add button is shown only when there is a listener to report to and the cart
            // allows ordering this product; otherwise it is removed from layout with GONE.
            if (productAddedListener != null) {
                if (Cart.getInstance().canOrder((ICatalogItem) product)) {
                    productHolder.addButton.setVisibility(View.VISIBLE);
                    Context contextWrapper = new ContextThemeWrapper(activity, BusinessHelper.getThemeResId());
                    PickerStyler.applyStyle(productHolder.addButton, PickerStyler.createAddButtonStyle(contextWrapper));
                    // Tints the plus icon with the white colour at full alpha (255).
                    Drawable icon = DrawableHelper.loadTintedDrawable(
                            activity,
                            R.drawable.ic_action_plus_black,
                            activity.getResources().getColor(R.color.white_100),
                            255);
                    productHolder.addButton.setImageDrawable(icon);
                    productHolder.addButton.setOnClickListener(new ProductAddClickListener(activity, order, product, productAddedListener));
                }
                else {
                    productHolder.addButton.setVisibility(View.GONE);
                }
            }
            else {
                productHolder.addButton.setVisibility(View.GONE);
            }
        }
    }

    public static void updateProductPrice(ProductViewHolder productHolder, Float taxValue, final Product product)
    {
        // With several prices, the badge counts every cart entry for the product; with one price,
        // it counts only entries with that price. A count of 0 hides the badge.
        List<Price> prices = PriceUtils.getPricesForProduct(product);
        Price currentPrice = (prices.size() > 0) ? prices.get(0) : null;
        int itemsInCart = (prices.size() > 1) ? Cart.getInstance().countInCart(product) : Cart.getInstance().countInCart(product, currentPrice);
        if (productHolder.countView != null) {
            if (itemsInCart == 0) {
                productHolder.countView.setVisibility(View.GONE);
            } else {
                productHolder.countView.setVisibility(View.VISIBLE);
                productHolder.countView.setText(String.valueOf(itemsInCart));
            }
        }
        if (currentPrice == null) {
            productHolder.root.setVisibility(View.INVISIBLE);
        }
        else {
            productHolder.root.setVisibility(View.VISIBLE);
            // When prices are not to be shown, both price texts are hidden but the row stays
            // visible.
            if (UrlHelper.shouldShowPrices()) {
                updatePriceText(productHolder, taxValue, currentPrice);
            } else {
                productHolder.discountView.setVisibility(View.GONE);
                productHolder.priceView.setVisibility(View.GONE);
            }
        }
    }

    public static void updatePriceText(ProductViewHolder productHolder, Float taxValue, Price price)
    {
        productHolder.discountView.setVisibility(View.VISIBLE);
        productHolder.priceView.setVisibility(View.VISIBLE);
        // The main price is the amount for quantity 1 with the given tax (null tax passes through
        // to computeAmount).
        float amount = PriceUtils.computeAmount(price, (float) 1, taxValue);
        productHolder.priceView.setText(ValueFormatter.formatCurrency(amount));
        // A zero discount rate at quantity 1 hides the second text. Otherwise that text shows the
        // amount computed with a null quantity, struck through beside the main price.
        float discountRate = PriceUtils.computeDiscountRate(price, 1f);
        if (discountRate == 0) {
            productHolder.discountView.setVisibility(View.GONE);
        } else {
            productHolder.discountView.setVisibility(View.VISIBLE);
            amount = PriceUtils.computeAmount(price, null, taxValue);
            productHolder.discountView.setText(ValueFormatter.formatCurrency(amount));
            DialogHelper.strikeThrough(productHolder.discountView);
        }
    }

    /**
     * With no prices, nothing happens and the listener is never called. With one price, it is
     * reported at once without a dialog. With more, a single-choice list is shown.
     */
    public static void showPricePicker(Context context, Order order, final Product product, final PriceSelectedListener priceSelectedListener)
    {
        Context wrappedContext = DialogHelper.wrapContextWithTheme(context);
        final List<Price> prices = PriceUtils.getPricesForProduct(product);
        if (prices.size() == 0) {
            return;
        }
        if (prices.size() == 1) {
            priceSelectedListener.onPriceSelected(product, prices.get(0));
            return;
        } else {
            Float taxValue = getOrderTaxValue(order);
            CharSequence[] items = new CharSequence[prices.size()];
            int i = 0;
            for (Price presentationPrice : prices) {
                String price = ValueFormatter.formatCurrency(PriceUtils.computeAmount(presentationPrice, (float) 1, taxValue));
                // Each entry reads "name (price)", using the quantity-1 amount with the order's
                // tax; entries keep the order of prices, so the clicked index maps straight back
                // into that list.
                items[i++] = presentationPrice.name + " (" + price + ")";
            }
            AlertDialog.Builder priceChoiceBuilder = new AlertDialog.Builder(wrappedContext);
            priceChoiceBuilder.setTitle(product.name);
            // Index 0 is preselected, but only a click reports a price; the dialog has no buttons,
            // so closing it without a click reports nothing.
            priceChoiceBuilder.setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    Price selectedPrice = prices.get(which);
                    priceSelectedListener.onPriceSelected(product, selectedPrice);
                }
            });
            AlertDialog alert = priceChoiceBuilder.create();
            alert.show();
        }
    }



    /**
     * Dialog views bound once in onCreateDialog and shared with QuantityChangeListener and
     * ItemRefreshCallback.
     */
    static final class OrderItemViewHolder
    {
        public TextView nameView;
        public IntPicker picker;
        public TextView unitPriceView;
        public LinearLayout modifiersLayout;
        public ModifierAdapter modifiersAdapter;
        public View discountLayout;
        public TextView discountView;
        public View subtotalLayout;
        public TextView subtotalView;
        public View taxLayout;
        public TextView taxNameView;
        public TextView taxValueView;
        public View totalLayout;
        public TextView totalView;
        public FormEditText noteView;
    }


    /**
     * Serves both modes: edit mode when an OrderItemEditedListener is given, add mode when a
     * ProductAddedListener is given; product and price matter only for adding.
     */
    @SuppressLint("ValidFragment")
    public static final class AddItemDialogFragment extends ImmersiveDialogFragment
    {
        private OrderItem item;
        private OrderItemEditedListener listener;
        private Product product;
        private Price price;
        private ProductAddedListener productCallback;


        @SuppressLint("ValidFragment")
        public AddItemDialogFragment(OrderItem item, OrderItemEditedListener listener, Product product, Price price, ProductAddedListener productCallback)
        {
            this.item = item;
            this.listener = listener;
            this.product = product;
            this.price = price;
            this.productCallback = productCallback;
        }


        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            // The mode only changes the OK caption; which callback runs is decided in the OK
            // handler.
            boolean isAdding = (productCallback != null);

            Context context = DialogHelper.wrapContextWithTheme(getActivity());
            // Anonymous and guest users get the business theme, everyone else the app theme; the
            // picker and totals use the same rule.
            int theme = (AccessControl.hasRole(UserRoles.Role.ANONYMOUS) || AccessControl.hasRole(UserRoles.Role.GUEST))
                    ? BusinessHelper.getThemeResId() : DialogHelper.getAppTheme();
            Context contextWrapper = new ContextThemeWrapper(context, theme);
            LayoutInflater inflater = LayoutInflater.from(contextWrapper);
            View dialogLayout = inflater.inflate(R.layout.add_order_item_dialog, null);

            final OrderItemViewHolder holder = new OrderItemViewHolder();
            holder.nameView = (TextView)dialogLayout.findViewById(R.id.txt_price_name);
            holder.picker = (IntPicker)dialogLayout.findViewById(R.id.pckr_number);
            holder.unitPriceView = (TextView)dialogLayout.findViewById(R.id.txt_unit_price);
            holder.modifiersLayout = (LinearLayout)dialogLayout.findViewById(R.id.lyt_modifiers);
            holder.discountLayout = dialogLayout.findViewById(R.id.lyt_discount);
            holder.discountView = (TextView)dialogLayout.findViewById(R.id.txt_discount);
            holder.subtotalLayout = dialogLayout.findViewById(R.id.lyt_subtotal_amount);
            holder.subtotalView = (TextView)dialogLayout.findViewById(R.id.txt_subtotal_amount);
            holder.taxLayout = dialogLayout.findViewById(R.id.lyt_taxes);
            holder.taxNameView = (TextView)dialogLayout.findViewById(R.id.lbl_tax_name);
            holder.taxValueView = (TextView)dialogLayout.findViewById(R.id.txt_tax_value);
            holder.totalLayout = dialogLayout.findViewById(R.id.lyt_total_amount);
            holder.totalView = (TextView)dialogLayout.findViewById(R.id.txt_total_amount);
            holder.noteView = (FormEditText)dialogLayout.findViewById(R.id.txt_note);

            // The heading shows the name of the price stored on the item, not a looked-up Price.
            holder.nameView.setText(item.selectedPriceName);

            int pickerTheme = (AccessControl.hasRole(UserRoles.Role.ANONYMOUS) || AccessControl.hasRole(UserRoles.Role.GUEST))
                    ? BusinessHelper.getThemeResId() : DialogHelper.getAppTheme();
            Context pickerContext = new ContextThemeWrapper(holder.picker.getContext(), pickerTheme);
            // The same style settings are reused for the modifiers and total layouts below.
            PickerStyler.applyStyle(holder.picker, PickerStyler.createStyle(pickerContext, 35, 5));


            // Quantity cannot go below 1; the item's quantity is truncated to an int for the
            // picker.
            holder.picker.setMinValue(1);
            holder.picker.setValue((int)item.quantity);
            // When the item cannot be edited, the picker stays fixed at its starting value.
            holder.picker.setEnabled(OrderItemUtils.canEditItem(item));
            holder.picker.setOnValueChangedListener(new QuantityChangeListener(holder, item));

            // The adapter is created even with no modifiers, because updateItemViews and the OK
            // handler call getSelectedModifiers on it unconditionally.
            holder.modifiersAdapter = new ModifierAdapter(holder.modifiersLayout.getContext(), pickerTheme, item, false, false);
            if (item.getProduct().getModifierPriceList().size() == 0) {
                holder.modifiersLayout.setVisibility(View.GONE);
            }
            else {
                PickerStyler.applyStyle(holder.modifiersLayout, PickerStyler.createStyle(pickerContext, 35, 5));
                // The layout stays hidden unless at least one row is added, so an adapter with
                // zero rows shows nothing.
                holder.modifiersLayout.setVisibility(View.GONE);
                holder.modifiersLayout.removeAllViews();
                for (int i = 0; i < holder.modifiersAdapter.getCount(); i++) {
                    View child = holder.modifiersAdapter.getView(i, null, holder.modifiersLayout);
                    holder.modifiersLayout.addView(child);
                    holder.modifiersLayout.setVisibility(View.VISIBLE);
                }
                // The selection callback is attached only after the rows are built, and only when
                // modifiers exist.
                holder.modifiersAdapter.selectionListener = new ItemRefreshCallback(holder, item);
            }

            holder.noteView.setText(item.note);
            // The note must pass every validator in noteValidators; validity is checked only when
            // OK is pressed.
            holder.noteView.addValidator(new AndValidator(OrderItem.Validators.noteValidators));
            holder.noteView.setEnabled(OrderItemUtils.canEditNotes(item));

            PickerStyler.applyStyle(holder.totalLayout, PickerStyler.createStyle(pickerContext, 35, 5));

            // Fills the price, discount, tax and total views once before the dialog appears; the
            // listeners refresh them afterwards.
            updateItemViews(holder, item);

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(item.getProduct().name);
            builder.setView(dialogLayout);
            int okCaption = isAdding ? R.string.add : R.string.accept;
            builder.setPositiveButton(okCaption, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    AlertDialog innerDialog = (AlertDialog) dialog;

                    // An invalid note stops both callbacks; a valid one dismisses the dialog and
                    // reports the picker value, selected modifiers and note.
                    boolean valid = holder.noteView.testValidity();
                    if (valid) {
                        innerDialog.dismiss();

                        int quantity = holder.picker.getValue();
                        List<ItemModifier> modifiers = holder.modifiersAdapter.getSelectedModifiers();
                        String note = holder.noteView.getText().toString();
                        // The edit listener takes precedence; productCallback runs only when no
                        // edit listener was given.
                        if (listener != null) {
                            listener.onItemEdited(item, quantity, modifiers, note);
                        }
                        else if (productCallback != null) {
                            productCallback.onProductAdded(product, price, quantity, modifiers, note);
                        }
                    }
                }
            });
            // Cancel reports nothing to either callback.
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {}
            });


            return builder.create();
        }

    }



    private static void showOrderItemDialog(FragmentActivity activity, OrderItem item, OrderItemEditedListener listener, Product product, Price price, ProductAddedListener productCallback)
    {
        AddItemDialogFragment dialog = new AddItemDialogFragment(item, listener, product, price, productCallback);
        dialog.show(activity.getSupportFragmentManager(), null);
    }

    /**
     * No product, price or add callback is passed, so OK can only reach the edit listener.
     */
    public static void editOrderItem(FragmentActivity activity, OrderItem item, OrderItemEditedListener listener)
    {
        showOrderItemDialog(activity, item, listener, null, null, null);
    }

    static void updateItemViews(OrderItemViewHolder holder, OrderItem item)
    {
        // The unit-price label always shows the amount stored on the item, even when a matching
        // Price is found.
        holder.unitPriceView.setText(ValueFormatter.formatCurrency(item.selectedPriceAmount));
        Price price = PriceUtils.findPriceByName(item.getProduct(), item.selectedPriceName);
        float quantity = holder.picker.getValue();
        // If no Price matches the stored name, the discount rate is 0 and the stored amount serves
        // as the unit price.
        float discountRate = (price != null) ? PriceUtils.computeDiscountRate(price, quantity) : 0;
        // The discount row also appears when the price has discount tiers that give 0 at this
        // quantity, showing "0 %". A rate of 0.15 shows "15 %".
        if ((price != null && price.getPriceDiscounts().length != 0) || discountRate != 0) {
            holder.discountLayout.setVisibility(View.VISIBLE);
            holder.discountView.setText(ValueFormatter.getInstance().formatNumber(100 * discountRate) + " %");
        } else {
            holder.discountLayout.setVisibility(View.GONE);
        }
        List<ItemModifier> modifiers = holder.modifiersAdapter.getSelectedModifiers();
        Float taxValue = getOrderTaxValue(item.getOrder());
        float unitPrice = (price != null) ? PriceUtils.normalizeAmount(price.amount) : item.selectedPriceAmount;
        if (taxValue != null) {
            holder.subtotalLayout.setVisibility(View.VISIBLE);
            // The subtotal passes a null tax to computeTotal, while the total below passes the
            // order's tax, so the two differ by the tax.
            float subtotalAmount = OrderItemUtils.computeTotal(unitPrice, modifiers, quantity, discountRate, null);
            holder.subtotalView.setText(ValueFormatter.formatCurrency(subtotalAmount));
            holder.taxLayout.setVisibility(View.VISIBLE);
            // Both tax labels come from the order itself, not from the business defaults.
            holder.taxNameView.setText(item.getOrder().taxName + ":");
            holder.taxValueView.setText(OrderWrappers.wrapOrder(item.getOrder()).getTaxLabel());
        } else {
            holder.subtotalLayout.setVisibility(View.GONE);
            holder.taxLayout.setVisibility(View.GONE);
        }
        float totalAmount = OrderItemUtils.computeTotal(unitPrice, modifiers, quantity, discountRate, taxValue);
        holder.totalView.setText(ValueFormatter.formatCurrency(totalAmount));
    }

    public static Float getTaxValue()
    {
        // Returns the business default tax only when both APPLY_TAX and SHOW_TAX are enabled, and
        // null otherwise.
        return (BusinessManager.getCurrentBusinessParams().getBooleanParam(BusinessParamsDTO.ParamType.APPLY_TAX) && BusinessManager.getCurrentBusinessParams().getBooleanParam(BusinessParamsDTO.ParamType.SHOW_TAX))
                ? (Float)Float.valueOf(BusinessManager.getDefaultTax().value) : null;
    }

    private static Float getOrderTaxValue(Order order)
    {
        // TextUtils.isEmpty treats null and "" alike, so an order with no tax name gives null even
        // when SHOW_TAX is on. Example: tax name "VAT" and SHOW_TAX on gives the order's taxValue.
        boolean validTaxName = !TextUtils.isEmpty(order.taxName);
        boolean showTax = BusinessManager.getCurrentBusinessParams().getBooleanParam(BusinessParamsDTO.ParamType.SHOW_TAX);
        return (validTaxName && showTax) ? Float.valueOf(order.taxValue) : null;
    }
}
