/*
 * Renders one collapsible header row for orders grouped by status, and reports clicks on it to a
 * ToggleListener. render inflates or reuses the header view and writes a label of the status
 * display name and count. It also sets an arrow matching the current ExpandState and installs a
 * click handler that calls bindHeader. bindHeader flips the state, updates the arrow on the
 * clicked view and passes the list, status, table and new state to the listener. The owner can
 * push a new state or count through setExpanded and setCount, which take effect at the next
 * render.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixlara.ecat.core.data.domainentities.Order;
import com.ixlara.ecat.core.data.domainentities.Table;

import unnamed.OrderListAdapter.ExpandState;
import unnamed.OrderListAdapter.ViewType;

public final class OneLevelGroupItem implements GroupRow {
    private int count;
    private Object item;
    /**
     * Set to null in the constructor and assigned nowhere else in this class, so getKind reports
     * STATUS_GROUP whenever item is non-null, and the label never gains a table name.
     */
    private Object table;
    private ExpandState state;
    /**
     * Backs isHidden; it starts false, only hide() sets it, and nothing in this class clears it
     * again.
     */
    private boolean expanded;
    private ListView listView;
    private ToggleListener listener;

    public OneLevelGroupItem(ListView listView, Object item, ExpandState state, int count, ToggleListener listener) {
        this.listView = listView;
        this.item = item;
        this.table = null;
        this.state = state;
        this.count = count;
        this.listener = listener;
        this.expanded = false;
    }

    @Override
    public int getKind() {
        return item != null && table == null ? GroupKind.STATUS_GROUP : GroupKind.TABLE_GROUP;
    }

    @Override
    public Object getStatus() {
        return item;
    }

    @Override
    public Object getTable() {
        return table;
    }

    @Override
    public void setExpanded(ExpandState state) {
        // Changes only the stored state; the arrow icon follows at the next render, not at once.
        this.state = state;
    }

    @Override
    public void setCount(int count) {
        this.count = count;
    }

    @Override
    public boolean isHidden() {
        return expanded;
    }

    @Override
    public void hide() {
        expanded = true;
    }

    @Override
    public int getViewType() {
        return ViewType.GROUP - 1;
    }

    @Override
    public View render(LayoutInflater inflater, View convertView) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.order_group_header_1_level, null);
            holder = new ViewHolder();
            holder.nameView = (TextView) convertView.findViewById(R.id.txt_grouping_name);
            holder.iconView = (ImageView) convertView.findViewById(R.id.img_grouping_status);
            convertView.setTag((ViewHolder) holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The label is the status display name, then the table name if any, then the count; a
        // status shown as Open with count 3 gives Open (#3).
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(((Order.OrderStatus) item).getDisplayName());

        if (table != null) {
            stringBuilder.append(" - ");
            stringBuilder.append(((Table)table).name);
        }

        stringBuilder.append(" (#");
        stringBuilder.append(count);
        stringBuilder.append(")");

        String tmp = stringBuilder.toString();

        if (getKind() == GroupKind.TABLE_GROUP) {
            tmp = "     " + tmp;
        }
        holder.nameView.setText(tmp);
        int id = 0;
        if (state == ExpandState.COLLAPSED) {
            id = R.drawable.ic_arrow_down;
        } else {
            id = R.drawable.ic_arrow_up;
        }
        holder.iconView.setImageResource(id);
        // The listener is set on every render because a recycled view may have served another
        // group; resetting it routes clicks to the group now bound to the view.
        convertView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                bindHeader(v);
            }
        });
        return convertView;
    }

    @Override
    public void bindHeader(View v) {
        ViewHolder vh = null;
        // With no listener a click changes neither the state nor the arrow. The clicked view's tag
        // must be the ViewHolder that render stored, since the arrow is updated through it.
        if (listener != null) {
            state = state == ExpandState.COLLAPSED ? ExpandState.EXPANDED : ExpandState.COLLAPSED;
            vh = (ViewHolder) v.getTag();
            int id = 0;
            if (state == ExpandState.COLLAPSED) {
                id = R.drawable.ic_arrow_down;
            } else {
                id = R.drawable.ic_arrow_up;
            }
            vh.iconView.setImageResource(id);

            listener.onToggle(listView, item, table, state);
        }
    }

    /** Views of a group header row. */
    static final class ViewHolder {
        TextView nameView;
        ImageView iconView;
    }
}
