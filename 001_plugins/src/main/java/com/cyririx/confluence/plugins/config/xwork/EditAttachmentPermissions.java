/*
 * Shows and saves a space's attachment-permission settings. execute loads the stored filter mode
 * and error message for the form and picks the input result. Meanwhile, the list and log-mode
 * getters feed the current users, groups and log mode to the view as they are read. doUpdate takes
 * the posted values bound through the setters and replaces the space's stored settings. It clears
 * all permissions, saves the log mode, filter mode and message, then adds back each posted group
 * and user.
 */
package com.cyririx.confluence.plugins.config.xwork;

import com.cyririx.confluence.plugins.ao.entity.SpaceFilterMode;
import com.cyririx.confluence.plugins.ao.service.SpaceFilterModeService;
import com.cyririx.confluence.plugins.ao.service.SpacePermissionService;
import com.atlassian.confluence.spaces.actions.SpaceAdminAction;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.xwork.ParameterSafe;

import java.util.Map;

import org.apache.log4j.Logger;
import org.json.JSONObject;

public class EditAttachmentPermissions extends SpaceAdminAction {
    private final transient Logger logger = Logger.getLogger(
            "com.akeles.plugins.acc.config.EditAttachmentPermissions");

    private transient SpacePermissionService spacePermissionService;
    private transient SpaceFilterModeService spaceFilterModeService;

    private String spaceKey;
    /**
     * Bound from the posted form and saved by doUpdate; filterMode, by contrast, is what execute
     * loads for display.
     */
    private String permissionFilterMode;
    private String errorMessage;

    /**
     * Filled by execute from the stored record; doUpdate never reads it.
     */
    private String filterMode;
    /**
     * Comma-separated group names posted by the form, such as devs,qa.
     */
    private String groupPermissions;
    /**
     * Comma-separated login names; doUpdate converts each one to a user key before saving.
     */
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

    @ParameterSafe
    public void setPermissionFilterMode(final String permissionFilterMode) {
        this.permissionFilterMode = permissionFilterMode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    @ParameterSafe
    public void setErrorMessage(final String errorMessage) {
        this.errorMessage = errorMessage;
    }

    @ParameterSafe
    public void setGroupPermissions(String groupPermissions) {
        this.groupPermissions = groupPermissions;
    }

    public String getGroupPermissions() {
        return groupPermissions;
    }

    @ParameterSafe
    public void setUserPermissions(String userPermissions) {
        this.userPermissions = userPermissions;
    }

    public String getUserPermissions() {
        return userPermissions;
    }

    public JSONObject getUserList() {
        spaceKey = getSpaceKey();

        JSONObject userListJsonObject = new JSONObject();
        final Map<String, String> userList = spacePermissionService.getPermissionEntities(spaceKey, "user");
        // An empty map yields an empty JSON object; otherwise each map key becomes a field of the
        // object with its value.
        if (!userList.isEmpty()) {
            userListJsonObject = new JSONObject(userList);
        }
        return userListJsonObject;
    }

    public JSONObject getGroupList() {
        spaceKey = getSpaceKey();

        JSONObject groupListJsonObject = new JSONObject();
        final Map<String, String> groupList = spacePermissionService.getPermissionEntities(spaceKey, "group");
        if (!groupList.isEmpty()) {
            groupListJsonObject = new JSONObject(groupList);
        }
        return groupListJsonObject;
    }

    public String getFilterMode() {
        return filterMode;
    }

    @ParameterSafe
    public void setFilterMode(final String filterMode) {
        this.filterMode = filterMode;
    }

    @ParameterSafe
    public void setAttachmentLogMode(String attachmentLogMode) {
        this.attachmentLogMode = attachmentLogMode;
    }

    public String getAttachmentLogMode() {
        spaceKey = getSpaceKey();

        // Replaces whatever setAttachmentLogMode stored with the saved value for the space.
        this.attachmentLogMode = this.spaceFilterModeService.getAttachmentLogMode(spaceKey);

        return attachmentLogMode;
    }

    public String execute() {
        spaceKey = getSpaceKey();

        final SpaceFilterMode spaceFilterMode = spaceFilterModeService.getSpaceFilterMode(spaceKey);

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

    public String doUpdate() {
        spaceKey = getSpaceKey();
        // All existing permissions are removed first, so the posted lists fully replace the stored
        // ones, and a group or user left out of the form loses its permission.
        spacePermissionService.removePermissions(spaceKey);

        logger.debug("Updating Attachment Space Permissions... ");
        this.spaceFilterModeService.updateAttachmentLogMode(spaceKey, attachmentLogMode);
        logger.debug("Setting Attachment Log: " + attachmentLogMode);

        logger.debug("Filter mode [" + permissionFilterMode + "]");
        logger.debug("Error message [" + errorMessage + "]");
        // Saves the posted permissionFilterMode, not filterMode, together with the posted message.
        this.spaceFilterModeService.saveFilterMode(spaceKey, this.permissionFilterMode, this.errorMessage);

        // groupPermissions and userPermissions must both be posted, even as empty strings; a null
        // here throws after the old permissions are already removed.
        if(!groupPermissions.isEmpty()) {
            // split drops trailing empty pieces, so devs,qa, yields just the two names devs and
            // qa.
            final String[] groupNames = groupPermissions.split(",");
            for (String groupName : groupNames) {
                spacePermissionService.addPermission(spaceKey, groupName, "group");
                logger.debug("Setting Group: " + groupName);
            }
        }

        if(!userPermissions.isEmpty()) {
            final String[] userNames = userPermissions.split(",");
            for(String userKey : userNames) {
                // Empty pieces from double commas are skipped, and names that match no user are
                // skipped without any error.
                if(!userKey.isEmpty()) {
                    final ConfluenceUser user = userAccessor.getUserByName(userKey);
                    if(user != null) {
                        // The user key, not the login name, is what gets stored as the permission
                        // entity.
                        userKey = user.getKey().getStringValue();
                        spacePermissionService.addPermission(spaceKey, userKey, "user");
                        logger.debug("Setting User: " + user);
                    }
                }
            }
        }

        return "success";
    }
}
