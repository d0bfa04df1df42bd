// Stand-in for Confluence's CacheSettingsBuilder: only the members the plugins call. The stand-in
// runs one node, so the replication settings have nothing to act on and are accepted as given.
package com.atlassian.cache;

import java.util.concurrent.TimeUnit;

public class CacheSettingsBuilder {

    private Long expireAfterAccessMillis;
    private Integer maxEntries;

    public CacheSettingsBuilder remote() {
        return this;
    }

    public CacheSettingsBuilder replicateAsynchronously() {
        return this;
    }

    public CacheSettingsBuilder replicateViaInvalidation() {
        return this;
    }

    public CacheSettingsBuilder expireAfterAccess(long expireAfter, TimeUnit timeUnit) {
        this.expireAfterAccessMillis = timeUnit.toMillis(expireAfter);
        return this;
    }

    public CacheSettingsBuilder maxEntries(int maxEntries) {
        this.maxEntries = maxEntries;
        return this;
    }

    public CacheSettingsBuilder flushable() {
        return this;
    }

    public CacheSettings build() {
        return new CacheSettings(expireAfterAccessMillis, maxEntries);
    }
}
