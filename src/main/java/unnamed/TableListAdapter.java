/*
 * Shows a list of Table entries in one of three row styles and filters them by name or by location
 * status. getView builds a holder and view for a custom radio-button layout when layoutResId is
 * given, otherwise a summary row for a ListView parent or an icon tile for a GridView parent.
 * bindView then fills it with the table's name, status icon and, for summary rows, the last of its
 * open orders. tables holds the full input and filteredTables what is displayed; filterTables
 * derives one from the other in the constructor and in ResultsFilter, which locks on the adapter
 * like getCount and getItem.
 */
package unnamed;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.ixlara.ecat.activity.OrderListActivity;
import com.ixlara.ecat.core.data.domainentities.EntityImage;
import com.ixlara.ecat.core.data.domainentities.Order;
import com.ixlara.ecat.core.data.domainentities.Table;
import com.ixlara.ecat.core.data.domainentities.dtos.SettingsDTO;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import unnamed.FormViewHolders.HeaderHolder;
import unnamed.FormViewHolders.RowHolder;
import unnamed.FormViewHolders.TitleHolder;
import unnamed.ViewHolders.SortableRowHolder;

public final class TableListAdapter extends BaseAdapter implements Filterable
{
    private LayoutInflater inflater;
    /**
     * Created lazily by getFilter and reused for every later call.
     */
    private ResultsFilter filter;
    /**
     * Full list from the caller; filterTables reads it and builds new lists rather than changing
     * it.
     */
    private List<Table> tables;
    /**
     * What the adapter shows; getCount, getItem and getView read only this list. When no filter
     * text is given it is the very same list object as tables.
     */
    private List<Table> filteredTables;
    /**
     * Starts null and no code in this class assigns it, so publishResults keeps the order
     * filterTables produced.
     */
    private Comparator<Table> comparator;
    private Context context;
    /**
     * When non-null, rows use this layout with a radio button; when null the row layout depends on
     * whether the parent is a ListView or a GridView.
     */
    private Integer layoutResId;

    public TableListAdapter(Context context, List<Table> it, CharSequence filterValue)
    {
        this(context, it, filterValue, null, null);
    }

    public TableListAdapter(Context context, List<Table> it, CharSequence filterValue, Integer layoutResId, Table current)
    {
        inflater = LayoutInflater.from(context);
        this.context = context;
        this.tables = it;

        // Applies the initial filter at once so the first getCount already reflects it.
        this.filteredTables = filterTables(this.tables, filterValue);
        this.comparator = null;

        this.layoutResId = layoutResId;

        // Runs over the full tables list rather than the filtered one, with current as the table
        // to match.
        EntityUtils.selectMatchingKey(this.tables, current);
    }

