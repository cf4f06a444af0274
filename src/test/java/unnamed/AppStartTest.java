/*
 * Starts the app the way the manifest does and checks what the home screen shows and starts. Each
 * test builds MainActivity through startHome, which runs the lifecycle to resumed and then drains
 * the main looper, so posted work has run before any check. Started activities and services are
 * read from Robolectric's queues, skipping entries that belong to other components. The foreground
 * setting is switched on only inside a try and switched off in finally.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.ixlara.ecat.KioskService;
import com.ixlara.ecat.activity.MainActivity;
import com.ixlara.ecat.activity.NotificationReceiverActivity;
import com.ixlara.ecat.core.data.domainentities.dtos.SettingsDTO;
import com.ixlara.md.core.MDApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The app as the manifest starts it: the Application wires the config, then the home screen
 * shows the dashboard with the drawer; notifications and the always-in-the-foreground setting
 * are handled from there.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class AppStartTest {

    private MainActivity startHome(Intent intent) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Without idling, fragment transactions and starts posted during resume would not have run
        // when the assertions look at the screen.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void freshStartShowsDashboardAndDrawer() {
        // The Application class from the manifest is an MDApplication, and the app config is
        // already wired before any activity exists.
        assertTrue(RuntimeEnvironment.getApplication() instanceof MDApplication);
        assertNotNull(AppInitializer.getAppConfig());

        MainActivity activity = startHome(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));

        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof DashboardFragment);
        assertNotNull(activity.findViewById(R.id.btn_catalog));
        ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
        assertTrue(drawer.getAdapter().getCount() > 1);
        // The launch count is checked as at least one rather than an exact value, so the check
        // does not depend on the count the start began from.
        assertTrue(SettingsManager.getSettings().launchCount >= 1);
    }

    @Test
    public void notificationIntentOpensReceiverWithItsExtras() {
        // The last argument is left null; the title, text and type must arrive unchanged as extras
        // of the receiver screen.
        Intent intent = MainActivity.newNotificationIntent(RuntimeEnvironment.getApplication(),
                NotificationHelper.NotificationType.SIMPLE_DIALOG_MESSAGE, "Title", "Text", null);
        MainActivity activity = startHome(intent);

        Intent started = shadowOf(activity).getNextStartedActivity();
        // The home screen may start other activities first, so queued starts are popped until one
        // targets NotificationReceiverActivity. An exhausted queue leaves null, which the next
        // assertion rejects.
        while (started != null && !NotificationReceiverActivity.class.getName().equals(started.getComponent().getClassName())) {
            started = shadowOf(activity).getNextStartedActivity();
        }
        assertNotNull(started);
        assertEquals("Title", started.getStringExtra("NOTIFICATION_TITLE"));
        assertEquals("Text", started.getStringExtra("NOTIFICATION_MESSAGE"));
        assertEquals(NotificationHelper.NotificationType.SIMPLE_DIALOG_MESSAGE, started.getSerializableExtra("NOTIFICATION_TYPE"));
    }

    @Test
    public void alwaysInForegroundStartsKioskService() {
        SettingsManager.setValue(SettingsDTO.SettingType.ALWAYS_IN_THE_FOREGROUND, true);
        try {
            startHome(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
            Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            // Drains the application's queue of started services the same way, looking for one
            // aimed at KioskService.
            while (service != null && !KioskService.class.getName().equals(service.getComponent().getClassName())) {
                service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            }
            assertNotNull(service);
        } finally {
            // Turned off again even when an assertion fails, so the stored setting does not carry
            // over into later tests.
            SettingsManager.setValue(SettingsDTO.SettingType.ALWAYS_IN_THE_FOREGROUND, false);
        }
    }
}
