/*
 * Static data layer for ORMLite-backed domain entities, built around an in-memory EntityCache.
 * Reads go through loadById, which checks the cache first and falls back to the DAO. List queries
 * select only the id column, then resolve each id through that same path, so callers get the
 * cached instances. Writes go through persistEntity: it matches an unsaved entity to an existing
 * row by guid (and userGuid), assigns missing guids, creates or updates the row, refreshes and
 * recaches it, and may notify the singleton's listener on a background thread. Deletes either set
 * isDeleted and persist, or remove the row by id after evicting the cache entry.
 */
package unnamed;

import android.database.MatrixCursor;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.ixlara.ecat.core.data.domainentities.BaseEntity;
import com.ixlara.ecat.core.data.domainentities.Business;
import com.ixlara.ecat.core.data.domainentities.EditableEntity;
import com.ixlara.ecat.core.data.domainentities.EntityImage;
import com.ixlara.ecat.core.data.domainentities.Menu;
import com.ixlara.ecat.core.data.domainentities.Order;
import com.ixlara.ecat.core.data.domainentities.OrderItem;
import com.ixlara.ecat.core.data.domainentities.interfaces.IEntityWithName;
import com.ixlara.ecat.core.data.domainentities.interfaces.IEntityWithTimeStamp;
import com.ixlara.ecat.core.data.domainentities.interfaces.IEntityWithUserGuid;
import com.ixlara.ecat.core.data.domainentities.interfaces.ISelectable;
import com.ixlara.ecat.core.data.domainentities.interfaces.ISynchronizable;
import com.ixlara.ecat.core.image.ResourceFromEntityImage;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.joda.time.DateTime;

public class EntityRepository {
    private static final String TAG = EntityRepository.class.getSimpleName();

    /**
     * Lazily created singleton; the only instance state is the listener field, which persistEntity
     * reads through getInstance().
     */
    private static EntityRepository instance = null;

    private EntityRepository() {
    }

    /**
     * Synchronized so concurrent first calls still create exactly one instance, and every caller
     * sees the same listener.
     */
    public static synchronized EntityRepository getInstance() {
        if (instance == null) {
            instance = new EntityRepository();
        }
        return instance;
    }

    /**
     * Places the entity in EntityCache without writing to the database, so later loadById calls
     * for its class and id return this object.
     */
    public static <T extends EditableEntity> void cacheEntity(T entity) {
        EntityCache.getInstance().putEntity(entity);
    }

    /**
     * Maps each entity to the instance loadById returns for its id and drops any that resolve to
     * null, reporting each one. The result can therefore be shorter than the input: for ids [3, 7]
     * where 7 is in neither the cache nor the table, only 3's instance is returned. An id of 0 or
     * less also resolves to null and is dropped. Because the query methods fetch only the id
     * column, this step is what turns their id-only rows into full entities.
     */
    private static <T extends EditableEntity> List<T> refreshEntities(Class<T> clazz, List<T> entityList) {
        List<T> newList = new ArrayList<>();
        for (T entity : entityList) {
            EditableEntity cachedEntiy = loadById(clazz, entity.getId());
            if (cachedEntiy == null) {
                AppInitializer.reportSilentException(new Exception("The entity " + clazz.getSimpleName() + " with id " + entity.getId() + " was null when calling 'getById(clazz, entity.getId(), refresh)'!"));
            } else {
                // The unchecked cast holds because loadById was called with the same clazz.
                newList.add((T) cachedEntiy);
            }
        }
        return newList;
    }

    public static <T extends EditableEntity> List<T> refreshList(Class<T> clazz, List<T> entityList) {
        return refreshEntities(clazz, entityList);
    }

    /**
     * Ids of 0 or less return null without touching the cache or database. On a cache hit the
     * cached instance is returned as is. On a miss the row is read through the DAO and stored in
     * the cache, so later lookups share that object. An SQLException is logged and reported and
     * leaves the result null.
     */
    private static <T extends EditableEntity> T loadById(Class<T> clazz, int id) {
        T entity = null;
        if (id > 0) {

            entity = EntityCache.getInstance().getEntity(clazz, id);

            DatabaseHelper dbHelper = DatabaseHelper.getInstance();
            if (entity == null) {
                try {
                    entity = (T) dbHelper.getCachedDao(clazz).queryForId(id);
                } catch (SQLException e) {
                    Logger.logError(TAG, e);
                    AppInitializer.reportSilentException(e);
                }
                EntityCache.getInstance().putEntity(entity);
            }
        }
        return entity;
    }


