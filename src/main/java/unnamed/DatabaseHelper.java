/*
 * Opens the app's single SQLite file "data.db" through OrmLite, creates one table per entity
 * class, and migrates older schema versions step by step. getInstance hands out one lazily built
 * helper bound to the application; the framework then calls onCreate for a new file or onUpgrade
 * when the stored version is below 25. The upgrade collects migration statements for every version
 * step, runs them in order, and rebuilds all tables from scratch if anything fails. getCachedDao
 * keeps one OrmLite DAO per entity class for the helper's lifetime.
 */
package unnamed;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.ixlara.ecat.core.data.domainentities.Business;
import com.ixlara.ecat.core.data.domainentities.BusinessLightweight;
import com.ixlara.ecat.core.data.domainentities.EntityImage;
import com.ixlara.ecat.core.data.domainentities.Folder;
import com.ixlara.ecat.core.data.domainentities.Menu;
import com.ixlara.ecat.core.data.domainentities.MenuItem;
import com.ixlara.ecat.core.data.domainentities.Order;
import com.ixlara.ecat.core.data.domainentities.OrderItem;
import com.ixlara.ecat.core.data.domainentities.Product;
import com.ixlara.ecat.core.data.domainentities.Table;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Database helper
 *
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

    public static final String logTag = DatabaseHelper.class.getSimpleName();

    private static DatabaseHelper instance = null;

    private ArrayList<Class<?>> entityClasses;
    private Map<String, Dao<?, Integer>> daoCache = new HashMap<String, Dao<?, Integer>>();

    /**
     * Synchronized so that two threads asking at once cannot each build a helper; the first call
     * needs AppInitializer to already hold the application.
     */
    public static synchronized DatabaseHelper getInstance() {
        if(instance == null) {
            instance = new DatabaseHelper(AppInitializer.getApplication());
        }
        return instance;
    }

    public DatabaseHelper(Context context) {
        // 25 is the schema version; raising it makes the framework call onUpgrade, which only acts
        // on steps that have a matching case, so a new version also needs a new case below.
        super(context, "data.db", null, 25);
    }

    /**
     * Built once per helper and reused; onCreate walks it twice, so tables are dropped and created
     * in this same order.
     */
    private ArrayList<Class<?>> getEntityClasses() {

        if(entityClasses == null) {

            entityClasses = new ArrayList<Class<?>>();

            entityClasses.add(EntityImage.class);
            entityClasses.add(Table.class);
            entityClasses.add(Folder.class);
            entityClasses.add(Product.class);
            entityClasses.add(OrderItem.class);
            entityClasses.add(Order.class);
            entityClasses.add(MenuItem.class);
            entityClasses.add(Menu.class);
            entityClasses.add(Business.class);
            entityClasses.add(BusinessLightweight.class);
        }
        return entityClasses;
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource source) {
        // Drop the existing tables first so that they are recreated from scratch.

        for(Class<?> c : getEntityClasses()) {
            try {
                // The true flag makes the drop ignore errors such as a missing table; any other
                // failure is logged and the loop moves on, so one table cannot stop the rest from
                // being rebuilt.
                TableUtils.dropTable(source, c, true);
            } catch(SQLException e) {
                Logger.logErrorMessage(logTag, e, "Could not drop the table for " + c.getName());
                Logger.logError(logTag, e);
            }
        }

        for(Class<?> c : getEntityClasses()) {
            try {
                // A failed create is already logged inside createTable and is swallowed here, so
                // the remaining tables are still created.
                createTable(c, source);
            } catch(SQLException e) {
                Logger.logError(logTag, e);
            }
        }
    }

    /**
     * Creates the table for the given class.
     *
     * @param c      the class object
     * @param source the connection source
     * @throws java.sql.SQLException
     */
    private static void createTable(Class<?> c, ConnectionSource source) throws SQLException {
        try {
            TableUtils.createTable(source, c);
        } catch(SQLException e) {
            Logger.logErrorMessage(logTag, e, "Could not create new table for " + c.getName());
            // Rethrown so onUpgrade's catch sees the failure and falls back to a full rebuild.
            throw e;
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource source, int oldVersion, int newVersion) {

        Logger.logInfoFormat(logTag, "onUpgrade, oldVersion=[%s], newVersion=[%s]", oldVersion, newVersion);

        try {
            // Walks every version from oldVersion + 1 up to newVersion; from 18 to 25 it handles
            // 19, 20, 21 and so on through 25. Steps with no case, such as 1 to 3, fall to default
            // and do nothing.
            int upgradeTo = oldVersion + 1;
            while(upgradeTo <= newVersion) {

                switch(upgradeTo) {
                    case 4:
                        SchemaMigrations.addStatementsForVersion(upgradeTo);
                        break;

                    case 5:
                        SchemaMigrations.addStatementsForVersion(upgradeTo);
                        break;

                    case 6:
                        SchemaMigrations.addStatementsForVersion(upgradeTo);
                        break;

                    case 7:
                        SchemaMigrations.addStatementsForVersion(upgradeTo);
                        break;

                    case 8:
                        SchemaMigrations.addStatementsForVersion(upgradeTo);
                        break;

                    case 9:
                        SchemaMigrations.addStatementsForVersion(upgradeTo);
                        break;

                    case 10:
                        SchemaMigrations.addStatementsForVersion(upgradeTo);
                        break;

                    case 11:
                        SchemaMigrations.addStatementsForVersion(upgradeTo);
                        break;

                    case 12:
                        SchemaMigrations.addStatementsForVersion(upgradeTo);
                        break;

                    case 13:
                        SchemaMigrations.addStatementsForVersion(upgradeTo);
                        break;

                    case 14:
                        SchemaMigrations.addStatementsForVersion(upgradeTo);
                        break;

                    case 15:
                        SchemaMigrations.addStatementsForVersion(upgradeTo);
                        break;

                    case 16:
                        SchemaMigrations.addStatementsForVersion(upgradeTo);
                        break;

                    case 17:
                        SchemaMigrations.addStatementsForVersion(upgradeTo);
                        break;

                    case 18:
                        SchemaMigrations.addStatementsForVersion(upgradeTo);
                        break;

                    case 19:
                        SchemaMigrations.addStatementsForVersion(upgradeTo);
                        break;

                    case 20:
                        // Unlike the other steps, this one changes the schema at once, before any
                        // collected statement runs; if it throws, the catch rebuilds every table.
                        createTable(BusinessLightweight.class, source);
                        break;

                    case 21:
                        SchemaMigrations.addStatementsForVersion(upgradeTo);
                        break;

                    case 22:
                        SchemaMigrations.addStatementsForVersion(upgradeTo);
                        break;

                    case 23:
                        SchemaMigrations.addStatementsForVersion(upgradeTo);
                        break;

                    case 24:
                        SchemaMigrations.addStatementsForVersion(upgradeTo);
                        break;

                    case 25:
                        SchemaMigrations.addStatementsForVersion(upgradeTo);
                        break;

                    default:
                        break;
                }

                upgradeTo++;
            }

            AppInitializer.getApplication().getResources();

            // Statements for all steps are run together after the loop, in the order getStatements
            // returns them.
            List<String> upgradeStatements = SchemaMigrations.getStatements();

            Logger.logDebugFormat(logTag, "Found a total of %s update statements", upgradeStatements.size());

            for(String query : upgradeStatements) {

                // Each statement gets its own transaction, so a failure leaves earlier statements
                // committed; the exception then reaches the outer catch.
                database.beginTransaction();

                try {
                    Logger.logDebugFormat(logTag, "Executing statement: %s", query);
                    database.execSQL(query);
                    database.setTransactionSuccessful();
                } finally {
                    database.endTransaction();
                }
            }

        } catch(Exception ex) {
            Logger.logErrorMessage(logTag, ex, "Can't migrate databases, bootstrap database, data will be lost");
            // Any migration error drops and recreates every table, so the stored data is lost
            // rather than the app starting with a half-migrated schema.
            onCreate(database, source);
        }

    }

    /**
     * DAOs are keyed by the class's full name; the first request for a class calls getDao and
     * later ones return the stored object.
     */
    public final <T> Dao<T, Integer> getCachedDao(Class<T> clazz) throws SQLException {
        Dao<T, Integer> dao = (Dao)this.daoCache.get(clazz.getName());
        if(dao == null) {
            dao = this.getDao(clazz);
            this.daoCache.put(clazz.getName(), dao);
        }
        return dao;
    }
}
