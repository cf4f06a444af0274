/*
 * Drives the image editor row and the crop screen under Robolectric. The first test inflates the
 * row into a plain AppCompat host and binds a PhotoPicker to it. It then uses the edit button's
 * options list to pick a built-in icon and then a colour, and finally removes the image, reading
 * the picker's public fields after each step. The second test writes a 400×200 PNG to a temporary
 * folder, starts CropImage on it with square 128-pixel output extras, presses OK and reads the
 * bitmap handed back in the result. Views are found by walking the view tree for matching text
 * through the two recursive helpers.
 */
package com.ixlara.ecat.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListView;

import com.android.camera.CropImage;
import com.ixlara.ecat.core.data.domainentities.EntityImage;
import com.ixlara.ecat.core.data.domainentities.Product;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

import unnamed.ImageEditorHelper;
import unnamed.ItemTypes;
import unnamed.PhotoPicker;
import unnamed.R;
import unnamed.TestData;

/**
 * The image editor row: a built-in icon and its colour picked from the options list, and the crop
 * screen returning the framed square at the requested size.
 */
@RunWith(RobolectricTestRunner.class)
public class ImageEditingTest {

    /**
     * JUnit creates a fresh folder before each test and deletes it afterwards, so the PNG written
     * by the crop test never outlives its test.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /** Picks the option with that title from the row's options list. */
    private static void chooseOption(Activity host, int titleRes) {
        // Assumes the edit button has just shown the options dialog, so the latest alert dialog is
        // the options list.
        AlertDialog options = ShadowAlertDialog.getLatestAlertDialog();
        ListView list = options.findViewById(R.id.list);
        // Resolves the resource to its text in the current locale so it can be compared with what
        // each row displays.
        String title = host.getString(titleRes);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built from the adapter with no recycled view, so the search works
            // whether or not the list has laid out its children.
            View row = list.getAdapter().getView(i, null, list);
            if (containsText(row, title)) {
                // Clicking by position through the shadow calls the list's item click listener as
                // a tap would.
                shadowOf(list).performItemClick(i);
                // Runs posted main-thread work so that whatever the click opens is showing before
                // the caller looks for it.
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        // Fails with the missing title when no row shows it, instead of silently picking nothing.
        throw new AssertionError("no option " + title);
    }

    /**
     * Depth-first search for a TextView whose text equals the string exactly. It returns true at
     * the first match and false when no view in the tree has that text. Buttons are TextViews, so
     * their labels count too.
     */
    private static boolean containsText(View view, String text) {
        if (view instanceof android.widget.TextView && text.contentEquals(((android.widget.TextView) view).getText())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (containsText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void builtInIconAndItsColourArePickedFromTheRow() {
        // setup() takes the host through create, start and resume, so it has a window and a
        // fragment manager for the gallery dialog.
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        FrameLayout parent = new FrameLayout(host);
        // Inflated with attachToRoot false and then added explicitly, so the row gets FrameLayout
        // layout params and sits in the content view.
        View row = LayoutInflater.from(host).inflate(R.layout.image_editor_row, parent, false);
        parent.addView(row);
        host.setContentView(parent);
        // The returned picker holds the state the assertions read: itemType, iconColor and the
        // imagesChanged and imagesDeleted flags.
        PhotoPicker picker = ImageEditorHelper.bindImageEditor(host, row, R.string.small_image, null,
                EntityImage.ClientImageType.BIGGER_SQUARE, true, true, ItemTypes.ItemType.UNDEFINED);
        picker.setEntity(new Product(), null);

        // Each tap on the edit button opens the options list, and the idle that follows lets it
        // show before chooseOption searches it.
        row.findViewById(R.id.btn_edit_image).performClick();
        ShadowLooper.idleMainLooper();
        chooseOption(host, R.string.select_image_from_built_in_gallery);
        // The built-in gallery is a dialog fragment, and index 0 assumes it is the only fragment
        // added to the host.
        Fragment icons = host.getSupportFragmentManager().getFragments().get(0);
        GridView grid = ((DialogFragment) icons).getDialog().findViewById(R.id.grid_gallery);
        // The expected type is read from the adapter before the click. Item 1 holds an integer
        // code that fromCode turns into an ItemType, so the test does not depend on which icon
        // sits there. Position 1 needs at least two icons.
        ItemTypes.ItemType chosen = ItemTypes.ItemType.fromCode((Integer) grid.getAdapter().getItem(1));
        shadowOf(grid).performItemClick(1);
        ShadowLooper.idleMainLooper();
        assertEquals(chosen, picker.itemType);
        assertTrue(picker.imagesChanged);

        row.findViewById(R.id.btn_edit_image).performClick();
        ShadowLooper.idleMainLooper();
        chooseOption(host, R.string.change_image_color);
        // The colour picker is fetched as the latest plain Dialog, not as an AlertDialog.
        Dialog colours = ShadowDialog.getLatestDialog();
        int green = host.getResources().getColor(R.color.green_100);
        // Swatches are found by content description: '#' plus eight upper-case hex digits of the
        // colour int. For example, 0xFF00FF00 would be '#FF00FF00'.
        View swatch = TestData.findByDescription(colours.getWindow().getDecorView(), String.format("#%08X", green));
        assertNotNull(swatch);
        swatch.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(Integer.valueOf(green), picker.iconColor);

        // Removal takes effect inside the click, since no idle runs before the checks. It flags
        // the image as deleted and resets the colour to 0 and the type to UNDEFINED.
        row.findViewById(R.id.btn_remove_image).performClick();
        assertTrue(picker.imagesDeleted);
        assertEquals(Integer.valueOf(0), picker.iconColor);
        assertEquals(ItemTypes.ItemType.UNDEFINED, picker.itemType);
    }

    @Test
    public void cropReturnsTheFramedSquareAtTheOutputSize() throws Exception {
        // A real file is written so that CropImage decodes it from its data Uri. The source is 2:1
        // (400×200), so a 1:1 output cannot be the whole picture unscaled.
        File source = temp.newFile("photo.png");
        Bitmap photo = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
        photo.eraseColor(0xFF3366CC);
        try (FileOutputStream out = new FileOutputStream(source)) {
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Asks for a 1:1 frame written at 128×128, scaled up if needed, with JPEG as the format
        // name. No output Uri is given.
        Intent intent = new Intent()
                .setData(Uri.fromFile(source))
                .putExtra("aspectX", 1).putExtra("aspectY", 1)
                .putExtra("outputX", 128).putExtra("outputY", 128)
                .putExtra("scale", true).putExtra("scaleUpIfNeeded", true)
                .putExtra("outputFormat", Bitmap.CompressFormat.JPEG.name());
        CropImage crop = Robolectric.buildActivity(CropImage.class, intent).setup().get();

        // The save button is located by the platform's OK string, so it matches whatever locale
        // the test runs in.
        View save = findByText(crop.getWindow().getDecorView(), crop.getString(android.R.string.ok));
        save.performClick();

        // Without an output address the crop comes back in the result ("data").
        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
        Bitmap written = shadowOf(crop).getResultIntent().getParcelableExtra("data");
        // Both sides equal outputX and outputY, whatever size the frame had inside the 400×200
        // source.
        assertEquals(128, written.getWidth());
        assertEquals(128, written.getHeight());
    }

    /**
     * Like containsText, but only Buttons match, and it returns the first match in depth-first
     * order, or null. The caller clicks the result directly, so a missing button surfaces as a
     * NullPointerException.
     */
    private static View findByText(View view, String text) {
        if (view instanceof android.widget.Button && text.contentEquals(((android.widget.Button) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findByText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
