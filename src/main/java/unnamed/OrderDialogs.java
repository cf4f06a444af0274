/*
 * Drives the order dialogs: payment with a tip calculator, confirmations for status changes and
 * deletion, pickers for status and extended status, and saving guest details. Confirmed actions
 * end in SyncedTask jobs. Each job wraps an OrderManager, changes the order, commits, cancels the
 * order's notification and detaches the manager in a finally block. Orders are also drawn
 * off-screen into a bitmap receipt, which is cached to a Uri and then printed, previewed or
 * shared. Tip options live in the shared SettingsManager singleton: the payment dialog reads them
 * when it opens and writes them back only when payment succeeds.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Build;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.ixlara.ecat.activity.OrderActivity;
import com.ixlara.ecat.activity.PrintBitmap;
import com.ixlara.ecat.activity.PrintDialogActivity;
import com.ixlara.ecat.core.data.domainentities.EntityImage;
import com.ixlara.ecat.core.data.domainentities.ItemModifier;
import com.ixlara.ecat.core.data.domainentities.Order;
import com.ixlara.ecat.core.data.domainentities.Order.OrderExtendedStatus;
import com.ixlara.ecat.core.data.domainentities.Order.OrderStatus;
import com.ixlara.ecat.core.data.domainentities.OrderItem;
import com.ixlara.ecat.core.data.domainentities.OrderItem.OrderItemStatus;
import com.ixlara.ecat.core.data.domainentities.dtos.BusinessParamsDTO;
import com.ixlara.ecat.core.data.domainentities.dtos.SettingsDTO;
import com.ixlara.md.core.data.domainentities.BaseLicense;
import com.ixlara.widget.wheel.WheelAdapter;
import com.ixlara.widget.wheel.WheelScrollListener;
import com.ixlara.widget.wheel.WheelView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.joda.time.DateTime;

import unnamed.SoundManager.SoundEffect;
import unnamed.DialogHelper.SyncedTask;
import unnamed.FormViewHolders.DetailHolder;
import unnamed.FormViewHolders.WheelHolder;

/**
 * Holds only static helpers, and its one field is a log tag, so no dialog state is kept between
 * calls and each method builds its views afresh.
 */
public class OrderDialogs extends OrderItems {

    /**
     * Log tag passed to Logger.logError by the handlers below that log and swallow exceptions.
     */
    private static final String TAG = OrderDialogs.class.getSimpleName();

