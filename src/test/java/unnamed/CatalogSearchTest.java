/*
 * Exercises the catalogue's search-suggestion lookup end to end: it stores three products through
 * the repository, queries the app's content provider at its suggestion path with an upper-cased
 * search word, and checks how many products come back and which one is first.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import android.app.SearchManager;
import android.database.Cursor;
import android.net.Uri;

import com.ixlara.ecat.core.data.domainentities.Product;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Catalogue search through the content provider the search dialog queries (suggestions).
 */
@RunWith(RobolectricTestRunner.class)
public class CatalogSearchTest {

    private static void product(String name) {
        Product product = new Product();
        product.name = name;
        EntityRepository.saveWithTimestamps(product);
    }

    @Test
    public void suggestionsListTheMatchingProducts() {
        // The base-36 nanoTime suffix makes the word unique in a database that other tests also
        // write, so only this test's two products can match it.
        String word = "brew" + Long.toString(System.nanoTime(), 36);
        product(word);
        product("Iced " + word);
        product("Green tea");

        Uri uri = Uri.parse("content://" + RuntimeEnvironment.getApplication().getPackageName()
                + ".CatalogProvider/search_suggest_query");
        // The word is passed in upper case while the products hold it in lower case, so the two
        // matches show the lookup ignores case; "Green tea" does not contain the word and is left
        // out.
        Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver()
                .query(uri, null, " ?", new String[] {word.toUpperCase()}, null);

        assertEquals(2, cursor.getCount());
        cursor.moveToFirst();
        // The first row must be the product named exactly by the word, ahead of "Iced ..." which
        // contains it later in the name.
        assertEquals(word, cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)));
        cursor.close();
    }
}
