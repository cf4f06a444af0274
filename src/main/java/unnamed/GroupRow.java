/*
 * A header row in the order list, either a status group or a table group as given by getKind.
 * OrderListAdapter treats a header whose getTable is null as the status header.
 */
package unnamed;

import android.view.View;

public interface GroupRow extends ListRow {
	
	public final class GroupKind {
		public static final int STATUS_GROUP = 1;
		public static final int TABLE_GROUP = 2;
		
		private static final int[] valueArray = new int[] {
			STATUS_GROUP,
			TABLE_GROUP
		};
		
		protected GroupKind() {}
	}
	
	public int getKind();
	public void setCount(int count);
	public void bindHeader(View view);
	public void setExpanded(OrderListAdapter.ExpandState state);
	
	public Object getStatus();
	public Object getTable();	
	
}
