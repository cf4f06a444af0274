package unnamed;

import com.ixlara.ecat.core.data.domainentities.interfaces.IEntityWithKey;
import com.ixlara.md.core.MDApplication;

import java.util.HashMap;
import java.util.Map;

/**
 * Cache that stores an entity based on type->key:value pairs.
 * Registered as a low-memory listener in order to be "self-cleaning" when observed crucial.
 */
public final class EntityCache implements MDApplication.LowMemoryListener {

    /**
     * Singleton class instance
     */
    private static EntityCache instance = null;

    /**
     * Cached entity caches map, stored as type name/cache pair (which is its own map that use key/value pairs to store the entities)
     */
    private final Map<String, BoundedCache<Integer, ?>> entityCaches;

    /**
     * Registers itself as a low-memory listener on construction, so the singleton is cleared
     * whenever memory runs low.
     */
    private EntityCache() {
        super();
        /* instantiate cache set */
        entityCaches = new HashMap<String, BoundedCache<Integer, ?>>();
        /* register to get low memory call self-clean */
        AppInitializer.getApplication().addLowMemoryListener(this);
    }

    public static synchronized EntityCache getInstance() {
        if (instance == null) {
            instance = new EntityCache();
        }
        return instance;
    }

    /**
     * Get the specific entity cache based on designated entity type or register new cache
     *
     * @param clazz Type we are looking entity cache for
     * @param <T>   Entity type
     * @return Requested cache or newly created one
     */
    public final synchronized <T extends IEntityWithKey> BoundedCache<Integer, T> getEntityCache(Class<T> clazz) {
        // Caches are keyed by class name, each created with a bound of 5000.
        String identifier = clazz.getName();
        if (!entityCaches.containsKey(identifier)) {
            entityCaches.put(identifier, new BoundedCache<Integer, T>(5000));
        }
        return (BoundedCache<Integer, T>) entityCaches.get(identifier);
    }

    /**
     * Puts entity in cache based on its class type and unique identifier
     *
     * @param entity Entity which to cache - ignored if null
     */
    public final <T extends IEntityWithKey> void putEntity(T entity) {
        // Entities with id 0 or less are never cached.
        if (entity != null && entity.getId() > 0) {
            // Stored under the runtime class, so a subclass instance is found only by asking with
            // that subclass.
            this.getEntityCache((Class<T>) entity.getClass()).put(entity.getId(), entity);
        }
    }

    /**
     * Get the entity from cache based on its type and key (to be provided)
     *
     * @param clazz    Type of requested entity
     * @param entityId Unique key that identify entity within requested type
     * @param <T>      Entity type
     * @return Returns the requested entity if present in cache, null if not
     */
    @SuppressWarnings("unused")
    public final <T extends IEntityWithKey> T getEntity(Class<T> clazz, int entityId) {
        // An id of 0 or less returns null without creating a cache for the type.
        return (entityId <= 0) ? null : this.getEntityCache(clazz).get(entityId);
    }

    /**
     * Clear all entity maps and the caches
     */
    public final synchronized void clearCaches() {
        // Entries are evicted before the map is dropped, and the next lookup creates a fresh
        // cache.
        for (BoundedCache<Integer, ?> c : entityCaches.values()) {
            c.evictAll();
        }
        entityCaches.clear();
    }

    /////////////////////////////////////////////////////////////////////////////////
    // LowMemoryListener implementation

    @Override
    public final void releaseMemory() {
        this.clearCaches();
    }

}
