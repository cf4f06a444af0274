/*
 * Shows a list of orders. The adapter keeps the full list and a filtered, sorted copy made by
 * OrderManager.filterOrders. getCount and getItem read that copy under the adapter's lock, and the
 * Filter rebuilds it on a worker thread, then publishResults swaps it in and notifies the list.
 * Rows are built by the static createView, which sets the click listeners once, and filled by
 * bindView, which tags the clickable children with the holder so each listener finds the row's
 * current order. The listeners cast the context to FragmentActivity, and the extended status
 * callback also casts it to FolderListener, so the adapter needs such an activity.
 */
package unnamed;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixlara.ecat.activity.OrderActivity;
import com.ixlara.ecat.core.data.domainentities.Order;
import com.ixlara.ecat.core.data.domainentities.dtos.BusinessParamsDTO;
import com.ixlara.ecat.core.data.domainentities.dtos.SettingsDTO;
import com.ixlara.ecat.core.data.domainentities.interfaces.ISynchronizable;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Callable;

public final class OrderAdapter extends BaseAdapter implements Filterable {

    private final LayoutInflater inflater;

    private OrderAdapterFilter filter;
    /**
     * Kept so getView can pass it to createView, whose listeners cast it to an activity when
     * clicked.
     */
    private Context context;

    /**
     * Unfiltered source list, held by reference as passed in; a null argument becomes an empty
     * list, so filtering never sees null.
     */
    private List<Order> orders;
    /**
     * What the rows actually show; publishResults replaces it as a whole rather than editing it in
     * place.
     */
    private List<Order> filteredOrders;

    /**
     * Public and read only when filtering runs, so changing this or the comparator has no visible
     * effect until applyFilter is called again.
     */
    public SettingsDTO.OrderListFilter listFilter;
    public Comparator<Order> comparator;

    /**
     * Creates an adapter for order list.
     *
     * @param context a context used to obtain a layout inflater object.
     */
    public OrderAdapter(final Context context,
                        final List<Order> orders,
                        final SettingsDTO.OrderListFilter listFilter,
                        final Comparator<Order> comparator) {
        this.inflater = LayoutInflater.from(context);
        this.context = context;
        this.orders = orders == null ? new ArrayList<Order>() : orders;
        this.listFilter = listFilter;
        this.comparator = comparator;
        // Filters once with a null constraint so the list has rows before any search is typed.
        this.filteredOrders = OrderManager.filterOrders(this.orders, null, listFilter, comparator);
    }

    /**
     * Returns the item position as its id.
     */
    @Override public final long getItemId(final int position) {
        // Ids are positions in the filtered list, so the same order can get a different id after
        // each filtering pass.
        return position;
    }