    /**
     * Shows the pay dialog for the whole order when selectedItems is null, or for just those items
     * otherwise. It has VAT lines, an optional tip calculator split over guests, and change-due
     * readouts. The callback runs only when the pay button is pressed. The dialog closes and the
     * tip settings are saved only if the callback returns without throwing, so a failed payment
     * leaves the dialog open for a retry or cancel.
     */
    public static void showPaymentDialog(final Context context, final Order order, List<OrderItem> selectedItems, final Callable<Integer> callback) {
        // The inflater and the builder use the wrapped context, while string lookups below keep
        // using the caller's context.
        Context dialogContext = DialogHelper.wrapDialogContext(context);
        LayoutInflater li = LayoutInflater.from(dialogContext);
        final View v = li.inflate(R.layout.order_payment, null);

        // DetailHolder fields are reused under generic names, and the findViewById calls below
        // decide which widget each field holds. For example, date holds the pre-tax total and
        // wheelHours holds the tip percentage picker.
        final DetailHolder holder = new DetailHolder();

        holder.title = (TextView)v.findViewById(R.id.lbl_payment_message);

        holder.divider = (View)v.findViewById(R.id.lyt_tax_and_total_amount);
        holder.subtitle = (TextView)v.findViewById(R.id.lbl_tax_name);
        holder.amount = (TextView)v.findViewById(R.id.txt_tax_value);

        holder.date = (TextView)v.findViewById(R.id.txt_total_amount);
        holder.statusText = (TextView)v.findViewById(R.id.lbl_total_amount_tax_included);
        holder.total = (TextView)v.findViewById(R.id.txt_total_amount_tax_included);

        holder.hint = (TextView)v.findViewById(R.id.btn_show_hide_tip_panel);
        holder.wheel.topView = (View)v.findViewById(R.id.lyt_tip_calculator_panel);
        holder.wheel.bottomView = (View)v.findViewById(R.id.lyt_include_tax_on_tip);
        holder.wheel.checkBox = (CheckBox)v.findViewById(R.id.chk_include_tax_on_tip);
        holder.wheel.radioOne = (RadioButton)v.findViewById(R.id.opt_round_tip);
        holder.wheel.radioTwo = (RadioButton)v.findViewById(R.id.opt_exact);
        holder.wheel.radioThree = (RadioButton)v.findViewById(R.id.opt_round_total);
        holder.wheel.wheelHours = (WheelView)v.findViewById(R.id.pkr_tip_percentage);
        holder.wheel.wheelMinutes = (WheelView)v.findViewById(R.id.pkr_guests_quantity);
        holder.wheel.label1 = (TextView)v.findViewById(R.id.txt_guest_tip);
        holder.wheel.label2 = (TextView)v.findViewById(R.id.txt_guest_tip_total);
        holder.wheel.label3 = (TextView)v.findViewById(R.id.txt_total_amount_tip_included_guest);
        holder.wheel.label4 = (TextView)v.findViewById(R.id.txt_total_amount_tip_included);
        holder.wheel.input = (EditText)v.findViewById(R.id.txt_guest_payment);
        holder.wheel.caption = (TextView)v.findViewById(R.id.txt_guest_change);

        holder.border = (View)v.findViewById(R.id.lyt_payment);
        holder.input = (EditText)v.findViewById(R.id.txt_payment);
        holder.footer = (TextView)v.findViewById(R.id.txt_change);

        // baseAmount is the pre-tax sum and totalWithTax is the amount due. When a selection is
        // given, both come from it, so a split bill prices only the chosen items. They are final
        // because the listeners below capture them.
        final float baseAmount = selectedItems != null ? OrderManager.sumItemAmounts(selectedItems) : OrderManager.getTotalAmount(order);
        final float totalWithTax = selectedItems != null ? OrderManager.calculateTotalWithTax(order, selectedItems, true) : OrderManager.getTotalWithTax(order);

        holder.title.setText(String.format(context.getString(R.string.pay_order_message), OrderWrapperFactory.create(order).getShortId(), OrderManager.formatTotal(order, selectedItems)));

        // An order counts as taxed only when it names a tax. With no name, the tax row is hidden
        // and the total label falls back to the plain wording.
        boolean hasVat = !TextUtils.isEmpty(order.taxName);
        if (hasVat) {
            holder.divider.setVisibility(View.VISIBLE);
            holder.subtitle.setText(order.taxName + ":");
            holder.amount.setText(OrderWrapperFactory.create(order).getTaxLabel());
            holder.date.setText(ValueFormatter.formatCurrency(baseAmount));
            holder.statusText.setText(String.format(context.getString(R.string.lbl_total_amount_tax_included), order.taxName));
        } else {
            holder.divider.setVisibility(View.GONE);
            holder.statusText.setText(R.string.lbl_total_amount);
        }
        // The due total is shown whether or not the order is taxed; only its label changes.
        holder.total.setText(ValueFormatter.formatCurrency(totalWithTax));

        // hide/show tip calculator panel

        updateTipPanelVisibility(holder);
        // Visibility was first applied just above from the saved setting. A tap flips that
        // setting, saves it at once so the choice survives even a cancelled dialog, and re-applies
        // visibility.
        holder.hint.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // toggle value of showTipCalculatorPanel
                SettingsManager.getInstance().getSettings().showTipCalculatorPanel = !SettingsManager.getInstance().getSettings().showTipCalculatorPanel;
                SettingsManager.getInstance().save(); // save settings
                updateTipPanelVisibility(holder);
            }
        });

        // Tax on tip is offered only for taxed orders. The checkbox starts from the saved
        // preference, and each tap recomputes the tip readouts.
        if (hasVat) {
            holder.wheel.bottomView.setVisibility(View.VISIBLE);

            // Attach a listener to check for changes in state
            holder.wheel.checkBox.setChecked(SettingsManager.getInstance().getSettings().includeTaxOnTip);
            holder.wheel.checkBox.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // different values depending on whether including tax or not
                    updateTipAmounts(holder.wheel, baseAmount, order.taxValue);
                }
            });
        } else {
            // Untaxed orders force the box off, so updateTipAmounts bases the tip on the pre-tax
            // amount. The pay button later saves this unchecked state as the preference.
            holder.wheel.bottomView.setVisibility(View.GONE);
            holder.wheel.checkBox.setChecked(false);
        }

        // Modes are 0 to round the per-guest tip up, 1 for exact, and 2 to round each guest's
        // total up. A saved value outside 0 to 2 leaves all three unchecked, which
        // updateTipAmounts then treats as exact.
        holder.wheel.radioOne.setChecked(SettingsManager.getInstance().getSettings().roundTipMode == 0);
        holder.wheel.radioTwo.setChecked(SettingsManager.getInstance().getSettings().roundTipMode == 1);
        holder.wheel.radioThree.setChecked(SettingsManager.getInstance().getSettings().roundTipMode == 2);

        // Keeps the three buttons mutually exclusive by hand: every button other than the tapped
        // one is cleared, the tapped one is forced on, then the amounts are recomputed.
        View.OnClickListener radio_listener = new View.OnClickListener() {
            public void onClick(View v) {
                // uncheck the other buttons
                if (holder.wheel.radioOne != v)
                    holder.wheel.radioOne.setChecked(false);
                if (holder.wheel.radioTwo != v)
                    holder.wheel.radioTwo.setChecked(false);
                if (holder.wheel.radioThree != v)
                    holder.wheel.radioThree.setChecked(false);
                ((RadioButton) v).setChecked(true);

                updateTipAmounts(holder.wheel, baseAmount, order.taxValue);
            }
        };

        holder.wheel.radioOne.setOnClickListener(radio_listener);
        holder.wheel.radioTwo.setOnClickListener(radio_listener);
        holder.wheel.radioThree.setOnClickListener(radio_listener);

        // One listener serves both wheels and recalculates only when scrolling settles, not at
        // every position passed on the way.
        WheelScrollListener scrollListener = new WheelScrollListener() {
            @Override
            public void onScrollingFinished() {
                updateTipAmounts(holder.wheel, baseAmount, order.taxValue);
            }
        };

        // The percentage wheel offers 0 to 77 percent and its index equals the percentage, so the
        // saved tipPercentage is used directly as the index.
        holder.wheel.wheelHours.setVisibleItems(5);
        holder.wheel.wheelHours.setViewAdapter(new PercentWheelAdapter(context));
        holder.wheel.wheelHours.addScrollingListener(scrollListener);
        holder.wheel.wheelHours.setCurrentItem(SettingsManager.getInstance().getSettings().tipPercentage);

        // Guest wheel index i shows i + 1 guests, so the order's count is shifted down by one. An
        // order with 0 guests starts at index 0, which shows 1 guest.
        holder.wheel.wheelMinutes.setVisibleItems(5);
        holder.wheel.wheelMinutes.setViewAdapter(new NumberWheelAdapter(context));
        holder.wheel.wheelMinutes.addScrollingListener(scrollListener);
        holder.wheel.wheelMinutes.setCurrentItem((order.guestsQuantity == 0) ? 0 : (order.guestsQuantity - 1));
        // Fills the tip readouts once before the user touches anything, so they match the restored
        // settings from the start.
        updateTipAmounts(holder.wheel, baseAmount, order.taxValue);

        // Each guest's change is the typed amount minus the per-guest total shown in label3, e.g.
        // typing 70 against 61 shows 9. If the first parse fails, both values stay 0. If only the
        // second fails, amount stays 0 and the typed figure is shown as change.
        TextWatcher guest_payment_watcher = new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                float input = 0f;
                float amount = 0f;
                try {
                    input = ValueFormatter.parseAmount(s.toString());
                    amount = ValueFormatter.parseAmount(holder.wheel.label3.getText().toString());
                } catch (Exception ex) {
                    Logger.logError(TAG, ex);
                }
                holder.wheel.caption.setText(ValueFormatter.formatCurrency(input - amount));
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            public void afterTextChanged(Editable s) { }
        };
        holder.wheel.input.addTextChangedListener(guest_payment_watcher);
        // Setting empty text after the watcher is attached fires it once, so the guest change
        // field starts with a computed value.
        holder.wheel.input.setText("");

        // Change for a single payer is the typed amount minus totalWithTax, with no tip included.
        // For example, paying 50 on 45.50 due shows 4.50. An entry that cannot be parsed counts as
        // 0 and so shows a negative figure.
        TextWatcher payment_watcher = new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                float input = 0f;
                try {
                    input = ValueFormatter.parseAmount(s.toString());
                } catch (Exception ex) {
                    Logger.logError(TAG, ex);
                }
                holder.footer.setText(ValueFormatter.formatCurrency(input - totalWithTax));
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            public void afterTextChanged(Editable s) { }
        };
        holder.input.addTextChangedListener(payment_watcher);
        holder.input.setText("");

        // Both buttons get empty listeners here only so that they exist; the positive one is
        // rebound after show().
        AlertDialog.Builder builder = new AlertDialog.Builder(dialogContext);
        builder.setTitle(formatTitle(context.getString(R.string.pay_order_title), order, selectedItems));
        builder.setView(v);
        builder.setPositiveButton(R.string.cmd_order_pay, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });

        // getButton returns the button only after the dialog is shown, so show must come first.
        // Replacing the button's own click listener bypasses AlertDialog's automatic dismiss, so
        // dismiss is called explicitly on success.
        final AlertDialog dialog = builder.create();
        dialog.show();
        Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    // Runs the caller's pay action first. Any exception jumps to the catch and
                    // skips the sound, the settings and the dismiss.
                    callback.call();

                    SoundEffect sound = SoundEffect.PAY_ORDER;
                    DialogHelper.playSound(sound);
                    DialogHelper.vibrate2(50);

                    // store new settings
                    SettingsManager.getInstance().getSettings().includeTaxOnTip = holder.wheel.checkBox.isChecked();

                    // Reads the rounding mode the same way updateTipAmounts does, defaulting to
                    // exact (1) when nothing is checked. The guest count is not saved; only the
                    // tip percentage and the two tip options are.
                    int roundTipMode = 1;
                    roundTipMode = holder.wheel.radioOne.isChecked() ? 0 : roundTipMode;
                    roundTipMode = holder.wheel.radioTwo.isChecked() ? 1 : roundTipMode;
                    roundTipMode = holder.wheel.radioThree.isChecked() ? 2 : roundTipMode;
                    SettingsManager.getInstance().getSettings().roundTipMode = roundTipMode;

                    // The percentage wheel index is stored as the percentage, matching how it is
                    // restored when the dialog opens.
                    SettingsManager.getInstance().getSettings().tipPercentage = holder.wheel.wheelHours.currentItem;
                    SettingsManager.getInstance().save(); // save settings

                    dialog.dismiss();
                } catch (Exception ex) {
                    Logger.logError(TAG, ex);
                }
            }
        });
    }

    /**
     * Recomputes the four tip readouts from widget state: per-guest tip, total tip, per-guest
     * amount and grand total. taxValue is a fraction, so the taxed total is value * (1 +
     * taxValue). Example: value 100, taxValue 0.1, 10 percent, 2 guests, tax on tip. Total is 110
     * and tip is 11 / 2 = 5.5. Mode 0 rounds the tip to 6, giving tip total 12, amount (110 + 12)
     * / 2 = 61 and grand total 122.
     */
    protected static void updateTipAmounts(WheelHolder wheel, float value, float taxValue) {
        boolean includeTax = wheel.checkBox.isChecked();
        float percentage = wheel.wheelHours.currentItem;
        // The wheel index is zero-based, so index 0 means one guest. number is therefore never
        // zero, which keeps the divisions below defined.
        float number = wheel.wheelMinutes.currentItem + 1;
        float total = value * (1 + taxValue);

        int roundTipMode = 1;
        roundTipMode = wheel.radioOne.isChecked() ? 0 : roundTipMode;
        roundTipMode = wheel.radioTwo.isChecked() ? 1 : roundTipMode;
        roundTipMode = wheel.radioThree.isChecked() ? 2 : roundTipMode;

        // In mode 0 the per-guest tip is rounded up to a whole unit before being multiplied back,
        // so the total tip can exceed the exact percentage by under one unit per guest.
        float tip = (percentage / 100 * (includeTax ? total : value)) / number;
        if(roundTipMode == 0) {
            tip = (float)Math.ceil((double)tip);
        }

        float tipTotal = tip * number;
        // Mode 2 instead rounds each guest's share of total plus tip up. In the example above the
        // exact tip is 5.5, so amount is 121 / 2 = 60.5, rounded to 61, for a grand total of 122.
        // Mode 1 leaves 60.5 and 121.
        float amount = (total + tipTotal) / number;
        if(roundTipMode == 2) {
            amount = (float)Math.ceil((double)amount);
        }

        float amountTotal = amount * number;
        wheel.label1.setText(ValueFormatter.formatCurrency(tip));
        wheel.label2.setText(ValueFormatter.formatCurrency(tipTotal));
        wheel.label3.setText(ValueFormatter.formatCurrency(amount));
        wheel.label4.setText(ValueFormatter.formatCurrency(amountTotal));
        // Clearing the guest payment field fires its watcher, so the guest change readout is
        // recomputed against the new per-guest amount.
        wheel.input.setText("");
    }

    /**
     * Feeds the tip percentage wheel with 78 entries labelled 0 % to 77 %, where the index is the
     * percentage itself.
     */
    static final class PercentWheelAdapter  extends WheelAdapter {
        private int itemCount = 78;

        protected PercentWheelAdapter(Context context) {
            super(context);
        }

        @Override
        public final View getItem(int i1, View v, ViewGroup viewgroup) {
            return super.getItem(i1, v, viewgroup);
        }

        @Override
        public final int getItemsCount() {
            return itemCount;
        }

        @Override
        protected final CharSequence getItemText(int i) {
            return i + " %";
        }
    }

    /**
     * Feeds the guest count wheel with 77 entries labelled 1 to 77, each one more than its index.
     */
    static final class NumberWheelAdapter  extends WheelAdapter {
        private int itemCount = 77;

        protected NumberWheelAdapter(Context context) {
            super(context);
        }

        @Override
        public final View getItem(int i1, View v, ViewGroup viewgroup) {
            return super.getItem(i1, v, viewgroup);
        }

        @Override
        public final int getItemsCount() {
            return itemCount;
        }

        @Override
        protected final CharSequence getItemText(int i) {
            return String.valueOf(i + 1);
        }
    }

    /**
     * Shows either the tip calculator panel with its guest payment field or the plain payment
     * layout, never both, and sets the toggle's label to the opposite action.
     */
    private static void updateTipPanelVisibility(DetailHolder holder) {
        if(SettingsManager.getInstance().getSettings().showTipCalculatorPanel) {
            holder.hint.setText(R.string.hide_tip_calculator_panel);
            holder.wheel.topView.setVisibility(View.VISIBLE);
            holder.border.setVisibility(View.GONE);
        } else {
            holder.hint.setText(R.string.show_tip_calculator_panel);
            holder.wheel.topView.setVisibility(View.GONE);
            holder.border.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Asks the user to confirm moving the order, or just selectedItems, to newStatus, with a
     * title, message, button label and sound chosen per status. The callback runs only after
     * confirmation and is followed by the status sound and a short vibration. If the callback
     * throws, the sound and vibration are skipped.
     */
    public static void changeOrderStatus(Context context, Order order, List<OrderItem> selectedItems, OrderStatus newStatus, final Callable<Integer> callback) {
        String title = null;
        String message = null;
        String action = null;
        SoundEffect sound = null;

        // The total in the message covers selectedItems when given, and the whole order otherwise.
        String total = OrderManager.formatTotal(order, selectedItems);

        // Each case fills the same four values. A status without a case leaves all of them null,
        // and those nulls are what reach showConfirm and playSound.
        switch (newStatus) {
            case OPEN:
                title = context.getString(R.string.open_order_title);
                message = String.format(context.getString(R.string.open_order_message), OrderWrapperFactory.create(order).getShortId(), total);
                action = context.getString(R.string.cmd_order_open);
                sound = SoundEffect.OPEN_ORDER;
                break;
            case LOCKED:
                title = context.getString(R.string.lock_order_title);
                message = String.format(context.getString(R.string.lock_order_message), OrderWrapperFactory.create(order).getShortId(), total);
                action = context.getString(R.string.cmd_order_lock);
                sound = SoundEffect.LOCK_ORDER;
                break;
            case CLOSED:
                title = context.getString(R.string.close_order_title);
                message = String.format(context.getString(R.string.close_order_message), OrderWrapperFactory.create(order).getShortId(), total);
                action = context.getString(R.string.cmd_order_close);
                sound = SoundEffect.CLOSE_ORDER;
                break;
            case VERIFIED:
                title = context.getString(R.string.verify_order_title);
                message = String.format(context.getString(R.string.verify_order_message), OrderWrapperFactory.create(order).getShortId(), total);
                action = context.getString(R.string.cmd_order_verify);
                sound = SoundEffect.VERIFY_ORDER;
                break;
            case PAID:
                title = context.getString(R.string.pay_order_title);
                message = String.format(context.getString(R.string.pay_order_message), OrderWrapperFactory.create(order).getShortId(), total);
                action = context.getString(R.string.cmd_order_pay);
                sound = SoundEffect.PAY_ORDER;
                break;
            case CANCELED:
                title = context.getString(R.string.cancel_order_title);
                message = String.format(context.getString(R.string.cancel_order_message), OrderWrapperFactory.create(order).getShortId(), total);
                action = context.getString(R.string.cmd_order_cancel);
                sound = SoundEffect.CANCEL_ORDER;
                break;
        }

        // Copied to a final local so the anonymous callback can capture it.
        final SoundEffect effect = sound;
        DialogHelper.showConfirm(
                context, message, formatTitle(title, order, selectedItems), true,
                action, context.getString(R.string.cancel),
                new Callable<Integer>() {
                    @Override
                    public Integer call() throws Exception {
                        callback.call();

                        DialogHelper.playSound(effect);
                        DialogHelper.vibrate2(50);

                        return null;
                    }
                }, null);
    }

    /**
     * Confirms deleting the whole order. The callback does the deletion, and only once it returns
     * do the delete sound and vibration play.
     */
    public static void deleteOrder(Context context, Order order, final Callable<Integer> callback) {
        String title = null;
        String message = null;
        String action = null;
        SoundEffect sound = null;

        // Passing a null item list formats the whole order's total; the cast gives the null a List
        // type for the call.
        String total = OrderManager.formatTotal(order, (List<OrderItem>)null);

        title = context.getString(R.string.delete_order_title);
        message = String.format(context.getString(R.string.delete_order_message), OrderWrapperFactory.create(order).getShortId(), total);
        action = context.getString(R.string.cmd_order_delete);
        sound = SoundEffect.DELETE;

        final SoundEffect effect = sound;
        DialogHelper.showConfirm(
                context, message, formatTitle(title, order, null), true,
                action, context.getString(R.string.cancel),
                new Callable<Integer>() {
                    @Override
                    public Integer call() throws Exception {
                        callback.call();

                        DialogHelper.playSound(effect);
                        DialogHelper.vibrate2(50);

                        return null;
                    }
                }, null);
    }

    /**
     * Appends the order description in brackets to an action title, so title T becomes "T
     * [description]". The description is limited to selectedItems when they are given.
     */
    private static String formatTitle(String actionTitle, Order order, List<OrderItem> selectedItems) {
        return actionTitle + " [" + OrderManager.describeOrder(order, selectedItems, false) + "]";
    }

    /**
     * Builds a receipt image off-screen. It inflates the export layout and fills in business
     * details, order info, countable items with their modifiers, and totals. It then measures,
     * lays out and draws the view into a bitmap 400 px wide. The view is never attached to a
     * window, so the explicit measure and layout steps are what give it a size to draw.
     */
    private static Bitmap renderOrderBitmap(Context context, Order order) {
        int orderItemWidth = 400; // px
        int orderWidth = 400; // px
        // Height is a cap, not a fixed size: the bitmap gets the measured height of at most 1600
        // px, so content needing more than that does not fit.
        int orderHeight = 1600; // px

        final LayoutInflater i = LayoutInflater.from(context);
        View v = i.inflate(R.layout.order_for_export, null);

        ImageView img_icon = (ImageView)v.findViewById(R.id.img_icon);
        TextView txt_business_name = (TextView)v.findViewById(R.id.txt_business_name);
        TextView txt_business_address = (TextView)v.findViewById(R.id.txt_business_address);
        TextView txt_business_main_phone = (TextView)v.findViewById(R.id.txt_business_main_phone);
        TextView txt_business_contact_email = (TextView)v.findViewById(R.id.txt_business_contact_email);

        View lyt_header = (View) v.findViewById(R.id.lyt_header);
        TextView txt_header = (TextView) v.findViewById(R.id.txt_header);
        View lyt_footer = (View) v.findViewById(R.id.lyt_footer);
        TextView txt_footer = (TextView) v.findViewById(R.id.txt_footer);

        TextView lbl_localizer = (TextView)v.findViewById(R.id.txt_localizer);
        TextView lbl_created = (TextView)v.findViewById(R.id.txt_created);
        TextView txt_location_name = (TextView)v.findViewById(R.id.txt_location_name);
        TextView txt_status = (TextView)v.findViewById(R.id.txt_status);

        LinearLayout lyt_order_items = (LinearLayout)v.findViewById(R.id.lyt_order_items);

        TextView txt_total_amount = (TextView)v.findViewById(R.id.txt_total_amount);

        View lyt_tax = (View)v.findViewById(R.id.lyt_tax);
        TextView txt_tax = (TextView)v.findViewById(R.id.txt_tax);
        View lyt_total_amount_tax_included = (View)v.findViewById(R.id.lyt_total_amount_tax_included);
        TextView lbl_total_amount_tax_included = (TextView)v.findViewById(R.id.lbl_total_amount_tax_included);
        TextView txt_total_amount_tax_included = (TextView)v.findViewById(R.id.txt_total_amount_tax_included);

        // business icon, parameters: TICKET_SHOW_BUSINESS_ICON

        if (BusinessManager.hasBusinessParam(BusinessParamsDTO.ParamType.TICKET_SHOW_BUSINESS_ICON)) {
            // The icon shows only when the business enables it, and the app's default logo
            // resource id is passed along to the image loader.
            img_icon.setVisibility(View.VISIBLE);
            BusinessHelper.loadBusinessImage(
                    context, EntityImage.ClientImageType.MEDIUM_ROUNDED,
                    img_icon, AppInitializer.getAppConfig().getDefaultLogoResId());
        } else {
            img_icon.setVisibility(View.GONE);
        }

        // business name

        txt_business_name.setText(BusinessHelper.getCurrentBusinessName());

        // business address, parameters: TICKET_SHOW_BUSINESS_ADDRESS

        if (BusinessManager.hasBusinessParam(BusinessParamsDTO.ParamType.TICKET_SHOW_BUSINESS_ADDRESS) &&
                ! TextUtils.isEmpty(BusinessHelper.formatAddress(BusinessManager.getCurrentBusiness()))) {
            // Each optional line needs both its business parameter and a non-empty value. The
            // parameter check comes first in each && so the value is not looked up when the line
            // is disabled.
            txt_business_address.setVisibility(View.VISIBLE);
            txt_business_address.setText(BusinessHelper.formatAddress(BusinessManager.getCurrentBusiness()));
        } else {
            txt_business_address.setVisibility(View.GONE);
        }

        // business main phone, parameters: TICKET_SHOW_BUSINESS_MAIN_PHONE

        if (BusinessManager.hasBusinessParam(BusinessParamsDTO.ParamType.TICKET_SHOW_BUSINESS_MAIN_PHONE) &&
                ! TextUtils.isEmpty(BusinessManager.getCurrentBusiness().mainPhone)) {
            txt_business_main_phone.setVisibility(View.VISIBLE);
            txt_business_main_phone.setText((BusinessManager.getCurrentBusiness().mainPhone));
        } else {
            txt_business_main_phone.setVisibility(View.GONE);
        }

        // business contact email, parameters: TICKET_SHOW_BUSINESS_CONTACT_EMAIL

        if (BusinessManager.hasBusinessParam(BusinessParamsDTO.ParamType.TICKET_SHOW_BUSINESS_CONTACT_EMAIL) &&
                ! TextUtils.isEmpty(BusinessManager.getCurrentBusiness().contactEmail)) {
            txt_business_contact_email.setVisibility(View.VISIBLE);
            txt_business_contact_email.setText((BusinessManager.getCurrentBusiness().contactEmail));
        } else {
            txt_business_contact_email.setVisibility(View.GONE);
        }

        // header text, parameters: TICKET_SHOW_FREE_TEXT_HEADER + TICKET_FREE_TEXT_HEADER

        if (BusinessManager.hasBusinessParam(BusinessParamsDTO.ParamType.TICKET_SHOW_FREE_TEXT_HEADER) &&
                ! TextUtils.isEmpty(BusinessManager.getBusinessParam(BusinessParamsDTO.ParamType.TICKET_FREE_TEXT_HEADER))) {
            // Header and footer free texts follow the same rule but hide their whole container
            // layout, not just the text view.
            lyt_header.setVisibility(View.VISIBLE);
            txt_header.setText((BusinessManager.getBusinessParam(BusinessParamsDTO.ParamType.TICKET_FREE_TEXT_HEADER)));
        } else {
            lyt_header.setVisibility(View.GONE);
        }

        // foot text, parameters: TICKET_SHOW_FREE_TEXT_FOOTER + TICKET_FREE_TEXT_FOOTER

        if (BusinessManager.hasBusinessParam(BusinessParamsDTO.ParamType.TICKET_SHOW_FREE_TEXT_FOOTER) &&
                ! TextUtils.isEmpty(BusinessManager.getBusinessParam(BusinessParamsDTO.ParamType.TICKET_FREE_TEXT_FOOTER))) {
            lyt_footer.setVisibility(View.VISIBLE);
            txt_footer.setText((BusinessManager.getBusinessParam(BusinessParamsDTO.ParamType.TICKET_FREE_TEXT_FOOTER)));
        } else {
            lyt_footer.setVisibility(View.GONE);
        }

        //
        // localizer
        //

        lbl_localizer.setText(OrderWrapperFactory.create(order).getShortId());

        //
        // created
        //

        lbl_created.setText(OrderManager.getFormattedDateTime(order));

        //
        // location name
        //

        txt_location_name.setText(OrderManager.getItemsSummary(order));

        //
        // status
        //

        txt_status.setText(OrderManager.getDisplayTitle(order));

        //
        // order items
        //

        List<OrderItem> orderItems = OrderWrapperFactory.create(order).getAllItems();

        // Only countable items are printed. Each gets a row with quantity, product name and
        // amount, followed by one "- name" row per modifier, all appended in order to the same
        // container.
        for(OrderItem orderItem : orderItems) {
            if (OrderItemUtils.isCountable(orderItem)) {
                View x = LayoutInflater.from(context).inflate(R.layout.order_item_for_export, null);
                lyt_order_items.addView(x);

                TextView txt_quantity = (TextView)x.findViewById(R.id.txt_quantity);
                TextView txt_name = (TextView)x.findViewById(R.id.txt_name);
                TextView txt_item_total_amount = (TextView)x.findViewById(R.id.txt_total_amount);

                txt_quantity.setText(ValueFormatter.getInstance().formatPlain(orderItem.quantity));
                txt_name.setText(orderItem.getProduct().name);
                txt_item_total_amount.setText(ValueFormatter.formatCurrency(OrderItemUtils.calculateAmount(orderItem, true, false)));

                for(ItemModifier m : orderItem.getModifiers()) {
                    View y = LayoutInflater.from(context).inflate(R.layout.item_modifier_for_export, null);
                    lyt_order_items.addView(y);
                    TextView txt_modifier_name = (TextView)y.findViewById(R.id.txt_name);
                    txt_modifier_name.setText("- " + m.name);
                }
            }
        }

        //
        // total amount
        //

        float totalAmount = OrderManager.getTotalAmount(order);
        // The plain total is the pre-tax amount. The tax-included line below multiplies it by 1 +
        // taxValue, so 100 with taxValue 0.21 gives 121.
        txt_total_amount.setText(ValueFormatter.formatCurrency(totalAmount));

        //
        // VAT & total tax included
        //

        boolean hasVat = ! TextUtils.isEmpty(order.taxName);

        // As in the payment dialog, a non-empty tax name decides whether the tax rows appear;
        // untaxed orders hide both rows.
        if (hasVat) {

            txt_tax.setText(OrderWrapperFactory.create(order).getTaxLabel());
            lbl_total_amount_tax_included.setText(String.format(context.getString(R.string.lbl_total_amount_tax_included), order.taxName));
            txt_total_amount_tax_included.setText(ValueFormatter.formatCurrency(totalAmount * (1 + order.taxValue)));

        } else {

            lyt_tax.setVisibility(View.GONE);
            lyt_total_amount_tax_included.setVisibility(View.GONE);
        }

        // END: translating order into the view

        int widthSpecH = View.MeasureSpec.makeMeasureSpec(orderWidth, View.MeasureSpec.EXACTLY);
        // Width is forced to exactly 400 px so text wraps to that width, while height may grow up
        // to 1600 px.
        int heightSpecH = View.MeasureSpec.makeMeasureSpec(orderHeight, View.MeasureSpec.AT_MOST);
        v.measure(widthSpecH, heightSpecH);
        v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());

        // The bitmap takes the 400 px width and the measured height, and the laid-out view draws
        // onto it through a Canvas.
        Bitmap b = Bitmap.createBitmap(orderItemWidth, v.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        v.draw(c);

        return b;
    }

    /**
     * Prints the order as an image. Signed-in users need the print licence, while a disconnected
     * session skips the licence check. The rendered bitmap is cached to get a Uri, and nothing
     * happens when caching yields null. A settings flag chooses between the preview activity and
     * printing straight away. Any exception is shown to the user as a message.
     */
    public static void printOrder(Activity activity, Order order) {
        if (! SignInManager.isDisconnected() && ! LicenseChecker.hasLicense(BaseLicense.LicenseTypeEnum.CLOUD_PRINT_ORDERS)) {
            DialogHelper.showWarning(activity, activity.getString(R.string.no_license_to_realize_this_action));
            return;
        }

        try {
            Bitmap b = renderOrderBitmap(activity, order);
            // The preview activity and the fallback print paths receive this Uri of the cached
            // file, not the bitmap itself.
            Uri uri = ImageCacheHelper.saveBitmapToCache(activity, b);

            if (uri != null) {
                String orderTitle = OrderWrapperFactory.create(order).getSummary(false);
                // Passed to both the preview and the print paths as the content type of the cached
                // image.
                String mimeType = "image/bmp";

                if (SettingsManager.isEnabled(SettingsDTO.SettingType.SHOW_ORDER_PREVIEW_WHEN_PRINTING)) {
                    activity.startActivity(PrintBitmap.createIntent(activity, uri, orderTitle, mimeType));
                } else {
                    printBitmap(activity, b, uri, orderTitle, mimeType);
                }
            }
        } catch (Exception ex) {
            DialogHelper.showMessageWithAction(activity, ex.getMessage(), null);
        }
    }

    public static void printBitmap(Activity activity, Bitmap b, Uri uri, String title, String mimeType) {
        // PrintManager exists only from KitKat on, so older devices rely on intents instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            // no PrintManager yet: hand the image to the Cloud Print app, else to the print dialog activity
            if (PackageChecker.isPackageInstalled(activity, "com.google.android.apps.cloudprint")) {
                // The package check does not guarantee that the app accepts the send intent, so a
                // failed start also falls back to the in-app print dialog activity.
                try {
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setPackage("com.google.android.apps.cloudprint");
                    intent.setType(mimeType);
                    intent.putExtra(Intent.EXTRA_TITLE, title);
                    intent.putExtra(Intent.EXTRA_STREAM, uri);
                    activity.startActivity(intent);
                } catch (Exception ex) {
                    launchPrintDialog(activity, uri, title, mimeType);
                }
            } else {
                launchPrintDialog(activity, uri, title, mimeType);
            }
        } else {
            // On Android KitKat and newer versions, PrintManager class should be used instead.
            try {
                // Configures the helper, then drives PrintManager directly with a custom adapter
                // built from the helper, its colour mode and the chosen fitting mode.
                PrintHelper printHelper = new PrintHelper(activity);
                printHelper.scaleMode = 3;
                printHelper.scaleFactor = 0.5f;
                printHelper.horizontalAlignment = 1;
                printHelper.verticalAlignment = 1;

                // A null bitmap prints nothing and triggers no fallback.
                if (b != null) {
                    int fittingMode = printHelper.scaleMode;
                    PrintManager printManager = (PrintManager) printHelper.context
                            .getSystemService(Context.PRINT_SERVICE);
                    // Paper orientation follows the image and is landscape only when wider than
                    // tall, so the 400 px wide receipt is normally portrait.
                    PrintAttributes.MediaSize paperSize = PrintAttributes.MediaSize.UNKNOWN_PORTRAIT;
                    if (b.getWidth() > b.getHeight()) {
                        paperSize = PrintAttributes.MediaSize.UNKNOWN_LANDSCAPE;
                    }
                    PrintAttributes attr = new PrintAttributes.Builder()
                            .setMediaSize(paperSize)
                            .setColorMode(printHelper.colorMode)
                            .build();
                    PrintDocumentAdapter pda = new BitmapPrintAdapter(
                            printHelper, title, b, fittingMode);
                    printManager.print(title, pda, attr);
                }
            } catch (Exception ex) {
                // Any failure on the framework print path hands the cached Uri to the print dialog
                // activity instead.
                launchPrintDialog(activity, uri, title, mimeType);
            }
        }
    }

    /**
     * Starts the in-app print activity with the image Uri and MIME type as its data and the title
     * under the "title" extra.
     */
    private static void launchPrintDialog(Activity activity, Uri uri, String title, String mimeType) {
        Intent intent = new Intent(activity, PrintDialogActivity.class);
        intent.setDataAndType(uri, mimeType);
        intent.putExtra("title", title);
        activity.startActivity(intent);
    }

    /**
     * Renders the order, caches the image and sends it with ACTION_SEND to whatever app the system
     * resolves, with the order summary as title and subject. A null Uri silently sends nothing.
     * Any exception shows an informational message, including the one startActivity throws when no
     * app can handle the intent.
     */
    public static void shareOrder(Activity activity, Order order) {
        try {
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("image/*");
            share.putExtra(Intent.EXTRA_TITLE, OrderWrapperFactory.create(order).getSummary(false));
            share.putExtra(Intent.EXTRA_SUBJECT, OrderWrapperFactory.create(order).getSummary(false));

            Bitmap b = renderOrderBitmap(activity, order);

            Uri uri = ImageCacheHelper.saveBitmapToCache(activity, b);
            if (uri != null) {
                share.putExtra(Intent.EXTRA_STREAM, uri);
                activity.startActivity(share);
            }
        } catch (Exception ex) {
            DialogHelper.showInfo(activity,
                    activity.getString(R.string.information),
                    "This device doesn't have any application through which to share this order.\nBy installing an app like a mailer will let you, for instance, share this order via email.");
        }
    }

    /**
     * Offers a single-choice list of the statuses the user may move to from currentStatus, in the
     * fixed order open, closed, verified, paid, canceled; locked is never offered. Returns true
     * when the list is shown. When no status is allowed, it shows nothing, reports currentStatus
     * to the listener at once and returns false, so callers still get a callback.
     */
    public static boolean showStatusChoice(Context context, CharSequence title, final OrderStatus currentStatus, final StatusListener listener) {
        // Two parallel lists: statuses holds the enum values and _statuses their labels, so a
        // tapped row index maps straight back to its enum.
        final List<OrderStatus> statuses = new ArrayList<OrderStatus>();
        final List<CharSequence> _statuses = new ArrayList<CharSequence>();
        // Index of currentStatus in the filtered list, or -1 when it is not offered, which leaves
        // no row pre-checked. Example: if only CLOSED and PAID are allowed and the order is PAID,
        // the list is closed, paid and the index is 1.
        int currentPosition = -1;

        if (AccessControl.canTransitionStatus(currentStatus, OrderStatus.OPEN)) {
            statuses.add(OrderStatus.OPEN);
            _statuses.add(OrderStatus.OPEN.getDisplayName());
            if (currentStatus == OrderStatus.OPEN) {
                currentPosition = _statuses.size() - 1;
            }
        }

        if (AccessControl.canTransitionStatus(currentStatus, OrderStatus.CLOSED)) {
            statuses.add(OrderStatus.CLOSED);
            _statuses.add(OrderStatus.CLOSED.getDisplayName());
            if (currentStatus == OrderStatus.CLOSED) {
                currentPosition = _statuses.size() - 1;
            }
        }

        if (AccessControl.canTransitionStatus(currentStatus, OrderStatus.VERIFIED)) {
            statuses.add(OrderStatus.VERIFIED);
            _statuses.add(OrderStatus.VERIFIED.getDisplayName());
            if (currentStatus == OrderStatus.VERIFIED) {
                currentPosition = _statuses.size() - 1;
            }
        }

        if (AccessControl.canTransitionStatus(currentStatus, OrderStatus.PAID)) {
            statuses.add(OrderStatus.PAID);
            _statuses.add(OrderStatus.PAID.getDisplayName());
            if (currentStatus == OrderStatus.PAID) {
                currentPosition = _statuses.size() - 1;
            }
        }

        if (AccessControl.canTransitionStatus(currentStatus, OrderStatus.CANCELED)) {
            statuses.add(OrderStatus.CANCELED);
            _statuses.add(OrderStatus.CANCELED.getDisplayName());
            if (currentStatus == OrderStatus.CANCELED) {
                currentPosition = _statuses.size() - 1;
            }
        }

        final CharSequence[] statuses_ = _statuses.toArray(new CharSequence[0]);

        if (statuses_.length > 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            // A null or empty title falls back to the generic status label.
            builder.setTitle(TextUtils.isEmpty(title) ? context.getString(R.string.status) : title);
            builder.setSingleChoiceItems(statuses_, currentPosition, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    // Dismisses on the first tap, so picking is a one-shot choice with no confirm
                    // button; tapping the current status still calls the listener.
                    dialog.dismiss();
                    listener.onStatusSelected(statuses.get(item));
                }
            });
            builder.create().show();

            return true;
        } else {
            listener.onStatusSelected(currentStatus);

            return false;
        }
    }

    /**
     * Opens the status picker titled with the order's summary and applies whichever status is
     * picked to the whole order.
     */
    public static void chooseStatus(final Context context, final Order order) {
        showStatusChoice(
                context,
                context.getString(R.string.choose_status_for) + " " +
                        context.getString(R.string.order).toLowerCase() + " " +
                        OrderWrapperFactory.create(order).getSummary(true),
                OrderStatus.fromCodeValue(order.status),
                new StatusListener() {
                    @Override
                    public void onStatusSelected(OrderStatus status) {
                        applyStatus(context, order, null, status);
                    }
                });
    }

    /**
     * Applies a known target status to the whole order without showing the picker.
     */
    public static void changeStatus(final Context context, final Order order, final OrderStatus status) {
        applyStatus(context, order, null, status);
    }

    /**
     * Does nothing when status equals the order's current status. Otherwise PAID goes through the
     * payment dialog and every other status through the plain confirmation. Both end in the same
     * save task, which wraps an OrderManager, changes the status, commits, cancels the order's
     * notification and always detaches the manager.
     */
    static void applyStatus(final Context context, final Order order, final List<OrderItem> selectedItems, final OrderStatus status) {
        if (status != OrderStatus.fromCodeValue(order.status)) {
            if (status == OrderStatus.PAID) {
                showPaymentDialog(
                        context, order, selectedItems,
                        new Callable<Integer>() {
                            @Override
                            public Integer call() throws Exception {
                                // The first callable saves. The second refreshes the calling
                                // screen when it is a FolderListener and, if order.status now
                                // reads OPEN, opens the order in OrderActivity at its table.
                                new SyncedTask(
                                        context,
                                        R.string.saving,
                                        R.string.saved,
                                        order,
                                        new Callable<Integer>() {
                                            @Override
                                            public Integer call() throws Exception {
                                                // manager stays null if the constructor throws, so
                                                // the finally block detaches only a manager that was
                                                // actually created.
                                                OrderManager manager = null;
                                                try {
                                                    manager = new OrderManager(order);
                                                    manager.changeStatus(status);
                                                    manager.commitAll();
                                                    // The order's notification is cancelled by the
                                                    // number from getOrderTaxValue, so this same derived
                                                    // value must be used wherever that notification is
                                                    // handled.
                                                    NotificationHelper.cancel(getOrderTaxValue(order));
                                                } finally {
                                                    if (manager != null)
                                                        manager.detach();
                                                }

                                                return null;
                                            }
                                        },
                                        new Callable<Integer>() {
                                            @Override
                                            public Integer call() throws Exception {
                                                if (context instanceof FolderListener)
                                                    ((FolderListener) context).refresh(true);

                                                if (OrderStatus.fromCodeValue(order.status) == OrderStatus.OPEN)
                                                    context.startActivity(OrderActivity.createIntent(context, order, order.getTable()));

                                                return null;
                                            }
                                        }).execute();

                                return null;
                            }
                        });
            } else {
                // For statuses other than PAID, the confirmation callback runs the same save and
                // follow-up steps as the payment branch above.
                changeOrderStatus(
                        context, order, selectedItems, status,
                        new Callable<Integer>() {
                            @Override
                            public Integer call() throws Exception {
                                new SyncedTask(
                                        context,
                                        R.string.saving,
                                        R.string.saved,
                                        order,
                                        new Callable<Integer>() {
                                            @Override
                                            public Integer call() throws Exception {
                                                OrderManager manager = null;
                                                try {
                                                    manager = new OrderManager(order);
                                                    manager.changeStatus(status);
                                                    manager.commitAll();
                                                    NotificationHelper.cancel(getOrderTaxValue(order));
                                                } finally {
                                                    if (manager != null)
                                                        manager.detach();
                                                }

                                                return null;
                                            }
                                        },
                                        new Callable<Integer>() {
                                            @Override
                                            public Integer call() throws Exception {
                                                if (context instanceof FolderListener)
                                                    ((FolderListener) context).refresh(true);

                                                if (OrderStatus.fromCodeValue(order.status) == OrderStatus.OPEN)
                                                    context.startActivity(OrderActivity.createIntent(context, order, order.getTable()));

                                                return null;
                                            }
                                        }).execute();

                                return null;
                            }
                        });
            }
        }
    }

    /**
     * Receives the status picked in showStatusChoice, or currentStatus when nothing could be
     * offered.
     */
    public interface StatusListener {
        void onStatusSelected(OrderStatus status);
    }

    /**
     * Receives the extended status picked in chooseExtendedStatus.
     */
    public interface ExtendedStatusListener {
        void onExtendedStatusSelected(OrderExtendedStatus status);
    }

    /**
     * Lets the user pick one of five extended statuses and applies it to every countable item
     * through a save task, with callback as the task's follow-up. The change goes through only if
     * the user's grants allow the extended transition and each countable item can take the
     * matching item status. Otherwise the task throws a localized error before commitAll, so
     * nothing is committed.
     */
    public static void chooseExtendedStatus(final Context context, final Order order, final Callable<Integer> callback) {
        final String title =
                context.getString(R.string.choose_extended_status_for) + " " +
                        context.getString(R.string.order).toLowerCase() + " " +
                        OrderWrapperFactory.create(order).getSummary(true);
        // The current extended status decides which row starts checked.
        final OrderExtendedStatus extendedStatus = OrderManager.getExtendedStatusOf(order);
        final ExtendedStatusListener listener = new ExtendedStatusListener() {
            @Override
            public void onExtendedStatusSelected(final OrderExtendedStatus status) {

                new SyncedTask(context, R.string.saving, R.string.saved, order, new Callable<Integer>() {
                    @Override
                    public Integer call() throws Exception {
                        OrderManager manager = null;
                        try {
                        manager = new OrderManager(order);
                        // Permissions are loaded right before the check so AccessControl.grants is
                        // filled in when it is read.
                        AccessControl.loadPermissions();
                        // A null order on the manager counts as not allowed and ends in the same
                        // error as a refused transition.
                        boolean canExtendedTransition = manager.order != null && PrivilegeFlags.canExtendedTransition(
                                AccessControl.grants,
                                OrderStatus.fromCodeValue(manager.order.status), OrderManager.getExtendedStatusOf(manager.order),
                                status);
                        if (canExtendedTransition) {
                            // Starts false, so an order with no items is refused. Once items exist
                            // it becomes true, and any countable item can clear it. Pending maps
                            // to the requested item status; processing, ready, sending and
                            // delivered map to their namesakes. Any other value fails the check.
                            boolean allItemsPassed = false;
                            List<OrderItem> items = OrderWrapperFactory.create(manager.order).getAllItems();
                            if (items != null && items.size() > 0) {
                                allItemsPassed = true;
                                // The loop checks every item instead of stopping at the first
                                // refusal. Uncountable items are skipped and do not affect the
                                // result.
                                for(OrderItem item : items) {
                                    if (OrderItemUtils.isCountable(item)) {
                                        switch (status) {
                                            case PENDING:
                                                allItemsPassed &= OrderItemUtils.canChangeStatus(
                                                        item, OrderItemStatus.REQUESTED, true);
                                                break;
                                            case PROCESSING:
                                                allItemsPassed &= OrderItemUtils.canChangeStatus(
                                                        item, OrderItemStatus.PROCESSING, true);
                                                break;
                                            case READY:
                                                allItemsPassed &= OrderItemUtils.canChangeStatus(
                                                        item, OrderItemStatus.READY, true);
                                                break;
                                            case SENDING:
                                                allItemsPassed &= OrderItemUtils.canChangeStatus(
                                                        item, OrderItemStatus.SENDING, true);
                                                break;
                                            case DELIVERED:
                                                allItemsPassed &= OrderItemUtils.canChangeStatus(
                                                        item, OrderItemStatus.DELIVERED, true);
                                                break;
                                            default:
                                                allItemsPassed = false;
                                        }
                                    }
                                }
                            }

                            // Items are changed only after every one has passed, so a refusal
                            // leaves all items untouched.
                            if (allItemsPassed) {
                                // Uses the same status mapping as the check above. Extended
                                // statuses outside the five leave items as they are, but the check
                                // has already refused them.
                                for(OrderItem item : manager.orderItems) {
                                    if (OrderItemUtils.isCountable(item)) {
                                        // beginEdit runs before setStatus on each active item.
                                        item.beginEdit();
                                        switch (status) {
                                            case PENDING:
                                                item.setStatus(OrderItemStatus.REQUESTED);
                                                break;
                                            case PROCESSING:
                                                item.setStatus(OrderItemStatus.PROCESSING);
                                                break;
                                            case READY:
                                                item.setStatus(OrderItemStatus.READY);
                                                break;
                                            case SENDING:
                                                item.setStatus(OrderItemStatus.SENDING);
                                                break;
                                            case DELIVERED:
                                                item.setStatus(OrderItemStatus.DELIVERED);
                                                break;
                                        }
                                    }
                                }
                            } else {
                                // Both refusals throw the same localized message, which leaves
                                // call() before commitAll and skips the notification cancel.
                                throw new Exception(AppInitializer.getApplication().getString(R.string.error_extended_status_cannot_be_applied));
                            }
                        } else {
                            throw new Exception(AppInitializer.getApplication().getString(R.string.error_extended_status_cannot_be_applied));
                        }

                        // Reached only when the transition was allowed and all items passed.
                        manager.commitAll();
                        NotificationHelper.cancel(getOrderTaxValue(order));
                        } finally {
                            if (manager != null)
                                manager.detach();
                        }

                        return null;
                    }
                }, callback).execute();
            }
        };

        // Row order fixes the mapping used twice below: index 0 pending, 1 processing, 2 ready, 3
        // sending, 4 delivered. Both switches must stay in step with this list.
        final List<CharSequence> statuses = new ArrayList<CharSequence>();
        statuses.add(context.getString(R.string.order_extended_status_pending));
        statuses.add(context.getString(R.string.order_extended_status_processing));
        statuses.add(context.getString(R.string.order_extended_status_ready));
        statuses.add(context.getString(R.string.order_extended_status_sending));
        statuses.add(context.getString(R.string.order_extended_status_delivered));

        final CharSequence[] statuses_ = statuses.toArray(new CharSequence[0]);

        // -1 leaves no row checked when the order's extended status is none of these five.
        int selected = -1;
        switch (extendedStatus) {
            case PENDING: selected = 0; break;
            case PROCESSING: selected = 1; break;
            case READY: selected = 2; break;
            case SENDING: selected = 3; break;
            case DELIVERED: selected = 4; break;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // The title is built above from resource strings, so the fallback label applies only if it
        // ends up empty.
        builder.setTitle(TextUtils.isEmpty(title) ? context.getString(R.string.extended_status) : title);
        builder.setSingleChoiceItems(
                statuses_, selected,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        // Dismissed before the listener runs, and picking the extended status that
                        // is already current still starts a save task.
                        dialog.dismiss();

                        switch (item) {
                            case 0:
                                listener.onExtendedStatusSelected(OrderExtendedStatus.PENDING);
                                break;
                            case 1:
                                listener.onExtendedStatusSelected(OrderExtendedStatus.PROCESSING);
                                break;
                            case 2:
                                listener.onExtendedStatusSelected(OrderExtendedStatus.READY);
                                break;
                            case 3:
                                listener.onExtendedStatusSelected(OrderExtendedStatus.SENDING);
                                break;
                            case 4:
                                listener.onExtendedStatusSelected(OrderExtendedStatus.DELIVERED);
                                break;
                        }
                    }
                });
        builder.create().show();
    }

    /**
     * Stores client, note, guest count and an optional delivery time on the order. With
     * transactional set, the change is saved through a save task that has callback as its
     * follow-up. Otherwise the fields change only in memory and callback runs right away, and any
     * exception it throws is logged and swallowed.
     */
    public static void saveGuestDetails(
            final PickerDialogHost host, final String client, final String note, final int guestsQuantity, final DateTime time,
            final Order order, final boolean transactional, final Callable<Integer> callback) {
        // The host's cancel listener is triggered with a null view first, ahead of any saving, in
        // both the transactional and in-memory paths.
        host.getCancelListener().onClick(null);

        if (transactional) {
            new SyncedTask(
                    host.getActivity(),
                    R.string.saving,
                    R.string.saved,
                    order,
                    new Callable<Integer>() {
                        @Override
                        public Integer call() throws Exception {
                            OrderManager manager = null;
                            try {
                                manager = new OrderManager(order);
                                // The fields are set while the manager is held, then commitAll
                                // runs and the order's notification is cancelled by its derived
                                // number.
                                applyGuestDetails(client, note, guestsQuantity, time, order);
                                manager.commitAll();
                                NotificationHelper.cancel(getOrderTaxValue(order));
                            } finally {
                                if (manager != null)
                                    manager.detach();
                            }

                            return null;
                        }
                    }, callback).execute();
        } else {
            applyGuestDetails(client, note, guestsQuantity, time, order);
            try {
                callback.call();
            } catch (Exception ex) {
                Logger.logError(TAG, ex);
            }
        }
    }

    /**
     * The three plain fields are always overwritten, nulls included, while a null time keeps the
     * existing delivery date.
     */
    private static void applyGuestDetails(String client, String note, int guestsQuantity, DateTime time, Order order) {
        order.guestsQuantity = guestsQuantity;
        order.client = client;
        order.note = note;

        if (time != null) {
            order.setDeliveryDate(time);
        }
    }

    /**
     * Offsets the id by 1,000,000 before passing it to NotificationHelper.cancel, so order 42
     * gives 1000042. Ids above 2,146,483,647 overflow into negative values.
     */
    public static int getOrderTaxValue(Order order) {
        int startValue = 1000000;
        return startValue + order.id;
    }

}
