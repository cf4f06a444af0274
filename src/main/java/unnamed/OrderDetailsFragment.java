/*
 * Shows one order's details in a themed view, lets the user edit the client, note, guest count and
 * delivery date, and drives the order's actions through the host activity. onAttach binds the
 * activity as the required OrderEditListener and, if it also implements it, as the OrderProvider2.
 * onCreateView reads the arguments built by createArguments, finds the PickerDialogHost fragment,
 * inflates and caches the views, and creates the date receiver. onResume registers that receiver,
 * reloads the order, fills every view and wires the click handlers. Every action validates both
 * text fields, then reports the edited values through onOrderSaved before doing its own work; the
 * date field and Cancel are the exceptions. onPause unregisters the receiver.
 */
package unnamed;

import com.andreabaccega.formedittextvalidator.AndValidator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import com.andreabaccega.widget.FormEditText;
import com.ixlara.ecat.activity.OrderActivity;
import com.ixlara.ecat.core.data.domainentities.Order;
import com.ixlara.ecat.core.data.domainentities.OrderItem;
import com.ixlara.ecat.core.data.domainentities.dtos.BusinessParamsDTO;
import com.ixlara.widget.IntPicker;

import java.io.Serializable;
import java.util.List;

import org.joda.time.DateTime;

public class OrderDetailsFragment extends Fragment {
    /**
     * Callbacks the attached activity must implement, which onAttach enforces. onOrderSaved
     * receives the current field values and the order. The other three run only after a successful
     * onOrderSaved in the same click.
     */
    public interface OrderEditListener {
        public void onOrderSaved(PickerDialogHost host, String client, String note, int guestsQuantity, DateTime selectedDateTime, Order order);
        public void onTransfer(Order order);
        public void onStatusChanged(Order order);
        public void onExtendedStatusChanged(Order order);
    }

    /**
     * Optional source of the order and its items. When the activity does not implement it,
     * onResume uses the parcelled argument refreshed from the repository instead.
     */
    public interface OrderProvider2 {
        public Order getOrder();
        public List<OrderItem> getOrderItems();
    }

