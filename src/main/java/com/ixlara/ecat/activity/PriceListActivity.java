/*
 * Lets the user build and edit the list of prices for one product, then hands the edited list back
 * to the caller as the activity result. The list arrives in the intent (or saved state) under
 * "PRICE_ARRAY", and the same ArrayList is shared by the activity and PriceAdapter, so every add,
 * edit, delete, reorder or selection change is made on that list and followed by
 * notifyDataSetChanged, which triggers refreshViews through a DataSetObserver. Adding and editing
 * go through showPriceDialog, which keeps a base-price field and a tax-included field in step with
 * two text watchers that are swapped on focus, and lets the user enter per-quantity discounts. A
 * price is accepted only if its name is unused in the list and the list, serialized to JSON, stays
 * within isWithinSizeLimit; new prices are also capped at 15 and by a license limit.
 */
package com.ixlara.ecat.activity;

import com.andreabaccega.formedittextvalidator.AndValidator;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.andreabaccega.widget.FormEditText;
import com.ixlara.ecat.commonui.fragment.BaseAppCompatActivity;
import com.ixlara.ecat.core.data.domainentities.Price;
import com.ixlara.ecat.core.data.domainentities.PriceDiscount;
import com.ixlara.ecat.core.data.domainentities.Product;
import com.ixlara.ecat.core.data.domainentities.dtos.BusinessParamsDTO;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import unnamed.R;
import unnamed.BusinessManager;
import unnamed.DrawableHelper;
import unnamed.EntityRepository;
import unnamed.JsonHelper;
import unnamed.LicenseChecker;
import unnamed.Logger;
import unnamed.MenuItemUtils;
import unnamed.Navigator;
import unnamed.OrderDialogs;
import unnamed.OrderItems;
import unnamed.SyncException;
import unnamed.ThemeUtils;
import unnamed.ValueFormatter;
import unnamed.ViewHolders;

public class PriceListActivity extends BaseAppCompatActivity {

    /**
     * Tag passed to Logger.logError whenever a typed amount or discount fails to parse.
     */
    private static final String TAG = PriceListActivity.class.getSimpleName();
    /**
     * The working list of prices; onCreate hands this same instance to PriceAdapter, so changing
     * it here changes what the list shows once the adapter is notified.
     */
    ArrayList<Price> prices = null;
    private Product product;

    /**
     * Holds the ListView so that dialog and row callbacks can reach the adapter through
     * listHolder.listView.getAdapter().
     */
    ListHolder listHolder = null;

    /**
     * Tapping a row opens the edit dialog for that row's price. The row view's tag is the
     * RowHolder that getView set, and it carries the price currently bound to that row.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public final void onItemClick(AdapterView<?> adapterView, final View view, int pos, long id) {
            Price p = ((ViewHolders.PriceRowHolder) view.getTag()).price;
            showPriceDialog(p, (String) null);
        }
    };

    /**
     * Builds the launch intent. The product goes in under its class name and the price list under
     * "PRICE_ARRAY", which are the keys onCreate reads back.
     */
    public static Intent newIntent(Context context, ArrayList<Price> prices, Product product) {
        Intent intent = new Intent(context, PriceListActivity.class);
        intent.putExtra(Product.class.getName(), (Parcelable) product);
        intent.putExtra("PRICE_ARRAY", prices);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate and setContentView so that the inflated
        // views use it.
        setTheme(Navigator.getAppTheme());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.action_list);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // getSupportActionBar only returns the toolbar after the setSupportActionBar call above.
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Bundle argsBundle = getIntent() != null ? getIntent().getExtras() : null;

        // Saved state takes priority over the intent, so a recreated activity keeps the product it
        // had instead of the one it was launched with.
        product = savedInstanceState == null ? null : (Product) savedInstanceState.getParcelable(Product.class.getName());
        product = product == null ? argsBundle != null ? (Product) argsBundle.get(Product.class.getName()) : null : product;

        if (product != null) {
            // The product is replaced by what EntityRepository.refreshEntity returns for it; a
            // null product skips this and leaves the subtitle empty.
            product = EntityRepository.refreshEntity(product);
        }

        prices = savedInstanceState == null ? null : (ArrayList<Price>) savedInstanceState.getSerializable("PRICE_ARRAY");
        prices = prices == null ? (ArrayList<Price>) (argsBundle == null ? new ArrayList<Price>() : argsBundle.getSerializable("PRICE_ARRAY")) : prices;
        prices = prices == null ? new ArrayList<Price>() : prices;

        listHolder = new ListHolder();
        listHolder.listView = (ListView) this.findViewById(R.id.list_view);

