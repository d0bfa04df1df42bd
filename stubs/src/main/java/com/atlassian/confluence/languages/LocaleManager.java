// Stand-in for Confluence's LocaleManager: only the members the plugins call.
package com.atlassian.confluence.languages;

import com.atlassian.confluence.user.ConfluenceUser;

public interface LocaleManager {
    /** The locale the user (null for anonymous) sees the site in. */
    LocaleInfo getLocaleInfo(ConfluenceUser user);
}
