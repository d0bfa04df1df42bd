/*
 * Admin action for the file size limit settings, available only with a valid license. execute
 * loads the on/off file size check flag and the configured file size groups when LicenseHelper
 * accepts the license, and returns "unlicensed" otherwise. Posted values arrive through the
 * @StrutsParameter setters, and each post does one of two things. With no group it saves the check
 * flag inside a transaction; with a group id and a group name it updates that file size group.
 * validate checks the group case and supplies the check flag default, and doUpdate then writes.
 */
package com.cyririx.confluence.plugins.actions;

import com.cyririx.confluence.plugins.ao.entity.FileSizeGroup;
import com.cyririx.confluence.plugins.ao.service.FileSizeLimitService;
import com.cyririx.confluence.plugins.config.AttachmentCheckerConfig;
import com.cyririx.confluence.plugins.utils.LicenseHelper;
import com.atlassian.confluence.compat.api.service.accessmode.AccessModeCompatService;
import com.atlassian.confluence.compat.api.service.accessmode.ReadOnlyAccessBlocked;
import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.user.EntityException;
import com.atlassian.user.GroupManager;

import java.util.List;

import org.apache.struts2.interceptor.parameter.StrutsParameter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileSizeLimitManager extends ConfluenceActionSupport {

    private static final Logger logger = LoggerFactory.getLogger("com.akeles.plugins.acc.config.FileSizeLimitManager");

    private transient AccessModeCompatService accessModeCompatService;
    private transient AttachmentCheckerConfig attachmentCheckerConfig;
    private transient FileSizeLimitService fileSizeLimitService;
    private transient GroupManager groupManager;
    private transient LicenseHelper licenseHelper;
    private transient TransactionTemplate transactionTemplate;
    private String fileSizeCheck;
    private String groupId;
    private String group;
    /**
     * Stays null until loadSettings runs, so getFileSizeGroups returns null on the update path.
     */
    private transient List<FileSizeGroup> fileSizeGroups;

    public void setAccessModeCompatService(AccessModeCompatService accessModeCompatService) {
        this.accessModeCompatService = accessModeCompatService;
    }

    public void setAttachmentCheckerConfig(AttachmentCheckerConfig attachmentCheckerConfig) {
        this.attachmentCheckerConfig = attachmentCheckerConfig;
    }

    public void setFileSizeLimitService(FileSizeLimitService fileSizeLimitService) {
        this.fileSizeLimitService = fileSizeLimitService;
    }

    public void setGroupManager(@ComponentImport GroupManager groupManager) {
        this.groupManager = groupManager;
    }

    public void setLicenseHelper(LicenseHelper licenseHelper) {
        this.licenseHelper = licenseHelper;
    }

    public void setTransactionTemplate(@ComponentImport TransactionTemplate transactionTemplate) {
        this.transactionTemplate = transactionTemplate;
    }

    public String getFileSizeCheck() {
        return fileSizeCheck;
    }

    @StrutsParameter
    public void setFileSizeCheck(String fileSizeCheck) {
        this.fileSizeCheck = fileSizeCheck;
    }

    @StrutsParameter
    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    @StrutsParameter
    public void setGroup(String group) {
        this.group = group;
    }

    public List<FileSizeGroup> getFileSizeGroups() {
        return fileSizeGroups;
    }

    /**
     * Tells the view whether Confluence is in read-only access mode, querying the service on each
     * call.
     */
    public boolean getIsReadOnlyAccessModeEnabled() {
        return accessModeCompatService.isReadOnlyAccessModeEnabled();
    }

    @Override
    public String execute() {
        logger.debug("Accessing file size limit...");
        logger.debug("Validating license...");
        if (licenseHelper.isLicenseValid()) {
            logger.debug("Valid!");
            loadSettings();
            return SUCCESS;
        }

        logger.debug("Invalid!");
        return "unlicensed";
    }

    private void loadSettings() {
        this.fileSizeCheck = attachmentCheckerConfig.getFileSizeCheck();
        logger.debug("File size check [" + this.fileSizeCheck + "]");
        this.fileSizeGroups = fileSizeLimitService.getFileSizeGroups();
        logger.debug("Num of groups [" + fileSizeGroups.size() + "]");
    }

    @Override
    public void validate() {
        super.validate();
        // A group post is validated on its own. The check flag is only looked at when no group is
        // sent.
        if (group != null) {
            logger.debug("Validating file size group...");
            try {
                // Parsing first catches a missing or non-numeric groupId, since parseInt also
                // throws NumberFormatException for null. The failure becomes a general
                // update-failed action error, not a field error.
                int parameterAsInt = Integer.parseInt(groupId);
                logger.debug("Group id [" + parameterAsInt + "]");

                // Field errors are keyed per row, so groupId "3" gives "group3Error" and each
                // group row gets its own error key.
                final String FIELD_NAME = "group" + groupId + "Error";
                if (group.isEmpty()) {
                    addFieldError(FIELD_NAME, getText("com.akeles.acc.config.error.isRequired", new String[]{getText("group.name")}));
                } else if (groupManager.getGroup(group) == null) {
                    addFieldError(FIELD_NAME, getText("com.akeles.acc.fileSizeLimit.group.error.notFound", new String[]{group}));
                }
            } catch (NullPointerException | NumberFormatException | EntityException e) {
                addActionError(getText("com.akeles.acc.config.error.update.failed"));
            }
        } else if (fileSizeCheck == null) {
            // A post with no fileSizeCheck value is read as "off", so saveFileSizeCheck stores
            // "off" rather than null.
            fileSizeCheck = "off";
        }
    }

    @ReadOnlyAccessBlocked
    public String doUpdate() {
        // If either value is missing, the post is treated as the check flag form. Only a post that
        // carries both updates a group.
        if (groupId == null || group == null) {
            saveFileSizeCheck();
        } else {
            logger.debug("Group id [" + groupId + "] Group [" + group + "]");
            logger.debug("Saving file size group...");
            // groupId is parsed again here and is expected to be numeric after validate. A false
            // return from the service is reported as a duplicate under the same per-row error key,
            // and the action returns ERROR.
            if (!fileSizeLimitService.updateFileSizeGroup(Integer.parseInt(groupId), group)) {
                addFieldError("group" + groupId + "Error", getText("com.akeles.acc.fileSizeLimit.group.error.duplicate"));
                return ERROR;
            }
        }
        return SUCCESS;
    }

    private void saveFileSizeCheck() {
        logger.debug("File size check [" + fileSizeCheck + "]");
        logger.debug("Saving file size check...");
        // The setter runs inside the SAL transaction template. The callback returns null because
        // no result is needed.
        transactionTemplate.execute(() -> {
            attachmentCheckerConfig.setFileSizeCheck(fileSizeCheck);
            return null;
        });
    }
}
