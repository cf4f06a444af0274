/*
 * Feeds a list view with order-item rows taken from a filtered and sorted copy of the given items.
 * The constructor builds the first filtered list from an initial constraint; later constraints go
 * through a lazily created Filter whose results replace that list and notify the view, with the
 * adapter itself as the lock shared by filtering, counting and item lookups. Rows are built and
 * bound by static methods that keep an ItemViewHolder in each row's tag and in its clickable
 * views' tags, so the shared click listeners find the item bound last.
 */
package unnamed;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixlara.ecat.activity.OrderItemListActivity;
import com.ixlara.ecat.core.data.domainentities.EntityImage;
import com.ixlara.ecat.core.data.domainentities.OrderItem;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Filterable list adapter for order items.
 */
public final class OrderItemAdapter extends BaseAdapter implements Filterable {

	private final LayoutInflater inflater;

	private Context context;

	/**
	 * Full source list; never null after construction, since a null argument becomes an empty
	 * list.
	 */
	private List<OrderItem> items;

	/**
	 * What the view shows: the filtered and sorted result, replaced wholesale by publishResults
	 * rather than edited in place.
	 */
	private List<OrderItem> filteredItems;

	/**
	 * Created on the first getFilter call and reused afterwards.
	 */
	private ItemFilter filter;

	/**
	 * Public and read on each filtering pass, so changing it affects the next filter call, not the
	 * rows already shown.
	 */
	public Comparator<OrderItem> comparator;

	/**
	 * Static so the static click listeners can reach it; each new adapter overwrites it, so every
	 * row uses the callback given to the most recently constructed adapter.
	 */
	private static OrderItemUtils.ItemSaveCallback searchConfig;

	public OrderItemAdapter(Context context, List<OrderItem> items, CharSequence filterConstraint, Comparator<OrderItem> sorter, OrderItemUtils.ItemSaveCallback searchConfig) {
		inflater = LayoutInflater.from(context);
		this.context = context;
		this.items = items != null ? items : new ArrayList<OrderItem>();
		this.comparator = sorter;
		OrderItemAdapter.searchConfig = searchConfig;
		filteredItems = OrderItemUtils.filterItems(this.items, filterConstraint, comparator);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// getItem reads the filtered list, so position counts visible rows, not entries of the
		// source list.
		OrderItem item = (OrderItem) getItem(position);
		View row = null;
		// A fresh row gets its holder and listeners from createItemView; a recycled row already
		// carries them in its tag and is only rebound.
		if (convertView == null) {
			row = createItemView(context, inflater);
		} else{
			row = convertView;
		}
		bindItemView(row, item);
		return row;
	}