        List<Price> _prices = prices;
        // Clears every selection flag at start, so a selection made before the activity was
        // recreated is not carried over.
        EntityRepository.setSelected(_prices, false);
        final PriceAdapter adapter = new PriceAdapter(this, _prices);
        // Any change to the adapter re-runs refreshViews, which hides the ListView when the list
        // becomes empty and shows it again once it has rows.
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                refreshViews();
                super.onChanged();
            }

            @Override
            public void onInvalidated() {
                refreshViews();
                super.onInvalidated();
            }
        });
        listHolder.listView.setAdapter(adapter);
        listHolder.listView.setOnItemClickListener(itemClickListener);
        // The context menu listener is set here and registerForContextMenu is called below;
        // onCreateContextMenu and onContextItemSelected handle the edit and delete entries.
        listHolder.listView.setOnCreateContextMenuListener(this);

        refreshViews();

        this.registerForContextMenu(listHolder.listView);

        // An empty list opens the add dialog right away. Posting it to a Handler runs it after
        // onCreate has returned instead of in the middle of activity setup.
        if (prices.size() == 0) {
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    showAddPriceDialog();
                }
            });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The inflated generic_crud_menu provides the select, deselect, invert and delete-selected
        // items that onPrepareOptionsMenu enables. Add and accept are added here in code with
        // themed icons.
        getMenuInflater().inflate(R.menu.generic_crud_menu, menu);
        Drawable iconAdd = ThemeUtils.getThemeDrawable(this, R.attr.mdIcActionNew, true);
        MenuItem item = menu.add(0, R.id.action_bar_add, 0, R.string.add).setIcon(iconAdd);
        MenuItemUtils.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        item = menu.add(0, R.id.action_bar_done, 0, R.string.accept).setIcon(ThemeUtils.getThemeDrawable(this, R.attr.mdIcActionAccept, true));
        MenuItemUtils.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The action_bar_back item leaves through Navigator.finishUnlessMain without setting a
        // result. Home, done and the back key all go through finishWithResult.
        if (id == R.id.action_bar_back) {
            Navigator.finishUnlessMain(this);
        } else if (id == android.R.id.home) {
            finishWithResult();
        } else if (id == R.id.action_bar_done) {
            finishWithResult();
        } else if (id == R.id.action_bar_add) {
            showAddPriceDialog();
        } else if (id == R.id.select_all) {
            EntityRepository.setSelected(prices, true);
            PriceAdapter adapter = (PriceAdapter) listHolder.listView.getAdapter();
            adapter.notifyDataSetChanged();
        } else if (id == R.id.deselect_all) {
            EntityRepository.setSelected(prices, false);
            PriceAdapter adapter = (PriceAdapter) listHolder.listView.getAdapter();
            adapter.notifyDataSetChanged();
        } else if (id == R.id.invert_selection) {
            EntityRepository.toggleSelected(prices);
            PriceAdapter adapter = (PriceAdapter) listHolder.listView.getAdapter();
            adapter.notifyDataSetChanged();
        } else if (id == R.id.entity_delete_selected) {
            AlertDialog.Builder alertDialogBuilder = Navigator.createDialogBuilderFromRes(this,
                    R.string.delete_selected_title,
                    R.string.delete_selected_message,
                    R.attr.mdIcActionWarning);
            // set positive button: Yes message
            alertDialogBuilder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog,int id) {
                    // Iterates over a toArray snapshot so that removing entries from prices inside
                    // the loop does not disturb the iteration.
                    for (Object o : prices.toArray()) {
                        Price p = (Price) o;
                        if (p.isSelected) {
                            prices.remove(o);
                        }
                    }
                    PriceAdapter adapter = (PriceAdapter) listHolder.listView.getAdapter();
                    adapter.notifyDataSetChanged();
                }
            });
            // set negative button: No message
            alertDialogBuilder.setNegativeButton(R.string.no,new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog,int id) {
                }
            });
            // create alert dialog
            AlertDialog alertDialog = alertDialogBuilder.create();
            // show it
            alertDialog.show();
        }
        return true;
    }

    /**
     * Returns the whole current list as RESULT_OK under the same "PRICE_ARRAY" key it was received
     * with, including when nothing was changed.
     */
    private void finishWithResult() {
        ArrayList<Price> priceList = this.prices;
        Intent data = new Intent();
        data.putParcelableArrayListExtra("PRICE_ARRAY", priceList);
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves the product and the edited list so that onCreate reads them back before the intent
        // extras after a configuration change.
        outState.putParcelable(Product.class.getName(), product);
        outState.putSerializable("PRICE_ARRAY", prices);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onBackPressed() {
        finishWithResult();
    }

    final void refreshViews()
    {
        // The adapter count is prices.size(), so an empty list collapses the ListView to GONE.
        if (listHolder.listView.getAdapter().getCount() != 0) {
            listHolder.listView.setVisibility(View.VISIBLE);
        } else {
            listHolder.listView.setVisibility(View.GONE);
        }

        // Set title.
        this.setTitle(this.getString(R.string.prices));

        // Set subtitle.
        String subtitle = product != null && product.name != null ? product.name : null;
        this.getSupportActionBar().setSubtitle(subtitle);
    }

    /**
     * The first price in an empty list gets the unit_price string as its suggested name. Later
     * prices start with a blank name.
     */
    private void showAddPriceDialog() {
        if (prices.size() == 0) {
            showPriceDialog(null, this.getString(R.string.unit_price));
        } else {
            showPriceDialog((Price) null, (String) null);
        }
    }

    @TargetApi(Build.VERSION_CODES.FROYO)
    private void showPriceDialog(final Price price, String nameText) {
        // A non-null price means edit mode: the dialog is filled from that object and, on success,
        // the same object is updated in place. A null price means add mode.
        final boolean editing = price != null;
        Context context = Navigator.wrapDialogContext(this);
        final LayoutInflater inflater = LayoutInflater.from(context);
        final View view = inflater.inflate(R.layout.price_edit_dialog, null);
        final PriceEditViews views = new PriceEditViews();

        //noinspection ResourceType
        views.nameField = (FormEditText) view.findViewById(R.id.txt_name);
        //noinspection ResourceType
        views.priceField = (FormEditText) view.findViewById(R.id.txt_base_price);
        //noinspection ResourceType
        views.priceMultiplierLayout = (View) view.findViewById(R.id.lyt_price_multiplier);
        //noinspection ResourceType
        views.priceMultiplierText = (TextView) view.findViewById(R.id.txt_price_multiplier);
        //noinspection ResourceType
        views.priceLayout = (View) view.findViewById(R.id.lyt_price);
        //noinspection ResourceType
        views.priceText = (TextView) view.findViewById(R.id.txt_price);
        //noinspection ResourceType
        views.discountToggleButton = (TextView) view.findViewById(R.id.btn_toggle_apply_discounts);
        //noinspection ResourceType
        views.discountsLayout = (View) view.findViewById(R.id.lyt_discounts);
        //noinspection ResourceType
        views.discountRowsLayout = (LinearLayout) view.findViewById(R.id.lyt_discount_rows);
        //noinspection ResourceType
        views.addDiscountButton = (TextView) view.findViewById(R.id.btn_add_discount);
        //noinspection ResourceType
        views.taxLayout = (View) view.findViewById(R.id.lyt_taxes);
        //noinspection ResourceType
        views.taxNameText = (TextView) view.findViewById(R.id.lbl_tax_name);
        //noinspection ResourceType
        views.taxValueText = (TextView) view.findViewById(R.id.txt_tax_value);
        //noinspection ResourceType
        views.taxIncludedField = (FormEditText) view.findViewById(R.id.txt_price_tax_included);
        //noinspection ResourceType
        views.visibleForGuestCheckBox = (CheckBox) view.findViewById(R.id.chk_visible_for_guest_and_anonymous_roles);

        ((TextView) view.findViewById(R.id.lbl_currency_symbol_01)).setText("(" + ValueFormatter.getCurrencyCode() + ")");
        ((TextView) view.findViewById(R.id.lbl_currency_symbol_02)).setText("(" + ValueFormatter.getCurrencyCode() + ")");

        // Each AndValidator passes only if every validator in the given array passes. testValidity
        // checks them when OK or Done is pressed.
        views.nameField.addValidator(new AndValidator(Price.Validators.nameValidators));
        views.priceField.addValidator(new AndValidator(Price.Validators.amountValidators));
        views.taxIncludedField.addValidator(new AndValidator(Price.Validators.amountValidators));

        // The PRICE_MULTIPLIER business parameter scales the entered base price. The multiplier
        // row and the resulting price row are shown only when it differs from 1.
        final float multiplier = BusinessManager.getCurrentBusinessParams().getFloatParam(BusinessParamsDTO.ParamType.PRICE_MULTIPLIER);

        views.priceMultiplierText.setText(ValueFormatter.getInstance().formatNumber(multiplier));
        boolean isVisible = multiplier != 1;
        views.priceMultiplierLayout.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        views.priceLayout.setVisibility(isVisible ? View.VISIBLE : View.GONE);

        // Forward sync, active while the base-price field has focus. Example with multiplier 1.5
        // and a tax rate of 0.21: typing 10 gives a total of 15 in priceText and fills the
        // tax-included field with 15 × 1.21 = 18.15. Text that fails to parse counts as 0.
        final TextWatcher watcher = new TextWatcher() {
            @Override
            public final void onTextChanged(CharSequence s, int start, int before, int count) {
                float priceAmount = 0;
                try {
                    priceAmount = ValueFormatter.parseAmount(s.toString());
                } catch(Exception e) {
                    Logger.logError(TAG, e);
                }

                // priceText always holds the multiplied price. The discount-row watchers parse it
                // as the base for their discounted prices, even when the row that shows it is
                // hidden.
                float totalPrice = priceAmount * multiplier;

                views.priceText.setText(ValueFormatter.formatCurrency(totalPrice));

                float priceWithTax = totalPrice * (1f + getTaxRate());
                views.taxIncludedField.setText(ValueFormatter.getInstance().formatNumber(priceWithTax));

                // Setting each discount field to its own text fires that row's watcher, which
                // recomputes the row's discounted price from the new priceText.
                for (int i = 0; i < views.discountRowsLayout.getChildCount(); i++) {
                    View view = views.discountRowsLayout.getChildAt(i);
                    //noinspection ResourceType
                    TextView quantityText = (TextView) view.findViewById(R.id.txt_units);
                    //noinspection ResourceType
                    EditText discountText = (EditText) view.findViewById(R.id.txt_discount);
                    //noinspection ResourceType
                    TextView priceText = (TextView) view.findViewById(R.id.lbl_price_with_discount);

                    // Refresh discounts row.
                    discountText.setText(discountText.getText());
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };


        // Reverse sync, active while the tax-included field has focus. Example with tax 0.21 and
        // multiplier 1.5: 18.15 / 1.21 rounds to 15.00, priceText shows 15.00, and the base-price
        // field gets 15 / 1.5 = 10.
        final TextWatcher reverseWatcher = new TextWatcher() {
            @Override
            public final void onTextChanged(CharSequence s, int start, int before, int count) {
                float priceAmountWithTax = 0;
                try {
                    priceAmountWithTax = ValueFormatter.parseAmount(s.toString());
                } catch(Exception e) {
                    Logger.logError(TAG, e);
                }

                float priceAmount = priceAmountWithTax / (1f + getTaxRate());
                // Rounds to two decimals, for example 12.3456 becomes 12.35, so tax removal does
                // not leave long fractions in the fields.
                priceAmount = Math.round(priceAmount * 100f) / 100f;

                float totalPrice = priceAmount / multiplier;

                views.priceText.setText(ValueFormatter.formatCurrency(priceAmount));
                views.priceField.setText(ValueFormatter.getInstance().formatNumber(totalPrice));

                for (int i = 0; i < views.discountRowsLayout.getChildCount(); i++) {
                    View view = views.discountRowsLayout.getChildAt(i);
                    //noinspection ResourceType
                    TextView quantityText = (TextView) view.findViewById(R.id.txt_units);
                    //noinspection ResourceType
                    EditText discountText = (EditText) view.findViewById(R.id.txt_discount);
                    //noinspection ResourceType
                    TextView priceText = (TextView) view.findViewById(R.id.lbl_price_with_discount);

                    // Refresh discounts row.
                    discountText.setText(discountText.getText());
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };


        // Both watchers are removed whenever focus changes, and only the focused field's watcher
        // is added back. Otherwise each watcher's setText on the other field would fire the
        // opposite watcher and the two fields would keep rewriting each other.
        views.priceField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                views.priceField.removeTextChangedListener(watcher);
                views.taxIncludedField.removeTextChangedListener(reverseWatcher);

                if (hasFocus) {
                    views.priceField.addTextChangedListener(watcher);
                }
            }
        });
        // The forward watcher is attached from the start, before any field has focus. This makes
        // the setText of an existing amount in edit mode also fill priceText and the tax-included
        // field.
        views.priceField.addTextChangedListener(watcher);


        // The tax row appears only when APPLY_TAX is on. The rate is shown as a percentage, so a
        // rate of 0.21 displays as "21.0 %".
        if (BusinessManager.getCurrentBusinessParams().getBooleanParam(BusinessParamsDTO.ParamType.APPLY_TAX)) {
            views.taxLayout.setVisibility(View.VISIBLE);
            views.taxNameText.setText(getTaxName() + ":");
            views.taxValueText.setText(String.valueOf(getTaxRate() * 100f) + " %");
        } else {
            views.taxLayout.setVisibility(View.GONE);
        }

        // Mirror of the base-price focus handling: only the tax-included field's reverse watcher
        // stays attached while it has focus.
        views.taxIncludedField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                views.taxIncludedField.removeTextChangedListener(reverseWatcher);
                views.priceField.removeTextChangedListener(watcher);

                if (hasFocus) {
                    views.taxIncludedField.addTextChangedListener(reverseWatcher);
                }
            }
        });


        // Toggles the discount section. Hiding it only changes visibility, so the rows are kept,
        // but fillPrice ignores them while the section is hidden.
        views.discountToggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View arg0) {
                if (views.discountsLayout.getVisibility() == View.VISIBLE)
                    hideDiscountSection(views);
                else
                    showDiscountSection(inflater, views);
            }
        });

        views.addDiscountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View arg0) {
                addDiscountRow(inflater, views, 0, 0);
            }
        });

        // Show dialog if possible.
        boolean showDialog = false;
        // Edit mode is filled in this order: the name, the amount (whose setText runs the forward
        // watcher), the guest-visibility flag, the section visibility, then the discount rows.
        // Each discount row is computed against the priceText the watcher has just set.
        if (editing) {
            // Editing mode.
            views.nameField.setText(price.name);
            views.priceField.setText(ValueFormatter.getInstance().formatNumber(price.amount));

            boolean visibleForGuest = price.getBooleanParam(Price.ParamType.VISIBLE_FOR_GUEST_AND_ANONYMOUS_ROLES);
            views.visibleForGuestCheckBox.setChecked(visibleForGuest);

            // The discount section opens only if the price already has at least one discount.
            if (price.getPriceDiscounts().length > 0)
                showDiscountSection(inflater, views);
            else
                hideDiscountSection(views);

            // fillDiscountRows first removes every row, so the empty row that showDiscountSection
            // may have added is replaced by the price's own rows plus one blank row.
            fillDiscountRows(inflater, views, price);
            showDialog = true;
        } else {
            // Adding mode.
            views.visibleForGuestCheckBox.setChecked(true);

            views.nameField.setText(nameText);
            hideDiscountSection(views);
            fillDiscountRows(inflater, views, (Price) null);

            // New prices are hard-capped at 15 before the license is consulted. With 15 prices
            // already in the list, a message is shown and no dialog opens.
            if (prices.size() >= 15) {
                Navigator.showMessageWithAction(this,
                        String.format(getString(R.string.can_not_add_more_items_to_list), "15"), (Callable) null);
            } else {
                // A null license maximum means no license limit. For example, with a maximum of 5
                // and 5 prices the user only gets a warning, while 4 prices still lets the dialog
                // open.
                Long maxPricesNumber = LicenseChecker.getCatalogItemPricesMaxQuantity();

                if (maxPricesNumber == null || prices.size() < maxPricesNumber) {
                    showDialog = true;
                } else {
                    Navigator.showWarning(this,
                            String.format(getString(R.string.no_license_to_add_more_items), String.valueOf(maxPricesNumber)));
                }
            }
        }

        if (showDialog) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            String strAdding = editing ? getString(R.string.editing) : getString(R.string.adding);
            String strPrice = getString(R.string.price);
            String strTitle = strAdding + " " + strPrice.toLowerCase();

            builder.setTitle(strTitle);
            builder.setView(view);
            // Placeholder listeners: both buttons must exist for the dialog to create them. The OK
            // behaviour is replaced after show() below.
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog,int id) {
                }
            });

            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog,int id) {
                }
            });

            final AlertDialog dialog = builder.create();
            dialog.show();

            final boolean _editing = editing;
            // getButton returns the button only once the dialog is shown. Setting its click
            // listener directly replaces the dialog's built-in handling, so the dialog stays open
            // when validation fails.
            Button okBut = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            okBut.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean validated = true;
                    // The non-short-circuit &= runs every field's testValidity, so all invalid
                    // fields show their errors at once, not just the first one. The tax-included
                    // field is checked only when tax applies.
                    validated &= views.nameField.testValidity();
                    validated &= views.priceField.testValidity();
                    if (BusinessManager.getCurrentBusinessParams().getBooleanParam(BusinessParamsDTO.ParamType.APPLY_TAX)) {
                        validated &= views.taxIncludedField.testValidity();
                    }
                    if (validated) {
                        // The dialog closes as soon as the fields validate. The name and size
                        // checks after this report through Navigator.showError once it has closed.
                        dialog.dismiss();
                        String name = views.nameField.getText().toString();
                        String priceStr = views.priceField.getText().toString();

                        boolean nameInUse = false;
                        // Names are compared trimmed and case-insensitively, and the price being
                        // edited is skipped by identity. For example, renaming "Retail" to "
                        // retail " passes, but a new price called "RETAIL" is rejected while
                        // "Retail" exists.
                        for (Price p : prices) {
                            boolean newItem = price == null || price != p;
                            if (newItem && p.name.trim().equalsIgnoreCase(name.trim())) {
                                nameInUse = true;
                                break;
                            }
                        }
                        if (nameInUse) {
                            SyncException syncException = new SyncException(getString(R.string.name_already_exists));
                            Navigator.showError(PriceListActivity.this, syncException);
                            return;
                        }

                        float amount = 0f;
                        try {
                            // A parse failure is logged and leaves the amount at 0.
                            amount = ValueFormatter.parseAmount(priceStr);
                        } catch(Exception e) {
                            Logger.logError(TAG, e);
                        }

                        Price newItem = new Price();
                        fillPrice(views, name, amount, newItem);
                        if (_editing) {
                            // The limit is checked on a copy of the list in which the edited price
                            // is replaced by the candidate. This way a failed check never alters
                            // prices.
                            ArrayList<Price> allItems = new ArrayList<Price>(prices);
                            allItems.remove(price);
                            allItems.add(newItem);
                            if (!isWithinSizeLimit(allItems)) {
                                SyncException syncException = new SyncException(getString(R.string.limit_for_adding_items_have_been_reached));
                                Navigator.showError(PriceListActivity.this, syncException);
                                return;
                            }
                            fillPrice(views, name, amount, price);
                            PriceAdapter adapter = (PriceAdapter) listHolder.listView.getAdapter();
                            adapter.notifyDataSetChanged();
                        } else {
                            ArrayList<Price> allItems = new ArrayList<Price>(prices);
                            allItems.add(newItem);
                            if (!isWithinSizeLimit(allItems)) {
                                SyncException syncException = new SyncException(getString(R.string.limit_for_adding_items_have_been_reached));
                                Navigator.showError(PriceListActivity.this, syncException);
                                return;
                            }
                            prices.add(newItem);
                            PriceAdapter adapter = (PriceAdapter) listHolder.listView.getAdapter();
                            adapter.notifyDataSetChanged();
                        }
                    }

                }
            });

            // Pressing Done or Enter in the base-price field runs the same validate, name-check,
            // size-check and save sequence as the OK button. It returns true to consume the key in
            // every case, even when validation fails.
            views.priceField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_DONE ||
                            event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
                    {
                        boolean validated = true;
                        validated &= views.nameField.testValidity();
                        validated &= views.priceField.testValidity();
                        if (BusinessManager.getCurrentBusinessParams().getBooleanParam(BusinessParamsDTO.ParamType.APPLY_TAX)) {
                            validated &= views.taxIncludedField.testValidity();
                        }
                        if (validated) {
                            dialog.dismiss();
                            String name = views.nameField.getText().toString();
                            String priceStr = views.priceField.getText().toString();

                            boolean nameInUse = false;
                            for (Price p : prices) {
                                boolean newItem = price == null || price != p;
                                if (newItem && p.name.trim().equalsIgnoreCase(name.trim())) {
                                    nameInUse = true;
                                    break;
                                }
                            }
                            if (nameInUse) {
                                SyncException syncException = new SyncException(getString(R.string.name_already_exists));
                                Navigator.showError(PriceListActivity.this, syncException);
                                return true;
                            }

                            float amount = 0f;
                            try {
                                amount = ValueFormatter.parseAmount(priceStr);
                            } catch(Exception e) {
                                Logger.logError(TAG, e);
                            }

                            Price newItem = new Price();
                            fillPrice(views, name, amount, newItem);
                            if (_editing) {
                                ArrayList<Price> allItems = new ArrayList<Price>(prices);
                                allItems.remove(price);
                                allItems.add(newItem);
                                if (!isWithinSizeLimit(allItems)) {
                                    SyncException syncException = new SyncException(getString(R.string.limit_for_adding_items_have_been_reached));
                                    Navigator.showError(PriceListActivity.this, syncException);
                                    return true;
                                }
                                fillPrice(views, name, amount, price);
                                PriceAdapter adapter = (PriceAdapter) listHolder.listView.getAdapter();
                                adapter.notifyDataSetChanged();
                            } else {
                                ArrayList<Price> allItems = new ArrayList<Price>(prices);
                                allItems.add(newItem);
                                if (!isWithinSizeLimit(allItems)) {
                                    SyncException syncException = new SyncException(getString(R.string.limit_for_adding_items_have_been_reached));
                                    Navigator.showError(PriceListActivity.this, syncException);
                                    return true;
                                }
                                prices.add(newItem);
                                PriceAdapter adapter = (PriceAdapter) listHolder.listView.getAdapter();
                                adapter.notifyDataSetChanged();
                            }
                        }
                        return true;

                    }
                    // Any other editor action is left to the default handling.
                    return false;
                }
            });


            // Same Done/Enter handling as the base-price field, so the price can also be saved
            // from the tax-included field.
            views.taxIncludedField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_DONE ||
                        event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
                    {
                        boolean validated = true;
                        validated &= views.nameField.testValidity();
                        validated &= views.priceField.testValidity();
                        if (BusinessManager.getCurrentBusinessParams().getBooleanParam(BusinessParamsDTO.ParamType.APPLY_TAX)) {
                            validated &= views.taxIncludedField.testValidity();
                        }
                        if (validated) {
                            dialog.dismiss();
                            String name = views.nameField.getText().toString();
                            String priceStr = views.priceField.getText().toString();

                            boolean nameInUse = false;
                            for (Price p : prices) {
                                boolean newItem = price == null || price != p;
                                if (newItem && p.name.trim().equalsIgnoreCase(name.trim())) {
                                    nameInUse = true;
                                    break;
                                }
                            }
                            if (nameInUse) {
                                SyncException syncException = new SyncException(getString(R.string.name_already_exists));
                                Navigator.showError(PriceListActivity.this, syncException);
                                return true;
                            }

                            float amount = 0f;
                            try {
                                amount = ValueFormatter.parseAmount(priceStr);
                            } catch(Exception e) {
                                Logger.logError(TAG, e);
                            }

                            Price newItem = new Price();
                            fillPrice(views, name, amount, newItem);
                            if (_editing) {
                                ArrayList<Price> allItems = new ArrayList<Price>(prices);
                                allItems.remove(price);
                                allItems.add(newItem);
                                if (!isWithinSizeLimit(allItems)) {
                                    SyncException syncException = new SyncException(getString(R.string.limit_for_adding_items_have_been_reached));
                                    Navigator.showError(PriceListActivity.this, syncException);
                                    return true;
                                }
                                fillPrice(views, name, amount, price);
                                PriceAdapter adapter = (PriceAdapter) listHolder.listView.getAdapter();
                                adapter.notifyDataSetChanged();
                            } else {
                                ArrayList<Price> allItems = new ArrayList<Price>(prices);
                                allItems.add(newItem);
                                if (!isWithinSizeLimit(allItems)) {
                                    SyncException syncException = new SyncException(getString(R.string.limit_for_adding_items_have_been_reached));
                                    Navigator.showError(PriceListActivity.this, syncException);
                                    return true;
                                }
                                prices.add(newItem);
                                PriceAdapter adapter = (PriceAdapter) listHolder.listView.getAdapter();
                                adapter.notifyDataSetChanged();
                            }
                        }
                        return true;

                    }
                    return false;
                }
            });
        }
    }

    /**
     * Returns an empty name when there is no default tax.
     */
    private static String getTaxName()
    {
        return BusinessManager.getDefaultTax() == null ? "" : BusinessManager.getDefaultTax().name;
    }

    /**
     * Returns 0 when APPLY_TAX is off or there is no default tax, so that "with tax" equals the
     * plain total. Otherwise the tax value is used as a fraction: 0.21 multiplies prices by 1.21.
     */
    private static float getTaxRate()
    {
        if (!BusinessManager.getCurrentBusinessParams().getBooleanParam(BusinessParamsDTO.ParamType.APPLY_TAX) || BusinessManager.getDefaultTax() == null) {
            return 0;
        }
        return BusinessManager.getDefaultTax().value;
    }

    /**
     * Shows the discount rows and turns the toggle into "remove discounts". If there are no rows
     * yet, one blank row is added so there is always something to type into.
     */
    private void showDiscountSection(LayoutInflater inflater, PriceEditViews views) {
        // Change visibility and text.
        views.discountsLayout.setVisibility(View.VISIBLE);
        views.discountToggleButton.setText(R.string.remove_discounts);

        if (views.discountRowsLayout.getChildCount() == 0)
            addDiscountRow(inflater, views, 0, 0);
    }

    private static void hideDiscountSection(PriceEditViews views) {
        // Hide layout.
        views.discountsLayout.setVisibility(View.GONE);
        views.discountToggleButton.setText(R.string.apply_discounts);
    }

    /**
     * Adds one editable discount row. A units value of 0 or a discount of 0 leaves the matching
     * field empty. The discount here is a percentage, for example 10 for 10 %.
     */
    private void addDiscountRow(final LayoutInflater inflater, final PriceEditViews views,
                                int units, float value) {
        // Inflate layout.
        final View view = inflater.inflate(R.layout.price_discount_edit, null);
        views.discountRowsLayout.addView(view);
        //noinspection ResourceType
        TextView quantityText = (TextView) view.findViewById(R.id.txt_units);
        //noinspection ResourceType
        final EditText discountText = (EditText) view.findViewById(R.id.txt_discount);
        //noinspection ResourceType
        final TextView priceText = (TextView) view.findViewById(R.id.lbl_price_with_discount);

        // Set text watchers.
        discountText.addTextChangedListener(new TextWatcher() {
            // Recomputes this row's discounted price from its percentage and the current
            // priceText. If discount parsing throws, neither value is read and both stay 0; if
            // only the price fails, the price stays 0.
            @Override
            public final void onTextChanged(CharSequence s, int start, int before, int count) {
                float discount = 0;
                float price = 0;
                try {
                    discount = ValueFormatter.parseAmount(s.toString());
                    price = ValueFormatter.parseAmount(views.priceText.getText().toString());
                } catch(Exception e) {
                    Logger.logError(TAG, e);
                }
                // For example, a price of 15 with a 10 % discount gives 15 × 0.9 = 13.5.
                float newPrice = price * (1f - (discount / 100f));
                priceText.setText(String.format(
                        inflater.getContext().getString(R.string.price_with_discount),
                        ValueFormatter.formatCurrency(newPrice)));
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Set texts.
        quantityText.setText(units == 0 ? null : String.valueOf(units));
        discountText.setText(value == 0f ? null : ValueFormatter.getInstance().formatNumber(value));
    }

    /**
     * Rebuilds every discount row. An existing price supplies its own discounts; a new price gets
     * rows for 1 and 3 units with empty discounts. Either way, one blank row is added at the end.
     */
    private void fillDiscountRows(LayoutInflater inflater, PriceEditViews views, Price price) {
        // Remove all discount rows.
        views.discountRowsLayout.removeAllViews();

        // Set default discounts if needed.
        PriceDiscount[] discounts;
        if (price != null) {
            discounts = price.getPriceDiscounts();
        } else {
            PriceDiscount oneUnit = new PriceDiscount();
            oneUnit.quantity = 1;
            PriceDiscount threeUnits = new PriceDiscount();
            threeUnits.quantity = 3;
            discounts = new PriceDiscount[]{oneUnit, threeUnits};
        }

        // Add discount rows.
        for (int i = 0; i < discounts.length; i++) {
            float amount;
            // Stored discounts are fractions and the rows show percentages, so 0.1 is shown as 10.
            amount = discounts[i].amount * 100f;

            addDiscountRow(inflater, views, discounts[i].quantity, amount);
        }

        // Add an extra empty row.
        addDiscountRow(inflater, views, 0, 0);
    }

    /**
     * Turns the rows back into PriceDiscount objects, converting each percentage to a fraction.
     * Rows with no units, non-numeric text or a zero discount are dropped.
     */
    private static PriceDiscount[] readDiscounts(PriceEditViews views)
    {
        SparseArray<PriceDiscount> discounts = new SparseArray<PriceDiscount>();

        for (int i = 0; i < views.discountRowsLayout.getChildCount(); i++) {
            // Get row views.
            View view = views.discountRowsLayout.getChildAt(i);

            int units = 0;
            float amount = 0;
            try {
                //noinspection ResourceType
                TextView unitsText = (TextView) view.findViewById(R.id.txt_units);
                //noinspection ResourceType
                TextView amountText = (TextView) view.findViewById(R.id.txt_discount);

                // Empty or non-numeric units make Integer.valueOf throw. The error is logged and
                // units stays 0, which drops the row; the trailing blank row is dropped this way.
                units = Integer.valueOf(unitsText.getText().toString());
                amount = ValueFormatter.parseAmount(amountText.getText().toString()) / 100f;
            } catch(Exception e) {
                Logger.logError(TAG, e);
            }

            // Add discount if it is valid.
            if (units > 0 && amount != 0) {
                PriceDiscount priceDiscount = new PriceDiscount();
                priceDiscount.quantity = units;
                priceDiscount.amount = amount;
                // Keying by unit count means a later row with the same quantity replaces an
                // earlier one, and SparseArray keeps keys sorted. For example, rows 3→5 %, 1→10 %
                // and 3→8 % give [1→0.1, 3→0.08].
                discounts.put(units, priceDiscount);
            }
        }

        List<PriceDiscount> actualDiscounts = new ArrayList<PriceDiscount>();
        for (int i = 0; i < discounts.size(); i++) {
            if (discounts.keyAt(i) > 0)
                actualDiscounts.add(discounts.valueAt(i));
        }


        return actualDiscounts.toArray(new PriceDiscount[actualDiscounts.size()]);
    }

    /**
     * Copies the dialog's values into the given Price. The same routine fills both the throwaway
     * size-check candidate and, in edit mode, the original price.
     */
    private static void fillPrice(PriceEditViews views, String name, float price, Price newPrice) {
        newPrice.name = name;
        newPrice.amount = price;

        // Discounts are read from the rows only while the section is visible. A hidden section
        // sets pDA to null, which removes any discounts the price had.
        if (views.discountsLayout.getVisibility() == View.VISIBLE) {
            newPrice.pDA = PriceListActivity.readDiscounts(views);
        } else {
            newPrice.pDA = null;
        }

        newPrice.putParam(Price.ParamType.VISIBLE_FOR_GUEST_AND_ANONYMOUS_ROLES,
                views.visibleForGuestCheckBox.isChecked());
    }

    /**
     * Enables the selection items from the current flags. For example, 3 prices with 1 selected
     * enable all four items; 3 with none selected enable only select all and invert.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem selAll = menu.findItem(R.id.select_all);
        MenuItem selNone = menu.findItem(R.id.deselect_all);
        MenuItem invertSel = menu.findItem(R.id.invert_selection);
        MenuItem deleteSelected = menu.findItem(R.id.entity_delete_selected);

        selAll.setEnabled(false);
        selNone.setEnabled(false);
        invertSel.setEnabled(false);
        deleteSelected.setEnabled(false);

        int itemCount = prices.size();
        int selectionCount = 0;
        // Counts the selected prices. The row checkboxes change isSelected without notifying the
        // adapter, so this count, taken when the menu is prepared, is what keeps the menu current.
        for(Price p : prices) {
            selectionCount = p.isSelected ? selectionCount + 1 : selectionCount;
        }

        if (itemCount == 0) {
            selAll.setEnabled(false);
            selNone.setEnabled(false);
            invertSel.setEnabled(false);
            deleteSelected.setEnabled(false);
        } else if (selectionCount == 0) {
            selAll.setEnabled(true);
            selNone.setEnabled(false);
            invertSel.setEnabled(true);
            deleteSelected.setEnabled(false);
        } else if (selectionCount == itemCount) {
            selAll.setEnabled(false);
            selNone.setEnabled(true);
            invertSel.setEnabled(true);
            deleteSelected.setEnabled(true);
        } else {
            selAll.setEnabled(true);
            selNone.setEnabled(true);
            invertSel.setEnabled(true);
            deleteSelected.setEnabled(true);
        }

        return true;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // The list position from the long-press is resolved to the price at that position for both
        // the header and the chosen action.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        Price p = (Price) listHolder.listView.getItemAtPosition(info.position);

        menu.setHeaderTitle(getString(R.string.price) + ": " + p.name);
        menu.add(0, R.id.menu_option_edit, 0, getString(R.string.edit));
        menu.add(0, R.id.menu_option_delete, 0, getString(R.string.delete));
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        Price p = (Price) listHolder.listView.getItemAtPosition(info.position);

        boolean retval = true;
        int option = item.getItemId();
        if (option == R.id.menu_option_edit) {
            showPriceDialog(p, (String) null);
        } else if (option == R.id.menu_option_delete) {
            // Removes just the long-pressed price, without the confirmation used for deleting the
            // selected prices.
            prices.remove(p);
            PriceAdapter adapter = (PriceAdapter) listHolder.listView.getAdapter();
            adapter.notifyDataSetChanged();
        } else {
            retval = super.onContextItemSelected(item);
        }
        return retval;
    }

    /**
     * Redraws the list after any returning activity, whatever its result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        PriceAdapter adapter = (PriceAdapter) listHolder.listView.getAdapter();
        adapter.notifyDataSetChanged();
    }

    /**
     * Serializes the list with JsonHelper and accepts it if the JSON string has at most 1024
     * characters. A null result also counts as within the limit.
     */
    private static <T> boolean isWithinSizeLimit(ArrayList<T> items)
    {
        final int SIZE_LIMIT_BYTES = 1024;

        String json = JsonHelper.toJsonList(items);
        return json == null || json.length() <= SIZE_LIMIT_BYTES;
    }

    /**
     * Holds the ListView for callbacks that need to reach the adapter.
     */
    public static final class ListHolder
    {
        public ListView listView;
    }

    /**
     * Views of one open price dialog. The dialog's watchers and listeners capture this instance,
     * so each dialog works only with its own fields.
     */
    final class PriceEditViews {
        public FormEditText nameField;
        public FormEditText priceField;
        public View priceMultiplierLayout;
        public TextView priceMultiplierText;
        public View priceLayout;
        public TextView priceText;
        public TextView discountToggleButton;
        public View discountsLayout;
        public LinearLayout discountRowsLayout;
        public TextView addDiscountButton;
        public View taxLayout;
        public TextView taxNameText;
        public TextView taxValueText;
        public FormEditText taxIncludedField;
        public CheckBox visibleForGuestCheckBox;
    }

    /**
     * List adapter over the activity's own price list. It reads and reorders activity.prices
     * directly and refreshes through the ListView's adapter.
     */
    public static final class PriceAdapter extends BaseAdapter implements Filterable {


        private LayoutInflater inflater;
        private PriceListActivity activity;
        private List<Price> items;

        public PriceAdapter(PriceListActivity activity, List<Price> items) {
            this.inflater = LayoutInflater.from(activity);
            this.activity = activity;
            this.items = items;
        }

        @Override
        public final int getCount() {
            return items.size();
        }

        @Override
        public final Object getItem(int i) {
            return items.get(i);
        }

        @Override
        public final long getItemId(int i) {
            // Uses the position as the id, so ids follow the current order and change when prices
            // are moved or removed.
            return i;
        }

        @Override
        public final View getView(final int position, View convertView, ViewGroup parent) {
            final Price item = (Price) this.getItem(position);

            RowHolder row;
            // Inflates and wires up a row only when there is no recycled view. The click listeners
            // are attached once per row view and find their price through the view's tag, which is
            // rebound below on every call.
            if (convertView == null) {
                row = new RowHolder();
                convertView = inflater.inflate(R.layout.price_row, null);
                //noinspection ResourceType
                row.nameText = (TextView) convertView.findViewById(R.id.txt_name);
                //noinspection ResourceType
                row.taxIncludedText = (TextView) convertView.findViewById(R.id.txt_tax_included);
                //noinspection ResourceType
                row.visibleIcon = (ImageView) convertView.findViewById(R.id.btn_visible_for_guest_and_anonymous_roles);
                //noinspection ResourceType
                row.upButton = (ImageView) convertView.findViewById(R.id.btn_up);
                //noinspection ResourceType
                row.downButton = (ImageView) convertView.findViewById(R.id.btn_down);
                //noinspection ResourceType
                row.selectedCheckBox = (CheckBox) convertView.findViewById(R.id.chk_selected);
                //noinspection ResourceType
                row.selectedRadioButton = (RadioButton) convertView.findViewById(R.id.rbtn_selected);
                row.detailViews.root = convertView.findViewById(R.id.lyt_price);
                //noinspection ResourceType
                row.detailViews.discountView = (TextView) convertView.findViewById(R.id.txt_price_without_discount);
                //noinspection ResourceType
                row.detailViews.priceView = (TextView) convertView.findViewById(R.id.txt_price);

                // Flips the price's guest-visibility flag and redraws, which swaps the row's icon
                // between its themed and tinted forms.
                row.visibleIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View arg0) {
                        ViewHolders.PriceRowHolder row = (ViewHolders.PriceRowHolder) arg0.getTag();
                        Price p = row.price;
                        boolean visibleForGuestAndAnonymousRoles =
                                p.getBooleanParam(Price.ParamType.VISIBLE_FOR_GUEST_AND_ANONYMOUS_ROLES);
                        p.putParam(Price.ParamType.VISIBLE_FOR_GUEST_AND_ANONYMOUS_ROLES,
                                !visibleForGuestAndAnonymousRoles);
                        PriceAdapter adapter = (PriceAdapter) activity.listHolder.listView.getAdapter();
                        adapter.notifyDataSetChanged();
                    }
                });
                // Moves the price one place up. Its index is found by identity in a snapshot of
                // the list. For example, [A,B,C] with up on B gives index 0, so B is removed and
                // reinserted there, giving [B,A,C]. Up on the first price yields -1 and does
                // nothing.
                row.upButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View arg0) {
                        ViewHolders.PriceRowHolder row = (ViewHolders.PriceRowHolder) arg0.getTag();
                        Price p = row.price;
                        int index = 0;
                        for (Object o : activity.prices.toArray()) {
                            if (o == p) {
                                index += true ? -1 : 1;
                                if (index >= 0 && index <= activity.prices.size() - 1) {
                                    activity.prices.remove(o);
                                    activity.prices.add(index, (Price) o);
                                }
                                break;
                            }
                            index++;
                        }
                        PriceAdapter adapter = (PriceAdapter) activity.listHolder.listView.getAdapter();
                        adapter.notifyDataSetChanged();
                    }
                });
                // Moves the price one place down. For example, [A,B,C] with down on B gives index
                // 2; after removing B the list is [A,C], and inserting at 2 gives [A,C,B]. Down on
                // the last price yields an index equal to the size, so the bounds check skips it.
                row.downButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View arg0) {
                        ViewHolders.PriceRowHolder row = (ViewHolders.PriceRowHolder) arg0.getTag();
                        Price p = row.price;
                        int index = 0;
                        for (Object o : activity.prices.toArray()) {
                            if (o == p) {
                                index += false ? -1 : 1;
                                if (index >= 0 && index <= activity.prices.size() - 1) {
                                    activity.prices.remove(o);
                                    activity.prices.add(index, (Price) o);
                                }
                                break;
                            }
                            index++;
                        }
                        PriceAdapter adapter = (PriceAdapter) activity.listHolder.listView.getAdapter();
                        adapter.notifyDataSetChanged();
                    }
                });
                // Only toggles the flag on the price; the checkbox already shows the new state, so
                // no redraw is needed.
                row.selectedCheckBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View arg0) {
                        ViewHolders.PriceRowHolder row = (ViewHolders.PriceRowHolder) arg0.getTag();
                        Price p = row.price;
                        p.isSelected = !p.isSelected;
                    }
                });
                row.selectedRadioButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View arg0) {
                    }
                });
                // The row view's tag is the RowHolder. The activity's item-click listener reads
                // the price from it.
                convertView.setTag(row);
            } else {
                row = (RowHolder) convertView.getTag();
            }

            // A recycled row may have shown a different price before. Re-pointing the holder and
            // re-tagging each control here is what makes the listeners attached at inflation act
            // on the price now shown.
            row.price = item;
            row.visibleIcon.setTag(row);
            row.upButton.setTag(row);
            row.downButton.setTag(row);
            row.selectedCheckBox.setTag(row);
            row.selectedRadioButton.setTag(row);

            row.selectedCheckBox.setChecked(item.isSelected);
            row.nameText.setText(item.name);

            // SHOW_TAX only controls the label. The rate comes from getTaxRate, so the label reads
            // 0% when APPLY_TAX is off or there is no default tax.
            if (BusinessManager.getCurrentBusinessParams().getBooleanParam(BusinessParamsDTO.ParamType.SHOW_TAX)) {
                row.taxIncludedText.setVisibility(View.VISIBLE);
                row.taxIncludedText.setText(String.format(
                        activity.getString(R.string.tax_included), getTaxName(),
                        String.valueOf(getTaxRate() * 100f) + "%"));
            } else {
                row.taxIncludedText.setVisibility(View.GONE);
            }

            // The price detail views are filled by OrderItems.updatePriceText from this price and
            // the current tax rate.
            OrderItems.updatePriceText(row.detailViews, getTaxRate(), (Price) item);

            Drawable iconVisible = item.getBooleanParam(Price.ParamType.VISIBLE_FOR_GUEST_AND_ANONYMOUS_ROLES) ?
                    DrawableHelper.loadThemedDrawable(activity, R.drawable.ic_action_view_type_black, false) :
                    DrawableHelper.loadThemeTintedDrawable(activity, R.drawable.ic_action_view_type_black, Integer.valueOf(100));
            row.visibleIcon.setImageDrawable(iconVisible);

            row.selectedRadioButton.setVisibility(View.GONE);
            row.upButton.setEnabled(true);
            row.downButton.setEnabled(true);

            // Up is disabled on the first row and down on the last; a single-row list has both
            // disabled.
            if (position == 0) {
                row.upButton.setEnabled(false);
            }
            if (position == this.getCount() - 1) {
                row.downButton.setEnabled(false);
            }

            return convertView;
        }

        @Override
        public final Filter getFilter() {
            return null;
        }

        /**
         * Extends PriceRowHolder so that the price field it inherits serves as the link between a
         * recycled row view and its current price.
         */
        public static final class RowHolder extends ViewHolders.PriceRowHolder {
            public OrderItems.ProductViewHolder detailViews;
            public TextView nameText;
            public TextView taxIncludedText;
            public ImageView visibleIcon;
            public ImageView upButton;
            public ImageView downButton;
            public CheckBox selectedCheckBox;
            public RadioButton selectedRadioButton;

            /**
             * detailViews is created up front because getView assigns its fields right after
             * inflation.
             */
            public RowHolder() {
                this.detailViews = new OrderItems.ProductViewHolder();
            }
        }
    }
}
