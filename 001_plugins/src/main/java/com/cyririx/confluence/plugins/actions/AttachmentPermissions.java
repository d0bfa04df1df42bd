/*
 * Loads the data for a read-only page showing a space's attachment permissions. execute reads the
 * stored filter mode record and copies its mode and error message into fields. When the space has
 * no record, it falls back to "denylist" and an empty message, then returns the "input" result.
 * The user and group getters query SpacePermissionService for the current space with the entity
 * type "user" or "group", and getAttachmentLogMode reads the space's log mode, on every call.
 */
package com.cyririx.confluence.plugins.actions;

import com.cyririx.confluence.plugins.ao.entity.SpaceFilterMode;
import com.cyririx.confluence.plugins.ao.service.SpaceFilterModeService;
import com.cyririx.confluence.plugins.ao.service.SpacePermissionService;
import com.atlassian.confluence.spaces.actions.SpaceAdminAction;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AttachmentPermissions extends SpaceAdminAction {

    private static final Logger logger = LoggerFactory
            .getLogger("com.akeles.plugins.acc.actions.AttachmentPermissions");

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
        logger.debug("getUserList: " + spacePermissionService.getPermissionEntities(spaceKey, "user"));
        return spacePermissionService.getPermissionEntities(spaceKey, "user");
    }

    /**
     * Each entry is logged at debug level as a key and display value, and then the map is returned
     * as the service gave it.
     */
    public Map<String, String> getGroupList() {
        spaceKey = getSpaceKey();
        Map<String, String> groupList =  spacePermissionService.getPermissionEntities(spaceKey, "group");
        groupList.forEach((key, displayValue) -> logger.debug("Key [" + key + "] Display value [" + displayValue + "]"));
        return groupList;
    }

    /**
     * filterMode and errorMessage stay null until execute runs, so these getters return null if
     * the view reads them before that.
     */
    public String getFilterMode() {
        return filterMode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getAttachmentLogMode() {
        spaceKey = getSpaceKey();
        return spaceFilterModeService.getAttachmentLogMode(spaceKey);

    }

    @Override
    public String execute() {
        spaceKey = getSpaceKey();
        SpaceFilterMode spaceFilterMode = spaceFilterModeService.getSpaceFilterMode(spaceKey);
        if (spaceFilterMode == null) {
            this.filterMode = "denylist";
            this.errorMessage = "";
        } else {
            this.filterMode = spaceFilterMode.getFilterMode();
            this.errorMessage = spaceFilterMode.getErrorMessage();
        }
        return "input";

    }
}
