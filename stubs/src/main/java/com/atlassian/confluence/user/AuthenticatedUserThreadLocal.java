// Stand-in for Confluence's AuthenticatedUserThreadLocal: only the members the plugins call.
package com.atlassian.confluence.user;

/** The user the current thread acts for; null means anonymous. */
public final class AuthenticatedUserThreadLocal {
    private static final ThreadLocal<ConfluenceUser> USER = new ThreadLocal<>();

    private AuthenticatedUserThreadLocal() {
    }

    public static ConfluenceUser get() {
        return USER.get();
    }

    public static void set(ConfluenceUser user) {
        if (user == null) {
            USER.remove();
        } else {
            USER.set(user);
        }
    }
}
