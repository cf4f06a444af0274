/*
 * A row the order list can render, hide and classify by type.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.View;

public interface ListRow {
	public boolean isHidden();
	public void hide();
	public int getViewType();
	public View render(LayoutInflater inflater, View cv);
}