    private final void bindView(final ViewGroup parent, SortableRowHolder rowHolder, Table table) {
        TitleHolder titleHolder = null;
        // Clears any animation left on a recycled icon, such as the blink started below for a
        // TAKEN_WAITING table; without this a reused row could keep blinking for a table in
        // another state.
        rowHolder.iconView.clearAnimation();

        // Each branch fills the holder built by the matching branch of getView, so the checks must
        // stay in the same order in both methods.
        if (layoutResId != null) {
            rowHolder.nameView.setText(table.name);
            if (TextUtils.isEmpty(table.description)) {
                rowHolder.descriptionView.setVisibility(View.GONE);
            }
            else {
                rowHolder.descriptionView.setVisibility(View.VISIBLE);
                rowHolder.descriptionView.setText(table.description);
            }
            rowHolder.radioButton.setChecked(table.isSelected);
            // Tagging the button with its holder lets a click handler find the row's table through
            // holder.entity.
            rowHolder.radioButton.setTag(rowHolder);

            Table.OrderLocationStatus locationStatus = getLocationStatus(table);
            rowHolder.iconView.setImageDrawable(getStatusDrawable(context, locationStatus));
        }
        else if (parent instanceof ListView) {
            RowHolder orderListHolder = (RowHolder)rowHolder;

            titleHolder = orderListHolder.titleHolder;
            // The order-list button finds its holder, and through it the table, from this tag when
            // clicked.
            orderListHolder.divider.setTag(orderListHolder);
            rowHolder.nameView.setText(table.name);
            rowHolder.descriptionView.setText(table.description);
            titleHolder.text.setText("");
            titleHolder.text.setVisibility(View.GONE);
            orderListHolder.statusView.setText(getLocationStatus(table).getDisplayName());

            List<Order> orderList = OrderManager.findOpenOrdersByTable(table);
            // Takes the last element of the table's open orders; with none, the whole last-order
            // section is hidden so stale values from a recycled row are not shown.
            Order order = orderList.size() == 0 ? null : orderList.get(orderList.size() - 1);
            if (order == null) {
                orderListHolder.view.setVisibility(View.GONE);
            }
            else {
                orderListHolder.view.setVisibility(View.VISIBLE);
                orderListHolder.text1.setText(OrderManager.getFormattedDateTime(order));
                orderListHolder.text2.setText(OrderManager.getDisplayTitle(order));
                orderListHolder.text3
                        .setText(ValueFormatter.formatCurrency(OrderManager.getTotalAmount(order)));
            }
        }
        else if (parent instanceof GridView) {
            HeaderHolder headerHolder = (HeaderHolder)rowHolder;

            titleHolder = headerHolder.titleHolder;
            titleHolder.text.setText(table.name);
            titleHolder.text.setVisibility(View.VISIBLE);

            headerHolder.text.setText(getLocationStatus(table).getDisplayName());
        }

        // titleHolder is only set in the ListView and GridView branches, so the custom layout
        // keeps the plain status drawable set above.
        if (titleHolder != null) {
            Table.OrderLocationStatus locationStatus = getLocationStatus(table);
            Drawable drawable = getStatusDrawable(context, locationStatus);
            // The status drawable is handed to ImageViewHelper together with the table's small
            // rounded image.
            ImageViewHelper.setEntityImage(rowHolder.iconView, table, table.getImage(), EntityImage.ClientImageType.SMALL_ROUNDED, drawable);
            if (locationStatus == Table.OrderLocationStatus.TAKEN_WAITING) {
                Navigator.blinkView(rowHolder.iconView);
            }
        }
    }

    /**
     * A null table or id -1 reports UNDEFINED. Every other status code maps to its own status, or
     * to AVAILABLE when the code is not recognised.
     */
    private static Table.OrderLocationStatus getLocationStatus(Table table) {
        if (table == null || table.id == -1) {
            return Table.OrderLocationStatus.UNDEFINED;
        }
        Table.OrderLocationStatus status = Table.OrderLocationStatus.fromCode(table.status);
        return status == null ? Table.OrderLocationStatus.AVAILABLE : status;
    }

    /**
     * Each case mutates its drawable so the tint applied here is not shared with other uses of the
     * same icon. TAKEN_WAITING and TAKEN_SERVED share the yellow tint, and AVAILABLE uses a fixed
     * ARGB colour literal. status must not be null, since switching on a null enum throws
     * NullPointerException.
     */
    public static Drawable getStatusDrawable(Context context, Table.OrderLocationStatus status) {
        Drawable result = null;
        switch (status) {
            case UNDEFINED:
                result = DrawableHelper.getIconDrawable(context, ItemTypes.ItemType.LOCATION_EMPTY.getIcon(false), false).mutate();
                break;
            case AVAILABLE:
                result = DrawableHelper.getTintedIcon(context, ItemTypes.ItemType.LOCATION.getIcon(false), Color.parseColor("#ff339900"), 255).mutate();
                break;
            case TAKEN_WAITING:
            case TAKEN_SERVED:
                result = DrawableHelper.getTintedIcon(context, ItemTypes.ItemType.LOCATION.getIcon(false), context.getResources().getColor(R.color.yellow), 255).mutate();
                break;
            case UNAVAILABLE:
                result = DrawableHelper.getTintedIcon(context, ItemTypes.ItemType.LOCATION.getIcon(false), context.getResources().getColor(R.color.red), 255).mutate();
                break;
        }
        return result;
    }

    @Override
    public Filter getFilter()
    {
        if (this.filter == null) {
            this.filter = new ResultsFilter();
        }
        return this.filter;
    }

