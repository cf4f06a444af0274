/*
 * Tests the price list and modifier list screens by opening their add dialog from the action bar,
 * filling its fields and then reading the list adapter and the result intent. Each test first
 * saves a business with one default 21 % tax and makes it current, which the tax-included price in
 * the first test depends on. A product with a random guid goes into each start intent.
 * openAddDialog fires the add menu item and returns the latest alert dialog, so it must run after
 * the activity is set up.
 */
package com.ixlara.ecat.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ixlara.ecat.core.data.domainentities.Business;
import com.ixlara.ecat.core.data.domainentities.Modifier;
import com.ixlara.ecat.core.data.domainentities.Price;
import com.ixlara.ecat.core.data.domainentities.Product;
import com.ixlara.ecat.core.data.domainentities.Tax;
import com.ixlara.ecat.core.data.domainentities.dtos.BusinessParamsDTO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import unnamed.BusinessManager;
import unnamed.EntityRepository;
import unnamed.R;
import unnamed.TestData;
import unnamed.ValueFormatter;

/**
 * The price list and modifier list editors: a price typed with its tax computes its base price,
 * prices are reordered and handed back; a modifier can be a percentage of the price.
 */
@RunWith(RobolectricTestRunner.class)
public class PriceAndModifierListsTest {

    /** A current business that applies and shows a 21 % tax. */
    private static void businessWithTax() {
        // Starts from the manager's default business and gives it a random guid, so each test
        // saves a distinct business.
        Business business = BusinessManager.createDefaultBusiness();
        business.guid = UUID.randomUUID().toString();
        BusinessParamsDTO params = business.getBusinessParams();
        params.putParam(BusinessParamsDTO.ParamType.APPLY_TAX, true);
        params.putParam(BusinessParamsDTO.ParamType.SHOW_TAX, true);
        params.putParam(BusinessParamsDTO.ParamType.PRICE_MULTIPLIER, 1f);
        Tax vat = new Tax();
        vat.name = "VAT";
        // The rate is stored as a fraction: 0.21 means 21 %.
        vat.value = 0.21f;
        vat.isDefault = true;
        // A single tax, marked default, leaves no choice between rates.
        params.setTaxList(Collections.singletonList(vat));
        // The edited params are stored back before the save, so the saved business carries the tax
        // settings.
        business.setBusinessParams(params);
        // Persisted first and then made current, so screens reading the current business find it
        // with its tax settings.
        EntityRepository.saveWithTimestamps(business);
        BusinessManager.setCurrentBusiness(business);
    }

    /**
     * A minimal product with a name and a random guid, which is enough for both screens' start
     * intents.
     */
    private static Product product() {
        Product product = new Product();
        product.name = "Lemonade";
        product.guid = UUID.randomUUID().toString();
        return product;
    }

    /**
     * Simulates tapping the action bar's add item. The idle lets the dialog show before it is
     * fetched as the latest alert dialog.
     */
    private static AlertDialog openAddDialog(Activity activity) {
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_bar_add));
        ShadowLooper.idleMainLooper();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void priceTypedWithTaxComputesItsBasePriceAndIsHandedBack() {
        businessWithTax();
        // Starts with an empty list, so the added price is the only row.
        Intent intent = PriceListActivity.newIntent(RuntimeEnvironment.getApplication(), new ArrayList<Price>(), product());
        PriceListActivity activity = Robolectric.buildActivity(PriceListActivity.class, intent).setup().get();

        AlertDialog dialog = openAddDialog(activity);
        ((EditText) dialog.findViewById(R.id.txt_name)).setText("Large");
        EditText withTax = dialog.findViewById(R.id.txt_price_tax_included);
        // Focused before typing, as a user would. The base price is read back with no idle in
        // between, so it is recomputed as the text changes.
        withTax.requestFocus();
        withTax.setText("12.10");
        // 12.10 including the 21 % tax gives a base of 12.10 / 1.21 = 10.00, checked within 0.001.
        assertEquals(10f, Float.parseFloat(((EditText) dialog.findViewById(R.id.txt_base_price)).getText().toString()), 0.001f);

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        ListView list = activity.findViewById(R.id.list_view);
        assertEquals(1, list.getAdapter().getCount());
        // The stored amount is the base price of 10, not the typed 12.10.
        assertEquals(10f, ((Price) list.getAdapter().getItem(0)).amount, 0.001f);

        // Done finishes with RESULT_OK and puts the list in the result under PRICE_ARRAY.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_bar_done));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The serializable extra is cast, unchecked, back to a list of prices.
        List<Price> result = (List<Price>) shadowOf(activity).getResultIntent().getSerializableExtra("PRICE_ARRAY");
        assertEquals("Large", result.get(0).name);
    }

    @Test
    public void duplicatePriceNameIsRefused() {
        businessWithTax();
        ArrayList<Price> prices = new ArrayList<>();
        prices.add(TestData.price("Small", 2f));
        Intent intent = PriceListActivity.newIntent(RuntimeEnvironment.getApplication(), prices, product());
        PriceListActivity activity = Robolectric.buildActivity(PriceListActivity.class, intent).setup().get();

        AlertDialog dialog = openAddDialog(activity);
        ((EditText) dialog.findViewById(R.id.txt_name)).setText("Small");
        ((EditText) dialog.findViewById(R.id.txt_base_price)).setText("3");
        // Adding a second price named Small, even at a different amount (3), is the duplicate
        // under test.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        // The price dialog closes and the refusal is shown in its own dialog.
        assertTrue(org.robolectric.shadows.ShadowDialog.getLatestDialog() != dialog);
        assertTrue(org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
        // The list still holds only the original price, so the refused one was not added.
        assertEquals(1, ((ListView) activity.findViewById(R.id.list_view)).getAdapter().getCount());
    }

    @Test
    public void modifierAsPercentageOfThePriceIsStoredAsAFraction() {
        businessWithTax();
        Intent intent = ModifierListActivity.createIntent(RuntimeEnvironment.getApplication(), new ArrayList<Modifier>(), product());
        ModifierListActivity activity = Robolectric.buildActivity(ModifierListActivity.class, intent).setup().get();

        AlertDialog dialog = openAddDialog(activity);
        ((EditText) dialog.findViewById(R.id.txt_name)).setText("Double");
        ((CheckBox) dialog.findViewById(R.id.chk_modifier_defined_as_percentage_of_price)).setChecked(true);
        ((EditText) dialog.findViewById(R.id.txt_percentage)).setText("15");
        // With the percentage box checked, the 15 is a percent of the price, not an amount.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        ListView list = activity.findViewById(R.id.list_view);
        Modifier modifier = (Modifier) list.getAdapter().getItem(0);
        // The typed 15 becomes 15 / 100 = 0.15 in amount, compared within 0.0001.
        assertEquals(0.15f, modifier.amount, 0.0001f);
        // The percentage choice is kept as a boolean param on the modifier, apart from the amount.
        assertTrue(modifier.getBooleanParam(Modifier.ParamType.AMOUNT_IS_PERCENTAGE_OF_PRICE));
        // The row view is built straight from the adapter to see how the stored fraction is
        // displayed.
        TextView shown = list.getAdapter().getView(0, null, list).findViewById(R.id.txt_value);
        // The display converts back: 0.15 shows as the formatter's 15, a space and a percent sign.
        // The expected text uses the same formatter, so the number format matches the locale.
        assertEquals(ValueFormatter.getInstance().formatNumber(15f) + " %", shown.getText().toString());
    }
}
