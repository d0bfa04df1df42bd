// Stand-in for Confluence's Cache: only the members the plugins call.
package com.atlassian.cache;

public interface Cache<K, V> {

    /** The cached value, loaded through the cache's loader when absent. */
    V get(K key);

    void remove(K key);
}
