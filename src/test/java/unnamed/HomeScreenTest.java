/*
 * Launches MainActivity under Robolectric and checks what the home screen offers: which dashboard
 * buttons show for the default superuser, with a saved slideshow and for a guest, where their
 * clicks lead, the licence badge in the drawer, the welcome dialog across launches, and an update
 * offer once the version check finds a newer build on a local test server. Helpers launch the
 * activity and flush the main looper, read started intents, and walk view trees to collect shown
 * texts or find a button by its label, since dialogs are checked by what they display. The
 * slideshow setting, the roles and the update properties are put back in finally blocks because
 * they persist through the process.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.ixlara.ecat.activity.ActionListActivity;
import com.ixlara.ecat.activity.MainActivity;
import com.ixlara.ecat.commonui.activity.AccountSignActivity;
import com.ixlara.ecat.core.data.domainentities.UserPrivileges;
import com.ixlara.ecat.core.data.domainentities.UserRoles;
import com.ixlara.ecat.core.data.domainentities.dtos.SettingsDTO;
import com.ixlara.ecat.commonui.helpers.SlideHelper;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import stubs.server.BackendServer;

/**
 * The home screen of a fresh install: the dashboard's buttons by edition and role, each opening
 * its screen; the drawer's licence badge; the welcome dialog of the first launches; the offer to
 * install an update the server holds.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class HomeScreenTest {

    /**
     * setup runs the activity through create, start and resume, and idling the main looper then
     * runs posted work such as dialogs before the caller inspects the screen.
     */
    private static ActivityController<MainActivity> launch() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    private static boolean shown(MainActivity activity, int id) {
        // Checks only the view's own visibility flag, not its parents'; an id missing from the
        // layout makes findViewById return null and this throws.
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Depth-first walk that joins the text of each shown TextView with a trailing '|'; for example
     * two shown TextViews "A" and "B" in that order give "A|B|", and Buttons count because they
     * extend TextView.
     */
    private static String texts(View view) {
        StringBuilder sb = new StringBuilder();
        // isShown also requires every ancestor to be visible, so text in hidden branches is
        // skipped.
        if (view instanceof TextView && view.isShown()) {
            sb.append(((TextView) view).getText()).append('|');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                sb.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return sb.toString();
    }

    private static Intent nextStarted(MainActivity activity) {
        // Reads from the activity's own shadow; each call removes one intent, so each click below
        // is followed by exactly one read.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void dashboardButtonsFollowEditionAndRoleAndOpenTheirScreens() {
        MainActivity activity = launch().get();
        // Clears dialogs from the launch so the latest dialog below is the one the reports click
        // opens.
        ShadowDialog.reset();

        // Nobody signed in: the device's user is the superuser, in the edition this build is.
        assertTrue(AccessControl.hasRole(UserRoles.Role.SUPERUSER));
        assertTrue(shown(activity, R.id.btn_catalog));
        assertTrue(shown(activity, R.id.btn_orders));
        assertTrue(shown(activity, R.id.btn_reports));
        assertTrue(shown(activity, R.id.btn_signin));
        assertTrue(shown(activity, R.id.btn_configuration));
        assertFalse(shown(activity, R.id.btn_where_are_we));
        assertFalse(shown(activity, R.id.btn_information));
        assertFalse(shown(activity, R.id.btn_play_slides));

        activity.findViewById(R.id.btn_orders).performClick();
        assertEquals(ActionListActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
        activity.findViewById(R.id.btn_signin).performClick();
        assertEquals(AccountSignActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
        activity.findViewById(R.id.btn_configuration).performClick();
        assertEquals(ActionListActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
        // Reports need an active account first (the sales-reports licence is checked after it).
        activity.findViewById(R.id.btn_reports).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Null shows the reports click started no screen and only opened the dialog checked next.
        assertNull(nextStarted(activity));
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains(activity.getString(R.string.active_account_is_required)));
        ShadowDialog.getLatestDialog().dismiss();

        // A slideshow saved with a shortcut name (slide player settings) gets its button.
        SlideHelper.PlaySlidesParams slides = new SlideHelper.PlaySlidesParams();
        // The slideshow params are stored as JSON in the first slide-player setting, and a fresh
        // launch then reads them.
        slides.putParam(SlideHelper.PlaySlidesParams.ParamType.SHORTCUT_NAME, "Today's menu");
        SettingsManager.setValue(SettingsDTO.SettingType.PLAY_SLIDES_PARAMS_CONFIG_01, new Gson().toJson(slides));
        try {
            MainActivity withSlides = launch().get();
            assertTrue(shown(withSlides, R.id.btn_play_slides));
            assertEquals("Today's menu", ((TextView) withSlides.findViewById(R.id.lbl_play_slides)).getText().toString());
        } finally {
            // Resets the setting to null whether or not the assertions passed.
            SettingsManager.setValue(SettingsDTO.SettingType.PLAY_SLIDES_PARAMS_CONFIG_01, null);
        }

        // A guest keeps the orders (the guest's own) but sees neither reports nor configuration.
        AccessControl.setRoles(Arrays.asList(UserRoles.Role.GUEST), Collections.<UserPrivileges.Privilege>emptyList());
        try {
            MainActivity guestHome = launch().get();
            assertTrue(shown(guestHome, R.id.btn_catalog));
            assertTrue(shown(guestHome, R.id.btn_orders));
            assertFalse(shown(guestHome, R.id.btn_reports));
            assertFalse(shown(guestHome, R.id.btn_configuration));
        } finally {
            AccessControl.setRoles(Arrays.asList(UserRoles.Role.SUPERUSER), Collections.<UserPrivileges.Privilege>emptyList());
        }
    }

    @Test
    public void drawerLicenceBadgeOpensTheLicencePage() {
        MainActivity activity = launch().get();
        ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
        // The drawer's header is the adapter's first item; building it with getView gives the view
        // shown at position 0 without laying out the list.
        View header = drawer.getAdapter().getView(0, null, drawer);
        TextView badge = (TextView) header.findViewById(R.id.txt_license);
        // No licence on this device: the badge offers the extension.
        assertEquals(activity.getString(R.string.license_extension), badge.getText().toString());

        badge.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The licence page needs a signed-in account: it says so and offers the sign-in.
        Dialog page = ShadowDialog.getLatestDialog();
        String shownTexts = texts(page.getWindow().getDecorView());
        // The collected texts are the assertion message, so a failure shows what the dialog
        // actually held.
        assertTrue(shownTexts, shownTexts.contains(activity.getString(R.string.app_licenses)));
        assertTrue(shownTexts.contains(activity.getString(R.string.authenticated_account_is_required)));
    }

    @Test
    public void welcomeDialogOnFirstLaunchesUntilDontShowAgain() throws Exception {
        // launchCount and the static welcomeShown flag are set before each launch; clearing the
        // flag by reflection makes each launch in this single process act like a new process
        // start.
        SettingsManager.getSettings().launchCount = 1;
        ReflectionHelpers.setStaticField(WelcomeDialog.class, "welcomeShown", false);
        launch();
        AlertDialog welcome = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(welcome);
        assertTrue(welcome.isShowing());
        String title = RuntimeEnvironment.getApplication().getString(R.string.welcome_to);
        assertTrue(texts(welcome.getWindow().getDecorView()).contains(title));
        // It shows the next tip, which the server serves.
        String tip = shadowOf((WebView) welcome.findViewById(R.id.web_view)).getLastLoadedUrl();
        // The local BackendServer is stopped in the finally block even when the page check fails.
        BackendServer server = TestServers.start(RuntimeEnvironment.getApplication(), false);
        try {
            assertTrue(TestServers.page(tip).contains("<h1>Tip "));
        } finally {
            server.stop();
        }

        // A second launch (a new process) shows it again.
        ShadowDialog.reset();
        SettingsManager.getSettings().launchCount = 2;
        ReflectionHelpers.setStaticField(WelcomeDialog.class, "welcomeShown", false);
        launch();
        welcome = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(welcome);
        // The button is located by its shown label instead of by id.
        Button dontShowAgain = findButton(welcome.getWindow().getDecorView(),
                RuntimeEnvironment.getApplication().getString(R.string.dont_show_again));
        assertNotNull(dontShowAgain);
        // Clicking and idling records the choice, which the launch with launchCount 3 then checks.
        dontShowAgain.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The next launch after "don't show again" shows no welcome.
        ShadowDialog.reset();
        SettingsManager.getSettings().launchCount = 3;
        ReflectionHelpers.setStaticField(WelcomeDialog.class, "welcomeShown", false);
        launch();
        Dialog latest = ShadowDialog.getLatestDialog();
        // Passes when no dialog opened at all or when the latest one lacks the welcome title.
        assertTrue(latest == null || !texts(latest.getWindow().getDecorView()).contains(title));
    }

    @Test
    public void updateFoundOnTheServerIsOfferedForInstall() throws Exception {
        // A temporary file with a few bytes is written; its path and a version code are set as the
        // system properties update.file and update.version, which the finally block clears.
        File apk = File.createTempFile("ecat-update", ".apk");
        Files.write(apk.toPath(), "package".getBytes());
        System.setProperty("update.file", apk.getPath());
        // One above the running app's version code, so the check sees a newer build.
        System.setProperty("update.version", String.valueOf(AppSession.getVersionCode() + 1));
        BackendServer server = TestServers.start(RuntimeEnvironment.getApplication(), false);
        try {
            AppVersionChecks.checkVersion();
            long end = System.currentTimeMillis() + 20000;
            // The check does not finish within checkVersion, so the loop polls every 50 ms for up
            // to 20 seconds while the status is still checking, then requires STATUS_GOT_UPDATE.
            while (ApkUpdateConfig.STATUS_CHECKING.equals(ApkUpdateConfig.getInstance().getStatus()) && System.currentTimeMillis() < end) {
                Thread.sleep(50);
            }
            assertEquals(ApkUpdateConfig.STATUS_GOT_UPDATE, ApkUpdateConfig.getInstance().getStatus());

            MainActivity activity = launch().get();
            // The status must already be got-update at launch, because the offer is read from the
            // latest dialog right after start-up.
            AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(texts(offer.getWindow().getDecorView()).contains(activity.getString(R.string.install_new_app_question)));
            offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            // Accepting the offer must start an activity for the standard Android package-archive
            // MIME type.
            assertEquals("application/vnd.android.package-archive", install.getType());
        } finally {
            server.stop();
            System.clearProperty("update.file");
            System.clearProperty("update.version");
            apk.delete();
        }
    }

    private static Button findButton(View view, String text) {
        // contentEquals compares the String with the button's CharSequence text, which need not be
        // a String; only shown buttons match.
        if (view instanceof Button && view.isShown() && text.contentEquals(((Button) view).getText())) {
            return (Button) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Depth-first search that returns the first shown match; null comes back when no
                // shown Button has exactly that text.
                Button found = findButton(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
