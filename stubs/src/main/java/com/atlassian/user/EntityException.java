// Stand-in for Confluence's EntityException: only the members the plugins call.
package com.atlassian.user;

/** A failure of the user and group store. */
public class EntityException extends Exception {
    public EntityException(String message) {
        super(message);
    }
}
