/*
 * Caches wheel item views that have been taken out of a layout so they can be reused.
 * recycleOutside walks a parent's children and detaches those whose item index falls outside a
 * WheelRange, and pollView hands back the oldest cached view from a list. A detached view goes to
 * visibleViews if the adapter has an item at its index or the wheel is cyclic, and to
 * recycledViews otherwise. Both lists start null and are created by addToList on first use.
 */
package unnamed;

import android.view.View;
import android.widget.LinearLayout;

import com.ixlara.widget.wheel.WheelView;

import java.util.LinkedList;
import java.util.List;

public final class WheelViewRecycler {
    private WheelView wheelView;
    public List<View> visibleViews;
    public List<View> recycledViews;

    public WheelViewRecycler(WheelView wheelView) {
        this.wheelView = wheelView;
    }

    // Removes the child views whose item index lies outside the range and caches them for reuse;
    // returns the index of the first item still shown
    public final int recycleOutside(LinearLayout parent, int firstItem, WheelRange range) {
        int first = firstItem;
        for (int i = 0; i < parent.getChildCount();) {
            // firstItem advances once per child visited, so it always holds the item index of the
            // child at slot i. Example: firstItem 5, a range of start 6 and length 3 (6 to 8), and
            // three children. The child for item 5 is removed, making first 6; items 6 and 7 are
            // kept, so the method returns 6.
            boolean inRange = firstItem >= range.start && firstItem <= range.getEnd();
            if (!inRange) {
                View view = parent.getChildAt(i);
                if (firstItem >= 0 && firstItem < wheelView.adapter.getItemCount() || wheelView.cyclic) {
                    visibleViews = addToList(view, visibleViews);
                } else {
                    recycledViews = addToList(view, recycledViews);
                }

                parent.removeViewAt(i);
                // After a removal i stays put, because the next child shifts into slot i. first
                // grows only while removals happen at the head; once any child is kept, i is above
                // 0 and later removals leave first unchanged.
                if (i == 0) {
                    first++;
                }
            } else {
                ++i;
            }
            firstItem++;
        }
        return first;
    }

    private static List<View> addToList(View view, List<View> list) {
        if (list == null) {
           list = new LinkedList<View>();
        }
        list.add(view);
        return list;
    }

    /**
     * Takes from the head of the list, so views come back in the order they were cached. A null or
     * empty list gives null.
     */
    public static View pollView(List<View> list) {
        View view = null;
        if ((list != null) && (list.size() > 0)) {
            view = list.get(0);
            list.remove(0);
        }
        return view;
    }
}
