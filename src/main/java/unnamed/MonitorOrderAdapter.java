package unnamed;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixlara.ecat.core.data.domainentities.Order;
import com.ixlara.ecat.core.data.domainentities.dtos.SettingsDTO;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Order adapter for the monitor layout. Each row shows the client, the device and a status color
 * on both the icon and the extended-status badge.
 */
public final class MonitorOrderAdapter extends BaseAdapter implements Filterable {

    private final LayoutInflater inflater;

    private MonitorOrderFilter filter;

    private List<Order> orders;
    private List<Order> filteredOrders;

    public SettingsDTO.OrderListFilter listFilter;
    public Comparator<Order> comparator;

    /**
     * Creates an adapter for order list.
     *
     * @param context a context used to obtain a layout inflater object.
     */
    public MonitorOrderAdapter(final Context context,
                               final List<Order> orders,
                               final SettingsDTO.OrderListFilter listFilter,
                               final Comparator<Order> comparator) {
        this.inflater = LayoutInflater.from(context);
        // A null list becomes an empty one, so filtering and getCount never see null.
        this.orders = orders == null ? new ArrayList<Order>() : orders;
        this.listFilter = listFilter;
        this.comparator = comparator;
        // The initial visible list uses a null constraint, so rows appear before any filter call.
        this.filteredOrders = OrderManager.filterOrders(this.orders, null, listFilter, comparator);
    }

    /**
     * Returns the item position as its id.
     */
    @Override public final long getItemId(final int position) {
        // Ids are positions in the filtered list, so the same order can get a different id after
        // filtering.
        return position;
    }

    /**
     * Returns the total number of elements in this adapter
     * (after applying filtering).
     */
    @Override public final int getCount() {
        // Uses the same lock as publishResults, which replaces filteredOrders.
        synchronized (this) {
            return filteredOrders.size();
        }
    }

    /**
     * Returns an object at the {@code index} within the filtered list.
     *
     * @param index item index (after filtering).
     */
    @Override public final Object getItem(final int index) {
        synchronized (this) {
            return filteredOrders.get(index);
        }
    }

    /**
     * Returns a row view, that contains a representation of an item
     * at the {@code position} in the list of items.
     *
     * @param position  a position of an item in the list of items, returned by getItem().
     * @param view      a view corresponding to the data at the specified position.
     * @param container the parent that this view will eventually be attached to.
     * @return a view corresponding to the data at the specified position.
     * @see #getCount()
     */
    @Override public final View getView(final int position, final View view, final ViewGroup container) {

        final Order order = (Order) getItem(position);
        final View rowView;
        final MonitorOrderViewHolder holder;

        // A holder is created only with a freshly inflated row; recycled rows reuse the one stored
        // in their tag.
        if (view == null) {

            holder = new MonitorOrderViewHolder();

            // Inflate the view and instantiate the wrapper object:
            rowView = this.inflater.inflate(R.layout.order_view_monitor, null);

            holder.iconView = (ImageView) rowView.findViewById(R.id.icon);
            holder.localizer = (TextView) rowView.findViewById(R.id.txt_localizer);
            holder.owner = (TextView) rowView.findViewById(R.id.txt_owner);
            holder.orderLocation = (TextView) rowView.findViewById(R.id.txt_order_location);
            holder.statusView = (TextView) rowView.findViewById(R.id.txt_status);
            holder.extendedStatus = (TextView) rowView.findViewById(R.id.txt_extended_status);
            rowView.setTag(holder);

        } else {
            rowView = view;
            holder = (MonitorOrderViewHolder) rowView.getTag();
        }

        // Every field below is rewritten on each call, so a recycled row shows nothing of its
        // previous order.
        holder.entity = order;
        // Re-tagged on every bind so these views point at the holder that now carries this order.
        holder.statusView.setTag(holder);
        holder.extendedStatus.setTag(holder);

        final OrderViewModel model = OrderWrappers.wrapOrder(order);

        holder.localizer.setText(model.getShortId());
        holder.owner.setText(model.getClientName());
        // The location line shows the device name taken from the order's view model.
        holder.orderLocation.setText(model.getDeviceName());
        holder.statusView.setText(model.getStatusLabel());
        holder.extendedStatus.setText(OrderManager.getExtendedStatusOf(order).getDisplayName());

        final Resources resources = rowView.getContext().getResources();

        final Order.OrderExtendedStatus extendedStatus =
                Order.OrderExtendedStatus.fromCodeValue(order.extendedStatus);

        // One color from the extended status drives both the icon tint and the badge.
        final int color = OrderWrappers.wrapStatus(extendedStatus).getStatusColor();

        // The circular icon is tinted by multiply with the status color at full alpha, 255.
        final Drawable drawable = DrawableHelper.tintDrawableMultiply(
                resources.getDrawable(R.drawable.ic_circular_button),
                color, Integer.valueOf(255));

        holder.iconView.setImageDrawable(drawable);

        final Context context = rowView.getContext();
        final int radius = context.getResources().getDimensionPixelSize(R.dimen.radius_medium);

        final GradientDrawable extendedStatusDrawable = new GradientDrawable();
        extendedStatusDrawable.setCornerRadius(radius);
        // The badge has a rounded fill of the status color at 20 percent alpha, outlined in the
        // full color.
        extendedStatusDrawable.setColor(DrawableHelper.colorWithAlphaPercent(color, 20.0f));

        // The int cast truncates a fractional pixel width, for example 4.5 becomes 4.
        final int strokeWidth = (int) DisplayUtils.dpToPx(rowView.getContext(), 3.0f);
        extendedStatusDrawable.setStroke(strokeWidth, color);
        DisplayUtils.applyBackground(holder.extendedStatus, extendedStatusDrawable);

        return rowView;
    }

    /**
     * Returns a filter to search through this adapter.
     */
    @Override public final Filter getFilter() {
        if (this.filter == null) {
            this.filter = new MonitorOrderFilter();
        }
        return this.filter;
    }

    public final void applyFilter(final CharSequence constraint) {
        getFilter().filter(constraint);
    }

    private final class MonitorOrderFilter extends Filter {

        @Override
        protected FilterResults performFiltering(final CharSequence constraint) {

            // Runs on Filter's worker thread under the adapter lock. listFilter and comparator are
            // read now, so changes to them apply on the next filter call.
            synchronized (MonitorOrderAdapter.this) {

                // the results
                final List<Order> filteredList = OrderManager.filterOrders(
                        orders, constraint, listFilter, comparator);

                final FilterResults results = new FilterResults();
                results.values = filteredList;
                results.count = filteredList.size();

                return results;
            }
        }

        @Override
        protected void publishResults(final CharSequence constraint, final FilterResults results) {

            synchronized (MonitorOrderAdapter.this) {

                // The swap and the notification share one lock with getCount and getItem.
                filteredOrders = (List<Order>) results.values;

                // Perform UI related updates:
                notifyDataSetChanged();
            }
        }
    }

    public static final class MonitorOrderViewHolder extends ViewHolders.SortableRowHolder {
        public TextView localizer;
        public TextView owner;
        public TextView orderLocation;
        public TextView extendedStatus;
    }
}
