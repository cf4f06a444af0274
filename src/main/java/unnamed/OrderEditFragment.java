/*
 * Edits an order's client identifier, note and delivery date inside a dialog host, and lets the
 * user confirm or close a new order. onCreateView picks the cart's order or loads one by guid, and
 * it wires the date picker and the host's buttons. Guest and anonymous users get a confirm action,
 * and other users get a close action. The deliveryDateTime field is shared by the picker button,
 * the broadcast receiver and the save handlers; zero millis means deliver as soon as possible.
 * Saves go through a SyncedTask that calls orderHolder.updateDetails, and onResume and onPause
 * register and unregister the receiver.
 */
package unnamed;

import com.andreabaccega.formedittextvalidator.AndValidator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import com.andreabaccega.widget.FormEditText;
import com.ixlara.ecat.core.data.domainentities.Order;
import com.ixlara.ecat.core.data.domainentities.UserRoles;
import com.ixlara.ecat.core.data.domainentities.dtos.BusinessParamsDTO;
import com.ixlara.ecat.core.data.domainentities.dtos.SettingsDTO;

import java.io.Serializable;
import java.util.concurrent.Callable;

import org.joda.time.DateTime;

public class OrderEditFragment extends Fragment {

	private static final String TAG = OrderEditFragment.class.getSimpleName();
	private String orderGuid;
	private boolean isNewOrder;
	private boolean allowEdits;

	/**
	 * Uses the same keys as the checkout fragment's arguments; a null or empty guid means the
	 * cart's new order.
	 */
	public static Bundle newArguments(String fragmentTag, int themeResId, String orderGuid) {
		Bundle args = new Bundle();
		args.putInt("THEME", themeResId);
		args.putString("FRAGMENT_TAG", fragmentTag);
		args.putString("ORDER_GUID_KEY", orderGuid);
		return args;
	}

	public static OrderEditFragment newInstance(Bundle args) {
		OrderEditFragment fragment = new OrderEditFragment();
		fragment.setArguments(args);
		return fragment;
	}

	private PickerDialogHost host;
	private int themeResId;
	OrderManager orderHolder;
	private OrderEditViews views;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
		themeResId = getArguments().getInt("THEME");
		// The fragment under the given tag must implement PickerDialogHost, since every host call
		// below depends on it.
		host = (PickerDialogHost) getActivity().getSupportFragmentManager().findFragmentByTag(getArguments().getString("FRAGMENT_TAG"));

		ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(getActivity(), themeResId);
		// Cloning the inflater into the theme wrapper styles the layout with themeResId.
		LayoutInflater localInflater = ((LayoutInflater) contextThemeWrapper.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).cloneInContext(contextThemeWrapper);
		View view = localInflater.inflate(R.layout.order_edit_details_for_guest, parent, false);

		views = new OrderEditViews();

		views.localizerText = (TextView) view.findViewById(R.id.txt_localizer);
		views.extendedStatusText = (TextView) view.findViewById(R.id.txt_extended_status);

		views.userIdentifierLayout = view.findViewById(R.id.lyt_user_identifier);
		views.identifierInput = (FormEditText) view.findViewById(R.id.txt_identifier);

		views.deliveryDateLayout = view.findViewById(R.id.lyt_delivery_date_time);
		views.deliverAsapOption = (RadioButton) view.findViewById(R.id.opt_deliver_asap);
		views.deliverFromOption = (RadioButton) view.findViewById(R.id.opt_deliver_from);

		views.noteInput = (FormEditText) view.findViewById(R.id.txt_note);

		orderGuid = getArguments().getString("ORDER_GUID_KEY");
		isNewOrder = TextUtils.isEmpty(orderGuid);
		if (isNewOrder) {
			// A new order edits the cart's shared manager; an existing order gets its own manager
			// built from the guid.
			orderHolder = Cart.getInstance().orderManager;
		} else {
			orderHolder = new OrderManager(orderGuid);
		}

		// Details can be edited only for a new order.
		allowEdits = isNewOrder;

		// The title is set once here, so it does not follow later changes to the order
		// description.
		host.getTitleView().setText(getString(R.string.order) + " " + orderHolder.getDescription(true));

