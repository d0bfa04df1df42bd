// Stand-in for Confluence's CacheLoader: only the members the plugins call.
package com.atlassian.cache;

public interface CacheLoader<K, V> {

    V load(K key);
}