    final class ResultsFilter extends Filter
    {
        /**
         * Android's Filter runs this off the UI thread; locking the adapter keeps the read of
         * tables from overlapping getCount, getItem or publishResults.
         */
        @Override
        protected FilterResults performFiltering(CharSequence searchText)
        {
            synchronized (TableListAdapter.this)
            {
                FilterResults filterResults = new FilterResults();
                List<Table> filtered = filterTables(tables, searchText);
                filterResults.values = filtered;
                filterResults.count = filtered.size();
                return filterResults;
            }
        }

        /**
         * Runs on the UI thread and swaps in the new list under the same lock before telling the
         * views to refresh.
         */
        @Override
        @SuppressWarnings("unchecked")
        protected void publishResults(CharSequence constraint, FilterResults results)
        {
            synchronized (TableListAdapter.this)
            {
                filteredTables = (List<Table>) results.values;

                // Must re-sort the filtered array every time a new input
                // is added.
                if (comparator != null)
                {
                    Collections.sort(filteredTables, comparator);
                }
                TableListAdapter.this.notifyDataSetChanged();
            }
        }
    }

    /**
     * A null or empty input yields a new empty list, and empty filter text returns the input list
     * itself. Other text is first passed to SerializationUtils.deserialize. If that gives an
     * OrderLocationListFilter, tables are kept by location status; otherwise the text is used as a
     * case-insensitive name search.
     */
    private static List<Table> filterTables(List<Table> inputTables, CharSequence filterValue) {
        List<Table> result = inputTables;
        if (inputTables != null && inputTables.size() > 0) {
            if (!TextUtils.isEmpty(filterValue)) {
                result = new ArrayList<Table>();
                SettingsDTO.OrderLocationListFilter locationListFilter = null;
                Serializable onf = SerializationUtils.deserialize(filterValue.toString());
                if (onf instanceof SettingsDTO.OrderLocationListFilter) {
                    locationListFilter = (SettingsDTO.OrderLocationListFilter)onf;
                }
                if (locationListFilter == null) {
                    for (int i = 0; i < inputTables.size(); i++) {
                        Table table = inputTables.get(i);
                        // Both sides are upper-cased, so the text ab keeps a table named Table 1,
                        // because TABLE 1 contains AB.
                        if ((table.name).toUpperCase().contains(filterValue.toString().toUpperCase())) {
                            result.add(table);
                        }
                    }
                }
                else {
                    for (int i = 0; i < inputTables.size(); i++) {
                        Table t = inputTables.get(i);
                        // ALL keeps every table; each other value keeps only tables whose
                        // getLocationStatus equals it, so a table with id -1, reported as
                        // UNDEFINED, passes only ALL.
                        switch (locationListFilter) {
                            case ALL:
                                result.add(t);
                                break;
                            case UNAVAILABLE:
                                if (getLocationStatus(t) == Table.OrderLocationStatus.UNAVAILABLE) {
                                    result.add(t);
                                }
                                break;
                            case AVAILABLE:
                                if (getLocationStatus(t) == Table.OrderLocationStatus.AVAILABLE) {
                                    result.add(t);
                                }
                                break;
                            case TAKEN_SERVED:
                                if (getLocationStatus(t) == Table.OrderLocationStatus.TAKEN_SERVED) {
                                    result.add(t);
                                }
                                break;
                            case TAKEN_WAITING:
                                if (getLocationStatus(t) == Table.OrderLocationStatus.TAKEN_WAITING) {
                                    result.add(t);
                                }
                                break;
                        }
                    }
                }
            }
        }
        else {
            result = new ArrayList<Table>();
        }
        return result;
    }

    @Override
    public long getItemId(int position)
    {
        // Ids are positions in the filtered list, so the same table can get another id after the
        // filter changes.
        return position;
    }

    @Override
    public int getCount()
    {
        // Allow reading from the member array to be locked so that a read may
        // not
        // be done by any other thread while the data is being modified.
        synchronized (this)
        {
            return this.filteredTables.size();
        }
    }

    @Override
    public Object getItem(int position)
    {
        // Allow reading from the member array to be locked so that a read may
        // not
        // be done by any other thread while the data is being modified.
        synchronized (this)
        {
            // position must lie in 0 to getCount() - 1, or List.get throws
            // IndexOutOfBoundsException.
            return this.filteredTables.get(position);
        }
    }

