// Stand-in for Confluence's SpaceToolsAction: only the members the plugins call.
package com.atlassian.confluence.pages.actions;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;

import org.apache.struts2.interceptor.parameter.StrutsParameter;

/**
 * Base of the space tools pages: the request parameter "key" and its space (null when no space
 * has that key).
 */
public class SpaceToolsAction extends ConfluenceActionSupport {

    protected String key;
    protected Space space;
    private SpaceManager spaceManager;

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

    public Space getSpace() {
        return space;
    }
}
