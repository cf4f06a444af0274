/*
 * Drives device-level jobs of the app under Robolectric: a kiosk service that brings the home
 * screen back and is started again after being destroyed, a screen-monitor round trip that demotes
 * a signed-in superuser, cache eviction on low memory, the exit confirmation that kills the
 * process, and a reset of app data. The tests work on process-wide singletons (SettingsManager,
 * SignInManager, AccessControl, EntityCache), so the first two tests restore the settings and
 * roles they change in finally blocks. Several steps poll with a deadline or idle the main looper,
 * because the work they wait for runs on other threads or is posted to the looper.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import com.ixlara.ecat.KioskService;
import com.ixlara.ecat.activity.MainActivity;
import com.ixlara.ecat.commonui.ScreenMonitorService;
import com.ixlara.ecat.core.data.domainentities.User;
import com.ixlara.ecat.core.data.domainentities.UserPrivileges;
import com.ixlara.ecat.core.data.domainentities.UserRoles;
import com.ixlara.ecat.core.data.domainentities.dtos.SettingsDTO;
import com.ixlara.md.core.MDApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Jobs of the app on the device: kiosk mode, the lock after screen inactivity,
 * the release of memory when the system runs low, exit, and the reset of the app's data.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class DeviceJobsTest {

    /**
     * The application the wiring holds: the wiring is done once per process, and the tests of
     * this class share one process.
     */
    private final Application app = AppInitializer.getApplication();

    /**
     * Pops the oldest activity intent the application started that has not been read yet; it
     * returns null when none is queued, which the polling loop relies on.
     */
    private Intent nextActivity() {
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void kioskModeBringsTheHomeBackAndRestartsItself() throws Exception {
        // Settings persist across tests in this process, so the finally block below turns this one
        // off again.
        SettingsManager.setValue(SettingsDTO.SettingType.ALWAYS_IN_THE_FOREGROUND, true);
        ActivityManager.RunningTaskInfo other = new ActivityManager.RunningTaskInfo();
        other.topActivity = new ComponentName("org.example.other", "org.example.other.Main");
        ServiceController<KioskService> kiosk = Robolectric.buildService(KioskService.class).create();
        // The shadow activity manager now reports another package's activity as the top task.
        shadowOf((ActivityManager) kiosk.get().getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Arrays.asList(other));
        try {
            kiosk.startCommand(0, 1);
            // Another app came to the front: the service's next pass brings the home screen back.
            Intent home = null;
            // The service's pass does not finish within startCommand, so the test polls every 100
            // ms for up to 10 seconds for a started activity instead of asserting at once.
            long end = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(10);
            while (home == null && System.currentTimeMillis() < end) {
                Thread.sleep(100);
                home = nextActivity();
            }
            assertNotNull(home);
            assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        } finally {
            SettingsManager.setValue(SettingsDTO.SettingType.ALWAYS_IN_THE_FOREGROUND, false);
        }

        // Stopped by the system, it asks to be started again (the receiver of its restart action).
        kiosk.destroy();
        // Idling the main looper delivers whatever the destroy step posted before the started
        // services are read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent restarted = shadowOf(app).getNextStartedService();
        // Other services may have been started earlier, so intents are skipped until one names
        // KioskService; the loop ends on null if none does, which fails the assertion.
        while (restarted != null && !KioskService.class.getName().equals(restarted.getComponent().getClassName())) {
            restarted = shadowOf(app).getNextStartedService();
        }
        assertNotNull(restarted);
    }

    @Test
    public void screenInactivityLockDropsTheSignedInSuperuserToAnonymous() {
        // A 30-second inactivity limit is set for this test; the finally block puts the value back
        // to -1.
        SettingsManager.setValue(SettingsDTO.SettingType.LOCK_APP_FOR_SCREEN_INACTIVITY_MIN_SECONDS, 30);
        User user = new User();
        user.status = User.UserStatusEnum.ACTIVE.ordinal();
        // An active user plus the superuser role is the signed-in state the lock is expected to
        // drop.
        SignInManager.getInstance().setUser(user);
        AccessControl.setRoles(Arrays.asList(UserRoles.Role.SUPERUSER), Collections.<UserPrivileges.Privilege>emptyList());
        try {
            Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup();
            // Advancing the main looper by 200 ms lets the resumed activity post its request to
            // the screen monitor.
            shadowOf(Looper.getMainLooper()).idleFor(200, TimeUnit.MILLISECONDS);
            // The resumed screen asks the screen monitor for the screen's state.
            Intent ask = shadowOf(app).getNextStartedService();
            while (ask != null && !ScreenMonitorService.ACTION_GET_SCREEN_STATUS.equals(ask.getAction())) {
                ask = shadowOf(app).getNextStartedService();
            }
            assertNotNull(ask);
            assertTrue(AccessControl.hasRole(UserRoles.Role.SUPERUSER));

            // The monitor was not running (the app comes back after being away): the screen locks.
            Robolectric.buildService(ScreenMonitorService.class, ask).create().startCommand(0, 1);
            // Idling lets any work the service posted to the main looper finish before the roles
            // are checked.
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(AccessControl.hasRole(UserRoles.Role.SUPERUSER));
            assertTrue(AccessControl.hasRole(UserRoles.Role.ANONYMOUS));
        } finally {
            SignInManager.getInstance().setUser(null);
            // Restores superuser with no privileges, the roles the other tests in this process
            // start from.
            AccessControl.setRoles(Arrays.asList(UserRoles.Role.SUPERUSER), Collections.<UserPrivileges.Privilege>emptyList());
            SettingsManager.setValue(SettingsDTO.SettingType.LOCK_APP_FOR_SCREEN_INACTIVITY_MIN_SECONDS, -1);
        }
    }

    @Test
    public void lowMemoryEmptiesTheEntityCache() {
        com.ixlara.ecat.core.data.domainentities.Menu menu = new com.ixlara.ecat.core.data.domainentities.Menu();
        // The menu is only put in the cache, never saved, and is looked up by its class and id 7.
        menu.setId(7);
        EntityCache.getInstance().putEntity(menu);
        assertNotNull(EntityCache.getInstance().getEntity(com.ixlara.ecat.core.data.domainentities.Menu.class, 7));

        // The test calls the application's low-memory callback directly, as the system would.
        app.onLowMemory();

        assertNull(EntityCache.getInstance().getEntity(com.ixlara.ecat.core.data.domainentities.Menu.class, 7));
    }

    @Test
    public void exitAfterConfirmationEndsTheProcess() {
        MainActivity home = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Clears earlier dialogs so getLatestDialog returns the one the back press opens.
        ShadowDialog.reset();
        home.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog question = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(question);
        question.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The kill may follow work posted to the main looper, so the loop idles it repeatedly for
        // up to 10 seconds until the shadow process records a kill of this pid.
        long end = System.currentTimeMillis() + 10000;
        while (!ShadowProcess.wasKilled(android.os.Process.myPid()) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void resetOfAppDataForgetsTheUserAndEmptiesTheCache() throws Exception {
        File cached = new File(app.getCacheDir(), "image.jpg");
        // createNewFile returns false when the file is left over from an earlier run, so an
        // existing file is accepted too.
        assertTrue(cached.createNewFile() || cached.exists());
        // The last constant of the enum is stored as the sort order; the final assertion expects
        // TIMESTAMP_DESC after the reset.
        SettingsManager.getSettings().orderListSort = SettingsDTO.OrderListSort.values()[SettingsDTO.OrderListSort.values().length - 1];
        User user = new User();
        user.status = User.UserStatusEnum.ACTIVE.ordinal();
        SignInManager.getInstance().setUser(user);

        // One call must sign the user out, delete the cache file and restore the default sort
        // order; the three assertions below check each of these.
        AppSession.resetAppData();

        assertFalse(SignInManager.isActive());
        assertFalse(cached.exists());
        assertEquals(SettingsDTO.OrderListSort.TIMESTAMP_DESC, SettingsManager.getSettings().orderListSort);
    }
}
