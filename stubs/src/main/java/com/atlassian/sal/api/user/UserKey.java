// Stand-in for Confluence's UserKey: only the members the plugins call.
package com.atlassian.sal.api.user;

import java.util.Objects;

/** The stable key of a user. */
public final class UserKey {
    private final String userKey;

    public UserKey(String userKey) {
        this.userKey = Objects.requireNonNull(userKey);
    }

    public String getStringValue() {
        return userKey;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof UserKey other && other.userKey.equals(userKey);
    }

    @Override
    public int hashCode() {
        return userKey.hashCode();
    }

    @Override
    public String toString() {
        return userKey;
    }
}
