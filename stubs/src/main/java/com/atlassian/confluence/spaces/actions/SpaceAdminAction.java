// Stand-in for Confluence's SpaceAdminAction: only the members the plugins call.
package com.atlassian.confluence.spaces.actions;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;

import org.apache.struts2.interceptor.parameter.StrutsParameter;

/**
 * Base of the space administration pages: the space named by the request parameter "key".
 */
public class SpaceAdminAction extends ConfluenceActionSupport {

    private SpaceManager spaceManager;
    private String key;
    private Space space;

    public void setSpaceManager(SpaceManager spaceManager) {
        this.spaceManager = spaceManager;
    }

    @StrutsParameter
    public void setKey(String key) {
        this.key = key;
        this.space = spaceManager == null || key == null ? null : spaceManager.getSpace(key);
    }

    public String getKey() {
        return key;
    }

    public String getSpaceKey() {
        return key;
    }

    /** The space of the key, or null when there is none. */
    public Space getSpace() {
        return space;
    }
}
