/*
 * Tests for the editing list, category sorting, the image picker and business number formats. Data
 * is made through TestData helpers and EntityRepository, and screens are driven with Robolectric.
 * Two static helpers are shared: names() reads row names from any adapter of folders and products,
 * and awaitFinish() is also used by the other test classes to wait for saves that finish the
 * screen off the main looper. The sorting and format tests check stored data or global formatting
 * after the save, not just the screen.
 */
package com.ixlara.ecat.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static unnamed.TestData.business;
import static unnamed.TestData.businessEditor;
import static unnamed.TestData.category;
import static unnamed.TestData.currentBusiness;
import static unnamed.TestData.item;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ixlara.ecat.commonui.activity.SortItemsFromCategoryActivity;
import com.ixlara.ecat.core.data.domainentities.BaseEntity;
import com.ixlara.ecat.core.data.domainentities.Business;
import com.ixlara.ecat.core.data.domainentities.EntityImage;
import com.ixlara.ecat.core.data.domainentities.Folder;
import com.ixlara.ecat.core.data.domainentities.Product;
import com.ixlara.ecat.core.widgets.AsyncImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import unnamed.EntityRepository;
import unnamed.FolderUtils;
import unnamed.ItemTypes;
import unnamed.MenuManager;
import unnamed.PhotoPicker;
import unnamed.R;
import unnamed.SortableCatalogAdapter;
import unnamed.ValueFormatter;

/**
 * The list of entities for editing, sorting a category's items, the image picker's state across a
 * recreation, and editing a business's formats.
 */
@RunWith(RobolectricTestRunner.class)
public class EditingListsAndBusinessTest {

