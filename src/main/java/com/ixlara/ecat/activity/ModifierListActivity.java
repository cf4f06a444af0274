/*
 * Shows an editable list of a product's modifiers and returns the edited list to the caller as an
 * activity result. The list arrives in the intent or the saved state, and the ModifierAdapter rows
 * display that same list object, so every add, edit, delete, move or selection change acts on one
 * shared ArrayList and is then redrawn with notifyDataSetChanged. One edit dialog serves both
 * adding and editing. Its base price and tax-included price fields keep each other in step through
 * two text watchers, and only one of them is attached at a time. A change is saved only after
 * validation, a case-insensitive duplicate-name check and a check that the list serialized to JSON
 * stays within 1024 characters.
 */
package com.ixlara.ecat.activity;

import com.andreabaccega.formedittextvalidator.AndValidator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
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
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.andreabaccega.widget.FormEditText;
import com.ixlara.ecat.commonui.fragment.BaseAppCompatActivity;
import com.ixlara.ecat.core.data.domainentities.Modifier;
import com.ixlara.ecat.core.data.domainentities.Product;
import com.ixlara.ecat.core.data.domainentities.Tax;
import com.ixlara.ecat.core.data.domainentities.dtos.BusinessParamsDTO;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import unnamed.BusinessManager;
import unnamed.DrawableHelper;
import unnamed.EntityRepository;
import unnamed.JsonHelper;
import unnamed.LicenseChecker;
import unnamed.Logger;
import unnamed.MenuItemUtils;
import unnamed.Navigator;
import unnamed.PriceUtils;
import unnamed.R;
import unnamed.SyncException;
import unnamed.ThemeUtils;
import unnamed.ValueFormatter;
import unnamed.ViewHolders.ItemRowHolder;

public class ModifierListActivity extends BaseAppCompatActivity {
	private static final String TAG = ModifierListActivity.class.getSimpleName();

	/**
	 * Product whose modifiers are being edited. It is used only for the action bar subtitle and is
	 * saved and restored with the instance state.
	 */
	private Product product;

	/**
	 * The single working list. The adapter holds this same object, and setResultAndFinish returns
	 * it, so any change made here is what the caller receives.
	 */
	ArrayList<Modifier> modifiers = null;
	ListHolder listHolder = null;

	/**
	 * Builds the launch intent. The product goes in under its class name and the list under
	 * "MODIFIER_ARRAY", which are the same keys onCreate and onSaveInstanceState read and write.
	 */
	public static Intent createIntent(Context context, ArrayList<Modifier> modifiers, Product product) {
		Intent intent = new Intent(context, ModifierListActivity.class);
		intent.putExtra(Product.class.getName(), (Parcelable) product);
		intent.putExtra("MODIFIER_ARRAY", modifiers);

		return intent;
	}

	/**
	 * Restores the product and list, preferring saved instance state over intent extras, then
	 * wires the list view to the adapter. An empty list opens the add dialog straight away.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		setTheme(Navigator.getAppTheme());
		super.onCreate(savedInstanceState);

		setContentView(R.layout.action_list);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		Bundle arguments = null;
		if (getIntent() != null) {
			arguments = getIntent().getExtras();
		}


		// Saved state wins over the intent so that a recreated activity keeps edits made before
		// recreation. A product found either way is passed through EntityRepository.refreshEntity
		// before use.
		product = savedInstanceState == null ? null : (Product) savedInstanceState.getParcelable(Product.class.getName());
		if (product == null) {
			product = arguments != null ? (Product) arguments.get(Product.class.getName()) : null;
		}
		if (product != null) {
			product = EntityRepository.refreshEntity(product);
		}

		// With no extras at all this falls back to a new list. If extras exist but lack the key,
		// getSerializable yields null and the next check supplies the empty list, so modifiers is
		// never null after this point.
		modifiers = (ArrayList<Modifier>) (savedInstanceState != null ? savedInstanceState.getSerializable("MODIFIER_ARRAY") : null);
		if (modifiers == null) {
			modifiers = (ArrayList<Modifier>) (arguments != null ? arguments.getSerializable("MODIFIER_ARRAY") : new ArrayList<Modifier>());
		}
		if (modifiers == null) {
			modifiers = new ArrayList<>();
		}

		listHolder = new ListHolder();

		// fill main list
		listHolder.listView = (ListView) findViewById(R.id.list_view);
		// This is the same reference as modifiers, not a duplicate. The adapter and the activity
		// therefore share one list, and the selection flags are cleared on it before display.
		ArrayList<Modifier> copy = modifiers;
		EntityRepository.setSelected(copy, false);
		ModifierAdapter adapter = new ModifierAdapter(this, copy);
		// Every notifyDataSetChanged on the adapter re-runs updateView, so the list hides as soon
		// as its last row is removed and shows again when one is added.
		adapter.registerDataSetObserver(new DataSetObserver() {
			public void onChanged() {
				updateView();
				super.onChanged();
			}

			public void onInvalidated() {
				updateView();
				super.onInvalidated();
			}
		});
		listHolder.listView.setAdapter(adapter);
		listHolder.listView.setOnItemClickListener(itemClickListener);
		listHolder.listView.setOnCreateContextMenuListener(this);
		updateView();
		registerForContextMenu(listHolder.listView);

		// If the list is empty, then immediately we allow to create a new
		// element.
		if (modifiers.size() == 0) {
			// Posting defers the dialog until the current main-thread message, onCreate, has
			// returned, so it opens over the fully set-up activity.
			new Handler().post(new Runnable() {
				@Override
				public void run() {
					showEditDialog(null);

				}
			});
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.generic_crud_menu, menu);

		// Add and Accept are appended by code after the inflated menu and forced onto the action
		// bar with their text.
		MenuItemUtils.setShowAsAction(
						menu.add(Menu.NONE, R.id.action_bar_add, 0, R.string.add).setIcon(
										ThemeUtils.getThemeDrawable(this, R.attr.mdIcActionNew, true)),
						MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		MenuItemUtils.setShowAsAction(
						menu.add(Menu.NONE, R.id.action_bar_done, 0, R.string.accept).setIcon(
										ThemeUtils.getThemeDrawable(this, R.attr.mdIcActionAccept, true)),
						MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// The back action leaves through Navigator without setting a result, whereas home and done
		// both return the list through setResultAndFinish.
		if (id == R.id.action_bar_back) {
			Navigator.finishUnlessMain(this);
		} else if (id == android.R.id.home) {
			setResultAndFinish();
		} else if (id == R.id.action_bar_done) {
			setResultAndFinish();
		} else if (id == R.id.action_bar_add) {
			showEditDialog(null);
		} else if (id == R.id.select_all) {
			EntityRepository.setSelected(modifiers, true);
			((ModifierAdapter) listHolder.listView.getAdapter()).notifyDataSetChanged();
		} else if (id == R.id.deselect_all) {
			EntityRepository.setSelected(modifiers, false);
			((ModifierAdapter) listHolder.listView.getAdapter()).notifyDataSetChanged();
		} else if (id == R.id.invert_selection) {
			EntityRepository.toggleSelected(modifiers);
			((ModifierAdapter) listHolder.listView.getAdapter()).notifyDataSetChanged();
		} else if (id == R.id.entity_delete_selected) {
			AlertDialog.Builder builder = Navigator.createDialogBuilderFromRes(this,
							R.string.delete_selected_title,
							R.string.delete_selected_message, Integer.valueOf(R.attr.mdIcActionWarning));
			// Deletes every row whose isSelected flag is set, only after the user confirms.
			builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Iterating an array snapshot lets modifiers.remove run inside the loop
					// without a ConcurrentModificationException from the list's iterator.
					Object[] copy = modifiers.toArray();
					for (Object i : copy) {
						if (((Modifier) i).isSelected) {
							modifiers.remove(i);
						}
					}
					((ModifierAdapter) listHolder.listView.getAdapter()).notifyDataSetChanged();
				}
			});
			builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) { }
			});
			builder.create().show();
		}
		// Every item, including ids not handled above, is reported as consumed.
		return true;
	}

	/**
	 * Sends the current list back as a parcelable array list under "MODIFIER_ARRAY" with
	 * RESULT_OK. Done, home and the hardware back key all end here, so leaving those ways always
	 * returns the edits.
	 */
	private void setResultAndFinish(){
		ArrayList<Modifier> toSave = modifiers;
		Intent data = new Intent();
		data.putParcelableArrayListExtra("MODIFIER_ARRAY", toSave);
		setResult(Activity.RESULT_OK, data);
		finish();
	}

