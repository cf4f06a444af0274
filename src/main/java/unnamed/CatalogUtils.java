package unnamed;

import android.app.SearchManager;
import android.database.MatrixCursor;

import com.ixlara.ecat.core.data.domainentities.Product;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Product search of the catalogue (CatalogProvider): the matching products and the cursor the
 * search suggestions show, built with the suggestion-cursor helpers OrderItemUtils shares.
 */
public final class CatalogUtils {

    private static final String TAG = CatalogUtils.class.getSimpleName();

    private CatalogUtils() {
    }

    /**
     * The products that are not deleted, that the current user may see, and whose name,
     * description, code or tags contain the query (case-insensitive), sorted by name. The query
     * goes in as a parameter. On a database error the error is logged and the list is empty.
     */
    public static List<Product> searchProducts(String query) {
        List<Product> result = new ArrayList<>();
        if (query == null) {
            return result;
        }
        String pattern = "%" + query.toLowerCase(Locale.US) + "%";
        try {
            Dao<Product, Integer> dao = DatabaseHelper.getInstance().getCachedDao(Product.class);
            QueryBuilder<Product, Integer> queryBuilder = dao.queryBuilder().selectColumns("id");
            Where<Product, Integer> where = queryBuilder.where();
            where.eq("isDeleted", false);
            where.raw("lower(name) LIKE ?", new SelectArg(SqlType.STRING, pattern));
            where.raw("lower(description) LIKE ?", new SelectArg(SqlType.STRING, pattern));
            where.raw("lower(code) LIKE ?", new SelectArg(SqlType.STRING, pattern));
            where.raw("lower(tags) LIKE ?", new SelectArg(SqlType.STRING, pattern));
            where.or(4);
            where.and(2);
            where.and().raw(MenuManager.getProductVisibilityClause());
            queryBuilder.orderByRaw("name COLLATE NOCASE");
            result.addAll(EntityRepository.refreshList(Product.class, dao.query(queryBuilder.prepare())));
        } catch (SQLException e) {
            Logger.logError(TAG, e);
            AppInitializer.reportSilentException(e);
        }
        return result;
    }

    /**
     * One suggestion row per product: its name, its description, and its id as the intent data
     * (and as the shortcut id when hasShortcut is set). Null entries are skipped.
     */
    public static MatrixCursor toSearchCursor(List<Product> products, boolean hasShortcut) {
        MatrixCursor cursor = newSearchCursor(hasShortcut);
        for (Product product : products) {
            if (product != null) {
                addSearchRow(cursor, product.id, product.name, product.description == null ? "" : product.description);
            }
        }
        return cursor;
    }

    /**
     * An empty cursor of search suggestions (the columns of OrderManager.toSearchCursor): _id, two
     * lines of text, the intent data id and, when hasShortcut is set, the shortcut id.
     */
    static MatrixCursor newSearchCursor(boolean hasShortcut) {
        String[] columns = {"_id", SearchManager.SUGGEST_COLUMN_TEXT_1, SearchManager.SUGGEST_COLUMN_TEXT_2,
                SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID, SearchManager.SUGGEST_COLUMN_SHORTCUT_ID};
        return new MatrixCursor(hasShortcut ? columns : Arrays.copyOf(columns, 4));
    }

    /** Adds a suggestion row: the entity id is its _id, its intent data id and any shortcut id. */
    static void addSearchRow(MatrixCursor cursor, int id, String text1, String text2) {
        cursor.addRow(Arrays.copyOf(new Object[]{id, text1, text2, id, id}, cursor.getColumnCount()));
    }
}
