// Stand-in for Confluence's CacheManager: only the members the plugins call.
package com.atlassian.cache;

public interface CacheManager {

    /** The cache of that name, created on first use; a get of an absent key asks the loader. */
    <K, V> Cache<K, V> getCache(String name, CacheLoader<K, V> loader, CacheSettings settings);
}
