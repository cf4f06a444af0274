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
import java.util.List;
import java.util.Locale;

/**
 * Product search of the catalogue (CatalogProvider): the matching products and the cursor the
 * search suggestions show.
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
            AppInitializer2.reportSilentException(e);
        }
        return result;
    }

    /**
     * One suggestion row per product: its name, its description, and its id as the intent data
     * (and as the shortcut id when hasShortcut is set). Null entries are skipped.
     */
    public static MatrixCursor toSearchCursor(List<Product> products, boolean hasShortcut) {
        int colCount = hasShortcut ? 5 : 4;
        String[] columns = new String[colCount];
        columns[0] = "_id";
        columns[1] = SearchManager.SUGGEST_COLUMN_TEXT_1;
        columns[2] = SearchManager.SUGGEST_COLUMN_TEXT_2;
        columns[3] = SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID;
        if (hasShortcut) {
            columns[4] = SearchManager.SUGGEST_COLUMN_SHORTCUT_ID;
        }
        MatrixCursor cursor = new MatrixCursor(columns);
        for (Product product : products) {
            if (product == null) {
                continue;
            }
            Object[] row = new Object[colCount];
            row[0] = product.id;
            row[1] = product.name;
            row[2] = product.description == null ? "" : product.description;
            row[3] = product.id;
            if (hasShortcut) {
                row[4] = product.id;
            }
            cursor.addRow(row);
        }
        return cursor;
    }
}
