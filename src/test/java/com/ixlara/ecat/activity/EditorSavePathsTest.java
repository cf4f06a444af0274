/*
 * Drives the remaining editors through their save paths and checks the stored rows. The order
 * location test chains three screens: each started intent is captured with shadowOf and built by
 * the test itself, and the editor's result is fed back by calling onActivityResult directly. The
 * catalogue, category and business editors are opened straight from createIntent or
 * TestData.businessEditor. The final test checks that a bad contact email blocks the save and
 * leaves the stored business untouched.
 */
package com.ixlara.ecat.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static unnamed.TestData.business;
import static unnamed.TestData.businessEditor;
import static unnamed.TestData.category;
import static unnamed.TestData.menu;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.ixlara.ecat.core.data.domainentities.Business;
import com.ixlara.ecat.core.data.domainentities.Folder;
import com.ixlara.ecat.core.data.domainentities.Menu;
import com.ixlara.ecat.core.data.domainentities.Table;
import com.ixlara.ecat.core.data.domainentities.dtos.BusinessParamsDTO;
import com.ixlara.ecat.core.data.domainentities.dtos.CategoryParamsDTO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

import java.util.UUID;

import unnamed.EntityRepository;
import unnamed.R;

/**
 * The save paths of the editors not covered elsewhere: an order location added from the order
 * locations screen, the catalogue and category forms, and the business editor's other tabs.
 */
@RunWith(RobolectricTestRunner.class)
public class EditorSavePathsTest {

