package unnamed;

import android.util.LruCache;

/**
 * A cache that keeps at most a given number of entries, dropping the least recently used first.
 */
public class BoundedCache<K, V> extends LruCache<K, V> {

    public BoundedCache(int maxEntries) {
        super(maxEntries);
    }
}
