/*
 * Adapts a list of IntentMenuItem objects into rows showing each item's icon and label, reusing a
 * recycled row when the list view supplies one.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public final class MenuItemAdapter extends ArrayAdapter<IntentMenuItem> {

	private ArrayList<IntentMenuItem> items;

	private LayoutInflater inflater;

	/**
	 * The row layout is also given to the superclass, but getView inflates rows itself and reads
	 * items from its own reference to the same list.
	 */
	public  MenuItemAdapter(Context context, ArrayList<IntentMenuItem> items){
		super(context, R.layout.crop_selector, items);
		this.items = items;
		this.inflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.crop_selector, null);
		}

		IntentMenuItem item = items.get(position);
		if (item != null) {
			((ImageView)convertView.findViewById(R.id.iv_icon)).setImageDrawable(item.icon);
			((TextView)convertView.findViewById(R.id.tv_name)).setText(item.label);
		} else {
			convertView = null;
		}

		return convertView;
	}
}
