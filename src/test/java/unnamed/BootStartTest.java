package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import com.ixlara.ecat.activity.MainActivity;
import com.ixlara.ecat.core.data.domainentities.dtos.SettingsDTO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

/**
 * Start at boot: the manifest's receiver of the boot broadcast opens the home screen when the
 * autostart setting is on. (A class of its own: the receiver starts the home screen from the
 * application the wiring holds, which is this test's only while it is the process's first.)
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class BootStartTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private Intent nextActivity() {
        return shadowOf(app).getNextStartedActivity();
    }

    /** The system's boot broadcast, handed to each receiver the manifest registers for it. */
    private void deliverBoot() throws Exception {
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
        List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(boot, 0);
        assertEquals(1, receivers.size());
        BroadcastReceiver receiver = (BroadcastReceiver) Class.forName(receivers.get(0).activityInfo.name)
                .getDeclaredConstructor().newInstance();
        receiver.onReceive(app, boot);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void bootStartsTheAppOnlyWhenAutostartIsOn() throws Exception {
        SettingsManager.setValue(SettingsDTO.SettingType.AUTOSTART_AT_BOOT_TIME, false);
        deliverBoot();
        assertNull(nextActivity());

        SettingsManager.setValue(SettingsDTO.SettingType.AUTOSTART_AT_BOOT_TIME, true);
        try {
            deliverBoot();
            Intent home = nextActivity();
            assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
            assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        } finally {
            SettingsManager.setValue(SettingsDTO.SettingType.AUTOSTART_AT_BOOT_TIME, false);
        }
    }

}
