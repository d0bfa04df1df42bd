// Stand-in for Confluence's Group: only the members the plugins call.
package com.atlassian.user;

public interface Group {
    String getName();
}
