package unnamed;

import android.content.Context;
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
import com.ixlara.ecat.core.data.domainentities.dtos.BusinessParamsDTO;
import com.ixlara.ecat.core.data.domainentities.dtos.SettingsDTO;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Order adapter for the guest layout. It builds and binds rows in getView and filters the same way
 * as the other order adapters.
 */
public final class GuestOrderAdapter extends BaseAdapter implements Filterable {

    private final LayoutInflater inflater;

    private GuestOrderFilter filter;

    private List<Order> orders;
    private List<Order> filteredOrders;

    public SettingsDTO.OrderListFilter listFilter;
    public Comparator<Order> comparator;

    /**
     * Creates an adapter for order list.
     *
     * @param context a context used to obtain a layout inflater object.
     */
    public GuestOrderAdapter(final Context context,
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
        // Ids are positions in the filtered list, so they change whenever filtering reorders or
        // drops orders.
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
        View rowView;
        GuestOrderViewHolder holder;

        // A holder is created only with a freshly inflated row; recycled rows reuse the one stored
        // in their tag.
        if (view == null) {

            holder = new GuestOrderViewHolder();

            // Inflate the view and instantiate the wrapper object:
            rowView = this.inflater.inflate(R.layout.order_view_guest, null);

            holder.iconView = (ImageView) rowView.findViewById(R.id.icon);
            holder.localizer = (TextView) rowView.findViewById(R.id.txt_localizer);
            holder.owner = (TextView) rowView.findViewById(R.id.txt_owner);
            holder.note = (TextView) rowView.findViewById(R.id.txt_note);
            holder.updatedText = (TextView) rowView.findViewById(R.id.updated_text);
            holder.sendStatus = rowView.findViewById(R.id.img_send_status);
            holder.totalAmount = (TextView) rowView.findViewById(R.id.txt_total_amount);
            holder.statusView = (TextView) rowView.findViewById(R.id.txt_status);
            holder.extendedStatus = (TextView) rowView.findViewById(R.id.txt_extended_status);
            rowView.setTag(holder);

        } else {
            rowView = view;
            holder = (GuestOrderViewHolder) rowView.getTag();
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

        holder.note.setText(model.getNote());

        holder.statusView.setText(model.getStatusLabel());
        // Status text is filled in but the view is hidden; the extended-status badge is what this
        // layout shows.
        holder.statusView.setVisibility(View.GONE);
        holder.extendedStatus.setText(OrderManager.getExtendedStatusOf(order).getDisplayName());

        // set total amount.
        final float total = BusinessManager.getCurrentBusinessParams().getBooleanParam(BusinessParamsDTO.ParamType.SHOW_TAX) ?
                OrderManager.getTotalWithTax(order) : order.amount;

        holder.totalAmount.setText(ValueFormatter.formatCurrency(total));

        // update sending status icon
        holder.sendStatus.setBackgroundDrawable(ThemeUtils.getThemeDrawable(
                rowView.getContext(), OrderWrappers.wrapOrder(order).isSynchronized() ?
                        R.attr.mdIcActionDone : R.attr.mdIcActionWaiting, true));

        // update updated date and icon
        holder.updatedText.setText(OrderWrappers.wrapOrder(order).getTimeText());

        // The badge color comes from the order's extended status code.
        final Order.OrderExtendedStatus extendedStatus = Order.OrderExtendedStatus.fromCodeValue(order.extendedStatus);
        final int color = OrderWrappers.wrapStatus(extendedStatus).getStatusColor();

        // The row icon is hidden; the colored extended-status badge takes its place.
        holder.iconView.setVisibility(View.GONE);

        final Context context = rowView.getContext();
        final int radius = context.getResources().getDimensionPixelSize(R.dimen.radius_medium);

        final GradientDrawable drawable = new GradientDrawable();
        drawable.setCornerRadius(radius);
        // The badge has a rounded fill of the status color at 20 percent alpha, outlined in the
        // full color.
        drawable.setColor(DrawableHelper.colorWithAlphaPercent(color, 20.0f));

        // The int cast truncates a fractional pixel width, for example 4.5 becomes 4.
        final int strokeWidth = (int) DisplayUtils.dpToPx(rowView.getContext(), 3.0f);
        drawable.setStroke(strokeWidth, color);
        DisplayUtils.applyBackground(holder.extendedStatus, drawable);

        return rowView;
    }

    /**
     * Returns a filter to search through this adapter.
     */
    @Override public final Filter getFilter() {
        if (this.filter == null) {
            this.filter = new GuestOrderFilter();
        }
        return this.filter;
    }

    public final void applyFilter(final CharSequence constraint) {
        getFilter().filter(constraint);
    }

    private final class GuestOrderFilter extends Filter {

        @Override
        protected FilterResults performFiltering(final CharSequence constraint) {

            // Runs on Filter's worker thread under the adapter lock. listFilter and comparator are
            // read now, so changes to them apply on the next filter call.
            synchronized (GuestOrderAdapter.this) {

                // the results
                final List<Order> filteredList = OrderManager.filterOrders(GuestOrderAdapter.this.orders,
                        constraint, listFilter, comparator);

                final FilterResults results = new FilterResults();
                results.values = filteredList;
                results.count = filteredList.size();

                return results;
            }
        }

        @Override
        protected void publishResults(final CharSequence constraint, final FilterResults results) {

            synchronized (GuestOrderAdapter.this) {

                // The swap and the notification share one lock with getCount and getItem.
                filteredOrders = (List<Order>) results.values;

                // Perform UI related updates:
                notifyDataSetChanged();
            }
        }
    }

    public static final class GuestOrderViewHolder extends ViewHolders.SortableRowHolder {
        public TextView localizer;
        public TextView owner;
        public TextView note;
        public TextView totalAmount;
        public TextView updatedText;
        public View sendStatus;
        public TextView extendedStatus;
    }
}