		views.deliverFromOption.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Order order = orderHolder.order;
				// The picker starts at deliveryDateTime when it is set and non-zero. Otherwise it
				// starts at the order's delivery date, or at TrueTimeHelper.now() if that date is
				// already past. For example, with ASAP chosen and a past stored date, the picker
				// opens at the current time. The picked value comes back as a DATE_TIME_SELECTED
				// broadcast.
				DateTime preselectedDateTime = (deliveryDateTime != null && deliveryDateTime.getMillis() != 0) ? deliveryDateTime : ((order.getDeliveryDate().isBeforeNow()) ? TrueTimeHelper.now() : order.getDeliveryDate());
				DateTimePickerHostFragment.showPicker(getActivity(), themeResId, preselectedDateTime, getString(R.string.delivery_date_time_title));
			}
		});

		host.getCancelButton().setVisibility(View.VISIBLE);
		host.getCancelButton().setText(getActivity().getString(R.string.back));
		host.getCancelButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean isSyncedCorrectly = true;

				if (allowEdits) {
					// The single & evaluates both testValidity calls, so both fields show their
					// errors even when the first one fails.
					isSyncedCorrectly = views.identifierInput.testValidity() & views.noteInput.testValidity();

					if (isSyncedCorrectly) {
						final String identifier = views.identifierInput.getText().toString();
						final String note = views.noteInput.getText().toString();

						Order order = orderHolder.order;
						// Choosing ASAP stores a DateTime of 0 ms, the same value that
						// refreshDeliveryDate reads as ASAP.
						final DateTime deliveryDate = views.deliverAsapOption.isChecked() ? new DateTime(0L) : deliveryDateTime;
						DialogHelper.SyncedTask syncedTask = new DialogHelper.SyncedTask(getActivity(), R.string.saving, R.string.saved, order, new Callable<Integer>() {
							@Override
							public Integer call() throws Exception {
								orderHolder.updateDetails(identifier, note, deliveryDate);
								return null;
							}
						}, null);
						// The save is only started here; the navigation below runs as soon as
						// execute returns.
						syncedTask.execute();
					}
				}
				// A read-only order always navigates back. An editable one stays on this screen
				// until both fields are valid.
				if (isSyncedCorrectly) {
					SlideSettingsDialog.showSettings(getActivity());
					// Going back shows slide settings and reopens the checkout dialog for the same
					// guid.
					OrderDialogFragment.showWithTag(getActivity(), themeResId, orderGuid);
				}
			}
		});

		host.getAcceptButton().setVisibility(View.VISIBLE);
		host.getAcceptButton().setText(getActivity().getString(R.string.cancel));
		// Labeled cancel, this button only shows slide settings and saves nothing.
		host.getAcceptButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SlideSettingsDialog.showSettings(getActivity());
			}
		});

		// Guest or anonymous users get a confirm action; all other users get a close action. Both
		// are visible only for new orders.
		boolean isAnonymous = AccessControl.hasRole(UserRoles.Role.GUEST) || AccessControl.hasRole(UserRoles.Role.ANONYMOUS);
		if (isAnonymous) {
			host.getMessageView().setVisibility(isNewOrder ? View.VISIBLE : View.GONE);
			host.getMessageView().setText(getActivity().getString(R.string.confirm_order));
			host.getMessageView().setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Validates and saves the same way as Back before asking for confirmation.
					boolean isSyncedCorrectly = views.identifierInput.testValidity() & views.noteInput.testValidity();

					if (isSyncedCorrectly) {
						final String identifier = views.identifierInput.getText().toString();
						final String note = views.noteInput.getText().toString();

						Order order = orderHolder.order;
						final DateTime deliveryDate = views.deliverAsapOption.isChecked() ? new DateTime(0L) : deliveryDateTime;
						DialogHelper.SyncedTask syncedTask = new DialogHelper.SyncedTask(getActivity(), R.string.saving, R.string.saved, order, new Callable<Integer>() {
							@Override
							public Integer call() throws Exception {
								orderHolder.updateDetails(identifier, note, deliveryDate);
								return null;
							}
						}, null);
						syncedTask.execute();
					}
					if (isSyncedCorrectly) {
						// The dialog is raised only when the fields are valid. On yes, it shows
						// settings, clears the cart in a progress task, and then refreshes the
						// activity, starts a sync and reports the confirmation.
						DialogHelper.showYesNo(getActivity(),
								String.format(getString(R.string.question_confirm_order), orderHolder.getDescription(true)),
								getString(R.string.confirm_order),
								new Callable<Integer>() {
									@Override
									public Integer call() throws Exception {
										SlideSettingsDialog.showSettings(getActivity());

										// The activity and the description are read before the
										// task runs Cart.clear(), and the completion callback uses
										// these captured values.
										final FragmentActivity activity = getActivity();
										final String orderDescription = orderHolder.getDescription(true);
										DialogHelper.ProgressCallableTask progressCallableTask = new DialogHelper.ProgressCallableTask(activity, R.string.confirming_order, null, new Callable<Integer>() {
											@Override
											public Integer call() throws Exception {
												Cart.clear();
												return null;
											}
										}, new Callable<Integer>() {
											@Override
											public Integer call() throws Exception {
												if (activity instanceof Refreshable) {
													Refreshable refreshable = (Refreshable) activity;
													refreshable.refresh();
												}
												// Only the confirm path starts a sync; the close
												// path does not.
												SyncManager.getInstance().startSync(true, true, false);

												String message = String.format(activity.getString(R.string.order_confirmed_successfully), orderDescription);
												DialogHelper.showInfoWithAction(activity, activity.getString(R.string.order_confirmation), message, new Callable<Integer>() {
													@Override
													public Integer call() throws Exception {
														return null;
													}
												});
												return null;
											}
										});
										progressCallableTask.execute();

										return null;
									}
								}, null);
					}
				}
			});
		} else {
			host.getMessageView().setVisibility(isNewOrder ? View.VISIBLE : View.GONE);
			host.getMessageView().setText(getActivity().getString(R.string.close_order));
			host.getMessageView().setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Runs the same validation and save step as the confirm action.
					boolean isSyncedCorrectly = views.identifierInput.testValidity() & views.noteInput.testValidity();

					if (isSyncedCorrectly) {
						final String identifier = views.identifierInput.getText().toString();
						final String note = views.noteInput.getText().toString();

						Order order = orderHolder.order;
						final DateTime deliveryDate = views.deliverAsapOption.isChecked() ? new DateTime(0L) : deliveryDateTime;
						DialogHelper.SyncedTask syncedTask = new DialogHelper.SyncedTask(getActivity(), R.string.saving, R.string.saved, order, new Callable<Integer>() {
							@Override
							public Integer call() throws Exception {
								orderHolder.updateDetails(identifier, note, deliveryDate);
								return null;
							}
						}, null);
						syncedTask.execute();
					}
					if (isSyncedCorrectly) {
						// Same sequence as confirm, but with no sync, and the final info dialog
						// has no action.
						DialogHelper.showYesNo(getActivity(),
								String.format(getString(R.string.question_close_order), orderHolder.getDescription(true)),
								getString(R.string.close_order),
								new Callable<Integer>() {
									@Override
									public Integer call() throws Exception {
										SlideSettingsDialog.showSettings(getActivity());

										final FragmentActivity activity = getActivity();
										final String orderDescription = orderHolder.getDescription(true);
										DialogHelper.ProgressCallableTask progressCallableTask = new DialogHelper.ProgressCallableTask(activity, R.string.closing_order, null, new Callable<Integer>() {
											@Override
											public Integer call() throws Exception {
												Cart.clear();
												return null;
											}
										}, new Callable<Integer>() {
											@Override
											public Integer call() throws Exception {
												if (activity instanceof Refreshable) {
													Refreshable refreshable = (Refreshable) activity;
													refreshable.refresh();
												}
												String message = String.format(activity.getString(R.string.order_closed_successfully), orderDescription);
												DialogHelper.showInfoWithAction((Context) activity, activity.getString(R.string.order_closing), message, (Callable) null);
												return null;
											}
										});
										progressCallableTask.execute();

										return null;
									}
								}, null);
					}
				}
			});
		}

		// Each intent is checked for two independent extras. An OrderEvent of changed details
		// refreshes the view only while attached, and order creation, discard or sync shows slide
		// settings. An EventType of DATE_TIME_SELECTED stores the picked DateTime, read from the
		// extra keyed by Serializable's class name, and relabels the delivery options.
		orderUpdateReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				OrderManager.OrderEvent orderEvent = (OrderManager.OrderEvent) intent.getSerializableExtra(OrderManager.OrderEvent.class.getName());
				if (orderEvent != null) {
					switch (orderEvent) {
						case ORDER_DETAILS_HAVE_CHANGED:
							if (isAdded()) {
								refreshView();
							}
							break;
						case ORDER_HAS_BEEN_CREATED:
						case ORDER_HAS_BEEN_DISCARDED:
						case ORDER_HAS_BEEN_SYNCHRONIZED:
							SlideSettingsDialog.showSettings(getActivity());
							break;
						default:
							break;
					}
				}

				BroadcastEvents.EventType eventType = (BroadcastEvents.EventType) intent.getSerializableExtra(BroadcastEvents.EventType.class.getName());
				if (eventType != null) {
					switch (eventType) {
						case DATE_TIME_SELECTED:
							// The picked value is kept only in this field until one of the save
							// handlers passes it to updateDetails.
							deliveryDateTime = (DateTime) intent.getSerializableExtra(Serializable.class.getName());
							refreshDeliveryDate();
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
	 * Null until refreshDeliveryDate first copies the order's delivery date; 0 ms means ASAP.
	 */
	private DateTime deliveryDateTime;
	private BroadcastReceiver orderUpdateReceiver;

	@Override
	public void onResume() {
		super.onResume();

		// create intent filter based on all possible actions
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(OrderManager.ORDER_UPDATE_ACTION);
		// Both actions feed the same receiver, which checks each intent for either kind of extra.
		intentFilter.addAction(BroadcastEvents.COMMON_MESSAGE_ACTION);

		// register to retrieve order update notifications
		LocalBroadcastHelper.getManager(getActivity()).registerReceiver(orderUpdateReceiver, intentFilter);

		// The form is reloaded from the order on every resume.
		refreshView();
	}

	@Override
	public void onPause() {
		super.onPause();

		try {
			LocalBroadcastHelper.getManager(getActivity()).unregisterReceiver(orderUpdateReceiver);
		} catch (Exception e) {
			Logger.logError(TAG, e);
		}
	}

	/**
	 * Rebuilds the form from the order: short id, status badge, identifier, note, delivery options
	 * and their enabled state.
	 */
	private void refreshView() {
		Order order = orderHolder.order;

		views.localizerText.setText(OrderWrapperFactory.create(order).getShortId());

		// The flag has three sources. A public profile uses the public business parameter.
		// Otherwise, the inherit setting selects the private business parameter, and without it
		// the local setting decides. For example, a private profile with inherit off uses
		// ALLOW_ENTERING_GUEST_IDENTIFIER.
		boolean allowEnteringGuestIdentifier =
				AppInitializer.getFeatureFlags().isPublicProfile()
						? BusinessManager.hasBusinessParam(BusinessParamsDTO.ParamType.ALLOW_ENTERING_GUEST_IDENTIFIER_PUBLIC_PROFILE)
						: SettingsManager.isSettingEnabled(SettingsDTO.SettingType.INHERIT_BEHAVIOUR_FROM_CURRENT_BUSINESS)
						? BusinessManager.hasBusinessParam(BusinessParamsDTO.ParamType.ALLOW_ENTERING_GUEST_IDENTIFIER_PRIVATE_PROFILE)
						: SettingsManager.isSettingEnabled(SettingsDTO.SettingType.ALLOW_ENTERING_GUEST_IDENTIFIER);

		views.userIdentifierLayout.setVisibility(allowEnteringGuestIdentifier ? View.VISIBLE : View.GONE);
		// The field is overwritten with order.client on each refresh, so unsaved typing is
		// replaced on resume or when details change.
		views.identifierInput.setText(order.client);
		views.identifierInput.addValidator(new AndValidator(Order.Validators.ownerValidators));
		// The field is editable only for a new order whose wrapper allows detail edits.
		views.identifierInput.setEnabled(allowEdits && OrderWrapperFactory.create(order).canEditDetails());
		views.identifierInput.setFocusable(allowEdits && OrderWrapperFactory.create(order).canEditDetails());

		// Chosen through the same three sources as the identifier flag, using the delivery-date
		// parameters.
		boolean allowDeliveryDate =
				AppInitializer.getFeatureFlags().isPublicProfile()
						? BusinessManager.hasBusinessParam(BusinessParamsDTO.ParamType.ALLOW_ENTERING_DELIVERY_DATE_PUBLIC_PROFILE)
						: SettingsManager.isSettingEnabled(SettingsDTO.SettingType.INHERIT_BEHAVIOUR_FROM_CURRENT_BUSINESS)
						? BusinessManager.hasBusinessParam(BusinessParamsDTO.ParamType.ALLOW_ENTERING_DELIVERY_DATE_PRIVATE_PROFILE)
						: SettingsManager.isSettingEnabled(SettingsDTO.SettingType.ALLOW_ENTERING_DELIVERY_DATE);

		views.deliveryDateLayout.setVisibility(allowDeliveryDate ? View.VISIBLE : View.GONE);

		refreshDeliveryDate();

		views.noteInput.setText(order.note);
		views.noteInput.addValidator(new AndValidator(Order.Validators.noteValidators));
		views.noteInput.setEnabled(allowEdits && OrderWrapperFactory.create(order).canEditDetails());
		views.noteInput.setFocusable(allowEdits && OrderWrapperFactory.create(order).canEditDetails());

		// Open orders show no status badge. Other orders show their extended status name on a
		// rounded background: the status color at 20% alpha with a 3 dp stroke in the full color.
		if (Order.OrderStatus.fromCodeValue(order.status) == Order.OrderStatus.OPEN) {
			views.extendedStatusText.setVisibility(View.GONE);
		} else {
			views.extendedStatusText.setVisibility(View.VISIBLE);
			views.extendedStatusText.setText(OrderManager.getExtendedStatusOf(order).getDisplayName());
			int statusColor = OrderWrappers.wrapStatus(Order.OrderExtendedStatus.fromCodeValue(order.extendedStatus)).getStatusColor();

			int cornerRadius = getContext().getResources().getDimensionPixelSize(R.dimen.radius_medium);

			GradientDrawable gradientDrawable = new GradientDrawable();
			gradientDrawable.setCornerRadius(cornerRadius);
			gradientDrawable.setColor(DrawableHelper.colorWithAlphaPercent(statusColor, 20.0F));
			gradientDrawable.setStroke((int) DisplayUtils.dpToPx(getContext(), 3.0F), statusColor);

			DrawableTints.setBackground(views.extendedStatusText, gradientDrawable);
		}
	}

	/**
	 * The order's date is copied in only when nothing is held yet, so a value picked earlier
	 * survives refreshes. Zero selects ASAP; any other value selects "deliver from".
	 */
	private void refreshDeliveryDate() {
		Order order = orderHolder.order;

		if (deliveryDateTime == null) {
			deliveryDateTime = order.getDeliveryDate();
		}

		if (deliveryDateTime.getMillis() == 0) {
			views.deliverAsapOption.setChecked(true);
			views.deliverFromOption.setText(getString(R.string.deliver_from));
		} else {
			views.deliverFromOption.setChecked(true);
			// A past date is labeled with the current time, but deliveryDateTime itself is left
			// unchanged.
			DateTime preselectedDateTime = deliveryDateTime.isAfterNow() ? deliveryDateTime : TrueTimeHelper.now();
			// The label's pattern is the business DATE_FORMAT followed by " - HH:mm", which adds
			// hours and minutes to the date.
			String formattedDeliveryDateTime = preselectedDateTime.toString(BusinessManager.getBusinessParam(BusinessParamsDTO.ParamType.DATE_FORMAT) + " - HH:mm");
			String deliveryDateTimeLabel = getString(R.string.deliver_from) + " [" + formattedDeliveryDateTime + "]";
			views.deliverFromOption.setText(deliveryDateTimeLabel);
		}

		// Both options are enabled only for a new order whose wrapper allows detail edits.
		views.deliverAsapOption.setEnabled(allowEdits && OrderWrapperFactory.create(order).canEditDetails());
		views.deliverFromOption.setEnabled(allowEdits && OrderWrapperFactory.create(order).canEditDetails());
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
	 * Keeps references to the views looked up once in onCreateView and read by the handlers and
	 * refresh methods.
	 */
	final static class OrderEditViews {

		public TextView localizerText;
		public TextView extendedStatusText;

		public View userIdentifierLayout;
		public FormEditText identifierInput;

		public View deliveryDateLayout;
		public RadioButton deliverAsapOption;
		public RadioButton deliverFromOption;

		public FormEditText noteInput;

	}

}
