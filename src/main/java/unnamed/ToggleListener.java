/*
 * Notified when a group header is toggled, with its status, table and state.
 */
package unnamed;

import android.widget.ListView;

public interface ToggleListener {
	public void onToggle(ListView listView, Object status, Object table, OrderListAdapter.ExpandState state);
}
