/*
 * Checks that validateEntity refuses a new Table whose name matches a stored one, by throwing a
 * SyncException whose message contains the app's name_already_exists text. A name built from a
 * random UUID keeps rows of other tests out of the comparison.
 */
package unnamed;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ixlara.ecat.core.data.domainentities.Table;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.UUID;

/**
 * Entity validation before a save: a second order location with a stored one's name is refused.
 */
@RunWith(RobolectricTestRunner.class)
public class EntityValidationTest {

    @Test
    public void duplicateNameIsRefused() throws Exception {
        String name = "Table " + UUID.randomUUID();
        Table stored = new Table();
        stored.name = name;
        EntityRepository.saveWithTimestamps(stored);
        // The stored table passes validation, so a name match with its own row is not counted as a
        // duplicate.
        EntityUtils.validateEntity(stored);

        // other is never saved, so it differs from the stored table only by not being that row.
        Table other = new Table();
        other.name = name;
        try {
            EntityUtils.validateEntity(other);
            fail("a duplicate name passed validation");
        } catch (SyncException e) {
            assertTrue(e.getMessage().contains(
                    RuntimeEnvironment.getApplication().getString(R.string.name_already_exists)));
        }
    }
}