    /**
     * Selects done and then waits, since a successful save finishes the screen off the main
     * looper.
     */
    private static void save(Activity activity) {
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_bar_done));
        EditingListsAndBusinessTest.awaitFinish(activity);
    }

    @Test
    public void orderLocationAddedFromTheOrderLocationsScreenIsListedThere() {
        OrderLocationListActivity locations = Robolectric.buildActivity(OrderLocationListActivity.class).setup().get();
        locations.onOptionsItemSelected(new RoboMenuItem(R.id.action_bar_edit));
        // The edit action starts the entity list screen; its intent is built here by hand.
        Intent toList = shadowOf(locations).getNextStartedActivity();
        GenericListForEditing list = Robolectric.buildActivity(GenericListForEditing.class, toList).setup().get();

        list.onOptionsItemSelected(new RoboMenuItem(R.id.action_bar_add));
        // The add action starts the editor through the looper, so it is idled before the started
        // intent is read.
        ShadowLooper.idleMainLooper();
        Intent toEditor = shadowOf(list).getNextStartedActivityForResult().intent;
        assertEquals(EntityEditActivity.class.getName(), toEditor.getComponent().getClassName());
        EntityEditActivity editor = Robolectric.buildActivity(EntityEditActivity.class, toEditor).setup().get();
        ((EditText) editor.findViewById(R.id.txt_name)).setText("Terrace 4");
        ((CheckBox) editor.findViewById(R.id.chk_unavailable_status)).setChecked(true);
        save(editor);
        assertTrue(editor.isFinishing());

        // The saved location comes back under "ENTITY". Its stored status is a code turned back
        // into the enum by fromCode.
        Table saved = (Table) shadowOf(editor).getResultIntent().getParcelableExtra("ENTITY");
        assertEquals(Table.OrderLocationStatus.UNAVAILABLE,
                Table.OrderLocationStatus.fromCode(EntityRepository.getById(Table.class, saved.id).status));
        // Delivers the editor's return directly with a request code and no data. The list check
        // below shows the screen reloads its rows from storage.
        locations.onActivityResult(515, Activity.RESULT_OK, null);
        ListView shown = locations.findViewById(R.id.list_view);
        boolean listed = false;
        for (int i = 0; i < shown.getAdapter().getCount(); i++) {
            // |= keeps the flag true once any row has the new name.
            listed |= "Terrace 4".equals(((Table) shown.getAdapter().getItem(i)).name);
        }
        assertTrue(listed);
    }

    @Test
    public void catalogueFormSavesItsNameAndDescription() {
        Menu menu = menu("Summer");

        EntityEditActivity editor = Robolectric.buildActivity(EntityEditActivity.class,
                EntityEditActivity.createIntent(RuntimeEnvironment.getApplication(), Menu.class, menu.id, null)).setup().get();
        EditText name = editor.findViewById(R.id.txt_name);
        assertEquals("Summer", name.getText().toString());
        name.setText("Winter");
        ((EditText) editor.findViewById(R.id.txt_description)).setText("Hot drinks");
        save(editor);

        assertTrue(editor.isFinishing());
        Menu stored = EntityRepository.getById(Menu.class, menu.id);
        assertEquals("Winter", stored.name);
        assertEquals("Hot drinks", stored.description);
    }

    @Test
    public void categoryFormSavesUnderItsParentWithItsOrdering() {
        Folder drinks = category("Drinks");

        // Id 0 with drinks as parent makes a new folder inside drinks.
        EntityEditActivity editor = Robolectric.buildActivity(EntityEditActivity.class,
                EntityEditActivity.createIntent(RuntimeEnvironment.getApplication(), Folder.class, 0, drinks)).setup().get();
        ((EditText) editor.findViewById(R.id.txt_name)).setText("Teas");
        ((Spinner) editor.findViewById(R.id.lst_ordering)).setSelection(2);  // name ascending
        save(editor);

        assertTrue(editor.isFinishing());
        Folder saved = (Folder) shadowOf(editor).getResultIntent().getParcelableExtra("ENTITY");
        Folder stored = EntityRepository.getById(Folder.class, saved.id);
        assertEquals("Teas", stored.name);
        assertEquals(drinks.id, stored.getFolder().id);
        // The ordering is stored as a long parameter and cast to int for fromCodeValue.
        assertEquals(CategoryParamsDTO.Ordering.NAME_ASC, CategoryParamsDTO.Ordering.fromCodeValue(
                (int) stored.getParams().getLongParam(CategoryParamsDTO.ParamType.ORDERING)));
    }

    @Test
    public void businessTabsAreSavedTogether() {
        Business business = business("Corner bar " + UUID.randomUUID().toString().substring(0, 6));
        // One editor holds four sections, so fields from all of them are saved by a single done
        // action.
        BusinessEditActivity activity = businessEditor(business, BusinessEditActivity.Section.GENERAL_CONFIG,
                BusinessEditActivity.Section.CONTACT_INFO, BusinessEditActivity.Section.TICKET_CUSTOMIZATION,
                BusinessEditActivity.Section.ORDER_PLACEMENT_BEHAVIOR);
        // Lets the posted work that sets up the sections run before their fields are looked up.
        ShadowLooper.idleMainLooper();

        ((EditText) activity.findViewById(R.id.txt_name)).setText("Harbour bar");
        ((EditText) activity.findViewById(R.id.txt_contact_email)).setText("info@harbour.example");
        ((EditText) activity.findViewById(R.id.txt_notif_email)).setText("orders@harbour.example");
        ((EditText) activity.findViewById(R.id.txt_main_phone)).setText("+34 600 000 000");
        ((EditText) activity.findViewById(R.id.txt_support_phone)).setText("+34 600 000 001");
        ((EditText) activity.findViewById(R.id.txt_website)).setText("http://harbour.example");
        ((EditText) activity.findViewById(R.id.txt_free_text_footer)).setText("Thank you");
        CheckBox showPrices = activity.findViewById(R.id.chk_show_prices_public_profile);
        // Flipping the box, whatever its default is, makes the saved value differ from the start
        // state; the wanted value is noted right after.
        showPrices.setChecked(!showPrices.isChecked());
        boolean showPricesWanted = showPrices.isChecked();
        save(activity);

        assertTrue(activity.isFinishing());
        Business stored = EntityRepository.getById(Business.class, business.id);
        assertEquals("Harbour bar", stored.name);
        assertEquals("info@harbour.example", stored.contactEmail);
        assertEquals("http://harbour.example", stored.website);
        BusinessParamsDTO params = stored.getBusinessParams();
        assertEquals("Thank you", params.getStringParam(BusinessParamsDTO.ParamType.TICKET_FREE_TEXT_FOOTER));
        // The checkbox is saved as a boolean business parameter.
        assertEquals(showPricesWanted, params.getBooleanParam(BusinessParamsDTO.ParamType.SHOW_PRICES_PUBLIC_PROFILE));
    }

    @Test
    public void contactEmailThatIsNoAddressKeepsTheBusinessUnsaved() {
        Business business = business("Dock bar");
        BusinessEditActivity activity = businessEditor(business, BusinessEditActivity.Section.CONTACT_INFO);
        EditText email = activity.findViewById(R.id.txt_contact_email);
        email.setText("info at dock");
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_bar_done));
        // Only the looper is idled, not awaitFinish, because this save must not finish the screen.
        ShadowLooper.idleMainLooper();

        assertFalse(activity.isFinishing());
        assertNotNull(email.getError());
        // The rejected address never reaches the store: the stored contact email is still null.
        assertEquals(null, EntityRepository.getById(Business.class, business.id).contactEmail);
    }
}