	/**
	 * Inflates a row, caches its widgets in a new holder stored as the row's tag, and installs
	 * listeners once per row. The listeners read the holder from the clicked view's tag at click
	 * time, so bindItemView must tag those views before a click works; the context must be a
	 * FragmentActivity for the casts inside them.
	 */
	public static View createItemView(final Context context, LayoutInflater inflater) {
		ItemViewHolder holder = new ItemViewHolder();
		View view = inflater.inflate(R.layout.order_item_view, null);
		holder.thumbnail = (ImageView) view.findViewById(R.id.icon);
		holder.nameText = (TextView) view.findViewById(R.id.txt_name);
		holder.descriptionText = (TextView) view.findViewById(R.id.txt_description);
		holder.location = (TextView) view.findViewById(R.id.txt_order_location);
		holder.owner = (TextView) view.findViewById(R.id.txt_owner);
		holder.statusText = (TextView) view.findViewById(R.id.txt_status);
		holder.quantityText = (TextView) view.findViewById(R.id.quantity_text);
		holder.tags = (TextView) view.findViewById(R.id.txt_tags);
		holder.note = (TextView) view.findViewById(R.id.txt_note);
		holder.updatedText = (TextView) view.findViewById(R.id.updated_text);
		holder.unitPriceLabel = (TextView) view.findViewById(R.id.lbl_unit_price);
        holder.priceAmountText = (TextView) view.findViewById(R.id.price_amount_text);
		holder.totalAmountText = (TextView) view.findViewById(R.id.total_amount_text);
		holder.infoButton = view.findViewById(R.id.btn_info);
		holder.detailsButton = (ImageView) view.findViewById(R.id.btn_details);
		holder.editButton = (ImageView) view.findViewById(R.id.btn_edit);
		holder.guestVisibleButton = (ImageView) view.findViewById(R.id.btn_visible_for_guest_and_anonymous_roles);

		// Tapping the thumbnail opens the product's item-details page.
		holder.thumbnail.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ItemViewHolder viewHolder = (ItemViewHolder) v.getTag();
				OrderItem orderItem = (OrderItem) viewHolder.orderItem;
				ItemDetailDialogFragment.show((FragmentActivity) context, orderItem.getProduct(), FragmentItemPagerAdapter.PageType.ITEM_DETAILS);
			}
		});
		// The info button opens the item dialog with the static searchConfig.
		holder.infoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ItemViewHolder viewHolder = (ItemViewHolder) v.getTag();
				OrderItem orderItem = (OrderItem) viewHolder.orderItem;
				OrderItemListActivity.showItemDialog((FragmentActivity)context, orderItem, searchConfig);
			}
		});
		view.setTag(holder);
		return view;
	}

	/**
	 * Requires a view from createItemView, since it casts the tag to ItemViewHolder. Pointing the
	 * holder at the new item and re-tagging the two clickable views is what makes the reused
	 * listeners act on this item rather than the one bound before.
	 */
	public static void bindItemView(View view, OrderItem item) {
		ItemViewHolder holder = (ItemViewHolder) view.getTag();
		holder.orderItem = item;
		holder.thumbnail.setTag(holder);
		holder.infoButton.setTag(holder);

		// A themed icon for the undefined item type is passed to the image helper together with
		// the product's own image.
		Drawable icon = DrawableHelper.loadThemedDrawable(view.getContext(), ItemTypes.ItemType.UNDEFINED.getIcon(false), false);
		ImageViewHelper.setEntityImage(holder.thumbnail, item.getProduct(), item.getProduct().getImage(), EntityImage.ClientImageType.THUMBNAIL_ROUNDED, icon);

		holder.nameText.setText(item.getProduct().name);
		if (holder.descriptionText != null) {
			holder.descriptionText.setText(item.getProduct().description);
		}
		// Location and owner texts are derived from the item's order, not from the item itself.
		holder.location.setText(OrderManager.getItemsSummary(item.getOrder()));
		holder.owner.setText(OrderManager.getCustomerLabel(item.getOrder()));
		// status holds a code that fromCodeValue maps to an enum value for its display name.
		holder.statusText.setText(OrderItem.OrderItemStatus.fromCodeValue(item.status).getDisplayName());
		// quantity is boxed as a Float for the formatter.
		holder.quantityText.setText(ValueFormatter.getInstance().formatPlain(Float.valueOf(item.quantity)));
        holder.tags.setText(item.tags);
		holder.note.setText(OrderItemUtils.getNoteText(item));
		holder.updatedText.setText(OrderItemUtils.getUpdatedText(item));
		// Without a selected price name all three price texts are blanked; with one, only the
		// label is set.
		if(TextUtils.isEmpty(item.selectedPriceName)) {
			holder.unitPriceLabel.setText("");
			holder.priceAmountText.setText("");
			holder.totalAmountText.setText("");
		} else {
			holder.unitPriceLabel.setText(item.selectedPriceName);
		}
	}

	@Override
	public Filter getFilter() {
		if (filter == null) {
			filter = new ItemFilter();
		}
		return filter;
	}

	/**
	 * Filtering is asynchronous: the call returns at once and the rows change only when
	 * publishResults runs.
	 */
	public void filterItems(CharSequence constraint) {
		getFilter().filter(constraint);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions in the filtered list, so the same item's id can change when the filter
		// changes.
		return position;
	}

	@Override
	public int getCount() {
		// Locked so the size is read against the same assignment made in publishResults.
		synchronized (this) {
			return filteredItems.size();
		}
	}

	@Override
	public Object getItem(int position) {
		synchronized (this) {
			return filteredItems.get(position);
		}
	}

	final class ItemFilter extends Filter {
		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			// Holds the adapter lock for the whole pass, so getCount and getItem wait until
			// filtering finishes; it uses the comparator current at that moment.
			synchronized (OrderItemAdapter.this) {
				List<OrderItem> list = OrderItemUtils.filterItems(items, constraint, comparator);
				FilterResults results = new FilterResults();
				results.values = list;
				results.count = list.size();
				return results;
			}
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			synchronized (OrderItemAdapter.this) {
				// The new list replaces the old one and the view is told to redraw, so an empty
				// result shows zero rows.
				filteredItems = (List<OrderItem>) results.values;
				notifyDataSetChanged();
			}
		}
	}

	/**
	 * Views of an order item row and the item bound last.
	 */
	public static final class ItemViewHolder {
		/**
		 * Set on every bind; the click listeners take the item from here.
		 */
		public OrderItem orderItem;

		public ImageView thumbnail;

		public TextView nameText;

		public TextView descriptionText;

		public TextView statusText;

		public ImageView detailsButton;

		public ImageView editButton;

		public ImageView guestVisibleButton;

		public TextView location;

		public TextView owner;

		public TextView tags;

		public TextView updatedText;

		public TextView quantityText;

		public TextView unitPriceLabel;

		public TextView priceAmountText;

		public TextView totalAmountText;

		public TextView note;

		/**
		 * Tagged with this holder on each bind, like the thumbnail.
		 */
		public View infoButton;
	}
}