    public static <T extends EditableEntity> T getById(Class<T> clazz, int id) {
        T freshEntity = loadById(clazz, id);
        return freshEntity;
    }

    /**
     * Swaps a saved entity for the cache/database instance with the same id, which may be a
     * different object from the one passed in. Entities with id 0 or a negative id are returned
     * unchanged, and null returns null.
     */
    public static <T extends EditableEntity> T refreshEntity(T entity) {
        if (entity == null) {
            return null;
        }
        int id = entity.getId();
        if (id > 0) {
            return loadById((Class<T>) entity.getClass(), id);
        }
        return entity;
    }

    /**
     * Passes a null userGuid, so for user-scoped classes the device's userGuid is used.
     */
    public static <T extends EditableEntity> T getByGuid(Class<T> clazz, String guid) {
        return getByUserGuidAndGuid(clazz, null, guid);
    }

    /**
     * Builds AND filters: userGuid is added only for classes implementing IEntityWithUserGuid, and
     * when the argument is empty it falls back to the session device's userGuid. The guid filter
     * is always added. Returns the first match or null. A null guid makes queryByFilters return an
     * empty list, so the result is null.
     */
    public static <T extends EditableEntity> T getByUserGuidAndGuid(Class<T> clazz, String userGuid, String guid) {
        List<QueryParam> filters = new ArrayList<>();
        if (IEntityWithUserGuid.class.isAssignableFrom(clazz)) {
            if (TextUtils.isEmpty(userGuid)) {
                userGuid = AppSession.getInstance().getDevice().userGuid;
            }
            if (!TextUtils.isEmpty(userGuid)) {
                filters.add(new QueryParam("userGuid", userGuid));
            }
        }
        filters.add(new QueryParam("guid", guid));

        List<T> list = queryByFilters(clazz, filters);
        return list.size() == 0 ? null : list.get(0);
    }

    /**
     * Uses the same guid/userGuid lookup as getByUserGuidAndGuid, but creates and saves a new
     * entity when nothing matches.
     */
    private static <T extends EditableEntity> T findOrCreate(Class<T> clazz, String userGuid, String guid) {
        List<QueryParam> filters = new ArrayList<>();
        if (IEntityWithUserGuid.class.isAssignableFrom(clazz)) {
            if (TextUtils.isEmpty(userGuid)) {
                userGuid = AppSession.getInstance().getDevice().userGuid;
            }
            if (!TextUtils.isEmpty(userGuid)) {
                filters.add(new QueryParam("userGuid", userGuid));
            }
        }
        filters.add(new QueryParam("guid", guid));

        List<T> list = queryByFilters(clazz, filters);
        T entity = list.size() == 0 ? null : list.get(0);

        // A new instance is created only when the guid is non-empty and, for user-scoped classes,
        // a userGuid could be resolved; otherwise null is returned.
        if (entity == null && !TextUtils.isEmpty(guid) && !(IEntityWithUserGuid.class.isAssignableFrom(clazz) && TextUtils.isEmpty(userGuid))) {
            try {
                entity = (T) clazz.newInstance();
            } catch (InstantiationException e) {
                Logger.logError(TAG, e);
            } catch (IllegalAccessException e) {
                Logger.logError(TAG, e);
            }

            if (IEntityWithUserGuid.class.isAssignableFrom(clazz)) {
                ((IEntityWithUserGuid) entity).setUserGuid(userGuid);
            }
            entity.setGuid(guid);
            // Created and modified are set to the epoch instant (millis 0), so any record carrying
            // a real timestamp compares as newer.
            entity.setCreated(new DateTime(0));
            entity.setModified(new DateTime(0));
            // Saved without stamping timestamps. Since id is 0 and the guid is set, persistEntity
            // looks the guid up again, finds nothing and treats the entity as created for the
            // listener.
            persistEntity(entity, false, false);
        }

        return entity;
    }

