/*
 * List adapter that supports drag-and-drop moves and reports a capacity.
 */
package unnamed;

import android.widget.ListAdapter;

import com.ixlara.ecat.commonui.dragndroplist.DragNDropListView;

public interface SortableListAdapter extends ListAdapter, DragNDropListView.DragNDropAdapter
{
    int getCapacity();
}
