/*
 * One order as a list row: it renders through OrderAdapter, creating a view from the list's
 * context only when no recycled one is given, and binds the order every time. Its hidden flag only
 * ever goes from false to true.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;

import com.ixlara.ecat.core.data.domainentities.Order;

public final class OrderRow implements ListRow {
	private ListView listView;
	public Order order;
	private boolean hidden;
	
	public OrderRow(
		ListView listView,
		Order order) {
		
		this.listView = listView;
		this.order = order;
	}

    @Override
    public final boolean isHidden() {
    	return hidden;
    }

	@Override
	public final void hide() {
		hidden = true;
	}
	
	@Override
	public final int getViewType() {
		return OrderListAdapter.ViewType.ORDER - 1;
	}		
	
    @Override
    public final View render(LayoutInflater inflater, View cv) {
    	if (cv == null) {
    		cv = OrderAdapter.createView(listView.getContext(), inflater);
    	}		    	
    	OrderAdapter.bindView(cv, this.order);
    	return cv;
	}
	
}
