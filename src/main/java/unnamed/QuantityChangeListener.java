/*
 * Recomputes the dialog's discount, subtotal, tax and total through OrderItems.updateItemViews on
 * every quantity change; updateItemViews reads the quantity from the picker, not from value.
 */
package unnamed;

import android.view.View;

import com.ixlara.ecat.core.data.domainentities.OrderItem;
import com.ixlara.widget.IntPicker;

final class QuantityChangeListener implements IntPicker.ValueChangedListener
{
    final OrderItems.OrderItemViewHolder holder;
    final OrderItem item;


    QuantityChangeListener(OrderItems.OrderItemViewHolder holder, OrderItem item)
    {
        this.holder = holder;
        this.item = item;
    }


    public void onValueChanged(View view, Integer value)
    {
        OrderItems.updateItemViews(holder, item);
    }
}
