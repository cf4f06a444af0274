/*
 * Builds the colour picker's two demo activities and checks them through Robolectric's dialog
 * shadows. One opens a swatch dialog on setup. The other holds ColorPickerPreference entries,
 * whose accepted colour is written to the default shared preferences and shown as the summary.
 */
package com.ixlara.ecat.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.preference.PreferenceManager;

import com.ixlara.colorpicker.ColorPickerPreference;
import com.ixlara.colorpicker.Test;
import com.ixlara.colorpicker.Test1;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import unnamed.R;
import unnamed.TestData;

/**
 * The two colour-picker screens: the swatch dialog and the colour preference, whose accepted
 * colour becomes its summary.
 */
@RunWith(RobolectricTestRunner.class)
public class ColourPickerScreensTest {

    /**
     * The annotation is written out in full because com.ixlara.colorpicker.Test is imported and
     * would hide the JUnit name.
     */
    @org.junit.Test
    public void swatchDialogOffersItsColours() {
        Robolectric.buildActivity(Test1.class).setup();
        // The dialog appears only after the main looper runs.
        ShadowLooper.idleMainLooper();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertNotNull(TestData.findByDescription(dialog.getWindow().getDecorView(), "#FFFF0000"));
    }

    @org.junit.Test
    public void acceptedColourBecomesThePreferenceSummary() {
        Test screen = Robolectric.buildActivity(Test.class).setup().get();
        ColorPickerPreference preference = (ColorPickerPreference) screen.findPreference("color2");
        // Clicks list position 1, which this test relies on being the "color2" preference, to open
        // its colour dialog.
        screen.getPreferenceScreen().onItemClick(null, null, 1, 0);
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        // The default 0 is returned only if nothing was stored under "color2".
        int stored = PreferenceManager.getDefaultSharedPreferences(screen).getInt("color2", 0);
        assertEquals(screen.getResources().getColor(R.color.red_100), stored);
        // The summary must be the stored int rendered by colorToString.
        assertEquals(ColorPickerPreference.colorToString(stored), String.valueOf(preference.getSummary()));
    }
}
