/*
 * Runs the edit-session cycle on a stored Table: after the save, beginEdit takes the snapshot that
 * both hasChanges and cancelEdit are measured against, so it must come before them.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixlara.ecat.core.data.domainentities.Table;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Edit sessions of saved entities: beginEdit starts one, hasChanges compares with the snapshot,
 * cancelEdit rolls back.
 */
@RunWith(RobolectricTestRunner.class)
public class EditSessionTest {

    @Test
    public void changeIsDetectedAndRolledBack() throws Exception {
        Table table = new Table();
        table.name = "Terrace";
        EntityRepository.saveWithTimestamps(table);

        table.beginEdit();
        assertFalse(table.hasChanges());
        // The changed name is the only difference from the snapshot, which turns hasChanges true;
        // cancelEdit then restores "Terrace".
        table.name = "Garden";
        assertTrue(table.hasChanges());

        table.cancelEdit();
        assertEquals("Terrace", table.name);
    }
}
