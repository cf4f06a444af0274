package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixlara.ecat.core.data.domainentities.Table;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Edit sessions of saved entities: commitEdit starts one, hasChanges compares with the snapshot,
 * beginEdit2 rolls back.
 */
@RunWith(RobolectricTestRunner.class)
public class EditSessionTest {

    @Test
    public void changeIsDetectedAndRolledBack() throws Exception {
        Table table = new Table();
        table.name = "Terrace";
        EntityRepository.saveWithTimestamps(table);

        table.commitEdit();
        assertFalse(table.hasChanges());
        table.name = "Garden";
        assertTrue(table.hasChanges());

        table.beginEdit2();
        assertEquals("Terrace", table.name);
    }
}
