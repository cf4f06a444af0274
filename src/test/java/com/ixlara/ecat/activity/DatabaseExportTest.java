/*
 * Runs the database export against a data folder built in a temporary directory. Environment's
 * static data directory is pointed there, and a symbolic link places the app's own data folder at
 * data/<device id>. Clicking export must then produce data.db and the secure-preferences XML in
 * the target folder. The static field is put back in a finally block, because it is shared by
 * everything else in the process.
 */
package com.ixlara.ecat.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Environment;

import com.ixlara.ecat.core.data.domainentities.Folder;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

import unnamed.AppUtils;
import unnamed.EntityRepository;
import unnamed.FolderUtils;
import unnamed.R;
import unnamed.SecurePrefs;

/**
 * The database export of DbManagementActivity. On its own, since the app keeps its database open
 * in a static for the life of the process.
 */
@RunWith(RobolectricTestRunner.class)
public class DatabaseExportTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void exportCopiesTheDatabaseAndTheSecurePreferences() throws Exception {
        // The device's data folder, here a temporary one holding the app's folder under
        // data/<device id>, as a device holds it.
        SecurePrefs.saveEntity("EXPORT_CHECK", "kept");
        Folder drinks = new Folder();
        drinks.name = "Drinks";
        drinks.setParent(FolderUtils.getRootFolder());
        // Writes one folder through the repository before exporting.
        EntityRepository.saveWithTimestamps(drinks);
        File dataRoot = temp.newFolder("android-data");
        // The real data directory is kept so the finally block can restore it.
        File deviceData = Environment.getDataDirectory();
        ReflectionHelpers.setStaticField(Environment.class, "DIR_ANDROID_DATA", dataRoot);
        File app = new File(RuntimeEnvironment.getApplication().getApplicationInfo().dataDir);
        File device = new File(Environment.getDataDirectory(), "data/" + AppUtils.getDeviceId());
        // mkdirs() returns false if the folder already exists; in a fresh temporary folder it must
        // be created now.
        assertTrue(device.getParentFile().mkdirs());
        // The link makes the device-id path resolve to the app's real data folder, where data.db
        // and the preferences live.
        Files.createSymbolicLink(device.toPath(), app.toPath());
        File target = temp.newFolder("export");

        DbManagementActivity db = Robolectric.buildActivity(DbManagementActivity.class,
                new Intent().putExtra("PATH", target.getPath())).setup().get();
        try {
            db.findViewById(R.id.export_button).performClick();
        } finally {
            // Restored even if the click throws, so later tests see the normal data directory.
            ReflectionHelpers.setStaticField(Environment.class, "DIR_ANDROID_DATA", deviceData);
        }

        File exportedDb = new File(target, "data.db");
        assertTrue(exportedDb.exists());
        // The copy must have exactly the byte length of the live database file.
        assertEquals(RuntimeEnvironment.getApplication().getDatabasePath("data.db").length(), exportedDb.length());
        // The secure preferences are exported as a file named getPrefsName() + ".xml", which must
        // not be empty.
        assertTrue(new File(target, SecurePrefs.getPrefsName() + ".xml").length() > 0);
    }
}
