/*
 * Hosts the formats and taxes section of a business edit screen: it shows the currency,
 * number-format, date-format, tax and price-multiplier settings of a business and writes them back
 * into its parameter object. onActivityCreated resolves the business id, caches the views,
 * attaches validators and a tax check box listener, and then loads the stored values. validate and
 * applyToEntity read the same cached views, so they need onActivityCreated to have run first. Tax
 * rates are kept as fractions and edited as percentages, and the two directions convert between
 * them.
 */
package unnamed;

import com.andreabaccega.formedittextvalidator.AndValidator;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;

import com.andreabaccega.widget.FormEditText;
import com.ixlara.ecat.activity.BusinessEditActivity;
import com.ixlara.ecat.core.data.domainentities.BaseEntity;
import com.ixlara.ecat.core.data.domainentities.Business;
import com.ixlara.ecat.core.data.domainentities.Tax;
import com.ixlara.ecat.core.data.domainentities.dtos.BusinessParamsDTO;

import java.util.ArrayList;
import java.util.List;

public class FormatsAndTaxesFragment extends Fragment implements EntityPanel {
    private static final String tag = FormatsAndTaxesFragment.class.getSimpleName();
    /**
     * Cached view lookups, created in onActivityCreated and read by the listener, validate and
     * applyToEntity.
     */
    FormatsViewHolder views;
    private Integer entityId;

    /**
     * A null id leaves the key out of the bundle, and Bundle.getInt later turns a missing key into
     * 0.
     */
    public static Bundle newArguments(Integer entityId) {
        Bundle arguments = new Bundle();
        if (entityId != null) {
            arguments.putInt("ENTITY_ID", entityId);
        }
        return arguments;
    }

