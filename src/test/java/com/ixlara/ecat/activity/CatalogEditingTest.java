/*
 * Opens EntityEditActivity through createIntent and feeds it the results that its list editors
 * would return. It then saves and reloads the entity from EntityRepository. The price and modifier
 * editors are never built: each button click is only checked to start the right activity for
 * result, and a prepared list is returned with receiveResult. A successful save finishes the
 * screen with the entity in the result, which is then looked up by id. A failed save leaves the
 * screen open with an error on the field.
 */
package com.ixlara.ecat.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static unnamed.TestData.category;
import static unnamed.TestData.price;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.ixlara.ecat.core.data.domainentities.Folder;
import com.ixlara.ecat.core.data.domainentities.Modifier;
import com.ixlara.ecat.core.data.domainentities.Price;
import com.ixlara.ecat.core.data.domainentities.Product;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import unnamed.EntityRepository;
import unnamed.FolderUtils;
import unnamed.R;

/**
 * Adding and editing catalogue entries in EntityEditActivity, started as its licence check starts
 * it (createIntent), with data made in the app.
 */
@RunWith(RobolectricTestRunner.class)
public class CatalogEditingTest {

    /**
     * Selects the done item and idles the looper once. This suffices when the screen is not
     * expected to finish. The successful path also waits with awaitFinish, because saving runs on
     * a task runner.
     */
    private static void tapSave(Activity activity) {
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_bar_done));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void productWithTwoPricesAndAModifierIsSavedAndReadBack() {
        Folder drinks = category("Drinks");
        // Id 0 opens the editor for a new product, with drinks as its category, as the default
        // name checked below shows.
        Intent intent = EntityEditActivity.createIntent(RuntimeEnvironment.getApplication(), Product.class, 0, drinks);
        ActivityController<EntityEditActivity> controller = Robolectric.buildActivity(EntityEditActivity.class, intent).setup();
        EntityEditActivity activity = controller.get();

        // A new product is numbered after the items of its category.
        EditText name = activity.findViewById(R.id.txt_name);
        // In an empty category the first new product is named the item string followed by " 1".
        assertEquals(activity.getString(R.string.item) + " 1", name.getText().toString());
        name.setText("Lemonade");
        ((EditText) activity.findViewById(R.id.txt_description)).setText("Fresh");

        // The price and modifier list editors hand their lists back as results.
        ArrayList<Price> prices = new ArrayList<>();
        prices.add(price("Small", 2.5f));
        prices.add(price("Large", 3.5f));
        // The price list travels back under the "PRICE_ARRAY" extra, as a Serializable ArrayList.
        Intent priceResult = new Intent().putExtra("PRICE_ARRAY", prices);
        activity.findViewById(R.id.btn_edit_price_list).performClick();
        Intent toPrices = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(PriceListActivity.class.getName(), toPrices.getComponent().getClassName());
        // Delivers the prepared prices as if PriceListActivity had returned RESULT_OK.
        shadowOf(activity).receiveResult(toPrices, Activity.RESULT_OK, priceResult);

        activity.findViewById(R.id.btn_edit_modifier_list).performClick();
        Intent toModifiers = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(ModifierListActivity.class.getName(), toModifiers.getComponent().getClassName());
        ArrayList<Modifier> modifiers = new ArrayList<>();
        Modifier ice = new Modifier();
        ice.name = "Ice";
        ice.amount = 0.2f;
        modifiers.add(ice);
        // Modifiers come back under "MODIFIER_ARRAY", the same way as prices.
        shadowOf(activity).receiveResult(toModifiers, Activity.RESULT_OK, new Intent().putExtra("MODIFIER_ARRAY", modifiers));

        tapSave(activity);
        EditingListsAndBusinessTest.awaitFinish(activity);

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The saved entity comes back under "ENTITY". Only its id is used, so the checks below
        // read what was stored, not this in-memory copy.
        Product saved = (Product) shadowOf(activity).getResultIntent().getParcelableExtra("ENTITY");
        assertNotNull(saved);
        Product stored = EntityRepository.getById(Product.class, saved.id);
        assertEquals("Lemonade", stored.name);
        assertEquals("Fresh", stored.description);
        assertEquals(drinks.id, stored.getFolder().id);
        List<Price> storedPrices = stored.getPriceList();
        assertEquals(2, storedPrices.size());
        // The prices must be stored in the order they were added, so "Large" stays at index 1.
        assertEquals("Large", storedPrices.get(1).name);
        assertEquals(3.5f, storedPrices.get(1).amount, 0.0001f);
        assertEquals(1, stored.getModifierPriceList().size());
        assertEquals("Ice", stored.getModifierPriceList().get(0).name);
    }

    @Test
    public void invalidFormIsNotSaved() {
        // A new folder (id 0) under the root folder, opened only so its name check can fail.
        Intent intent = EntityEditActivity.createIntent(RuntimeEnvironment.getApplication(), Folder.class, 0, FolderUtils.getRootFolder());
        EntityEditActivity activity = Robolectric.buildActivity(EntityEditActivity.class, intent).setup().get();
        ((EditText) activity.findViewById(R.id.txt_name)).setText("");

        tapSave(activity);

        // Validation stops the save: the screen stays open and the name field carries an error.
        assertFalse(activity.isFinishing());
        assertNotNull(((EditText) activity.findViewById(R.id.txt_name)).getError());
    }
}