	@Override
	protected void onStart() { super.onStart(); }

	@Override
	protected void onRestart() { super.onRestart(); }

	@Override
	protected void onResume() { super.onResume(); }

	@Override
	protected void onPause() { super.onPause(); }

	@Override
	protected void onStop() { super.onStop(); }

	/**
	 * Writes both values under the same keys onCreate reads first, so a restored activity resumes
	 * with the in-progress list rather than the original intent extras.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putParcelable(Product.class.getName(), product);
		outState.putSerializable("MODIFIER_ARRAY", modifiers);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onBackPressed() {
		setResultAndFinish();
	}

	/**
	 * Called from onCreate and from the adapter observer. It hides the list view when the adapter
	 * has zero rows, and the subtitle becomes the product name or null when there is no product or
	 * name.
	 */
	final void updateView() {
		if (listHolder.listView.getAdapter().getCount() != 0) {
			listHolder.listView.setVisibility(View.VISIBLE);
		} else {
			listHolder.listView.setVisibility(View.GONE);
		}
		setTitle(getString(R.string.modifiers));
		String productName = null;
		if (product != null && product.name != null) {
			productName = product.name;
		}

		getSupportActionBar().setSubtitle(productName);
	}

	/**
	 * The clicked row's ItemRowHolder tag, set in getView, supplies the modifier, so editing opens
	 * on the object that row currently shows.
	 */
	private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Modifier selected = ((ItemRowHolder) view.getTag()).modifier;
			showEditDialog(selected);
		}
	};

	/**
	 * Builds and shows the add/edit dialog. A null selectedItem means add. The method finds and
	 * validates the fields, links the base price and tax-included price through watchers, fills
	 * existing values when editing, enforces the item count limits for adds, and on a valid OK or
	 * Done either updates selectedItem in place or appends a new modifier.
	 */
	@TargetApi(8)
	private void showEditDialog(final Modifier selectedItem) {

		final boolean isEdit = selectedItem != null;
		final Context dialogContext = Navigator.wrapDialogContext(this);
		LayoutInflater layoutInflater = LayoutInflater.from(dialogContext);
		View view = layoutInflater.inflate(R.layout.modifier_edit_dialog, null);
		final EditDialogViews views = new EditDialogViews();
		views.nameField = (FormEditText) view.findViewById(R.id.txt_name);
		views.percentageCheckBox = (CheckBox) view.findViewById(R.id.chk_modifier_defined_as_percentage_of_price);
		views.percentageLayout = view.findViewById(R.id.lyt_percentage);
		views.percentageField = (FormEditText) view.findViewById(R.id.txt_percentage);
		views.absolutePriceLayout = view.findViewById(R.id.lyt_absolute_definition);
		views.basePriceField = (FormEditText) view.findViewById(R.id.txt_base_price);		
		views.priceMultiplierLabel = (TextView) view.findViewById(R.id.txt_price_multiplier);
		views.priceLabel = (TextView) view.findViewById(R.id.txt_price);
		views.taxesLayout = view.findViewById(R.id.lyt_taxes);
		views.taxNameLabel = (TextView) view.findViewById(R.id.lbl_tax_name);
		views.taxValueLabel = (TextView) view.findViewById(R.id.txt_tax_value);
		views.priceTaxIncludedLabel = (TextView) view.findViewById(R.id.lbl_price_tax_included);
		views.priceTaxIncludedField = (FormEditText) view.findViewById(R.id.txt_price_tax_included);
		views.visibleForGuestCheckBox = (CheckBox) view.findViewById(R.id.chk_visible_for_guest_role);

		((TextView) view.findViewById(R.id.lbl_currency_symbol_01)).setText("(" + ValueFormatter.getCurrencyCode() + ")");
		((TextView) view.findViewById(R.id.lbl_currency_symbol_02)).setText("(" + ValueFormatter.getCurrencyCode() + ")");
		// END FIND_VIEWS

		// start Validators
		views.nameField.addValidator(new AndValidator(Modifier.Validators.nameValidators));
		// The same amount validators guard all three numeric fields. Which of them actually gets
		// checked depends on the percentage checkbox and the tax setting at confirm time.
		views.percentageField.addValidator(new AndValidator(Modifier.Validators.amountValidators));
		views.basePriceField.addValidator(new AndValidator(Modifier.Validators.amountValidators));
		views.priceTaxIncludedField.addValidator(new AndValidator(Modifier.Validators.amountValidators));

		// end Validators

		// Start fill Item Details
		views.percentageCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					views.percentageLayout.setVisibility(View.VISIBLE);
					views.absolutePriceLayout.setVisibility(View.GONE); 					
				} else {
					views.percentageLayout.setVisibility(View.GONE);
					views.absolutePriceLayout.setVisibility(View.VISIBLE);					
				}
			}
		});
		// The change listener fires only on an actual change. Setting true then false guarantees a
		// final callback with false, whatever the layout's initial state, so the dialog always
		// opens in absolute-price mode with the percentage block hidden.
		views.percentageCheckBox.setChecked(true);
		views.percentageCheckBox.setChecked(false);		

		// Read once per dialog and captured by both watchers. The base price times this value
		// gives the displayed price.
		final float priceMultiplier = BusinessManager.getCurrentBusinessParams()
				.getFloatParam(BusinessParamsDTO.ParamType.PRICE_MULTIPLIER);

		views.priceMultiplierLabel.setText(ValueFormatter.getInstance().formatNumber(priceMultiplier));

		// Drives the derived price from the base price. For example, base 10 with multiplier 1.5
		// gives a price of 15. With APPLY_TAX set and a default tax value of 0.21, the
		// tax-included field is then set to 15 × 1.21 = 18.15.
		final TextWatcher basePriceWatcher = new TextWatcher(){

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1,
					int arg2, int arg3) {
				// Nothing				
			}

			@Override
			public void onTextChanged(CharSequence s, int arg1, int arg2,
					int arg3) {
				// Text that cannot be parsed, such as an empty field, is logged and treated as 0,
				// so the labels show a zero price rather than keeping stale values.
				float basePriceAmount = 0;
				try {
					basePriceAmount = ValueFormatter.parseAmount(s.toString());
				} catch (Exception e) {
					Logger.logError(TAG, e);
				}  
				float price = basePriceAmount * priceMultiplier;
				views.priceLabel.setText(ValueFormatter.formatCurrency(price));

				// if taxes are applied to prices
				if(BusinessManager.getCurrentBusinessParams()
						.getBooleanParam(BusinessParamsDTO.ParamType.APPLY_TAX)){

					float priceTaxIncluded = price *
							(1 + BusinessManager.getDefaultTax().value);
					views.priceTaxIncludedField
					.setText(ValueFormatter.getInstance().formatNumber(priceTaxIncluded));			
				}
			}

			@Override
			public void afterTextChanged(Editable arg0) {
				// Nothing				
			}
		};

		// The inverse of basePriceWatcher, driven by the tax-included field. It strips the default
		// tax, rounds the price to cents and divides by the multiplier to refill the base price
		// field.
		final TextWatcher taxWatcher = new TextWatcher(){

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
				// Nothing					
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

				float priceTaxIncluded = 0;
				try {
					priceTaxIncluded = ValueFormatter.parseAmount(s.toString());
				} catch (Exception e) {
					Logger.logError(TAG, e);
				}

				// to round two decimals, we first multiply by 100 and then we divide by 100
				float price = priceTaxIncluded / (1 + BusinessManager.getDefaultTax().value);
				// Worked example: 18.15 / 1.21 = 15.0, so round(1500) / 100 = 15.00. With
				// multiplier 1.5 the base price becomes 10.
				price = (Float) (Math.round(price * 100)/100.0f); 
				float basePrice = price / priceMultiplier;

				views.priceLabel.setText(ValueFormatter
						.formatCurrency(price));
				views.basePriceField.setText(ValueFormatter
						.getInstance().formatNumber(basePrice));				

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Nothing					
			}

		}; 

		// On any focus change both watchers are removed, and the base price watcher is re-added
		// only while its own field has focus. The setText each watcher performs on the other field
		// then cannot trigger the opposite watcher and start a feedback loop.
		views.basePriceField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {

				views.basePriceField.removeTextChangedListener(basePriceWatcher);
				views.priceTaxIncludedField.removeTextChangedListener(taxWatcher);

				if(hasFocus){
					views.basePriceField.addTextChangedListener(basePriceWatcher);
				}

			}
		});

		// Attached before any focus event, so the edit-mode setText on the base price field below
		// already recomputes the price label and, with taxes, the tax-included field.
		views.basePriceField.addTextChangedListener(basePriceWatcher);

		// if taxes are applied to prices
		if(BusinessManager.getCurrentBusinessParams().getBooleanParam(BusinessParamsDTO.ParamType.APPLY_TAX)){					
			views.taxesLayout.setVisibility(View.VISIBLE);
			views.taxNameLabel.setText(BusinessManager.getDefaultTax().name + ":");
			String textTax = ValueFormatter.getInstance().formatNumber(BusinessManager.getDefaultTax().value * 100) + " %";
			views.taxValueLabel.setText(textTax);
			views.priceTaxIncludedLabel.setText(String.format(getString(R.string.price_tax_included),
					BusinessManager.getDefaultTax().name));

			// This listener exists only when taxes apply. Without APPLY_TAX the tax watcher is
			// never attached and the tax block stays hidden.
			views.priceTaxIncludedField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				public void onFocusChange(View v, boolean hasFocus) {

					views.priceTaxIncludedField.removeTextChangedListener(taxWatcher);
					views.basePriceField.removeTextChangedListener(basePriceWatcher);

					if(hasFocus){						
						views.priceTaxIncludedField.addTextChangedListener(taxWatcher);
					}				
				}
			});			

		}else{
			views.taxesLayout.setVisibility(View.GONE);
		}

		// Both numeric fields are filled from the same amount. For a percentage modifier with
		// amount 0.05, the percentage field shows 5 and the base price shows 0.05. The checkbox
		// then selects which block is visible.
		if (isEdit) {
			views.nameField.setText(selectedItem.name);
			float percentValue = selectedItem.amount * 100f;			
			views.percentageField.setText(ValueFormatter.getInstance().formatNumber(percentValue));			
			views.basePriceField.setText(ValueFormatter.getInstance().formatNumber(selectedItem.amount));

			boolean percentageAmount = selectedItem.getBooleanParam(Modifier.ParamType.AMOUNT_IS_PERCENTAGE_OF_PRICE);
			views.percentageCheckBox.setChecked(percentageAmount);

			boolean visibleForGuestRole = selectedItem.getBooleanParam(Modifier.ParamType.VISIBLE_FOR_GUEST_ROLE);
			views.visibleForGuestCheckBox.setChecked(visibleForGuestRole);
		} else {
			// New modifiers default to being visible for the guest role.
			views.visibleForGuestCheckBox.setChecked(true);
		}

		// End fill Item Details

		//Start check limit
		boolean showDialog = true;
		// Limits apply only when adding. Editing never changes the count, so it skips both checks.
		if (!isEdit) {
			// Fixed data limit.
			long elementsLimit = 15;
			if (modifiers.size() >= elementsLimit) {
				Navigator.showMessageWithAction(this, String.format(
						getString(R.string.can_not_add_more_items_to_list),
						String.valueOf(elementsLimit)),
						(Callable) null);
				showDialog = false;
			} else {
				// Limit by licensing.
				Long priceLimitedElements = LicenseChecker.getCatalogItemPricesMaxQuantity();
				if (priceLimitedElements != null) {
					if (modifiers.size() >= priceLimitedElements) {
						Navigator.showWarning(this, String.format(
								getString(R.string.no_license_to_add_more_items),
								String.valueOf(priceLimitedElements)));
						showDialog = false;
					}						
				}
			}
		}
		//End check limit

		if (showDialog) {
			AlertDialog.Builder builder = new AlertDialog.Builder(dialogContext);
			String dialogTitle = isEdit ? getString(R.string.editing) : getString(R.string.adding);
			dialogTitle += " " + getString(R.string.modifier).toLowerCase();
			builder.setTitle(dialogTitle);
			builder.setView(view);
			// These placeholder listeners create the buttons. The positive one is replaced after
			// show() so that OK does not dismiss the dialog automatically when validation fails.
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) { }
			});
			builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) { }
			});
			final AlertDialog dialog = builder.create();
			dialog.show();

			final boolean finalIsEdit = isEdit;
			// getButton returns the button only once the dialog is shown, which is why this runs
			// after dialog.show().
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The non-short-circuit &= runs every right-hand side. The base price is
					// checked only in absolute mode, the percentage only in percentage mode, and
					// the tax-included price only in absolute mode with APPLY_TAX set.
					boolean allFieldsAreValid = views.nameField.testValidity();
					allFieldsAreValid &= views.percentageCheckBox.isChecked() || views.basePriceField.testValidity();
					allFieldsAreValid &= !views.percentageCheckBox.isChecked() || views.percentageField.testValidity();

					// if the price is affected by taxes, we will also
					// validate that
					allFieldsAreValid &= views.percentageCheckBox.isChecked() ||
							!BusinessManager.getCurrentBusinessParams()
									.getBooleanParam(BusinessParamsDTO.ParamType.APPLY_TAX) 
									|| views.priceTaxIncludedField.testValidity();
					if (allFieldsAreValid) {
						// The dialog closes before the duplicate-name and size checks. Those
						// failures therefore show an error with the dialog already gone and the
						// typed values discarded.
						dialog.dismiss();
						final String nameValue = views.nameField.getText().toString();
						String percentageValue = views.percentageField.getText().toString();
						String basePriceValue = views.basePriceField.getText().toString();
						boolean validItem = true;
						// Names are compared trimmed and case-insensitively, so " Extra " clashes
						// with "extra". The item being edited is skipped by identity, which lets
						// it keep its own name.
						for (Modifier element : modifiers) {
							if (selectedItem != null && selectedItem == element) {
								// This element is the currently editing.
								continue;
							} else if (element.name.trim().equalsIgnoreCase(nameValue.trim())) {
								validItem = false;
								break;
							}
						}
						if (!validItem) {
							SyncException exception = new SyncException(getString(R.string.name_already_exists));
							Navigator.showError(ModifierListActivity.this, exception);
							return;
						}
						// In percentage mode the typed value is stored as a fraction, so "5"
						// becomes 0.05. An absolute amount is stored as typed. A parse failure is
						// logged and leaves the amount at 0.
						float amount = 0f;
						try {
							if(views.percentageCheckBox.isChecked()){
								amount = ValueFormatter.parseAmount(percentageValue);
								amount = amount / 100;

							}else{
								amount = ValueFormatter.parseAmount(basePriceValue);
							}
						} catch (Exception e) {
							Logger.logError(TAG, e);
						}

						// A throwaway modifier carrying the new values, used only to test the
						// serialized size before anything in the real list changes.
						Modifier modifier = new Modifier();
						fillModifier(views, nameValue, amount, modifier);
						if (finalIsEdit) {
							// Size is tested on a copy with the old entry swapped for the new
							// values. Rejection leaves modifiers untouched.
							ArrayList<Modifier> modifiersMinusMyOldSelf = new ArrayList<>(modifiers);
							modifiersMinusMyOldSelf.remove(selectedItem);
							modifiersMinusMyOldSelf.add(modifier);
							if (!isWithinSizeLimit(modifiersMinusMyOldSelf)) {
								SyncException syncException = new SyncException(getString(R.string.limit_for_adding_items_have_been_reached));
								Navigator.showError(ModifierListActivity.this, syncException);
								return;
							}
							// The edit is written into the existing object, so it keeps its
							// position in the list and its identity for the adapter.
							fillModifier(views, nameValue, amount, selectedItem);
							((ModifierAdapter) listHolder.listView.getAdapter()).notifyDataSetChanged();
						} else {
							// Appends to a copy first, so a list whose JSON would exceed the limit
							// is never changed.
							ArrayList<Modifier> newModifierList = new ArrayList<>(modifiers);
							newModifierList.add(modifier);
							if (!isWithinSizeLimit(newModifierList)) {
								SyncException syncException = new SyncException(getString(R.string.limit_for_adding_items_have_been_reached));
								Navigator.showError(ModifierListActivity.this, syncException);
								return;
							}
							modifiers.add(modifier);
							((ModifierAdapter) listHolder.listView.getAdapter()).notifyDataSetChanged();
						}
					}
				}
			});

			// Pressing Done or Enter in the base price field runs the same validation and save
			// sequence as the OK button.
			views.basePriceField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					if (actionId == EditorInfo.IME_ACTION_DONE
							|| event != null
							&& event.getAction() == KeyEvent.ACTION_DOWN
							&& event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {

						boolean allFieldsAreValid = views.nameField.testValidity();
						allFieldsAreValid &= views.percentageCheckBox.isChecked() ||
								views.basePriceField.testValidity();
						allFieldsAreValid &= !views.percentageCheckBox.isChecked() ||
								views.percentageField.testValidity();

						// if the price is affected by taxes, we will also
						// validate that
						allFieldsAreValid &= views.percentageCheckBox.isChecked() ||
								!BusinessManager.getCurrentBusinessParams()
										.getBooleanParam(BusinessParamsDTO.ParamType.APPLY_TAX) 
										|| views.priceTaxIncludedField.testValidity();
						if (allFieldsAreValid) {
							dialog.dismiss();
							final String nameValue = views.nameField.getText().toString();
							String percentageValue = views.percentageField.getText().toString();
							String basePriceValue = views.basePriceField.getText().toString();
							boolean validItem = true;
							for (Modifier element : modifiers) {
								if (selectedItem != null && selectedItem == element) {
									// This element is the currently editing.
									continue;
								} else if (element.name.trim().equalsIgnoreCase(nameValue.trim())) {
									validItem = false;
									break;
								}
							}
							if (!validItem) {
								SyncException exception = new SyncException(getString(R.string.name_already_exists));
								Navigator.showError(ModifierListActivity.this, exception);
								return true;
							}
							float amount = 0f;
							try {
								if(views.percentageCheckBox.isChecked()){
									amount = ValueFormatter.parseAmount(percentageValue);
									amount = amount / 100;

								}else{
									amount = ValueFormatter.parseAmount(basePriceValue);
								}
							} catch (Exception e) {
								Logger.logError(TAG, e);
							}

							Modifier modifier = new Modifier();
							fillModifier(views, nameValue, amount, modifier);
							if (finalIsEdit) {
								ArrayList<Modifier> modifiersMinusMyOldSelf = new ArrayList<>(modifiers);
								modifiersMinusMyOldSelf.remove(selectedItem);
								modifiersMinusMyOldSelf.add(modifier);
								if (!isWithinSizeLimit(modifiersMinusMyOldSelf)) {
									SyncException syncException = new SyncException(getString(R.string.limit_for_adding_items_have_been_reached));
									Navigator.showError(ModifierListActivity.this, syncException);
									return true;
								}
								fillModifier(views, nameValue, amount, selectedItem);
								((ModifierAdapter) listHolder.listView.getAdapter()).notifyDataSetChanged();
							} else {
								ArrayList<Modifier> newModifierList = new ArrayList<>(modifiers);
								newModifierList.add(modifier);
								if (!isWithinSizeLimit(newModifierList)) {
									SyncException syncException = new SyncException(getString(R.string.limit_for_adding_items_have_been_reached));
									Navigator.showError(ModifierListActivity.this, syncException);
									return true;
								}
								modifiers.add(modifier);
								((ModifierAdapter) listHolder.listView.getAdapter()).notifyDataSetChanged();
							}
						}
						// A Done or Enter event is consumed even when validation fails, so the
						// keyboard action does nothing further. Other actions return false and
						// keep their default handling.
						return true;
					}
					return false;
				}
			});

			// Same Done or Enter handling for the tax-included field. Without APPLY_TAX its layout
			// is hidden, so this fires only when taxes apply.
			views.priceTaxIncludedField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					if (actionId == EditorInfo.IME_ACTION_DONE
							|| event != null
							&& event.getAction() == KeyEvent.ACTION_DOWN
							&& event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {

						boolean allFieldsAreValid = views.nameField.testValidity();
						allFieldsAreValid &= views.percentageCheckBox.isChecked() ||
								views.basePriceField.testValidity();
						allFieldsAreValid &= !views.percentageCheckBox.isChecked() ||
								views.percentageField.testValidity();

						// if the price is affected by taxes, we will also
						// validate that
						allFieldsAreValid &= views.percentageCheckBox.isChecked() ||
								!BusinessManager.getCurrentBusinessParams()
										.getBooleanParam(BusinessParamsDTO.ParamType.APPLY_TAX) 
										|| views.priceTaxIncludedField.testValidity();
						if (allFieldsAreValid) {
							dialog.dismiss();
							final String nameValue = views.nameField.getText().toString();
							String percentageValue = views.percentageField.getText().toString();
							String basePriceValue = views.basePriceField.getText().toString();
							boolean validItem = true;
							for (Modifier element : modifiers) {
								if (selectedItem != null && selectedItem == element) {
									// This element is the currently editing.
									continue;
								} else if (element.name.trim().equalsIgnoreCase(nameValue.trim())) {
									validItem = false;
									break;
								}
							}
							if (!validItem) {
								SyncException exception = new SyncException(getString(R.string.name_already_exists));
								Navigator.showError(ModifierListActivity.this, exception);
								return true;
							}
							float amount = 0f;
							try {
								if(views.percentageCheckBox.isChecked()){
									amount = ValueFormatter.parseAmount(percentageValue);
									amount = amount / 100;

								}else{
									amount = ValueFormatter.parseAmount(basePriceValue);
								}
							} catch (Exception e) {
								Logger.logError(TAG, e);
							}

							Modifier modifier = new Modifier();
							fillModifier(views, nameValue, amount, modifier);
							if (finalIsEdit) {
								ArrayList<Modifier> modifiersMinusMyOldSelf = new ArrayList<>(modifiers);
								modifiersMinusMyOldSelf.remove(selectedItem);
								modifiersMinusMyOldSelf.add(modifier);
								if (!isWithinSizeLimit(modifiersMinusMyOldSelf)) {
									SyncException syncException = new SyncException(getString(R.string.limit_for_adding_items_have_been_reached));
									Navigator.showError(ModifierListActivity.this, syncException);
									return true;
								}
								fillModifier(views, nameValue, amount, selectedItem);
								((ModifierAdapter) listHolder.listView.getAdapter()).notifyDataSetChanged();
							} else {
								ArrayList<Modifier> newModifierList = new ArrayList<>(modifiers);
								newModifierList.add(modifier);
								if (!isWithinSizeLimit(newModifierList)) {
									SyncException syncException = new SyncException(getString(R.string.limit_for_adding_items_have_been_reached));
									Navigator.showError(ModifierListActivity.this, syncException);
									return true;
								}
								modifiers.add(modifier);
								((ModifierAdapter) listHolder.listView.getAdapter()).notifyDataSetChanged();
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
	 * Copies the dialog's name, the already converted amount and both checkbox states into the
	 * given modifier. It is used both for the trial object and for the edited item.
	 */
	private static void fillModifier(final EditDialogViews views, final String nameValue,
									 float amount, Modifier modifier) {
		modifier.name = nameValue;
		modifier.amount = amount;
		modifier.putParam(Modifier.ParamType.AMOUNT_IS_PERCENTAGE_OF_PRICE, 
				Boolean.valueOf(views.percentageCheckBox.isChecked()));		

		modifier.putParam(Modifier.ParamType.VISIBLE_FOR_GUEST_ROLE, 
				Boolean.valueOf(views.visibleForGuestCheckBox.isChecked()));
	}

	/**
	 * Serializes the list with JSON and accepts it when the text is at most 1024 characters. A
	 * null result from the serializer counts as within the limit.
	 */
	private static <T> boolean isWithinSizeLimit(ArrayList<T> elements){
		String json = JsonHelper.toJsonList(elements);
		if (json == null) {
			return true;
		}
		return json.length() <= 1024;
	}

	/**
	 * Enables the selection actions from the current flags. With no rows, all are disabled. With
	 * none selected, only select all and invert are enabled. With all selected, select all is
	 * disabled. A mix, such as 1 of 3 selected, enables all four.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem selectAllItem = menu.findItem(R.id.select_all);
		MenuItem deselectAllItem = menu.findItem(R.id.deselect_all);
		MenuItem invertSelectionItem = menu.findItem(R.id.invert_selection);
		MenuItem entityDeleteSelectedItem = menu.findItem(R.id.entity_delete_selected);
		selectAllItem.setEnabled(false);
		deselectAllItem.setEnabled(false);
		invertSelectionItem.setEnabled(false);
		entityDeleteSelectedItem.setEnabled(false);
		int counter = 0;
		int selectedItems = 0;
		// counter ends equal to modifiers.size(), and selectedItems counts the rows whose
		// isSelected flag is set.
		for (Modifier i : modifiers) {
			selectedItems = i.isSelected ? selectedItems + 1 : selectedItems;
			counter++;
		}
		if (counter == 0) {
			selectAllItem.setEnabled(false);
			deselectAllItem.setEnabled(false);
			invertSelectionItem.setEnabled(false);
			entityDeleteSelectedItem.setEnabled(false);
		} else if (selectedItems == 0) {
			selectAllItem.setEnabled(true);
			deselectAllItem.setEnabled(false);
			invertSelectionItem.setEnabled(true);
			entityDeleteSelectedItem.setEnabled(false);
		} else if (selectedItems == counter) {
			selectAllItem.setEnabled(false);
			deselectAllItem.setEnabled(true);
			invertSelectionItem.setEnabled(true);
			entityDeleteSelectedItem.setEnabled(true);
		} else {
			selectAllItem.setEnabled(true);
			deselectAllItem.setEnabled(true);
			invertSelectionItem.setEnabled(true);
			entityDeleteSelectedItem.setEnabled(true);
		}
		return true;
	}

	/**
	 * The long-pressed row's position comes from AdapterContextMenuInfo, and that row's modifier
	 * name becomes the menu title.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
		AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) contextMenuInfo;
		Modifier selectedItem = (Modifier) listHolder.listView.getItemAtPosition(menuInfo.position);
		menu.setHeaderTitle(getString(R.string.modifier) + ": " + selectedItem.name);
		menu.add(0, R.id.menu_option_edit, 0, getString(R.string.edit));
		menu.add(0, R.id.menu_option_delete, 0, getString(R.string.delete));
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) menuItem.getMenuInfo();
		Modifier selectedItem = (Modifier) listHolder.listView.getItemAtPosition(menuInfo.position);
		boolean itemWasFound = false;
		int id = menuItem.getItemId();
		if (id == R.id.menu_option_edit) {
			showEditDialog(selectedItem);
			itemWasFound = true;
		} else if (id == R.id.menu_option_delete) {
			// Unlike the delete-selected menu action, this removes the single row immediately,
			// with no confirmation.
			modifiers.remove(selectedItem);
			itemWasFound = true;
			((ModifierAdapter) listHolder.listView.getAdapter()).notifyDataSetChanged();
		} else {
			itemWasFound = super.onContextItemSelected(menuItem);
		}
		return itemWasFound;
	}

	/**
	 * Redraws the list on return from any started activity, since such an activity may have
	 * changed objects held in modifiers.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		((ModifierAdapter) listHolder.listView.getAdapter()).notifyDataSetChanged();
	}

	/**
	 * Binds rows to the list it was given, which is the activity's own modifiers list. Its row
	 * buttons change that list directly and then notify the adapter.
	 */
	public static final class ModifierAdapter extends BaseAdapter implements Filterable {
		private List<Modifier> items;
		private ModifierListActivity activity;
		private LayoutInflater inflater;

		public ModifierAdapter(ModifierListActivity activity, List<Modifier> items) {
			this.inflater = LayoutInflater.from(activity);
			this.activity = activity;
			this.items = items;
		}

		public final Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public final long getItemId(int position) {
			// The id is the row position, so it changes whenever rows are moved or removed.
			return position;
		}

		@Override
		public final int getCount() {
			return items.size();
		}

		@Override
		public final View getView(int position, View rowView, ViewGroup parent) {
			Modifier item = (Modifier) getItem(position);
			ItemRowHolder holder = null;
			if (rowView == null) {
				holder = new ItemRowHolder();
				rowView = inflater.inflate(R.layout.modifier_row, null);
				holder.nameView = (TextView) rowView.findViewById(R.id.txt_name);
				holder.descriptionView = (TextView) rowView.findViewById(R.id.txt_tax_included);
				holder.statusView = (TextView) rowView.findViewById(R.id.txt_value);
				holder.iconView = (ImageView) rowView.findViewById(R.id.btn_visible_for_guest_role);
				holder.imageView = (ImageView) rowView.findViewById(R.id.btn_up);
				holder.arrowView = (ImageView) rowView.findViewById(R.id.btn_down);
				holder.checkBox = (CheckBox) rowView.findViewById(R.id.chk_selected);
				holder.radioButton = (RadioButton) rowView.findViewById(R.id.rbtn_selected);
				// Flips the modifier's guest-visibility parameter in place and redraws so the icon
				// reflects the new state.
				holder.iconView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Modifier selectedItem = ((ItemRowHolder) v.getTag()).modifier;
						boolean visibleForGuestRole = selectedItem.getBooleanParam(Modifier.ParamType.VISIBLE_FOR_GUEST_ROLE);
						selectedItem.putParam(Modifier.ParamType.VISIBLE_FOR_GUEST_ROLE, Boolean.valueOf(!visibleForGuestRole));
						((ModifierAdapter) activity.listHolder.listView.getAdapter()).notifyDataSetChanged();
					}
				});
				// Moves the row's modifier one place up. It finds the modifier by identity in a
				// snapshot, then removes it and re-inserts it at the new index if that index is
				// within the list bounds.
				holder.imageView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Modifier selectedItem = ((ItemRowHolder) v.getTag()).modifier;
						boolean canMoveUp = true;

						ModifierListActivity context = activity;
						Object[] copy = context.modifiers.toArray();
						int i = 0;
						for (Object element : copy) {
							if (element == selectedItem) {
								// canMoveUp is fixed per button, giving -1 here and +1 for the
								// down button. For [A, B, C], pressing down on B gives index 2,
								// and removing then inserting yields [A, C, B]. Pressing up on A
								// gives -1, which fails the range check and leaves the list
								// unchanged.
								int indexDown = i + (canMoveUp ? -1 : 1);
								if (indexDown >= 0 && indexDown <= context.modifiers.size() - 1) {
									context.modifiers.remove(element);
									context.modifiers.add(indexDown, (Modifier) element);
								}
								break;
							}
							i++;
						}
						((ModifierAdapter) activity.listHolder.listView.getAdapter()).notifyDataSetChanged();
					}
				});
				holder.arrowView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Modifier selectedItem = ((ItemRowHolder) v.getTag()).modifier;
						boolean canMoveUp = false;

						ModifierListActivity context = activity;
						Object[] copy = context.modifiers.toArray();
						int i = 0;
						for (Object element : copy) {
							if (element == selectedItem) {
								int indexDown = i + (canMoveUp ? -1 : 1);
								if (indexDown >= 0 && indexDown <= context.modifiers.size() - 1) {
									context.modifiers.remove(element);
									context.modifiers.add(indexDown, (Modifier) element);
								}
								break;
							}
							i++;
						}
						((ModifierAdapter) activity.listHolder.listView.getAdapter()).notifyDataSetChanged();
					}
				});
				// Toggles the selection flag without notifying the adapter. The checkbox shows the
				// change itself, and onPrepareOptionsMenu reads the flags when the menu is next
				// prepared.
				holder.checkBox.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ItemRowHolder context = (ItemRowHolder) v.getTag();
						context.modifier.isSelected = !context.modifier.isSelected;
					}
				});
				holder.radioButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) { }
				});
				rowView.setTag(holder);
			} else {
				holder = (ItemRowHolder) rowView.getTag();
			}
			// Each bind points the holder at the current item and tags every clickable child with
			// it, so the listeners created at inflation act on the correct modifier.
			holder.modifier = item;
			holder.iconView.setTag(holder);
			holder.imageView.setTag(holder);
			holder.arrowView.setTag(holder);
			holder.checkBox.setTag(holder);
			holder.radioButton.setTag(holder);
			holder.checkBox.setChecked(item.isSelected);
			holder.nameView.setText(item.name);        
			Drawable backgroundResourceImage = null;

			// Logic for showing detailed description in right label.
			if (item.getBooleanParam(Modifier.ParamType.AMOUNT_IS_PERCENTAGE_OF_PRICE)) {

				// Percentage modifiers show the amount as a percentage, for example 0.05 as "5 %",
				// and hide the tax description.
				holder.descriptionView.setVisibility(View.GONE);

				float percentValue = item.amount * 100f;
				holder.statusView.setText(ValueFormatter
				.getInstance().formatNumber(percentValue) + " %");

			} 
			else {				     
				// Absolute modifiers show a currency price. With SHOW_TAX set, the default tax is
				// named in the description and PriceUtils.calculateAmountWithTax computes the
				// price. Otherwise PriceUtils.calculateAmount computes it.
				float price = 0;

				// if taxes are shown with prices
				if(BusinessManager.getCurrentBusinessParams()
						.getBooleanParam(BusinessParamsDTO.ParamType.SHOW_TAX)){

					Tax tax = BusinessManager.getDefaultTax();

					holder.descriptionView.setVisibility(View.VISIBLE);

					String taxFormatted = ValueFormatter.getInstance().formatNumber(tax.value * 100) + "%"; 	
					holder.descriptionView.setText(String.format(
							activity.getString(R.string.tax_included),
							tax.name, taxFormatted));

					price = PriceUtils.calculateAmountWithTax(item.amount, tax);

				}else{
					holder.descriptionView.setVisibility(View.GONE);
					price = PriceUtils.calculateAmount(item.amount);
				}

				String formattedAmount = ValueFormatter.formatCurrency(price);
				holder.statusView.setText(formattedAmount);
			}				

			// The same icon is loaded themed when the modifier is visible for guests and tinted
			// when it is not, and it serves as the toggle button.
			if (item.getBooleanParam(Modifier.ParamType.VISIBLE_FOR_GUEST_ROLE)) {
				backgroundResourceImage = DrawableHelper.loadThemedDrawable(
								activity, R.drawable.ic_action_view_type_black, false);
			} else {
				backgroundResourceImage = DrawableHelper.loadThemeTintedDrawable(activity,
								R.drawable.ic_action_view_type_black, 100);
			}

			// Set up image button.
			holder.iconView.setImageDrawable(backgroundResourceImage);

			// Both arrows are re-enabled on every bind because a recycled row may have had one
			// disabled at its previous position.
			holder.radioButton.setVisibility(View.GONE);
			holder.imageView.setEnabled(true);
			holder.arrowView.setEnabled(true);

			// Disable up button for the first row and down button for the last row.
			if (position == 0) {
				// The first row cannot move up and the last cannot move down. A single row has
				// both arrows disabled.
				holder.imageView.setEnabled(false);
			}
			if (position == getCount() - 1) {
				holder.arrowView.setEnabled(false);
			}

			return rowView;
		}

		public Filter getFilter() {
			// not implemented
			return null;
		}
	}

	/**
	 * Holds one dialog's views so that the listeners and fillModifier, all created inside
	 * showEditDialog, can reach them. A new instance is made for each dialog.
	 */
	final class EditDialogViews {
		public FormEditText nameField;
		public CheckBox percentageCheckBox;
		public View percentageLayout;
		public FormEditText percentageField;
		public View absolutePriceLayout;
		public FormEditText basePriceField;
		public TextView priceMultiplierLabel;
		public TextView priceLabel;
		public View taxesLayout;
		public TextView taxNameLabel;
		public TextView taxValueLabel;
		public TextView priceTaxIncludedLabel;
		public FormEditText priceTaxIncludedField;
		public CheckBox visibleForGuestCheckBox;
	}

	/**
	 * Wraps the list view so that the adapter's row listeners can reach it through the activity to
	 * call notifyDataSetChanged.
	 */
	public static final class ListHolder {
		public ListView listView;
	}
}
