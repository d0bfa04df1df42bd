// Stands in for Confluence's cache manager: each cache is a map in front of its loader.
package standin.host.services;

import com.atlassian.cache.Cache;
import com.atlassian.cache.CacheLoader;
import com.atlassian.cache.CacheManager;
import com.atlassian.cache.CacheSettings;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MapCacheManager implements CacheManager {

    private static final Logger log = LoggerFactory.getLogger(MapCacheManager.class);

    private final Map<String, MapCache<?, ?>> caches = new ConcurrentHashMap<>();

    /**
     * A cache asked for again by name is the one made the first time.
     */
    @Override
    @SuppressWarnings("unchecked")
    public <K, V> Cache<K, V> getCache(String name, CacheLoader<K, V> loader, CacheSettings settings) {
        return (Cache<K, V>) caches.computeIfAbsent(name, n -> {
            log.debug("Creating cache [" + n + "]");
            return new MapCache<>(loader, settings);
        });
    }

    /**
     * Entries are kept in access order: the least recently read one goes when the cache is full,
     * and an entry unread for longer than the expiry is loaded again.
     */
    static final class MapCache<K, V> implements Cache<K, V> {

        private final CacheLoader<K, V> loader;
        private final long expireAfterAccessMillis;
        private final Map<K, Cached<V>> entries;

        MapCache(CacheLoader<K, V> loader, CacheSettings settings) {
            this.loader = loader;
            Long expiry = settings == null ? null : settings.getExpireAfterAccessMillis();
            this.expireAfterAccessMillis = expiry == null ? Long.MAX_VALUE : expiry;
            Integer max = settings == null ? null : settings.getMaxEntries();
            final int maxEntries = max == null ? Integer.MAX_VALUE : max;
            this.entries = new LinkedHashMap<>(16, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<K, Cached<V>> eldest) {
                    return size() > maxEntries;
                }
            };
        }

        @Override
        public V get(K key) {
            long now = System.currentTimeMillis();
            synchronized (entries) {
                Cached<V> entry = entries.get(key);
                if (entry != null && now - entry.lastAccess <= expireAfterAccessMillis) {
                    entry.lastAccess = now;
                    return entry.value;
                }
            }
            // The loader runs outside the lock, so it may read other keys of this cache.
            V value = loader.load(key);
            if (value != null) {
                synchronized (entries) {
                    entries.put(key, new Cached<>(value, now));
                }
            }
            return value;
        }

        @Override
        public void remove(K key) {
            synchronized (entries) {
                entries.remove(key);
            }
        }
    }

    private static final class Cached<V> {
        final V value;
        long lastAccess;

        Cached(V value, long lastAccess) {
            this.value = value;
            this.lastAccess = lastAccess;
        }
    }
}
