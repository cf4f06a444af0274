/*
 * Tests repository queries, soft deletion and image-type bookkeeping against the shared database.
 * Each test instance draws a random UUID tag and writes it into the description of the tables it
 * saves, and the list queries filter on that tag so rows left by other tests cannot change the
 * counts. Two tests clear the entity cache between writing and reading so that the values checked
 * are read back rather than taken from cached objects.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ixlara.ecat.core.data.domainentities.EntityImage;
import com.ixlara.ecat.core.data.domainentities.Table;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * The local database (ORMLite, data.db) through EntityRepository: save, query, soft delete. The
 * database outlives a test (the app keeps it in a static helper), so each test tags its rows.
 */
@RunWith(RobolectricTestRunner.class)
public class EntityRepositoryTest {

    /**
     * JUnit creates a new instance for each test method, so each test gets its own tag.
     */
    private final String tag = UUID.randomUUID().toString();

    private Table table(String name, int status) {
        Table table = new Table();
        table.name = name;
        table.description = tag;
        table.status = status;
        EntityRepository.saveWithTimestamps(table);
        return table;
    }

    @Test
    public void savedTablesAreFoundByQuery() {
        // Terrace gets status 2 and Bar status 3, the values the NOT_EQUAL filter below separates.
        Table terrace = table("Terrace", 2);
        table("Bar", 3);
        assertTrue(terrace.id > 0);

        List<Table> bars = EntityRepository.query(Table.class, Arrays.asList(
                new QueryParam("description", tag), new QueryParam("name", "Bar")));
        assertEquals(1, bars.size());
        assertEquals("Bar", bars.get(0).name);

        // NOT_EQUAL on status 2 keeps Bar (status 3) and drops Terrace, within this test's tag.
        List<Table> notAvailable = EntityRepository.query(Table.class, Arrays.asList(
                new QueryParam("description", tag), new QueryParam("status", 2, QueryParam.Operator.NOT_EQUAL)));
        assertEquals(1, notAvailable.size());
        assertEquals("Bar", notAvailable.get(0).name);

        assertEquals("Terrace", EntityRepository.getById(Table.class, terrace.id).name);
    }

    @Test
    public void softDeleteOfAnUncachedTableHidesIt() {
        Table terrace = table("Terrace", 2);
        EntityCache.getInstance().clearCaches();
        // A fresh Table carrying only the stored id, with the cache cleared, shows markDeleted
        // working from an object that is not the cached copy.
        Table stale = new Table();
        stale.id = terrace.id;

        EntityRepository.markDeleted(stale);

        EntityCache.getInstance().clearCaches();
        assertTrue(EntityRepository.getById(Table.class, terrace.id).isDeleted);
        // queryActiveByFilter leaves out rows marked deleted, so the tag's only row no longer
        // counts.
        assertEquals(0, EntityRepository.queryActiveByFilter(Table.class, new QueryParam("description", tag)).size());
        // Id 0 matches no stored row, since saved ids are above zero, and yields null.
        assertNull(EntityRepository.getById(Table.class, 0));
    }

    @Test
    public void storedImageTypesSurviveAddingAnotherAfterReload() {
        EntityImage image = new EntityImage();
        image.guid = UUID.randomUUID().toString();
        image.addType(EntityImage.ServerImageType.CROPPED);
        EntityRepository.saveWithTimestamps(image);
        EntityCache.getInstance().clearCaches();

        EntityImage stored = EntityRepository.getById(EntityImage.class, image.id);
        stored.addType(EntityImage.ServerImageType.SOURCE);
        // typesIncluded is compared as the exact string "2, 1", so both the type stored before the
        // reload and the one added after it must appear, in that order.
        assertEquals("2, 1", stored.typesIncluded);
    }
}
