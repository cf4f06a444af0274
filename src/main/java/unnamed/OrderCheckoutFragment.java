/*
 * Shows an order's items in a themed list, with subtotal, tax and total, inside a dialog host that
 * it finds by tag. onCreateView reads the arguments and inflates the layout. It picks the cart's
 * shared order when no guid is given and loads the order by guid otherwise. It then wires the
 * host's three buttons and builds a broadcast receiver. onResume registers that receiver and
 * rebuilds the list, and onPause unregisters it. Each rebuilt adapter reports data changes back to
 * refreshTotals, so the totals follow item edits.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixlara.ecat.core.data.domainentities.Order;

import java.util.concurrent.Callable;

public class OrderCheckoutFragment extends Fragment {

	private static final String TAG = OrderCheckoutFragment.class.getSimpleName();
	private String orderGuid;
	private boolean isNewOrder;
	private boolean allowEdits;

	/**
	 * Packs the theme, the host's fragment tag and the order guid under the keys that onCreateView
	 * reads back. A null or empty guid later selects the cart's new order.
	 */
	public static Bundle newArguments(String fragmentTag, int themeResId, String orderGuid) {
		Bundle args = new Bundle();
		args.putInt("THEME", themeResId);
		args.putString("FRAGMENT_TAG", fragmentTag);
		args.putString("ORDER_GUID_KEY", orderGuid);
		return args;
	}

	/**
	 * The arguments are expected to come from newArguments; without the "FRAGMENT_TAG" key no host
	 * is found and onCreateView fails on its first host call.
	 */
	public static OrderCheckoutFragment newInstance(Bundle args) {
		OrderCheckoutFragment fragment = new OrderCheckoutFragment();
		fragment.setArguments(args);
		return fragment;
	}

	private PickerDialogHost host;
	private OrderManager orderHolder;
	private int themeResId;
	private CheckoutViews views;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
		themeResId = getArguments().getInt("THEME");
		// The host is looked up by the tag passed in the arguments and cast to PickerDialogHost,
		// so the fragment under that tag must implement it.
		host = (PickerDialogHost) getActivity().getSupportFragmentManager().findFragmentByTag(getArguments().getString("FRAGMENT_TAG"));

		ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(getActivity(), themeResId);
		// Cloning the inflater into the theme wrapper makes the inflated layout use themeResId
		// instead of the activity's own theme.
		LayoutInflater localInflater = ((LayoutInflater) contextThemeWrapper.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).cloneInContext(contextThemeWrapper);
		View view = localInflater.inflate(R.layout.order_checkout_step_01, parent, false);

		views = new CheckoutViews();

		views.itemList = (ListView) view.findViewById(R.id.list_view);
		views.summaryLayout = view.findViewById(R.id.lyt_order_summary);
		views.subtotalText = (TextView) view.findViewById(R.id.txt_subtotal_amount);
		views.taxLayout = view.findViewById(R.id.lyt_tax);
		views.taxLabel = (TextView) view.findViewById(R.id.lbl_tax);
		views.taxText = (TextView) view.findViewById(R.id.txt_tax);
		views.totalText = (TextView) view.findViewById(R.id.txt_total_amount);

		orderGuid = getArguments().getString("ORDER_GUID_KEY");
		// TextUtils.isEmpty treats both null and "" as no guid, so both mean a new cart order.
		isNewOrder = TextUtils.isEmpty(orderGuid);
		if (isNewOrder) {
			// The cart's manager is shared, so changes made here act on the live cart; an existing
			// order gets its own manager built from the guid.
			orderHolder = Cart.getInstance().orderManager;
		} else {
			orderHolder = new OrderManager(orderGuid);
		}

		// Only a new order's items may be edited in the adapter.
		allowEdits = isNewOrder;

		host.getCancelButton().setVisibility(View.VISIBLE);
		host.getCancelButton().setText(getActivity().getString(R.string.cancel));
		host.getCancelButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				OrderDialogFragment.close(getActivity());
			}
		});

		// The discard button is shown only for a new order, because its action discards the cart.
		host.getAcceptButton().setVisibility(isNewOrder ? View.VISIBLE : View.GONE);
		host.getAcceptButton().setText(getActivity().getString(R.string.discard_order));
		host.getAcceptButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The confirmation text embeds the order description through String.format.
				String message = String.format(getString(R.string.question_discard_order), orderHolder.getDescription(true));
				// On yes, the callback closes the dialog, discards the cart and shows a toast; on
				// no, the callback does nothing.
				DialogHelper.showYesNo(getActivity(), message,
						getString(R.string.discard_order),
						new Callable<Integer>() {
							@Override
							public Integer call() throws Exception {
								OrderDialogFragment.close(getActivity());
								Cart.getInstance().discard();
								Toast.makeText(getActivity(), getString(R.string.order_discarded_successfully), Toast.LENGTH_SHORT).show();
								return null;
							}
						},
						new Callable<Integer>() {
							@Override
							public Integer call() throws Exception {
								return null;
							}
						});
			}
		});

		host.getMessageView().setVisibility(View.VISIBLE);
		// Both labels lead to the same action: the dialog closes and slide settings open for the
		// same guid.
		host.getMessageView().setText(isNewOrder ? getActivity().getString(R.string.next) : getActivity().getString(R.string.more));
		host.getMessageView().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				OrderDialogFragment.close(getActivity());
				SlideSettingsDialog.show(getActivity(), themeResId, orderGuid);
			}
		});

		// The receiver reads an OrderEvent extra and ignores intents without one. An item change
		// rebuilds the list only while the fragment is attached, because refreshItems needs the
		// activity and its resources. Creation, discard or sync of an order closes the dialog.
		checkoutReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				OrderManager.OrderEvent orderEvent = (OrderManager.OrderEvent) intent.getSerializableExtra(OrderManager.OrderEvent.class.getName());
				if (orderEvent != null) {
					switch (orderEvent) {
						case ORDER_ITEM_HAS_CHANGED:
							if (isAdded()) {
								refreshItems();
							}
							break;
						case ORDER_HAS_BEEN_CREATED:
						case ORDER_HAS_BEEN_DISCARDED:
						case ORDER_HAS_BEEN_SYNCHRONIZED:
							OrderDialogFragment.close(getActivity());
							break;
						default:
							break;
					}
				}
			}
		};

		return view;
	}

	/**
	 * Assigned in onCreateView and used by onResume and onPause, so it is set before the first
	 * registration.
	 */
	private BroadcastReceiver checkoutReceiver;

	@Override
	public void onResume() {
		super.onResume();

		// create intent filter based on all possible actions
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(OrderManager.ORDER_UPDATE_ACTION);

		// register to retrieve order update notifications
		LocalBroadcastHelper.getManager(getActivity()).registerReceiver(checkoutReceiver, intentFilter);

		// The list is rebuilt on every resume, so changes made while paused are shown.
		refreshItems();
	}

	@Override
	public void onPause() {
		super.onPause();

		// Failures while unregistering are logged rather than thrown, so onPause always finishes.
		try {
			LocalBroadcastHelper.getManager(getActivity()).unregisterReceiver(checkoutReceiver);
		} catch (Exception e) {
			Logger.logError(TAG, e);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The activity is asked to refresh only when it implements Refreshable.
		if (getActivity() instanceof Refreshable) {
			Refreshable refreshable = (Refreshable) getActivity();
			refreshable.refresh();
		}
	}

	/**
	 * Builds a fresh adapter on each call, with editing allowed only for new orders. It hooks an
	 * observer so that any change or invalidation recomputes the totals. It then calls
	 * refreshTotals once directly, since registering the observer does not fire it.
	 */
	public final void refreshItems() {
		views.itemList.setSelector(PickerStyler.getSelector(getActivity()));

		Order order = orderHolder.order;

		final OrderItemsAdapter adapter = new OrderItemsAdapter(this, themeResId, order, allowEdits);
		views.itemList.setAdapter(adapter);
		adapter.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				super.onChanged();
				refreshTotals();
			}

			@Override
			public void onInvalidated() {
				super.onInvalidated();
				refreshTotals();
			}
		});

		refreshTotals();
	}

	/**
	 * Updates the host title on every call and shows the summary only when prices are to be shown.
	 */
	public final void refreshTotals() {
		Order order = orderHolder.order;

		host.getTitleView().setText(getString(R.string.order) + " " + orderHolder.getDescription(true));

		boolean shouldDisplayTotals = UrlHelper.shouldShowPrices();
		if (shouldDisplayTotals) {
			views.summaryLayout.setVisibility(View.VISIBLE);

			// The subtotal is orderHolder.calculateTotal(false); it is reused for the total below.
			float subtotal = orderHolder.calculateTotal(false);
			views.subtotalText.setText(ValueFormatter.formatCurrency(subtotal));

			// A tax row appears only when the order has a non-empty tax name.
			boolean taxExists = !TextUtils.isEmpty(order.taxName);
			if (taxExists) {
				views.taxLayout.setVisibility(View.VISIBLE);
				views.taxText.setText(OrderWrapperFactory.create(order).getTaxLabel());
				views.taxLabel.setText(getString(R.string.tax) + " (" + order.taxName + "):");

				// taxValue is applied as a fraction: a subtotal of 100 with taxValue 0.21 gives
				// 100 × 1.21 = 121.
				float totalAmount = subtotal * (1 + order.taxValue);
				views.totalText.setText(ValueFormatter.formatCurrency(totalAmount));
			} else {
				views.taxLayout.setVisibility(View.GONE);
				views.totalText.setText(ValueFormatter.formatCurrency(subtotal));
			}
		} else {
			views.summaryLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Keeps references to the views that are looked up once in onCreateView and updated by the
	 * refresh methods.
	 */
	final static class CheckoutViews {

		public ListView itemList;

		public View summaryLayout;
		public TextView subtotalText;
		public View taxLayout;
		public TextView taxLabel;
		public TextView taxText;
		public TextView totalText;

	}

}