    /**
     * Reads each row as a Folder or a Product name. Any other entity type in the adapter throws
     * ClassCastException.
     */
    private static List<String> names(ListAdapter adapter) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            BaseEntity entity = (BaseEntity) adapter.getItem(i);
            names.add(entity instanceof Folder ? ((Folder) entity).name : ((Product) entity).name);
        }
        return names;
    }

    /** Runs the main looper until the screen finishes: saving runs on the shared task runner. */
    static void awaitFinish(android.app.Activity activity) {
        // Polls for up to 200 rounds of 25 ms, about five seconds. On timeout it returns without
        // failing, so each caller checks isFinishing() or the stored data itself.
        for (int i = 0; i < 200 && !activity.isFinishing(); i++) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                // Turns an interrupt into a test failure instead of swallowing it.
                throw new AssertionError(e);
            }
        }
    }

    @Test
    public void categoriesForEditingAreAllButTheRoot() {
        String suffix = UUID.randomUUID().toString().substring(0, 6);
        category("Drinks " + suffix);
        category("Desserts " + suffix);

        GenericListForEditing activity = Robolectric.buildActivity(GenericListForEditing.class,
                GenericListForEditing.createIntent(RuntimeEnvironment.getApplication(), Folder.class)).setup().get();

        ListAdapter adapter = ((ListView) activity.findViewById(R.id.list_view)).getAdapter();
        // containsAll allows other folders already in the store to appear in the list.
        assertTrue(names(adapter).containsAll(Arrays.asList("Drinks " + suffix, "Desserts " + suffix)));
        for (int i = 0; i < adapter.getCount(); i++) {
            // Every row must differ from the root folder, so the root is never offered for
            // editing.
            assertTrue(((Folder) adapter.getItem(i)).id != FolderUtils.getRootFolder().id);
        }
    }

    @Test
    public void businessRowNamesItsCatalogue() {
        Business business = business("Corner bar " + UUID.randomUUID().toString().substring(0, 6));

        GenericListForEditing activity = Robolectric.buildActivity(GenericListForEditing.class,
                GenericListForEditing.createIntent(RuntimeEnvironment.getApplication(), Business.class)).setup().get();

        ListView list = activity.findViewById(R.id.list_view);
        int row = 0;
        // Scans for the new business's row. If it were missing, getItem would run past the end and
        // throw.
        while (((Business) list.getAdapter().getItem(row)).id != business.id) {
            row++;
        }
        TextView binding = list.getAdapter().getView(row, null, list).findViewById(R.id.binding_text);
        // Only the business helper has set up this business's data, so the expected catalogue name
        // comes from TestData.business.
        assertEquals("Summer", binding.getText().toString());
    }

    @Test
    public void draggedOrderOfACategoryIsSaved() {
        Folder drinks = category("Drinks");
        item(drinks, "Espresso", null, 0);
        Product tea = item(drinks, "Tea", null, 1);
        item(drinks, "Lemonade", null, 2);
        // an item with an image saves too
        EntityImage image = new EntityImage();
        image.guid = UUID.randomUUID().toString();
        // The image is saved first so it has an id before the product refers to it.
        EntityRepository.saveWithTimestamps(image);
        tea.setImage(image);
        EntityRepository.saveWithTimestamps(tea);

        SortItemsFromCategoryActivity activity = Robolectric.buildActivity(SortItemsFromCategoryActivity.class,
                SortItemsFromCategoryActivity.createIntent(RuntimeEnvironment.getApplication(), drinks)).setup().get();
        ListView list = activity.findViewById(R.id.list_view);
        ((SortableCatalogAdapter) list.getAdapter()).moveItem(2, 0);
        assertEquals(Arrays.asList("Lemonade", "Espresso", "Tea"), names(list.getAdapter()));

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_bar_done));
        awaitFinish(activity);
        assertTrue(activity.isFinishing());

        // Reloads the category and lists all its items to read the customOrdering values that were
        // persisted.
        List<BaseEntity> stored = MenuManager.getMenuItemList(EntityRepository.refreshEntity(drinks), MenuManager.ItemListFilter.ALL, false);
        List<String> storedNames = new ArrayList<>();
        for (BaseEntity entity : stored) {
            Product product = (Product) entity;
            storedNames.add(product.customOrdering + ":" + product.name);
        }
        // Each stored customOrdering must equal the item's new position, from 0 for Lemonade to 2
        // for Tea.
        assertTrue(storedNames.containsAll(Arrays.asList("0:Lemonade", "1:Espresso", "2:Tea")));
    }

    @Test
    public void dropOnTheGoUpFolderLandsBelowIt() {
        Folder up = new Folder();
        // A folder with id -1 and the name ".." plays the go-up row.
        up.id = -1;
        up.name = "..";
        Folder a = new Folder();
        a.name = "A";
        List<BaseEntity> items = new ArrayList<BaseEntity>(Arrays.asList(a, up));
        SortableCatalogAdapter adapter = new SortableCatalogAdapter(
                Robolectric.buildActivity(android.support.v7.app.AppCompatActivity.class).setup().get(), items, R.id.btn_handler);

        // Moving index 1 to index 0 turns [A, ..] into [.., A].
        adapter.moveItem(1, 0);
        assertEquals(Arrays.asList("..", "A"), names(adapter));
        // A dropped on the go-up folder, now shown first, lands just below it again.
        adapter.moveItem(1, 0);
        assertEquals(Arrays.asList("..", "A"), names(adapter));
    }

    @Test
    public void changedImageSurvivesRecreation() {
        android.app.Activity host = Robolectric.buildActivity(android.support.v7.app.AppCompatActivity.class).setup().get();
        AsyncImageView preview = new AsyncImageView(host);
        // The preview is 256 pixels square; the restored bitmap is later checked against this
        // size.
        preview.setLayoutParams(new android.view.ViewGroup.LayoutParams(256, 256));
        PhotoPicker picker = new PhotoPicker(host, preview, EntityImage.ClientImageType.BIGGER_SQUARE,
                true, null, ItemTypes.ItemType.UNDEFINED, true);
        picker.setEntity(new Product(), null);
        // A 300x200 source image marks the picker's images as changed.
        picker.setRoundedBitmap(Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888));
        Bundle state = new Bundle();
        // The state goes through a Bundle into a second picker with a new view, as after an
        // activity recreation.
        picker.saveState(state);

        PhotoPicker recreated = new PhotoPicker(host, new AsyncImageView(host), EntityImage.ClientImageType.BIGGER_SQUARE,
                true, null, ItemTypes.ItemType.UNDEFINED, true);
        recreated.setEntity(new Product(), null);
        recreated.restoreState(state);

        assertTrue(recreated.imagesChanged);
        assertEquals(ItemTypes.ItemType.CUSTOM, recreated.itemType);
        assertNotNull(recreated.bitmap);
        // The restored bitmap is 256 wide, the preview's size, not the 300 of the source.
        assertEquals(256, recreated.bitmap.getWidth());
    }

    @Test
    public void businessFormatsChangeHowPricesShow() {
        Business business = currentBusiness("Corner bar " + UUID.randomUUID().toString().substring(0, 6));
        // Before the edit, the formatter uses "." for decimals and "," for thousands.
        assertEquals("1,234.50", ValueFormatter.getInstance().formatNumber(1234.5f));

        BusinessEditActivity activity = businessEditor(business, BusinessEditActivity.Section.FORMATS_AND_TAXES);
        ((EditText) activity.findViewById(R.id.txt_decimal_separator)).setText(",");
        ((EditText) activity.findViewById(R.id.txt_thousands_separator)).setText(".");
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_bar_done));
        awaitFinish(activity);

        assertTrue(activity.isFinishing());
        // After saving, the shared ValueFormatter swaps the separators for the same number: 1234.5
        // becomes "1.234,50".
        assertEquals("1.234,50", ValueFormatter.getInstance().formatNumber(1234.5f));
    }
}
