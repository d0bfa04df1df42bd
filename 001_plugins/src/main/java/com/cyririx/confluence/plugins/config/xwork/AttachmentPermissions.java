/*
 * Loads a space's attachment-permission settings for display on a space-admin page. execute reads
 * the stored filter mode and error message for the current space. When nothing has been saved, it
 * falls back to deny-list mode with an empty message, and it always returns the input result. The
 * view then pulls the permitted users and groups and the log mode through getters, each of which
 * re-reads the space key and queries its service.
 */
package com.cyririx.confluence.plugins.config.xwork;

import com.cyririx.confluence.plugins.ao.entity.SpaceFilterMode;
import com.cyririx.confluence.plugins.ao.service.SpaceFilterModeService;
import com.cyririx.confluence.plugins.ao.service.SpacePermissionService;
import com.atlassian.confluence.spaces.actions.SpaceAdminAction;

import java.util.Map;

import org.apache.log4j.Logger;

public class AttachmentPermissions extends SpaceAdminAction {
    private final transient Logger logger = Logger.getLogger("com.akeles.plugins.acc.config.AttachmentPermissions");

    private transient SpacePermissionService spacePermissionService;
    private transient SpaceFilterModeService spaceFilterModeService;

    private String spaceKey;

    private String filterMode;
    private String errorMessage;


    public void setAttachmentCheckerSpacePermissionService(SpacePermissionService spacePermissionService) {
        this.spacePermissionService = spacePermissionService;
    }

    public void setSpaceFilterModeService(SpaceFilterModeService spaceFilterModeService) {
        this.spaceFilterModeService = spaceFilterModeService;
    }

    public Map<String, String> getUserList() {
        spaceKey = getSpaceKey();
        // The debug message makes its own service call, so each getUserList queries the permission
        // entities twice; getGroupList does the same.
        logger.debug("getUserList: " + spacePermissionService.getPermissionEntities(spaceKey, "user"));
        return spacePermissionService.getPermissionEntities(spaceKey, "user");
    }

    public Map<String, String> getGroupList() {
        spaceKey = getSpaceKey();
        logger.debug(spacePermissionService.getPermissionEntities(spaceKey, "group"));
        return spacePermissionService.getPermissionEntities(spaceKey, "group");
    }

    public String getFilterMode() {
        return filterMode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getAttachmentLogMode() {
        spaceKey = getSpaceKey();
        return this.spaceFilterModeService.getAttachmentLogMode(spaceKey);
    }

    public String execute() {
        spaceKey = getSpaceKey();

        final SpaceFilterMode spaceFilterMode = spaceFilterModeService.getSpaceFilterMode(spaceKey);

        // No stored record yields the defaults below, so the view gets a filter mode and a
        // non-null message either way.
        if(spaceFilterMode == null) {
            // Default the filter mode to deny list
            filterMode = "denylist";
            errorMessage = "";
        } else {
            filterMode = spaceFilterMode.getFilterMode();
            errorMessage = spaceFilterMode.getErrorMessage();
        }

        return "input";
    }
}