    /**
     * Used as the log tag when unregistering the receiver fails in onPause.
     */
    private static final String TAG = OrderDetailsFragment.class.getSimpleName();
    OrderEditListener listener;
    OrderProvider2 orderProvider;
    /**
     * Looked up by tag in onCreateView and used in onResume for the title, Cancel and Accept
     * buttons. If no fragment has that tag it is null, and onResume then fails at getTitleView.
     */
    PickerDialogHost host;
    /**
     * Created in onCreateView, registered in onResume and unregistered in onPause, so it only
     * receives broadcasts while the fragment is resumed.
     */
    private BroadcastReceiver dateReceiver;
    /**
     * Replaced on every onResume, so click handlers always act on the latest loaded order.
     */
    Order order;
    /**
     * Theme resource id from the arguments; it is used to inflate the layout and is passed on to
     * the date picker.
     */
    int theme;
    ViewHolder viewHolder;
    /**
     * Null until the user picks a date. It is never reset here, so a picked date survives later
     * resumes and overrides the order's stored delivery date. It is passed to onOrderSaved as is,
     * which may be null.
     */
    DateTime selectedDateTime;

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // A failed cast is rethrown with a message naming the interface, so attaching to an
        // activity that lacks it fails immediately.
        try {
            listener = (OrderEditListener)activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement " + OrderEditListener.class.getName());
        }
        // The provider is optional: the exception is swallowed and orderProvider stays null, which
        // selects the repository path in onResume.
        try {
            orderProvider = (OrderProvider2) activity;
        } catch (ClassCastException e) {
        }
    }

    /**
     * The three keys written here must match those read in onCreateView and onResume. pickerTag
     * must be the tag of the PickerDialogHost fragment already added to the activity.
     */
    public static Bundle createArguments(String pickerTag, int theme, Order order) {
        Bundle args = new Bundle();
        args.putInt("THEME", theme);
        args.putString("FRAGMENT_TAG", pickerTag);
        args.putParcelable(Order.class.getName(), order);
        return args;
    }

    public static OrderDetailsFragment newInstance(Bundle args) {
        OrderDetailsFragment fragment2 = new OrderDetailsFragment();
        fragment2.setArguments(args);
        return fragment2;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //Init dependencies
        theme = getArguments().getInt("THEME");
        // Returns null when no fragment carries the given tag.
        host = (PickerDialogHost)getActivity().getSupportFragmentManager().findFragmentByTag(getArguments().getString("FRAGMENT_TAG"));

        // Wrapping the activity applies the argument theme to this layout only, and cloneInContext
        // makes the inflater resolve attributes against that wrapper.
        Context wrapper = new ContextThemeWrapper(getActivity(), theme);
        inflater = (LayoutInflater)wrapper.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.cloneInContext(wrapper).inflate(R.layout.order_edit_details, container, false);
        // Views are looked up once here so onResume can refill them on every resume without
        // searching again.
        this.viewHolder = new ViewHolder();
        this.viewHolder.localizerText = (TextView)view.findViewById(R.id.txt_localizer);
        this.viewHolder.createdText = (TextView)view.findViewById(R.id.txt_created);
        this.viewHolder.updatedText = (TextView)view.findViewById(R.id.txt_updated);
        this.viewHolder.locationNameText = (TextView)view.findViewById(R.id.txt_location_name);
        this.viewHolder.orderItemsButton = view.findViewById(R.id.btn_order_items);
        this.viewHolder.printButton = view.findViewById(R.id.btn_print);
        this.viewHolder.shareButton = view.findViewById(R.id.btn_share);
        this.viewHolder.transferButton = view.findViewById(R.id.btn_transfer);
        this.viewHolder.statusCheckBox = (RadioButton)view.findViewById(R.id.chk_status);
        this.viewHolder.extendedStatusCheckBox = (RadioButton)view.findViewById(R.id.chk_extended_status);
        this.viewHolder.guestsPicker = (IntPicker)view.findViewById(R.id.pckr_guests_quantity);
        this.viewHolder.deliveryDateText = (TextView)view.findViewById(R.id.txt_delivery_date);
        this.viewHolder.clientIdentifierField = (FormEditText)view.findViewById(R.id.txt_client_identifier);
        this.viewHolder.noteField = (FormEditText)view.findViewById(R.id.txt_note);
        this.viewHolder.orderSummaryLayout = view.findViewById(R.id.lyt_order_summary);
        this.viewHolder.subtotalText = (TextView)view.findViewById(R.id.txt_subtotal_amount);
        this.viewHolder.taxLayout = view.findViewById(R.id.lyt_tax);
        this.viewHolder.taxLabelText = (TextView)view.findViewById(R.id.lbl_tax);
        this.viewHolder.taxText = (TextView)view.findViewById(R.id.txt_tax);
        this.viewHolder.totalText = (TextView)view.findViewById(R.id.txt_total_amount);

        // Listens on the common message action and ignores every event type except
        // DATE_TIME_SELECTED.
        dateReceiver = new BroadcastReceiver() {
            @Override
            public final void onReceive(Context context, Intent intent) {
                // Intents without an event extra give null and are ignored.
                BroadcastEvents.EventType event = (BroadcastEvents.EventType)intent.getSerializableExtra(BroadcastEvents.EventType.class.getName());
                if (event != null) {
                    switch (event) {
                        case DATE_TIME_SELECTED:
                            // The picked value is read under the Serializable class name key. The
                            // pattern is the business date format with " - HH:mm" appended, so a
                            // format "dd/MM" would display as "dd/MM - HH:mm".
                            selectedDateTime = (DateTime)intent.getSerializableExtra(Serializable.class.getName());
                            String pattern = BusinessManager.getBusinessParam(BusinessParamsDTO.ParamType.DATE_FORMAT) + " - HH:mm";
                            String deliveryDateTime = selectedDateTime.toString(pattern);
                            viewHolder.deliveryDateText.setText(deliveryDateTime);
                            break;
                    }
                }
            }
        };

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registering here pairs with the unregistration in onPause.
        IntentFilter filter = new IntentFilter();
        filter.addAction(BroadcastEvents.COMMON_MESSAGE_ACTION);
        LocalBroadcastHelper.getInstance(getActivity()).registerReceiver(dateReceiver, filter);

        // With a provider, the order comes from the activity. Otherwise the parcelled copy is
        // reloaded so edits saved elsewhere are shown.
        if (orderProvider != null)
            order = orderProvider.getOrder();
        else { //Refresh the order from the database.
            order = (Order) getArguments().getParcelable(Order.class.getName());
            order = EntityRepository.refreshEntity(order);
        }

        // True when the fragment is not inside OrderActivity; only the extended status control
        // depends on it.
        final boolean saveOnChange = !(getActivity() instanceof OrderActivity);

        // Items follow the same source as the order. They feed both the subtotal and the title.
        List<OrderItem> orderItems = null;
        if (orderProvider != null)
            orderItems = orderProvider.getOrderItems();
        else
            orderItems = OrderWrapperFactory.create(order).getAllItems();

        viewHolder.localizerText.setText(OrderWrapperFactory.create(order).getShortId());
        viewHolder.createdText.setText(OrderManager.getFormattedDateTime(order));
        viewHolder.updatedText.setText(OrderManager.getLastModifiedDateTime(order));
        viewHolder.locationNameText.setText(OrderManager.getItemsSummary(order));
        viewHolder.statusCheckBox.setText(OrderManager.getTableName(order));
        viewHolder.extendedStatusCheckBox.setText(OrderManager.getExtendedStatusOf(order).getDisplayName());
        viewHolder.statusCheckBox.setEnabled(true);
        viewHolder.extendedStatusCheckBox.setEnabled(saveOnChange);
        // A picked date wins. Otherwise a stored delivery time of 0 ms shows the ASAP string, and
        // anything else is formatted from the order.
        String deliveryDateText = selectedDateTime == null ? (order.getDeliveryDate().getMillis() == 0 ? getActivity().getString(R.string.asap) : OrderManager.getFormattedDate(order)) :
                selectedDateTime.toString(BusinessManager.getBusinessParam(BusinessParamsDTO.ParamType.DATE_FORMAT) + " - HH:mm");
        viewHolder.deliveryDateText.setText(deliveryDateText);
        viewHolder.clientIdentifierField.setText(order.client);
        viewHolder.clientIdentifierField.addValidator(new AndValidator(Order.Validators.ownerValidators));
        // Each editable control is enabled and made focusable only while the order is editable, so
        // read-only orders show values that cannot be changed.
        viewHolder.clientIdentifierField.setEnabled(OrderManager.isEditable(order));
        viewHolder.clientIdentifierField.setFocusable(OrderManager.isEditable(order));
        viewHolder.noteField.setText(order.note);
        viewHolder.noteField.addValidator(new AndValidator(Order.Validators.noteValidators));
        viewHolder.noteField.setEnabled(OrderManager.isEditable(order));
        viewHolder.noteField.setFocusable(OrderManager.isEditable(order));
        // With an items list the subtotal is the sum of item amounts; the order's stored total is
        // used only when the list is null.
        float subTotal = orderItems == null ? OrderManager.getTotalAmount(order) : OrderManager.sumItemAmounts(orderItems);
        viewHolder.subtotalText.setText(ValueFormatter.formatCurrency(subTotal));
        // With a tax name, the total is the subtotal times (1 + taxValue), so a subtotal of 100
        // and a taxValue of 0.21 give 121. Without one the tax row is hidden and the total equals
        // the subtotal.
        if (!TextUtils.isEmpty(order.taxName)) {
            viewHolder.taxLayout.setVisibility(View.VISIBLE);
            viewHolder.taxText.setText(OrderWrapperFactory.create(order).getTaxLabel());
            viewHolder.taxLabelText.setText(getString(R.string.tax) + " (" + order.taxName + "):");
            viewHolder.totalText.setText(ValueFormatter.formatCurrency(subTotal * (1 + order.taxValue)));
        } else {
            viewHolder.taxLayout.setVisibility(View.GONE);
            viewHolder.totalText.setText(ValueFormatter.formatCurrency(subTotal));
        }
        // The guest count is limited to 0–99.
        viewHolder.guestsPicker.setMinValue(0);
        viewHolder.guestsPicker.setMaxValue(99);
        viewHolder.guestsPicker.setValue(order.guestsQuantity);
        viewHolder.guestsPicker.setEnabled(OrderManager.isEditable(order));
        viewHolder.guestsPicker.setFocusable(OrderManager.isEditable(order));

        String title = getString(R.string.order)
                + " "
                + OrderManager.describeOrder(order, orderItems, false);

        host.getTitleView().setText(title);
        // Disabled inside OrderActivity, since that activity is what this button opens.
        viewHolder.orderItemsButton.setEnabled(!(getActivity() instanceof OrderActivity));
        viewHolder.orderItemsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // The non-short-circuit & runs both testValidity calls, so both fields show their
                // errors even when the first one fails.
                boolean valid = viewHolder.clientIdentifierField.testValidity() & viewHolder.noteField.testValidity();
                if (valid)
                    listener.onOrderSaved(host,
                            viewHolder.clientIdentifierField.getText().toString(), viewHolder.noteField.getText().toString(),
                            viewHolder.guestsPicker.getValue(), selectedDateTime, order);

                if (valid) {
                    // Opens the order screen only after the values have been reported as saved.
                    startActivity(OrderActivity.createIntent(getActivity(), order));
                }
            }
        });

        viewHolder.printButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                boolean valid = viewHolder.clientIdentifierField.testValidity() & viewHolder.noteField.testValidity();
                if (valid)
                    listener.onOrderSaved(host,
                            viewHolder.clientIdentifierField.getText().toString(), viewHolder.noteField.getText().toString(),
                            viewHolder.guestsPicker.getValue(), selectedDateTime, order);

                if (valid) {
                    // Inside OrderActivity the host is closed through its cancel listener before
                    // the activity prints. Elsewhere the dialog helper prints the order directly.
                    if (getActivity() instanceof OrderActivity) {
                        host.getCancelListener().onClick(null);
                        ((OrderActivity)getActivity()).printOrder();
                    } else
                        OrderDialogs.printOrder(getActivity(), order);
                }
            }
        });

        viewHolder.shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                boolean valid = viewHolder.clientIdentifierField.testValidity() & viewHolder.noteField.testValidity();
                if (valid)
                    listener.onOrderSaved(host,
                            viewHolder.clientIdentifierField.getText().toString(), viewHolder.noteField.getText().toString(),
                            viewHolder.guestsPicker.getValue(), selectedDateTime, order);

                if (valid) {
                    // Same split as printing: close the host and let OrderActivity share, or share
                    // through the dialog helper.
                    if (getActivity() instanceof OrderActivity) {
                        host.getCancelListener().onClick(null);
                        ((OrderActivity)getActivity()).shareOrder();
                    } else
                        OrderDialogs.shareOrder(getActivity(), order);
                }
            }
        });
        // Transfer runs only after a valid save, so the listener receives an order with the
        // current edits reported.
        viewHolder.transferButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                boolean valid = viewHolder.clientIdentifierField.testValidity() & viewHolder.noteField.testValidity();
                if (valid)
                listener.onOrderSaved(host,
                        viewHolder.clientIdentifierField.getText().toString(), viewHolder.noteField.getText().toString(),
                        viewHolder.guestsPicker.getValue(), selectedDateTime, order);
                if (valid)
                    listener.onTransfer(order);
            }
        });

        // The status change follows a successful save of the field values, like the other actions.
        viewHolder.statusCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                boolean valid = viewHolder.clientIdentifierField.testValidity() & viewHolder.noteField.testValidity();
                if (valid)
                    listener.onOrderSaved(host,
                            viewHolder.clientIdentifierField.getText().toString(), viewHolder.noteField.getText().toString(),
                            viewHolder.guestsPicker.getValue(), selectedDateTime, order);
                if (valid)
                    listener.onStatusChanged(order);
            }
        });
        // Only clickable when saveOnChange enabled it, that is, outside OrderActivity.
        viewHolder.extendedStatusCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                boolean valid = viewHolder.clientIdentifierField.testValidity() & viewHolder.noteField.testValidity();

                if (valid)
                    listener.onOrderSaved(host,
                            viewHolder.clientIdentifierField.getText().toString(), viewHolder.noteField.getText().toString(),
                            viewHolder.guestsPicker.getValue(), selectedDateTime, order);
                if (valid)
                    listener.onExtendedStatusChanged(order);
            }
        });

        viewHolder.deliveryDateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // The picker starts at the last chosen date, or at the order's stored delivery
                // date if none has been chosen yet, or now for an as-soon-as-possible order.
                DateTime defaultDateTime = selectedDateTime == null ? (order.getDeliveryDate().getMillis() == 0 ? TrueTimeHelper.now() : order.getDeliveryDate()) : selectedDateTime;
                // The picker's result does not return here; it arrives as a broadcast handled by
                // dateReceiver.
                DateTimePickerHostFragment.showPicker(getActivity(), theme, defaultDateTime, OrderDetailsFragment.this.getString(R.string.delivery_date_time_title));
            }
        });

        // Cancel dismisses the dialog without calling onOrderSaved, so unsaved edits are dropped.
        host.getCancelButton().setVisibility(View.VISIBLE);
        host.getCancelButton().setText(getActivity().getString(R.string.cancel));
        host.getCancelButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                OrderDetailsDialog.dismiss(getActivity());
            }
        });

        // The Accept button is set up only for editable orders; for read-only ones it is left
        // untouched.
        if (OrderManager.isEditable(order)) {
            host.getAcceptButton().setVisibility(View.VISIBLE);
            host.getAcceptButton().setText(getActivity().getString(android.R.string.ok));
            host.getAcceptButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    // Accept only reports the values and triggers no further action.
                    boolean valid = viewHolder.clientIdentifierField.testValidity() & viewHolder.noteField.testValidity();
                    if (valid)
                        listener.onOrderSaved(host, viewHolder.clientIdentifierField.getText().toString(), viewHolder.noteField.getText().toString(),
                                viewHolder.guestsPicker.getValue(), selectedDateTime, order);
                }
            });
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Failures while unregistering, such as a receiver that was never registered, are logged
        // rather than thrown so pausing always completes.
        try {
            LocalBroadcastHelper.getInstance(getActivity()).unregisterReceiver(dateReceiver);
        } catch(Exception e) {
            Logger.logError(TAG, e);
        }
    }

    /**
     * Caches the views found in onCreateView. Its fields are filled there and read by onResume and
     * the click handlers.
     */
    final static class ViewHolder {
        public TextView localizerText;
        public TextView createdText;
        public TextView updatedText;
        public TextView locationNameText;
        public View orderItemsButton;
        public View printButton;
        public View shareButton;
        public View transferButton;
        public RadioButton statusCheckBox;
        public RadioButton extendedStatusCheckBox;
        public IntPicker guestsPicker;
        public TextView deliveryDateText;
        public FormEditText clientIdentifierField;
        public FormEditText noteField;
        public View orderSummaryLayout;
        public TextView subtotalText;
        public View taxLayout;
        public TextView taxLabelText;
        public TextView taxText;
        public TextView totalText;
    }
}
