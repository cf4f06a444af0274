/*
 * Saves two open orders, one under a client name made unique from the nanosecond clock in base 36,
 * then queries the order provider's search-suggestion URI with that name in lower case and expects
 * exactly the matching order back, showing its client and carrying its id.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.SearchManager;
import android.database.Cursor;
import android.net.Uri;

import com.ixlara.ecat.core.data.domainentities.Order;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Order search through the content provider the order screens' search dialog queries.
 */
@RunWith(RobolectricTestRunner.class)
public class OrderSearchTest {

    @Test
    public void suggestionsListTheOrdersOfTheClient() {
        // A fresh name per run, so rows left by earlier runs in the same database cannot match the
        // search.
        String client = "Client" + Long.toString(System.nanoTime(), 36);
        Order order = new Order();
        order.client = client;
        order.status = Order.OrderStatus.OPEN.mCodeValue;
        EntityRepository.saveWithTimestamps(order);
        Order other = new Order();
        other.client = "Someone else";
        other.status = Order.OrderStatus.OPEN.mCodeValue;
        EntityRepository.saveWithTimestamps(other);

        Uri uri = Uri.parse("content://" + RuntimeEnvironment.getApplication().getPackageName()
                + ".OrderProvider/search_suggest_query");
        Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver()
                .query(uri, null, " ?", new String[] {client.toLowerCase()}, null);

        // One row only: the order of "Someone else" must be filtered out.
        assertEquals(1, cursor.getCount());
        cursor.moveToFirst();
        assertTrue(cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)).contains(client));
        assertEquals(order.id, cursor.getInt(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID)));
        cursor.close();
    }
}
