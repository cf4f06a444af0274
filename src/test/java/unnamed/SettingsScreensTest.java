/*
 * Drives the Preferences activity under Robolectric, the way the drawer opens it: open builds it
 * either on its header list or on one page alone, page finds the shown PreferenceFragment, and
 * click fires a preference's listener, and each then drains the main looper so posted work has run
 * before anything is asserted. Tests that change shared state (the user's roles, the update URL,
 * the signed-in user) put it back in finally blocks, so later tests again see a superuser, the
 * default URL and nobody signed in.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.widget.RadioButton;

import com.ixlara.ecat.commonui.activity.FeedbackActivity;
import com.ixlara.ecat.core.data.domainentities.User;
import com.ixlara.ecat.core.data.domainentities.UserPrivileges;
import com.ixlara.ecat.core.data.domainentities.UserRoles;
import com.ixlara.ecat.core.data.domainentities.dtos.SettingsDTO;
import com.ixlara.ecat.fragment.prefs.Preferences;
import com.ixlara.ecat.fragment.prefs.PrefsFeedback;
import com.ixlara.ecat.fragment.prefs.PrefsGeneral;
import com.ixlara.ecat.fragment.prefs.PrefsInfo;
import com.ixlara.ecat.fragment.prefs.PrefsOrderManagement;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import stubs.server.BackendServer;

/**
 * The settings screen (Preferences) as the drawer opens it: its headers, each header's page, the
 * values a page saves, the user-role dialog of the general page, the update check and device id
 * copy of the info page, and the feedback entry.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class SettingsScreensTest {

    /**
     * With a page class, EXTRA_SHOW_FRAGMENT plus EXTRA_NO_HEADERS show that page alone; with null
     * the activity shows its headers. setup runs the activity through create, start and resume.
     */
    private static ActivityController<Preferences> open(Class<? extends Fragment> page) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Preferences.class);
        if (page != null) {
            intent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, page.getName());
            intent.putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
        }
        ActivityController<Preferences> controller = Robolectric.buildActivity(Preferences.class, intent).setup();
        // Fragment commits and other work posted during setup run only when the looper is idled;
        // without this, page() can find no fragment yet.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /**
     * Returns the first PreferenceFragment the activity's fragment manager holds, and fails the
     * test when none is shown.
     */
    private static PreferenceFragment page(Preferences activity) {
        for (android.app.Fragment f : activity.getFragmentManager().getFragments()) {
            if (f instanceof PreferenceFragment) {
                return (PreferenceFragment) f;
            }
        }
        throw new AssertionError("no settings page shown");
    }

    private static void click(Preference preference) {
        // Calls the listener directly instead of performing a click, so the preference must have a
        // click listener set, or this throws a NullPointerException.
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
        // Dialogs and activity starts that the listener posts appear only once the looper is
        // idled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void headersListEveryPageAndEachPageOpens() {
        Preferences activity = open(null).get();
        List<PreferenceActivity.Header> headers = new ArrayList<PreferenceActivity.Header>();
        // Headers are built into a fresh list by calling the activity directly, independent of
        // what the screen lays out.
        activity.onBuildHeaders(headers);
        List<String> pages = new ArrayList<String>();
        for (PreferenceActivity.Header header : headers) {
            pages.add(header.fragment);
        }
        // The superuser of this edition sees every page, order management included.
        assertTrue(pages.toString(), pages.containsAll(Arrays.asList(PrefsGeneral.class.getName(),
                PrefsOrderManagement.class.getName(), PrefsInfo.class.getName(), PrefsFeedback.class.getName(),
                com.ixlara.ecat.fragment.prefs.PrefsCredits.class.getName())));
        // Each header's fragment class is loaded by name and opened alone; an empty page fails
        // with its class name as the message.
        for (String name : pages) {
            Preferences shown;
            try {
                shown = open((Class<? extends Fragment>) Class.forName(name)).get();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            assertTrue(name, page(shown).getPreferenceScreen().getPreferenceCount() > 0);
        }
        // The general page leads on to the sync behaviour and errors treatment pages.
        PreferenceFragment general = page(open(PrefsGeneral.class).get());
        // The general page must carry the entry keyed sync_behavior.
        assertNotNull(general.findPreference("sync_behavior"));
    }

    @Test
    public void orderManagementValuesAreSavedAndShownAgain() {
        ActivityController<Preferences> controller = open(PrefsOrderManagement.class);
        CheckBoxPreference showPrices = (CheckBoxPreference) page(controller.get()).findPreference("show_prices");
        // The current value is read first, so the test flips whichever state it finds, e.g. false
        // becomes true.
        boolean before = SettingsManager.isEnabled(SettingsDTO.SettingType.SHOW_PRICES);
        showPrices.setChecked(!before);
        // The saved value is read only after the activity is torn down, so the check holds whether
        // the page writes on each change or when it is left.
        controller.pause().stop().destroy();
        assertEquals(!before, SettingsManager.isEnabled(SettingsDTO.SettingType.SHOW_PRICES));

        // A new activity instance must read the saved value back into the checkbox.
        CheckBoxPreference shownAgain = (CheckBoxPreference) page(open(PrefsOrderManagement.class).get()).findPreference("show_prices");
        assertEquals(!before, shownAgain.isChecked());
    }

    @Test
    public void userRoleDialogOfGeneralSettingsChangesTheRole() {
        Preferences activity = open(PrefsGeneral.class).get();
        // Precondition: the test starts from the superuser role it then gives up.
        assertTrue(AccessControl.hasRole(UserRoles.Role.SUPERUSER));
        click(page(activity).findPreference("user_role"));

        // The latest dialog is the one the user_role click just opened.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ((RadioButton) dialog.findViewById(R.id.opt_guest_role)).setChecked(true);
        // The positive button applies the selected guest role; idling runs the restart the
        // activity posts.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        try {
            assertTrue(AccessControl.hasRole(UserRoles.Role.GUEST));
            assertFalse(AccessControl.hasRole(UserRoles.Role.SUPERUSER));
            // The screen restarts to show what the new role may see.
            assertTrue(activity.isFinishing());
            assertEquals(Preferences.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        } finally {
            // Restores the superuser role with no privileges even when an assertion fails, so
            // later tests keep seeing every page.
            AccessControl.setRoles(Arrays.asList(UserRoles.Role.SUPERUSER), Collections.<UserPrivileges.Privilege>emptyList());
        }
    }

    @Test
    public void infoPageChecksForUpdatesAndCopiesTheDeviceId() throws Exception {
        BackendServer server = startServer();
        try {
            assertTrue(ApkUpdateConfig.getInstance().updateUrl.startsWith(server.getBaseUrl() + "apkupdater/"));
            Preferences activity = open(PrefsInfo.class).get();
            // Opening the page asks the server; it knows no newer version.
            long end = System.currentTimeMillis() + 20000;
            while (ApkUpdateConfig.STATUS_CHECKING.equals(ApkUpdateConfig.getInstance().getStatus()) && System.currentTimeMillis() < end) {
                Thread.sleep(50);
            }
            shadowOf(Looper.getMainLooper()).idle();
            // On a timeout the status is still checking and this assertion fails.
            assertEquals(ApkUpdateConfig.STATUS_NO_UPDATE, ApkUpdateConfig.getInstance().getStatus());
            Preference version = page(activity).findPreference("current_app_version");
            assertTrue(String.valueOf(version.getSummary()),
                    version.getSummary().toString().endsWith(activity.getString(R.string.this_is_the_latest_version)));

            Preference deviceId = page(activity).findPreference("device_id");
            click(deviceId);
            ClipboardManager clipboard = (ClipboardManager) AppInitializer.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
            String copied = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
            // The copy is the id as shown (before the server has registered the device, the
            // page says the server could not be reached, and that text is what is copied).
            assertEquals(deviceId.getSummary().toString().split("   -   ")[0], copied);
        } finally {
            server.stop();
        }
    }

    @Test
    public void updateCheckWithoutAnAnsweringServerOffersToSearchAgain() throws Exception {
        ApkUpdateConfig config = ApkUpdateConfig.getInstance();
        String updateUrl = config.updateUrl;
        // Port 0 asks for any free port; closing the socket right after leaves a URL on which
        // nothing listens, so the update check fails quickly with a refused connection.
        java.net.ServerSocket closed = new java.net.ServerSocket(0);
        config.updateUrl = "http://127.0.0.1:" + closed.getLocalPort() + "/apkupdater/apkupdater.php";
        closed.close();
        try {
            Preferences activity = open(PrefsInfo.class).get();
            long end = System.currentTimeMillis() + 20000;
            while (ApkUpdateConfig.STATUS_CHECKING.equals(config.getStatus()) && System.currentTimeMillis() < end) {
                Thread.sleep(50);
            }
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(ApkUpdateConfig.STATUS_ERROR, config.getStatus());
            Preference version = page(activity).findPreference("current_app_version");
            assertTrue(version.getSummary().toString().endsWith(activity.getString(R.string.tap_to_search_for_updates)));
            // After a failed check there is nothing to install.
            assertEquals(null, config.getInstallIntent());
        } finally {
            // Puts back the URL on the shared singleton, whatever the outcome.
            config.updateUrl = updateUrl;
        }
    }

    @Test
    public void feedbackEntryOpensTheFeedbackScreenForAnActiveAccount() {
        PreferenceFragment feedback = page(open(PrefsFeedback.class).get());
        // The activity is taken from the fragment so started activities can be read from its
        // shadow.
        Preferences activity = (Preferences) feedback.getActivity();
        // Without an account it asks for one first.
        click(feedback.findPreference("feedback"));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // A null next activity means the feedback screen was not started without an account.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        // Dismissed so the latest dialog seen later is not this one.
        ShadowDialog.getLatestDialog().dismiss();

        User user = new User();
        // The status is stored as the ordinal of the ACTIVE constant.
        user.status = User.UserStatusEnum.ACTIVE.ordinal();
        SignInManager.getInstance().setUser(user);
        try {
            click(feedback.findPreference("feedback"));
            assertEquals(FeedbackActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        } finally {
            // Signs the user out again so later tests start without an account.
            SignInManager.getInstance().setUser(null);
        }
    }

    /** The stand-in on the port the app's strings name; another test's may still be releasing it. */
    private static BackendServer startServer() throws Exception {
        // The second argument is passed as false to the shared server starter.
        return TestServers.start(RuntimeEnvironment.getApplication(), false);
    }
}
