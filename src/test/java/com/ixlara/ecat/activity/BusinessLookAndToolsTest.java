/*
 * Three Robolectric tests that each drive a screen through clicks and then check where the choice
 * ended up. One test picks a colour swatch and checks the saved business. One follows the file
 * dialog round trip, so the chosen folder lands in the database screen's path field. One picks the
 * guest role and checks AccessControl. Dialogs are posted to the main looper, so each click that
 * opens or closes one is followed by ShadowLooper.idleMainLooper() before the latest dialog or its
 * effect is read.
 */
package com.ixlara.ecat.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;

import com.ixlara.ecat.core.data.domainentities.Business;
import com.ixlara.ecat.core.data.domainentities.UserRoles;
import com.ixlara.ecat.core.data.domainentities.dtos.BusinessParamsDTO;
import com.ixlara.fileexp.FileDialog;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.UUID;

import unnamed.AccessControl;
import unnamed.EntityRepository;
import unnamed.R;
import unnamed.TestData;
import unnamed.UserRoleDialog;

/**
 * The business's colour theme picked in the colour picker, the export folder picked in the file
 * dialog, and switching the user role.
 */
@RunWith(RobolectricTestRunner.class)
public class BusinessLookAndToolsTest {

    /**
     * JUnit makes a fresh folder for each test and deletes it afterwards. Only the export folder
     * test uses it, as the file dialog's starting point.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void colourThemePickedInThePickerIsSaved() {
        // The random six-character suffix keeps this business's name apart from any other business
        // already in the store.
        Business business = TestData.business("Corner bar " + UUID.randomUUID().toString().substring(0, 6));
        BusinessEditActivity activity = TestData.businessEditor(business, BusinessEditActivity.Section.FRONT_END_DESIGN);

        activity.findViewById(R.id.btn_color_theme).performClick();
        // The picker is shown through the main looper, so it must be idled before
        // getLatestDialog() can return it.
        ShadowLooper.idleMainLooper();
        Dialog picker = ShadowDialog.getLatestDialog();
        int blue = activity.getResources().getColor(R.color.blue_100);
        // Swatches are found by a content description of the form "#%08X": the ARGB int as eight
        // upper-case hex digits, alpha first, so the lookup string is built from the same resource
        // colour the swatch shows.
        View swatch = TestData.findByDescription(picker.getWindow().getDecorView(), String.format("#%08X", blue));
        assertNotNull(swatch);
        swatch.performClick();
        ShadowLooper.idleMainLooper();
        // Until the form is saved, the picked colour is only kept as an Integer tag on the theme
        // button.
        assertEquals(blue, ((Integer) activity.findViewById(R.id.btn_color_theme).getTag()).intValue());

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_bar_done));
        // Saving does not finish the screen at once, so the test polls until it does before
        // reading the repository.
        EditingListsAndBusinessTest.awaitFinish(activity);

        Business stored = EntityRepository.getById(Business.class, business.id);
        // The saved parameter is compared with a fixed long code, not with the colour int held on
        // the tag above.
        assertEquals(4L, stored.getBusinessParams().getLongParam(BusinessParamsDTO.ParamType.COLOR_THEME));
    }

    @Test
    public void exportFolderIsPickedInTheFileDialog() throws Exception {
        File start = temp.getRoot();
        File exports = temp.newFolder("exports");
        // The "PATH" extra sets the folder the file dialog starts in, so the new "exports"
        // subfolder is one of its rows.
        DbManagementActivity db = Robolectric.buildActivity(DbManagementActivity.class,
                new Intent().putExtra("PATH", start.getPath())).setup().get();

        db.findViewById(R.id.select_path_button).performClick();
        // Robolectric records the started activity instead of launching it. The test builds the
        // FileDialog itself from that same intent.
        Intent toDialog = shadowOf(db).getNextStartedActivityForResult().intent;
        assertEquals(FileDialog.class.getName(), toDialog.getComponent().getClassName());

        FileDialog dialog = Robolectric.buildActivity(FileDialog.class, toDialog).setup().get();
        ListView list = dialog.getListView();
        // The position stays -1 if no row mentions "exports", and the assertion below then fails.
        // If several rows match, the last one wins.
        int position = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (String.valueOf(list.getAdapter().getItem(i)).contains("exports")) {
                position = i;
            }
        }
        assertTrue(position >= 0);
        shadowOf(list).performItemClick(position);
        dialog.findViewById(R.id.fdButtonSelect).performClick();
        // The select button must end the dialog with RESULT_OK for the path to be accepted.
        assertEquals(Activity.RESULT_OK, shadowOf(dialog).getResultCode());

        // The dialog's result intent is handed back by hand, as the system would do on return. The
        // database screen then writes the chosen folder's path into txt_path.
        shadowOf(db).receiveResult(toDialog, Activity.RESULT_OK, shadowOf(dialog).getResultIntent());
        assertEquals(exports.getPath(), ((EditText) db.findViewById(R.id.txt_path)).getText().toString());
    }

    @Test
    public void switchingToTheGuestRole() {
        // A bare AppCompatActivity is enough to host the role dialog.
        Activity host = Robolectric.buildActivity(android.support.v7.app.AppCompatActivity.class).setup().get();
        UserRoleDialog.showRoleDialogIfAllowed(host);
        ShadowLooper.idleMainLooper();
        // The test relies on the call above having shown the dialog; otherwise this is null and
        // the next line fails.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();

        ((RadioButton) dialog.findViewById(R.id.opt_guest_role)).setChecked(true);
        // Checking the guest option must uncheck the superuser option, so the two options are
        // exclusive.
        assertTrue(!((RadioButton) dialog.findViewById(R.id.opt_superuser_role)).isChecked());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        // Confirming the dialog changes the role held by AccessControl's static methods, which is
        // read back here with no screen involved.
        assertTrue(AccessControl.hasRole(UserRoles.Role.GUEST));
        assertTrue(!AccessControl.hasRole(UserRoles.Role.SUPERUSER));
    }
}