    @Override
    public final int getLayoutId() {
        return R.string.formats_and_taxes;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // When a saved bundle exists, the id is read from it, and a missing key gives 0.
        entityId = (savedInstanceState == null) ? null : savedInstanceState.getInt("ENTITY_ID");
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.business_edit_formats_and_taxes, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Bundle arguments = getArguments();
        // A restored id wins; the arguments are consulted only when onCreate left the field null.
        if (entityId == null) {
            entityId = (arguments == null) ? null : arguments.getInt("ENTITY_ID");
        }
        // The date format layout serves as the marker: a new view hierarchy returns a different
        // layout object, which forces a fresh holder.
        if (views == null || views.dateFormatLayout != getView().findViewById(R.id.lyt_date_format)) {
            views = new FormatsViewHolder();
            (views.formFields).currencyField = (FormEditText) getView().findViewById(R.id.txt_currency_symbol);
            (views.formFields).decimalField = (FormEditText) getView().findViewById(R.id.txt_decimal_separator);
            (views.formFields).digitsSpinner = (Spinner) getView().findViewById(R.id.lst_decimal_digits);
            (views.formFields).thousandsField = (FormEditText) getView().findViewById(R.id.txt_thousands_separator);
            views.dateFormatLayout = getView().findViewById(R.id.lyt_date_format);
            views.dateFormatSpinner = (Spinner) getView().findViewById(R.id.lst_date_format);
            views.taxCheckBox = (CheckBox) getView().findViewById(R.id.chk_apply_tax);
            views.taxValuesLayout = getView().findViewById(R.id.lyt_taxes_values);
            views.taxNameField = (FormEditText) getView().findViewById(R.id.txt_tax_name);
            views.taxValueField = (FormEditText) getView().findViewById(R.id.txt_tax_value);
            views.showTaxCheckBox = (CheckBox) getView().findViewById(R.id.chk_show_tax);
            views.priceMultiplierField = (FormEditText) getView().findViewById(R.id.txt_price_multiplier);
        }
        View dateFormatLayout = views.dateFormatLayout;
        AppBootstrap.getAppVersion();
        // The date format row is shown only when AppVersionChecks.isRestoMenuOrManagerP returns
        // true, and is otherwise removed from the layout.
        dateFormatLayout.setVisibility((AppVersionChecks.isRestoMenuOrManagerP()) ? View.VISIBLE : View.GONE);
        // Validators are attached again each time this method runs, and the same holder may be
        // reused from an earlier call.
        views.formFields.currencyField.addValidator(new AndValidator(Business.Validators.getCode7Validators()));
        views.formFields.decimalField.addValidator(new AndValidator(Business.Validators.getRequiredFlagValidators()));
        views.formFields.thousandsField.addValidator(new AndValidator(Business.Validators.getRequiredSingleCharValidators()));
        views.taxNameField.addValidator(new AndValidator(Tax.Validators.nameValidators));
        views.taxValueField.addValidator(new AndValidator(Tax.Validators.valueValidators));
        views.priceMultiplierField.addValidator(new AndValidator(Business.Validators.getNumericOnlyValidators()));
        // Unchecking the tax box disables the tax inputs and clears the name, the value and the
        // show-tax box; checking it enables them and moves focus to the tax name.
        views.taxCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public final void onCheckedChanged(CompoundButton view, boolean taxChecked) {
                FormatsAndTaxesFragment.this.views.taxNameField.setEnabled(taxChecked);
                FormatsAndTaxesFragment.this.views.taxValueField.setEnabled(taxChecked);
                FormatsAndTaxesFragment.this.views.showTaxCheckBox.setEnabled(taxChecked);
                if (!taxChecked) {
                    FormatsAndTaxesFragment.this.views.taxNameField.setText("");
                    FormatsAndTaxesFragment.this.views.taxValueField.setText("");
                    FormatsAndTaxesFragment.this.views.showTaxCheckBox.setChecked(false);
                } else {
                    FormatsAndTaxesFragment.this.views.taxNameField.requestFocus();
                }
            }
        });
        // Loading happens after the listener is attached, because the check box calls below depend
        // on it to set the enabled state of the tax fields.
        Business business = BusinessEditActivity.loadBusiness(entityId);
        views.formFields.currencyField.setText(BusinessManager.getCurrencySymbol(business));
        views.formFields.decimalField.setText(business.getBusinessParams().getStringParam(BusinessParamsDTO.ParamType.DECIMAL_SEPARATOR));
        // The stored digit count is used directly as a spinner position, which matches
        // applyToEntity saving the selected position; a stored 2 therefore selects the third item.
        views.formFields.digitsSpinner.setSelection((int) business.getBusinessParams().getLongParam(BusinessParamsDTO.ParamType.DECIMAL_DIGITS));
        views.formFields.thousandsField.setText(business.getBusinessParams().getStringParam(BusinessParamsDTO.ParamType.THOUSANDS_SEPARATOR));
        // flip the box both ways so the listener runs before the stored state is applied
        views.taxCheckBox.setChecked(true);
        // setChecked calls the listener only when the state changes, so going true then false
        // makes sure the listener runs with false and clears the tax fields; the last call runs it
        // again only if the stored value is true.
        views.taxCheckBox.setChecked(false);
        views.taxCheckBox.setChecked(business.getBusinessParams().getBooleanParam(BusinessParamsDTO.ParamType.APPLY_TAX));
        // Only the first tax in the list is edited; an empty or null list gives a new Tax, whose
        // name and value then fill the fields.
        Tax tax = (business.getBusinessParams().getTaxList() != null && business.getBusinessParams().getTaxList().size() > 0) ? (Tax) business.getBusinessParams().getTaxList().get(0) : new Tax();
        views.taxNameField.setText(tax.name);
        // Converts the stored fraction to a percent, so 0.5 shows as "50.0", while a zero rate
        // leaves the field empty.
        views.taxValueField.setText((tax.value == 0.0F) ? "" : Float.toString(tax.value * 100.0F));
        // Set after the tax box, because unchecking that box clears this check box through the
        // listener.
        views.showTaxCheckBox.setChecked(business.getBusinessParams().getBooleanParam(BusinessParamsDTO.ParamType.SHOW_TAX));
        views.priceMultiplierField.setText(Float.toString(business.getBusinessParams().getFloatParam(BusinessParamsDTO.ParamType.PRICE_MULTIPLIER)));
        getActivity();
        // Fills the date format spinner and selects the stored pattern string; applyToEntity later
        // reads the selected item back as a DialogHelper.PatternTitle.
        Navigator.populateDateFormats(views.dateFormatSpinner, business.getBusinessParams().getStringParam(BusinessParamsDTO.ParamType.DATE_FORMAT));
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public final boolean validate() {
        // &= is used instead of && so that every field is checked and shows its error, even after
        // an earlier one fails.
        boolean result = true;
        result &= views.formFields.currencyField.testValidity();
        result &= views.formFields.decimalField.testValidity();
        result &= views.formFields.thousandsField.testValidity();
        // Tax name and value are checked only while tax is applied, since they are disabled and
        // cleared when it is not.
        if (views.taxCheckBox.isChecked()) {
            result &= views.taxNameField.testValidity();
            result &= views.taxValueField.testValidity();
        }
        result &= views.priceMultiplierField.testValidity();
        return result;
    }

    @Override
    public final void applyToEntity(FragmentActivity activity, BaseEntity entity) throws Exception {
        Business business = (Business) entity;
        BusinessParamsDTO businessParams = business.getBusinessParams();
        businessParams.putParam(BusinessParamsDTO.ParamType.CURRENCY_SYMBOL, views.formFields.currencyField.getText().toString());
        businessParams.putParam(BusinessParamsDTO.ParamType.DECIMAL_SEPARATOR, views.formFields.decimalField.getText().toString());
        // Stores the spinner position, which onActivityCreated uses again as the selection.
        businessParams.putParam(BusinessParamsDTO.ParamType.DECIMAL_DIGITS, Integer.valueOf(views.formFields.digitsSpinner.getSelectedItemPosition()));
        businessParams.putParam(BusinessParamsDTO.ParamType.THOUSANDS_SEPARATOR, views.formFields.thousandsField.getText().toString());
        businessParams.putParam(BusinessParamsDTO.ParamType.DATE_FORMAT, ((DialogHelper.PatternTitle) views.dateFormatSpinner.getSelectedItem()).text);
        businessParams.putParam(BusinessParamsDTO.ParamType.APPLY_TAX, Boolean.valueOf(views.taxCheckBox.isChecked()));
        if (views.taxCheckBox.isChecked()) {
            Tax tax = new Tax();
            tax.name = views.taxNameField.getText().toString();
            String value = views.taxValueField.getText().toString();
            float parsedValue = 0.0F;
            // The typed percentage becomes a fraction, so "15" gives 0.15; text that does not
            // parse is ignored and leaves the rate at 0.
            try {
                parsedValue = Float.parseFloat(value) / 100.0F;
            } catch (Exception exc) {
            }
            tax.value = parsedValue;
            // The edited tax replaces the whole list as its only, default entry.
            tax.isDefault = true;
            List<Tax> taxList = new ArrayList<Tax>();
            taxList.add(tax);
            businessParams.setTaxList(taxList);
        } else {
            // When tax is not applied, the tax list is set to null instead of an empty list.
            businessParams.setTaxList((List) null);
        }
        businessParams.putParam(BusinessParamsDTO.ParamType.SHOW_TAX, Boolean.valueOf(views.showTaxCheckBox.isChecked()));
        // Float.parseFloat throws NumberFormatException on empty or non-numeric text, and that
        // exception leaves applyToEntity through its throws clause.
        businessParams.putParam(BusinessParamsDTO.ParamType.PRICE_MULTIPLIER, Float.valueOf(Float.parseFloat(views.priceMultiplierField.getText().toString())));
        // Stores the changed parameter object on the business again after all keys have been
        // written.
        business.setBusinessParams(businessParams);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt("ENTITY_ID", entityId);
        super.onSaveInstanceState(outState);
    }

    @Override
    public final void handleResult(int requestCode, int resultCode, Intent results) {
    }

    public static final class FormatsViewHolder {
        public FormViewHolders.FormFieldsHolder formFields = new FormViewHolders.FormFieldsHolder();
        public View dateFormatLayout;
        public Spinner dateFormatSpinner;
        public CheckBox taxCheckBox;
        public View taxValuesLayout;
        public FormEditText taxNameField;
        public FormEditText taxValueField;
        public CheckBox showTaxCheckBox;
        public FormEditText priceMultiplierField;
    }
}
