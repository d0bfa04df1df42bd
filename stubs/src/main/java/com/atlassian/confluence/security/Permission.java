// Stand-in for Confluence's Permission: only the members the plugins call.
package com.atlassian.confluence.security;

/** A permission on a space. */
public enum Permission {
    VIEW,
    ADMINISTER
}
