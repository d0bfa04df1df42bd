/*
 * Runs the global file-size-limit settings page, which handles two kinds of update: the on/off
 * file size check and the name of a single file-size group. execute shows the page only on a valid
 * license, loading the check value and the group list through loadSettings. validate and doUpdate
 * tell the two requests apart by whether group values were posted. With them, the group name is
 * checked against the user directory and saved under its numeric ID. Without them, the check value
 * is saved inside a transaction.
 */
package com.cyririx.confluence.plugins.config.xwork;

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
import com.atlassian.xwork.ParameterSafe;

import java.util.List;

import org.apache.log4j.Logger;

public class FileSizeLimitManager extends ConfluenceActionSupport {
    private static final Logger logger = Logger.getLogger("com.akeles.plugins.acc.config.FileSizeLimitManager");

    private transient AccessModeCompatService accessModeCompatService;
    private transient AttachmentCheckerConfig attachmentCheckerConfig;
    private transient FileSizeLimitService fileSizeLimitService;
    private transient GroupManager groupManager;
    private transient LicenseHelper licenseHelper;
    private transient TransactionTemplate transactionTemplate;

    /**
     * Holds the posted value on update and the stored value after loadSettings; validate sets it
     * to off when it is absent.
     */
    private String fileSizeCheck;
    private String groupId;
    private String group;
    /**
     * Null until a licensed execute runs loadSettings.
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

    @ParameterSafe
    public void setFileSizeCheck(String fileSizeCheck) {
        this.fileSizeCheck = fileSizeCheck;
    }

    @ParameterSafe
    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    @ParameterSafe
    public void setGroup(String group) {
        this.group = group;
    }

    public List<FileSizeGroup> getFileSizeGroups() {
        return this.fileSizeGroups;
    }

    public boolean getIsReadOnlyAccessModeEnabled() {
        return this.accessModeCompatService.isReadOnlyAccessModeEnabled();
    }

    public String execute() {
        logger.debug("Accessing file size limit...");

        logger.debug("Validating license...");
        if(licenseHelper.isLicenseValid()) {
            logger.debug("Valid!");

            loadSettings();
            return "success";
        } else {
            logger.debug("Invalid!");
            return "unlicensed";
        }
    
    }

    private void loadSettings() {
        fileSizeCheck = attachmentCheckerConfig.getFileSizeCheck();
        logger.debug("File size check [" + fileSizeCheck + "]");

        fileSizeGroups = fileSizeLimitService.getFileSizeGroups();
        // Calls size() directly, so the service must return a list, not null.
        logger.debug("Num of groups [" + fileSizeGroups.size() + "]");
    }

    @Override
    public void validate() {
        super.validate();

        // A posted group marks a group-edit request, so the default for the check value below only
        // applies when no group was posted.
        if(this.group != null) {
            logger.debug("Validating file size group...");
            try {
                // This parse is what checks groupId: a missing or non-numeric value throws
                // NumberFormatException and is reported as a general update failure below.
                logger.debug("Group id [" + Integer.parseInt(groupId) + "]");

                // Ties the error to that group's row in the form, so groupId 3 gives group3Error.
                final String fieldName = "group" + groupId + "Error";

                if(this.group.isEmpty()) {
                    this.addFieldError(
                            fieldName,
                            this.getText(
                                    "com.akeles.acc.config.error.isRequired",
                                    new String[]{this.getText("group.name")}
                            )
                    );
                } else if(this.groupManager.getGroup(this.group) == null) {
                    // getGroup returns null for a name the user directory doesn't know, such as a
                    // mistyped group.
                    this.addFieldError(
                            fieldName,
                            this.getText("com.akeles.acc.fileSizeLimit.group.error.notFound", new String[]{this.group})
                    );
                }

            } catch (NullPointerException | NumberFormatException | EntityException e) {
                // Parse failures and directory errors become one generic action error rather than
                // a field error.
                this.addActionError(
                        this.getText("com.akeles.acc.config.error.update.failed")
                );
            }
        } else if(fileSizeCheck == null) {
            // An absent value is stored as off, so an update posted without the field turns the
            // check off.
            fileSizeCheck = "off";
        }
    }

    @ReadOnlyAccessBlocked
    public String doUpdate() {
        // Only a request carrying both groupId and group takes the group branch; with either one
        // missing, it saves the file size check instead.
        if((groupId == null) || (group == null)) {
            this.saveFileSizeCheck();
        } else {
            logger.debug("Group id [" + groupId + "] Group [" + group + "]");
            logger.debug("Saving file size group...");
            // A false result is reported with the duplicate-group message against that group's
            // row, and the action ends with the error result.
            boolean result = fileSizeLimitService.updateFileSizeGroup(
                    Integer.parseInt(groupId),
                    group
            );

            if(!result) {
                this.addFieldError(
                        "group" + groupId + "Error",
                        this.getText("com.akeles.acc.fileSizeLimit.group.error.duplicate")
                );

                return "error";
            }
        }

        return "success";
    }

    private void saveFileSizeCheck() {
        logger.debug("File size check [" + this.fileSizeCheck + "]");
        logger.debug("Saving file size check...");
        // The config write runs inside a SAL transaction, and the callback must return a value,
        // hence the null.
        this.transactionTemplate.execute(() -> {
            attachmentCheckerConfig.setFileSizeCheck(fileSizeCheck);
            return null;
        });
    }
}