    /**
     * Returns the total number of elements in this adapter
     * (after applying filtering).
     */
    @Override public final int getCount() {
        // Locked because publishResults swaps the list reference while holding the same monitor.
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
    @Override public final View getView(final int position, View view, final ViewGroup container) {

        final Order order = (Order) getItem(position);

        // Only views made here are recycled; bindView casts the tag to OrderAdapterViewHolder, so
        // a foreign view would fail there.
        if (view == null) {
            // Inflate the view and instantiate the wrapper object:
            view = createView(this.context, this.inflater);
        }

        bindView(view, order);
        return view;
    }

    /**
     * Inflates with no parent and wires every listener once per row view. The listeners never
     * capture an order: they read holder.entity through the clicked view's tag, so a recycled row
     * always acts on the order it shows now.
     */
    public static View createView(final Context context, final LayoutInflater inflater) {

        final OrderAdapterViewHolder viewHolder = new OrderAdapterViewHolder();

        View view = inflater.inflate(R.layout.order_view, null);

        viewHolder.iconView = (ImageView) view.findViewById(R.id.icon);
        viewHolder.orderLocation = (TextView) view.findViewById(R.id.txt_order_location);
        viewHolder.owner = (TextView) view.findViewById(R.id.txt_owner);
        viewHolder.statusView = (TextView) view.findViewById(R.id.txt_status);
        viewHolder.extendedStatus = (TextView) view.findViewById(R.id.txt_extended_status);
        viewHolder.note = (TextView) view.findViewById(R.id.txt_note);
        viewHolder.localizer = (TextView) view.findViewById(R.id.txt_localizer);
        viewHolder.updatedText = (TextView) view.findViewById(R.id.updated_text);
        viewHolder.sendStatus = view.findViewById(R.id.img_send_status);
        viewHolder.totalAmount = (TextView) view.findViewById(R.id.total_amount_text);
        viewHolder.infoButton = view.findViewById(R.id.btn_info);
        viewHolder.rightView = (ImageView) view.findViewById(R.id.btn_details);
        viewHolder.accessoryView = (ImageView) view.findViewById(R.id.btn_edit);
        viewHolder.leftView = (ImageView) view.findViewById(R.id.btn_visible_for_guest_and_anonymous_roles);
        viewHolder.itemsButton = view.findViewById(R.id.btn_order_items);
        viewHolder.printButton = view.findViewById(R.id.btn_order_print);

        // The order icon is the same for every row, so it is set here once instead of on each
        // bind.
        final Drawable iconDrawable = DrawableHelper.getTintedDrawable(context,
                ItemTypes.ItemType.ORDER.getIcon(false), false);

        ImageViewHelper.setIconDrawable(viewHolder.iconView, iconDrawable);
        // The info button opens a details dialog for the row's order, using the default theme from
        // Navigator.
        viewHolder.infoButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                final OrderAdapterViewHolder holder = (OrderAdapterViewHolder) v.getTag();
                final Order order = (Order) holder.entity;
                OrderDetailsDialog.show((FragmentActivity) context,
                        Navigator.getDefaultTheme(), order);
            }
        });
        // Opens OrderActivity for the row's order, with an intent built from that order.
        viewHolder.itemsButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                final OrderAdapterViewHolder holder = (OrderAdapterViewHolder) v.getTag();
                final Order order = (Order) holder.entity;
                final FragmentActivity activity = (FragmentActivity) context;
                activity.startActivity(OrderActivity.createIntent(activity, order));
            }
        });
        viewHolder.printButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                final OrderAdapterViewHolder holder = (OrderAdapterViewHolder) v.getTag();
                final Order order = (Order) holder.entity;
                OrderDialogs.printOrder((FragmentActivity) context, order);
            }
        });
        // The status label is clickable even though bindView shows the table name in it; the click
        // opens the status chooser.
        viewHolder.statusView.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                final OrderAdapterViewHolder holder = (OrderAdapterViewHolder) v.getTag();
                final Order order = (Order) holder.entity;
                OrderDialogs.chooseStatus((FragmentActivity) context, order);
            }
        });
        viewHolder.extendedStatus.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                final OrderAdapterViewHolder holder = (OrderAdapterViewHolder) v.getTag();
                final Order order = (Order) holder.entity;
                // After a new extended status is picked, the callback asks the hosting activity to
                // refresh; a context that is not a FolderListener throws ClassCastException here.
                OrderDialogs.chooseExtendedStatus((FragmentActivity) context, order, new Callable() {
                        @Override public Object call() throws Exception {
                            ((FolderListener) (FragmentActivity) context).refresh(true);
                            return null;
                        }
                });
            }
        });

        // Must be set before bindView, which reads the holder back from this tag.
        view.setTag(viewHolder);
        return view;
    }

    /**
     * Precondition: the view came from createView. Fills the view with one order and updates the
     * holder so the shared listeners act on it.
     */
    public static void bindView(final View view, final Order order) {

        final OrderAdapterViewHolder holder = (OrderAdapterViewHolder) view.getTag();

        // The entity is updated first, so a click that arrives after this bind finds the new order
        // through the tags set below.
        holder.entity = order;
        holder.infoButton.setTag(holder);
        holder.itemsButton.setTag(holder);
        holder.printButton.setTag(holder);
        holder.statusView.setTag(holder);
        holder.extendedStatus.setTag(holder);

        holder.orderLocation.setText(OrderManager.getItemsSummary(order));

        holder.owner.setText(OrderManager.getCustomerLabel(order));
        // The table name goes into the status field; the real status label is not shown in this
        // layout.
        holder.statusView.setText(OrderManager.getTableName(order));
        holder.extendedStatus.setText(OrderManager.getExtendedStatusOf(order).getDisplayName());

        holder.localizer.setText(OrderWrapperFactory.create(order).getShortId());

        // set total amount.
        final float total = BusinessManager.getCurrentBusinessParams().getBooleanParam(BusinessParamsDTO.ParamType.SHOW_TAX) ?
                OrderManager.getTotalWithTax(order) : order.amount;

        // The total depends on the SHOW_TAX business param: when it is true, the amount with tax
        // from OrderManager is shown, otherwise the raw order.amount; either way ValueFormatter
        // formats it as currency.
        holder.totalAmount.setText(ValueFormatter.formatCurrency(total));
        holder.note.setText(OrderManager.getNoteLabel(order));
        holder.updatedText.setText(OrderManager.getDisplayName(order));

        // update sending status icon
        final boolean synchronizedWithServer = EntityRepository.isSynced(order);

        // The done or waiting icon comes from a theme attribute, picked by whether
        // EntityRepository reports the order as synced.
        holder.sendStatus.setBackgroundDrawable(ThemeUtils.getThemeDrawable(
                view.getContext(),
                synchronizedWithServer ? R.attr.mdIcActionDone : R.attr.mdIcActionWaiting, true));
    }

    /**
     * Returns a filter to search through this adapter.
     */
    @Override public final Filter getFilter() {
        // Made lazily and then reused, so every applyFilter call goes through one Filter instance.
        if (this.filter == null) {
            this.filter = new OrderAdapterFilter();
        }
        return this.filter;
    }

    /**
     * Returns at once; the new rows appear later, when publishResults runs.
     */
    public final void applyFilter(CharSequence constraint) {
        getFilter().filter(constraint);
    }

    private final class OrderAdapterFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {

            // Runs on the Filter's worker thread and holds the adapter lock, so getCount and
            // getItem wait until filtering is done.
            synchronized (OrderAdapter.this) {

                final List<Order> orders = OrderManager.filterOrders(
                        OrderAdapter.this.orders, constraint,
                        listFilter, comparator);

                final FilterResults results = new FilterResults();
                results.values = orders;
                results.count = orders.size();

                return results;
            }
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {

            synchronized (OrderAdapter.this) {
                // The new list is swapped in on the UI thread and the list is notified right away,
                // so it asks for the count again and does not index into a stale size.
                OrderAdapter.this.filteredOrders = (List<Order>) results.values;
                OrderAdapter.this.notifyDataSetChanged();
            }
        }
    }

    /**
     * Adds the views specific to this layout to the base row holder, which supplies entity,
     * iconView and statusView.
     */
    public static final class OrderAdapterViewHolder extends ViewHolders.SortableRowHolder {
        public TextView orderLocation;
        public TextView owner;
        public TextView localizer;
        public TextView note;
        public TextView totalAmount;
        public TextView updatedText;
        public View sendStatus;
        public TextView extendedStatus;
        public View infoButton;
        public View itemsButton;
        public View printButton;
    }
}
