// Stand-in for Confluence's CacheSettings: only the members the plugins call (built by
// CacheSettingsBuilder; the host reads the expiry and the size limit).
package com.atlassian.cache;

public final class CacheSettings {

    private final Long expireAfterAccessMillis;
    private final Integer maxEntries;

    CacheSettings(Long expireAfterAccessMillis, Integer maxEntries) {
        this.expireAfterAccessMillis = expireAfterAccessMillis;
        this.maxEntries = maxEntries;
    }

    /** Null when entries never expire. */
    public Long getExpireAfterAccessMillis() {
        return expireAfterAccessMillis;
    }

    /** Null when the size is not limited. */
    public Integer getMaxEntries() {
        return maxEntries;
    }
}
