/*
 * Shows and saves a space's attachment permission settings. execute fills filterMode and
 * errorMessage for the form from the stored SpaceFilterMode record, using "denylist" and an empty
 * message as defaults. The user and group getters return the space's current permission entries as
 * JSON objects. doUpdate takes the posted form fields, which arrive through the @StrutsParameter
 * setters, and replaces the space's settings. It clears all stored permissions, saves the log
 * mode, filter mode and message, then adds back each listed group and user.
 */
package com.cyririx.confluence.plugins.actions;

import com.cyririx.confluence.plugins.ao.entity.SpaceFilterMode;
import com.cyririx.confluence.plugins.ao.service.SpaceFilterModeService;
import com.cyririx.confluence.plugins.ao.service.SpacePermissionService;
import com.atlassian.confluence.spaces.actions.SpaceAdminAction;
import com.atlassian.confluence.user.ConfluenceUser;

import java.util.Map;

import org.apache.struts2.interceptor.parameter.StrutsParameter;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EditAttachmentPermissions extends SpaceAdminAction {

    private final transient Logger logger = LoggerFactory.getLogger("com.akeles.plugins.acc.actions.EditAttachmentPermissions");

    private transient SpacePermissionService spacePermissionService;
    private transient SpaceFilterModeService spaceFilterModeService;
    private String spaceKey;
    /**
     * This is the posted filter mode that doUpdate saves. filterMode is the one execute loads for
     * display, and neither is ever copied into the other.
     */
    private String permissionFilterMode;

    private String errorMessage;

    private String filterMode;

    /**
     * Holds the comma-separated names posted by the form. doUpdate calls isEmpty on this and on
     * userPermissions, so the form must send both.
     */
    private String groupPermissions;

    private String userPermissions;

    private String attachmentLogMode;

    public void setAttachmentCheckerSpacePermissionService(SpacePermissionService spacePermissionService) {
        this.spacePermissionService = spacePermissionService;
    }

    public void setSpaceFilterModeService(SpaceFilterModeService spaceFilterModeService) {
        this.spaceFilterModeService = spaceFilterModeService;
    }

    public String getPermissionFilterMode() {
        return permissionFilterMode;
    }

    @StrutsParameter
    public void setPermissionFilterMode(String permissionFilterMode) {
        this.permissionFilterMode = permissionFilterMode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    @StrutsParameter
    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    @StrutsParameter
    public void setGroupPermissions(String groupPermissions) {
        this.groupPermissions = groupPermissions;
    }

    public String getGroupPermissions() {
        return groupPermissions;
    }

    @StrutsParameter
    public void setUserPermissions(String userPermissions) {
        this.userPermissions = userPermissions;
    }

    public String getUserPermissions() {
        return userPermissions;
    }

    /**
     * When the space has no user entries, this returns an empty JSON object rather than null.
     */
    public JSONObject getUserList() {
        spaceKey = getSpaceKey();
        JSONObject userListJsonObject = new JSONObject();
        Map<String, String> userList = spacePermissionService.getPermissionEntities(spaceKey, "user");
        if (!userList.isEmpty()) {
            userListJsonObject = new JSONObject(userList);
        }
        return userListJsonObject;
    }

    public JSONObject getGroupList() {
        spaceKey = getSpaceKey();
        JSONObject groupListJsonObject = new JSONObject();
        Map<String, String> groupList = spacePermissionService.getPermissionEntities(spaceKey, "group");
        if (!groupList.isEmpty()) {
            groupListJsonObject = new JSONObject(groupList);
        }
        return groupListJsonObject;

    }

    public String getFilterMode() {
        return filterMode;
    }

    @StrutsParameter
    public void setFilterMode(String filterMode) {
        this.filterMode = filterMode;
    }

    @StrutsParameter
    public void setAttachmentLogMode(String attachmentLogMode) {
        this.attachmentLogMode = attachmentLogMode;
    }


    /**
     * Reloads the stored mode and overwrites the field. Once this getter runs, it replaces any
     * value posted through setAttachmentLogMode; doUpdate reads the field directly.
     */
    public String getAttachmentLogMode() {
        spaceKey = getSpaceKey();
        this.attachmentLogMode = spaceFilterModeService.getAttachmentLogMode(spaceKey);
        return attachmentLogMode;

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

    public String doUpdate() {

        spaceKey = getSpaceKey();
        // Removing the old entries first makes the posted lists a full replacement. Any user or
        // group left off the form loses its stored entry for this space.
        spacePermissionService.removePermissions(spaceKey);
        logger.debug("Updating Attachment Space Permissions... ");
        spaceFilterModeService.updateAttachmentLogMode(spaceKey, attachmentLogMode);
        logger.debug("Setting Attachment Log: " + attachmentLogMode);
        logger.debug("Filter mode [" + permissionFilterMode + "]");
        logger.debug("Error message [" + errorMessage + "]");
        spaceFilterModeService.saveFilterMode(spaceKey, permissionFilterMode, errorMessage);

        // Group names are stored exactly as posted, with no lookup. An empty post adds no groups.
        if (!groupPermissions.isEmpty()) {
            for (String groupName : groupPermissions.split(",")) {
                spacePermissionService.addPermission(spaceKey, groupName, "group");
                logger.debug("Setting Group: " + groupName);
            }
        }

        if (!userPermissions.isEmpty()) {
            // Usernames are converted to user keys before they are stored, so the stored user
            // entries hold keys. Empty pieces, such as the middle of "u1,,u2", are skipped. Names
            // with no matching user are dropped without any error.
            for (String userName : userPermissions.split(",")) {
                if (!userName.isEmpty()) {
                    ConfluenceUser user = userAccessor.getUserByName(userName);
                    if (user != null) {
                        String uniqueId = user.getKey().getStringValue();
                        spacePermissionService.addPermission(spaceKey, uniqueId, "user");
                        logger.debug("Setting User: " + user);
                    }

                }

            }
        }
        return SUCCESS;
    }
}
