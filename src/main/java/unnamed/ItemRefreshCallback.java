/*
 * Forwards modifier selection changes to OrderItems.updateItemViews, so the dialog totals are
 * recomputed for the same holder and item.
 */
package unnamed;

import com.ixlara.ecat.core.data.domainentities.OrderItem;

final class ItemRefreshCallback implements SelectionListener
{
    final OrderItems.OrderItemViewHolder holder;
    final OrderItem item;


    ItemRefreshCallback(OrderItems.OrderItemViewHolder holder, OrderItem item)
    {
        this.holder = holder;
        this.item = item;
    }


    public void onSelectionChanged()
    {
        OrderItems.updateItemViews(holder, item);
    }
}