    @Override
    public final View getView(final int position, View convertView, final ViewGroup parent)
    {
        View result = null;
        SortableRowHolder rowHolder = null;
        final Table table = (Table) getItem(position);

        // A new view is built only when none is recycled; the holder type chosen here must match
        // what bindView casts to for the same layoutResId and parent.
        if (convertView == null)
        {
            // When layoutResId is null, the parent must be a ListView or GridView, as those are
            // the only other branches that inflate a view and create a holder.
            if (layoutResId != null) {
                rowHolder = new SortableRowHolder();

                convertView = this.inflater.inflate(layoutResId, null);

                rowHolder.iconView = ((ImageView) convertView
                        .findViewById(R.id.icon));
                rowHolder.nameView = ((TextView) convertView
                        .findViewById(R.id.lbl_name));

                rowHolder.descriptionView = ((TextView)convertView.findViewById(R.id.lbl_description));

                rowHolder.radioButton = ((RadioButton) convertView
                        .findViewById(R.id.chk_selected));

                // These selection listeners are created but not attached to any view.
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SortableRowHolder vh = (SortableRowHolder) v.getTag();
                        EntityUtils.selectMatchingKey(tables, vh.entity);
                        bindView(parent, vh, (Table)vh.entity);
                        notifyDataSetChanged();
                    }
                };

                new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        SortableRowHolder vh = (SortableRowHolder) v.getTag();
                        EntityUtils.selectMatchingKey(tables, vh.entity);
                        bindView(parent, vh, (Table)vh.entity);
                        notifyDataSetChanged();
                        return false;
                    }
                };

            }
            else if (parent instanceof ListView) {
                rowHolder = new RowHolder();

                convertView = this.inflater.inflate(R.layout.order_location_summary, null);

                ((RowHolder)rowHolder).iconView =
                        ((ImageView) convertView.findViewById(R.id.background_image));
                ((RowHolder)rowHolder).titleHolder.text =
                        ((TextView) convertView.findViewById(R.id.foreground_text));
                ((RowHolder)rowHolder).nameView =
                        ((TextView) convertView.findViewById(R.id.txt_name));
                ((RowHolder)rowHolder).descriptionView =
                        ((TextView) convertView.findViewById(R.id.txt_description));

                ((RowHolder)rowHolder).view = convertView.findViewById(R.id.last_order_layout);
                ((RowHolder)rowHolder).statusView = (TextView) convertView.findViewById(R.id.txt_status);
                ((RowHolder)rowHolder).text1 = (TextView) convertView
                        .findViewById(R.id.order_creation_date_text);
                ((RowHolder)rowHolder).text2 = (TextView) convertView
                        .findViewById(R.id.order_status_text);
                ((RowHolder)rowHolder).text3 = (TextView) convertView
                        .findViewById(R.id.order_total_amount);
                ((RowHolder)rowHolder).divider = convertView.findViewById(R.id.order_list_button);
                ((RowHolder)rowHolder).divider.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Reads the table from the holder tag refreshed in bindView, so the click
                        // opens the order list of the table the row shows now, not the one it was
                        // built for.
                        RowHolder rowHolder = (RowHolder) v.getTag();
                        Table table = (Table) rowHolder.entity;
                        context.startActivity(OrderListActivity.createIntent(context, table));
                    }
                });
            }
            else if (parent instanceof GridView) {
                rowHolder = new HeaderHolder();

                convertView = this.inflater.inflate(R.layout.order_location_summary_icon, null);

                ((HeaderHolder)rowHolder).iconView =
                        ((ImageView) convertView.findViewById(R.id.background_image));
                ((HeaderHolder)rowHolder).titleHolder.text =
                        ((TextView) convertView.findViewById(R.id.foreground_text));

                ((HeaderHolder)rowHolder).text = ((TextView) convertView.findViewById(
                        R.id.footer_text));
            }
            convertView.setTag(rowHolder);
        } else
        {
            // A recycled view keeps the holder of the branch that created it; the cast relies on
            // the parent and layout id being unchanged.
            rowHolder = (SortableRowHolder)convertView.getTag();
        }

        // Updating entity before binding keeps every tag-based click handler pointing at this
        // position's table.
        rowHolder.entity = table;
        bindView(parent, rowHolder, table);

        result = convertView;

        return result;
    }

}