    public static <T extends EditableEntity> T findOrCreateByGuid(Class<T> clazz, String guid) {
        return findOrCreate(clazz, null, guid);
    }

    /**
     * Stamps created and modified with the current time before saving.
     */
    public static <T extends EditableEntity> int saveWithTimestamps(T entity) {
        return persistEntity(entity, true, false);
    }

    /**
     * Returns the saved id, or 0 when nothing was written.
     */
    public static <T extends EditableEntity> int saveEntity(T entity, boolean updateTimestamps) {
        final int id = persistEntity(entity, updateTimestamps, false);

        return id;
    }

    /**
     * Returns the entity's id after the write. The result stays 0 when the save is skipped (an
     * edited entity with no changes, or older Menu/Business data arriving during sync) or when it
     * fails. Exceptions are logged and reported, never thrown. The syncing flag only enables the
     * stale-data check below.
     */
    public static <T extends EditableEntity> int persistEntity(T entity, boolean updateTimestamps, boolean syncing) {
        int savedId = 0;
        int existingEntityId = 0;
        boolean created = false;
        boolean updated = false;
        // An unsaved entity that already has a guid is matched to an existing row by guid (plus
        // userGuid for user-scoped types), so it updates that row instead of inserting a
        // duplicate. The match also decides which listener callback fires. Example: id 0 and guid
        // "g1" matching row 12 gives existingEntityId 12 and updated true; the entity is later
        // given id 12 and updated. A null userGuid makes the query return nothing, so the entity
        // counts as created.
        if (entity.getId() == 0 && !TextUtils.isEmpty(entity.getGuid())) {

            List<QueryParam> filters = new ArrayList<>();
            if (IEntityWithUserGuid.class.isInstance(entity)) {
                filters.add(new QueryParam("userGuid", ((IEntityWithUserGuid) entity).getUserGuid()));
            }
            filters.add(new QueryParam("guid", entity.getGuid()));

            List<T> existingEntities = queryByFilters((Class) entity.getClass(), filters);
            existingEntityId = (existingEntities != null && existingEntities.size() != 0) ? existingEntities.get(0).getId() : 0;

            if (existingEntityId == 0) {
                created = true;
            } else {
                updated = true;
            }
        }

        try {
            // If the entity was being edited, check whether it has un-saved changes, otherwise - ignore the save operation
            if (!entity.mBeingEdited || entity.hasChanges()) {

                DatabaseHelper dbHelper = DatabaseHelper.getInstance();

                // The two timestamps come from separate now() calls, so created and modified may
                // differ slightly.
                if (updateTimestamps)
                    entity.setCreated(TrueTimeHelper.now());

                if (updateTimestamps)
                    entity.setModified(TrueTimeHelper.now());

                // With no id and no guid this is a brand-new local entity: its userGuid is filled
                // from the device if empty, and it gets a random UUID guid. With a guid, the id
                // becomes the match found above, which is 0 when no row matched, so the create
                // path is taken.
                if (entity.getId() == 0) {
                    if (TextUtils.isEmpty(entity.getGuid())) {
                        if (IEntityWithUserGuid.class.isInstance(entity)) {
                            if (TextUtils.isEmpty(((IEntityWithUserGuid) entity).getUserGuid())) {
                                ((IEntityWithUserGuid) entity).setUserGuid(AppSession.getInstance().getDevice().userGuid);
                            }
                        }
                        entity.setGuid(UUID.randomUUID().toString());
                    } else {
                        entity.setId(existingEntityId);
                    }

                }

                // This check applies only to sync writes (syncing true, timestamps not stamped) of
                // a Menu or Business that already has an id. It compares the stored instance's
                // original created time with the incoming one and drops the incoming data when the
                // stored copy is newer. Example: stored 2000 ms and incoming 1500 ms gives
                // skipSaving true, and savedId stays 0.
                boolean skipSaving = false;
                if (!updateTimestamps &&
                        syncing &&
                        (Menu.class.isInstance(entity) || Business.class.isInstance(entity)) &&
                        entity.getId() != 0 &&
                        refreshEntity(entity) != null &&
                        refreshEntity(entity).getOriginal().getCreated().getMillis() > entity.getCreated().getMillis()

                ) {
                    if (AppInitializer.getAppConfig().isDebugEnabled())
                        Logger.logWarnFormat(TAG, "Trying to override a newer version of an entity (" +
                                entity.getClass().getSimpleName() +
                                ", timestamp: " + refreshEntity(entity).getCreated().getMillis() + ") with an older version (timestamp: " +
                                entity.getCreated().getMillis() + ")"
                        );
                    skipSaving = true;
                }

                if (!skipSaving) {
                    // When an image record is replaced by a newer one, the cached entries under
                    // both its cropped and source keys are removed, so the old pictures are not
                    // served.
                    if (entity instanceof EntityImage) {
                        if (refreshEntity(entity) != null && refreshEntity(entity).getOriginal().getCreated().getMillis() < entity.getCreated().getMillis()) {
                            ImageManager.removeAllCached(new ResourceFromEntityImage((EntityImage) entity, EntityImage.ServerImageType.CROPPED).getCacheKey());
                            ImageManager.removeAllCached(new ResourceFromEntityImage((EntityImage) entity, EntityImage.ServerImageType.SOURCE).getCacheKey());
                        }
                    }

                    Class clazz = entity.getClass();
                    // An id of 0 inserts and a positive id updates. A negative id throws here; the
                    // catch below absorbs it, so nothing is written and 0 is returned.
                    if (entity.getId() == 0) {
                        dbHelper.getCachedDao(clazz).create(entity);
                    } else if (entity.getId() > 0) {
                        dbHelper.getCachedDao(clazz).update(entity);
                    } else {
                        throw new SQLException("An Id can not be negative value.");
                    }
                    // Read after the DAO call, so it reflects the id the entity holds once the
                    // insert or update has run.
                    savedId = entity.getId();

                    if (entity != null && entity.getId() > 0) {
                        try {
                            // Reloads the row into the same object. A failure here is only logged,
                            // so the save still counts.
                            dbHelper.getCachedDao(clazz).refresh(entity);
                        } catch (SQLException e) {
                            Logger.logError(DatabaseHelper.logTag, e);
                        }
                    }

                    //Put the edited entity back to the cache
                    EntityCache.getInstance().putEntity(entity);

                    // True while signed in and the user, current menu or current business has
                    // never completed a sync (its last-sync timestamp is 0). Listener calls are
                    // suppressed during that initial sync.
                    boolean isDataSynchronizing = SignInManager.isActive() && (
                            AppSession.getInstance().getDevice().userLastSyncTs == 0
                                    || (MenuManager.getCurrentMenu() != null &&
                                    AppSession.getInstance().getDevice().menuLastSyncTs == 0)
                                    || (BusinessManager.getCurrentBusiness() != null &&
                                    AppSession.getInstance().getDevice().businessLastSyncTs == 0));
                    if (!isDataSynchronizing &&
                            getInstance().listener != null
                            ) {
                        // Only entities that arrived with id 0 and a guid reach here marked
                        // created or updated. Saves by id, or with a freshly generated guid,
                        // notify nobody. Each callback runs on its own new thread while holding
                        // SyncManager's state lock, so callbacks are serialized with other holders
                        // of that lock and do not block the saving thread.
                        if (created) {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    synchronized (SyncManager.getStateLock()) {
                                        getInstance().listener.onCreated(entity);
                                    }
                                }
                            }).start();
                        } else if (updated) {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    synchronized (SyncManager.getStateLock()) {
                                        getInstance().listener.onUpdated(entity);
                                    }
                                }
                            }).start();
                        }
                    }
                }

            }
        } catch (Exception e) {
            Logger.logError(TAG, e);
            AppInitializer.reportSilentException(e);
        }
        return savedId;
    }

    /**
     * Timestamps are set here, so the save passes updateTimestamps false to avoid stamping them
     * twice.
     */
    public static void touchAndSave(EditableEntity e) {
        if (e != null) {
            e.setCreated(TrueTimeHelper.now());
            e.setModified(TrueTimeHelper.now());
            persistEntity(e, false, false);
        }
    }

    public static boolean validateEntity(BaseEntity baseEntity) {
        EntityWrapper w = new EntityWrapper(baseEntity);
        return w.isSaved();
    }

    /**
     * Null is ignored. With markDeletedOnly the row is kept, flagged deleted and re-stamped with
     * the current time; otherwise the row is removed.
     */
    public static <T extends EditableEntity> void deleteEntity(T entity, boolean markDeletedOnly) {
        if (entity != null) {
            removeEntity(entity.getClass(), entity.getId(), markDeletedOnly, true);
        }
    }

    /**
     * Soft delete that keeps the entity's existing created and modified values.
     */
    public static <T extends EditableEntity> void markDeleted(T entity) {
        if (entity != null) {
            removeEntity(entity.getClass(), entity.getId(), true, false);
        }
    }

    /**
     * Ids of 0 or less are ignored. The entity is loaded first because its fields are needed for
     * the image cache keys and for the soft-delete save. It is evicted from the cache before
     * deletion; on the soft path persistEntity updates the row and puts the entity back in the
     * cache. The hard path deletes the single id through the DAO.
     */
    private static <T extends EditableEntity> void removeEntity(Class<T> clazz, int id, boolean markDeletedOnly, boolean updateTimeStamps) {
        if (id > 0) {
            EditableEntity entity = loadById(clazz, id);
            EntityCache cache = EntityCache.getInstance();
            if (id > 0) {
                cache.getEntityCache(clazz).remove(id);
            }
            if (entity instanceof EntityImage) {
                ImageManager.removeAllCached(new ResourceFromEntityImage((EntityImage) entity, EntityImage.ServerImageType.CROPPED).getCacheKey());
                ImageManager.removeAllCached(new ResourceFromEntityImage((EntityImage) entity, EntityImage.ServerImageType.SOURCE).getCacheKey());
            }
            try {
                DatabaseHelper dbHelper = DatabaseHelper.getInstance();
                if (markDeletedOnly) {
                    ((BaseEntity) entity).isDeleted = true;
                    persistEntity(entity, updateTimeStamps, false);
                } else {
                    Collection<Integer> list = new ArrayList<>();
                    list.add(id);
                    dbHelper.getCachedDao(clazz).deleteIds(list);
                }
            } catch (Exception ex) {
                Logger.logError(TAG, ex);
                AppInitializer.reportSilentException(ex);
            }
        }
    }

    /**
     * Hard-deletes each entity in turn, with one DAO call per entity.
     */
    public static <T extends EditableEntity> void deleteAll(Collection<T> entityList) {
        for (T entity : entityList) {
            deleteEntity(entity, false);
        }
    }

    /**
     * Selects only the id column for every row whose id is not 0, then resolves each id through
     * the cache. An SQLException yields an empty list.
     */
    private static <T extends EditableEntity> List<T> loadAll(Class<T> clazz) {

        DatabaseHelper dbHelper = DatabaseHelper.getInstance();
        List<T> list = null;
        try {
            Dao<T, Integer> dao = dbHelper.getCachedDao(clazz);
            QueryBuilder<T, Integer> queryBuilder = dao.queryBuilder();
            queryBuilder.selectColumns("id");
            queryBuilder.where().not().eq("id",0);
            PreparedQuery<T> preparedQuery = queryBuilder.prepare();
            list = dao.query(preparedQuery);

        } catch (SQLException e) {
            Logger.logError(TAG, e);
            AppInitializer.reportSilentException(e);
            list = new ArrayList<>();
        }

        return refreshEntities(clazz, list);
    }

    public static <T extends EditableEntity> List<T> getAll(Class<T> clazz) {
        return loadAll(clazz);
    }

    private static <T extends EditableEntity> List<T> queryByFilters(Class<T> clazz, List<QueryParam> queryFilterList) {

        // A null or empty filter list means no restriction and returns every row.
        if (queryFilterList == null || queryFilterList.size() == 0) {
            return loadAll(clazz);
        }

        DatabaseHelper dbHelper = DatabaseHelper.getInstance();
        List<T> list = null;

        try {
            boolean first = true;

            Dao<T, Integer> dao = dbHelper.getCachedDao(clazz);
            QueryBuilder<T, Integer> qb = dao.queryBuilder();
            qb.selectColumns("id");
            Where<T, Integer> where = qb.where();

            for (QueryParam queryParam : queryFilterList) {


                // Do not allow EQUAL, LIKE, GREATER_EQUAL, GREATER, LESS_EQUAL, LESS and NOT_EQUAL operators to take a null value.
                // These operators naturally do not support checking against a null value in sql statements.
                switch (queryParam.operator) {
                    case EQUAL:
                    case LIKE:
                    case GREATER_EQUAL:
                    case GREATER:
                    case LESS_EQUAL:
                    case LESS:
                    case NOT_EQUAL:
                        if (queryParam.value == null) {
                            return new ArrayList<>();
                        }
                }


                // Calling and() between consecutive clauses joins all filters with AND, in list
                // order; the first clause needs no joiner.
                if (!first) {
                    where.and();
                } else {
                    first = false;
                }

                switch (queryParam.operator) {
                    case EQUAL: {
                        where.eq(queryParam.columnName, queryParam.value);
                        break;
                    }
                    case LIKE: {
                        where.like(queryParam.columnName, queryParam.value);
                        break;
                    }
                    case GREATER_EQUAL: {
                        where.ge(queryParam.columnName, queryParam.value);
                        break;
                    }
                    case GREATER: {
                        where.gt(queryParam.columnName, queryParam.value);
                        break;
                    }
                    case LESS_EQUAL: {
                        where.le(queryParam.columnName, queryParam.value);
                        break;
                    }
                    case LESS: {
                        where.lt(queryParam.columnName, queryParam.value);
                        break;
                    }
                    case NOT_EQUAL: {
                        where.ne(queryParam.columnName, queryParam.value);
                        break;
                    }
                    case IS_NULL: {
                        where.isNull(queryParam.columnName);
                        break;
                    }
                    case IS_NOT_NULL: {
                        where.isNotNull(queryParam.columnName);
                        break;
                    }
                }
            }


            // In debug builds the generated SQL is logged before it runs.
            if (AppInitializer.getAppConfig().isDebugEnabled()) {
                Logger.logVerbose(TAG, "List<T> queryByFilter(Class<T> clazz, List<QueryFilter> queryFilterList, boolean refresh) -> generated query:");
                Logger.logVerbose(TAG, qb.prepareStatementString());
            }

            // The rows returned hold only ids; refreshEntities below replaces them with full
            // cached entities.
            list = dao.query(qb.prepare());
        } catch (SQLException e) {
            Logger.logError(TAG, e);
            AppInitializer.reportSilentException(e);
            list = new ArrayList<>();
        }

        return refreshEntities(clazz, list);
    }

    public static <T extends EditableEntity> List<T> query(Class<T> clazz, List<QueryParam> queryFilterList) {
        return queryByFilters(clazz, queryFilterList);
    }

    public static <T extends EditableEntity> List<T> queryByFilter(Class<T> clazz, QueryParam queryFilter) {
        List<QueryParam> filters = new ArrayList<>();
        filters.add(queryFilter);
        return queryByFilters(clazz, filters);
    }

    /**
     * A null filter is allowed and yields all non-deleted rows.
     */
    public static <T extends EditableEntity> List<T> queryActiveByFilter(Class<T> clazz, QueryParam queryFilter) {
        List<QueryParam> filters = new ArrayList<>();
        if (queryFilter != null) {
            filters.add(queryFilter);
        }
        return queryActive(clazz, filters);
    }

    /**
     * Prepends the isDeleted = false filter. queryFilters must not be null, since its size is
     * read.
     */
    public static <T extends EditableEntity> List<T> queryActive(Class<T> clazz, List<QueryParam> queryFilters) {
        List<QueryParam> filters = new ArrayList<>();
        filters.add(EntityRepository.notDeletedFilter());
        if (queryFilters.size() != 0) {
            filters.addAll(queryFilters);
        }

        return queryByFilters(clazz, filters);
    }


    public static QueryParam notDeletedFilter() {
        return new QueryParam("isDeleted", false, QueryParam.Operator.EQUAL);
    }

    public static QueryParam deletedFilter() {
        return new QueryParam("isDeleted", true, QueryParam.Operator.EQUAL);
    }

    /**
     * Matches rows whose synchronizable column IS NULL.
     */
    public static QueryParam synchronizableFilter() {
        return new QueryParam("synchronizable", QueryParam.Operator.IS_NULL);
    }

    /**
     * Looks for active rows whose name matches via LIKE, limited to the same userGuid for
     * user-scoped types. In SQLite, LIKE compares ASCII letters case-insensitively, and any % or _
     * in the name acts as a wildcard. For an unsaved entity, any match counts. For a saved entity,
     * the name counts as taken unless there are no matches or the only match is the entity itself.
     * Example: id 5 with matches [5] gives false, while [5, 9] or [9] gives true. A null name or
     * userGuid produces no matches, so the result is false.
     */
    public static <T extends
            EditableEntity & IEntityWithName> boolean nameExists(T entity) {

        List<QueryParam> filters = new ArrayList<>();
        filters.add(new QueryParam("name", entity.getName(), QueryParam.Operator.LIKE));
        if (IEntityWithUserGuid.class.isInstance(entity))
            filters.add(new QueryParam("userGuid", ((IEntityWithUserGuid) entity).getUserGuid()));

        List<T> existingNames = queryActive((Class<T>) entity.getClass(), filters);

        if (entity.getId() == 0) {
            return existingNames.size() > 0;
        }

        if (entity.getId() != 0 && (existingNames.size() == 0 || (existingNames.size() == 1 && existingNames.get(0).getId() == entity.getId()))) {
            return false;
        }

        return true;
    }

    /**
     * A null list is ignored; otherwise every item gets the same selected state.
     */
    public static void setSelected(List<? extends ISelectable> isSelectableList, boolean selected) {
        if (isSelectableList != null) {
            for (ISelectable s : isSelectableList) {
                s.setSelected(selected);
            }
        }
    }

    /**
     * Flips each item independently, so mixed selections stay mixed but inverted.
     */
    public static void toggleSelected(List<? extends ISelectable> isSelectableList) {
        if (isSelectableList != null) {
            for (ISelectable s : isSelectableList) {
                s.setSelected(!s.isSelected());
            }
        }
    }

    /**
     * Builds a one-column cursor named _id, the column Android cursor adapters require, with one
     * row per entity id in list order.
     */
    public static <T extends EditableEntity> MatrixCursor toCursor(List<T> entities) {
        MatrixCursor c = new MatrixCursor(new String[]{BaseColumns._ID});
        for (T entity : entities) {
            c.addRow(new Object[]{entity.getId()});
        }
        return c;
    }

    /**
     * An entity counts as synced when it is non-null, flagged synchronized, and modified at or
     * before the last sync timestamp recorded for its class.
     */
    public static <T extends ISynchronizable & IEntityWithTimeStamp> boolean isSynced(T entity) {
        boolean synced = entity != null &&
                entity.isSynchronized() && entity.getModified().getMillis() <= EntitySync.getLastSyncTimestampOf(entity.getClass());

        // An order only counts as synced if all its items are past the last sync too
        if (synced && entity instanceof Order) {
            // Items are checked against the Order class's timestamp. Example: with last sync at
            // 1000 and the order modified at 900, one item modified at 1200 makes the result
            // false.
            for (OrderItem oi : OrderWrapperFactory.create((Order) entity).getAllItems()) {
                if (oi.getModified().getMillis() <= EntitySync.getLastSyncTimestampOf(entity.getClass())) {
                } else {
                    return false;
                }
            }
        }
        return synced;
    }

    /**
     * Receives notifications from persistEntity, each on a background thread holding SyncManager's
     * state lock.
     */
    public interface EntityListener {
        void onUpdated(EditableEntity entity);

        void onCreated(EditableEntity type);
    }

    /**
     * Read through getInstance() by persistEntity; while it is null, no notifications are sent.
     */
    public EntityListener listener;

}
