package com.cyririx.confluence.plugins.actions;

import com.cyririx.confluence.plugins.ao.service.AttachmentToScanService;
import com.cyririx.confluence.plugins.config.AttachmentCheckerConfig;
import com.cyririx.confluence.plugins.scheduler.JobScheduler;
import com.cyririx.confluence.plugins.utils.AttachmentCheckerHelper;
import com.cyririx.confluence.plugins.utils.LicenseHelper;
import com.atlassian.confluence.compat.api.service.accessmode.AccessModeCompatService;
import com.atlassian.confluence.compat.api.service.accessmode.ReadOnlyAccessBlocked;
import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.transaction.TransactionTemplate;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;

import org.apache.struts2.interceptor.parameter.StrutsParameter;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Action class for configuring the Confluence Attachment Checker.
 */
public class ConfigManager extends ConfluenceActionSupport {
    /**
     * the logger.
     */
    private static final Logger logger = LoggerFactory.getLogger("com.akeles.plugins.acc.actions.ConfigManager");

    /**
     * i18n key for the File Type Blocking error message.
     */
    private static final String ERROR_MESSAGE_I18N_KEY = "com.akeles.acc.config.common.errorMessage";

    /**
     * the read-only access mode compat service.
     **/
    private transient AccessModeCompatService accessModeCompatService;

    /**
     * the configuration.
     */
    private transient AttachmentCheckerConfig attachmentCheckerConfig;

    /**
     * Scheduler service for creating/removing jobs for attachment validation.
     */
    private transient JobScheduler jobScheduler;

    /**
     * the license helper.
     */
    private transient LicenseHelper licenseHelper;

    /**
     * the attachment scan setup service.
     */
    private transient AttachmentToScanService attachmentToScanService;

    /**
     * the transaction template.
     */
    private transient TransactionTemplate transactionTemplate;

    /**
     * Whether or not the virus scanning comment on attachments is enabled.
     */
    private boolean isVirusScanningCommentEnabled;

    /**
     * the filter mode: block or allow.
     */
    private String filterMode;

    /**
     * the extensions.
     */
    private String extensions;

    /**
     * whether the MIME type check is on.
     */
    private String mimeTypeCheck;

    /**
     * whether files without extensions are allowed.
     */
    private String allowFilesWithoutExtension;

    /**
     * whether protected files are allowed.
     */
    private String allowProtected;

    /**
     * whether encrypted files are allowed.
     */
    private String allowEncrypted;

    /**
     * whether draw.io files are allowed.
     */
    private String allowDrawIo;

    /**
     * whether Table Spreadsheet Macro attachments are allowed.
     */
    private String allowTableSpreadsheetMacro;

    /**
     * the error message for the File Type Blocking.
     */
    private String errorMessage;

    /**
     * whether the file size check is on.
     */
    private String fileSizeCheck;

    /**
     * the File Size error message.
     */
    private String fileSizeErrorMessage;

    /**
     * whether the missing file check is on.
     */
    private String missingFileCheck;

    /**
     * whether the virus scanning is on.
     */
    private String virusScanning;

    /**
     * the full path to the anti-virus scanner.
     */
    private String scannerPath;

    /**
     * the anti-virus scanner options.
     */
    private String scannerOption;

    /**
     * the detection message from the anti-virus scanner.
     */
    private String scannerDetected;

    /**
     * whether infected file should be deleted.
     */
    private String deleteIfInfected;

    /**
     * whether notification should be emailed if file is infected.
     */
    private String emailIfInfected;

    /**
     * whether the file should be deleted if there is an error during
     * scanning.
     */
    private String deleteIfError;

    /**
     * whether notification should be emailed if there is an error during
     * scanning.
     */
    private String emailIfError;

    /**
     * the group to email if infected file is encountered.
     */
    private String groupToEmail;

    /**
     * the user to set as actor to email if infected file is encountered.
     */
    private String virusAlertActor;

    /**
     * whether the Quota Checking is on.
     */
    private String quotaCheck;

    /**
     * the Default Quota allocated.
     */
    private String defaultQuotaAllocated;

    /**
     * the Default Quota Unit.
     */
    private String defaultQuotaUnit;

    /**
     * whether the Default Quota is Unlimited.
     */
    private boolean isDefaultQuotaUnlimited;

    /**
     * the Quota Check Error Message.
     */
    private String quotaCheckErrorMessage;

    /**
     * whether the Quota setup is complete.
     */
    private boolean isSetupComplete;

    /**
     * the Quota Alert Threshold in percentage.
     */
    private int quotaAlertThreshold;

    /**
     * the Quota Alert Message.
     */
    private String quotaAlertMessage;

    /**
     * whether users are allowed to view their space quota settings.
     */
    private String allowUsersToViewSpaceQuota;

    /**
     * whether to show the space quota tips to the users.
     */
    private String showSpaceQuotaTips;

    /**
     * the space quota tips text.
     */
    private String spaceQuotaTipsText;

    /**
     * the space quota tips URL.
     */
    private String spaceQuotaTipsUrl;

    /**
     * the unauthorised download error message.
     */
    private String unauthorisedDownloadErrorMessage;

    /**
     * whether the logging mode is on or off.
     */
    private String loggingMode;

    /**
     * the attachment log group.
     */
    private String attachmentLogGroup;

    /**
     * Set the read-only access mode compat service.
     *
     * @param accessModeCompatService The read-only access mode compat service.
     */
    public void setAccessModeCompatService(AccessModeCompatService accessModeCompatService) {
        this.accessModeCompatService = accessModeCompatService;
    }

    /**
     * Set the AttachmentChecker configuration.
     *
     * @param attachmentCheckerConfig the AttachmentChecker configuration.
     */
    public void setAttachmentCheckerConfig(AttachmentCheckerConfig attachmentCheckerConfig) {
        this.attachmentCheckerConfig = attachmentCheckerConfig;
    }

    /**
     * Set the AttachmentToScan Service.
     *
     * @param attachmentToScanService Handle Attachment Scanning.
     */
    public void setAttachmentToScanService(AttachmentToScanService attachmentToScanService) {
        this.attachmentToScanService = attachmentToScanService;
    }

    /**
     * Set the Attachment Checker license helper.
     *
     * @param licenseHelper the Attachment Checker license helper.
     */
    public void setLicenseHelper(LicenseHelper licenseHelper) {
        this.licenseHelper = licenseHelper;
    }

    /**
     * Set the Job Scheduler.
     *
     * @param jobScheduler the Job Scheduler.
     */
    public void setJobScheduler(JobScheduler jobScheduler) {
        this.jobScheduler = jobScheduler;
    }

    /**
     * Set the transaction template.
     *
     * @param transactionTemplate the transaction template.
     */
    public void setTransactionTemplate(@ComponentImport TransactionTemplate transactionTemplate) {
        this.transactionTemplate = transactionTemplate;
    }

    /**
     * Get the base URL from the global settings.
     *
     * @return the base URL.
     */
    public String getBaseUrl() {
        return getGlobalSettings().getBaseUrl();
    }

    /**
     * Whether the Virus Scanning comment is enabled.
     *
     * @return true if the Virus Scanning comment is enabled.
     */
    public boolean getIsVirusScanningCommentEnabled() {
        return isVirusScanningCommentEnabled;
    }

    /**
     * Get the filter mode: allow or block.
     *
     * @return the filter mode: allow or block.
     */
    public String getFilterMode() {
        return filterMode;
    }

    /**
     * Set the filter mode: allow or block.
     *
     * @param filterMode the filter mode: allow or block.
     */
    @StrutsParameter
    public void setFilterMode(String filterMode) {
        this.filterMode = filterMode;
    }

    /**
     * Get the extensions.
     *
     * @return the extensions.
     */
    public String getExtensions() {
        return extensions;
    }

    /**
     * Set the extensions.
     *
     * @param extensions the extensions.
     */
    @StrutsParameter
    public void setExtensions(String extensions) {
        this.extensions = extensions;
    }

    /**
     * Get whether the MIME type check is on.
     *
     * @return whether the MIME type check is on.
     */
    public String getMimeTypeCheck() {
        return mimeTypeCheck;
    }

    /**
     * Set whether the MIME type check is on.
     *
     * @param mimeTypeCheck whether the MIME type check is on.
     */
    @StrutsParameter
    public void setMimeTypeCheck(String mimeTypeCheck) {
        this.mimeTypeCheck = mimeTypeCheck;
    }

    /**
     * Get whether files without extension are allowed.
     *
     * @return whether files without extension are allowed.
     */
    public String getAllowFilesWithoutExtension() {
        return allowFilesWithoutExtension;
    }

    /**
     * Set whether files without extension are allowed.
     *
     * @param allowFilesWithoutExtension whether files without extension are allowed.
     */
    @StrutsParameter
    public void setAllowFilesWithoutExtension(String allowFilesWithoutExtension) {
        this.allowFilesWithoutExtension = allowFilesWithoutExtension;
    }

    /**
     * Get whether protected files are allowed.
     *
     * @return whether protected files are allowed.
     */
    public String getAllowProtected() {
        return allowProtected;
    }

    /**
     * Set whether protected files are allowed.
     *
     * @param allowProtected whether protected files are allowed.
     */
    @StrutsParameter
    public void setAllowProtected(String allowProtected) {
        this.allowProtected = allowProtected;
    }

    /**
     * Get whether encrypted files are allowed.
     *
     * @return whether encrypted files are allowed.
     */
    public String getAllowEncrypted() {
        return allowEncrypted;
    }

    /**
     * Set whether encrypted files are allowed.
     *
     * @param allowEncrypted whether encrypted files are allowed.
     */
    @StrutsParameter
    public void setAllowEncrypted(String allowEncrypted) {
        this.allowEncrypted = allowEncrypted;
    }

    /**
     * Get whether draw.io files are allowed.
     *
     * @return whether draw.io files are allowed.
     */
    public String getAllowDrawIo() {
        return allowDrawIo;
    }

    /**
     * Set whether draw.io files are allowed.
     *
     * @param allowDrawIo whether draw.io files are allowed.
     */
    @StrutsParameter
    public void setAllowDrawIo(String allowDrawIo) {
        this.allowDrawIo = allowDrawIo;
    }


    public String getAllowTableSpreadsheetMacro() {
        return allowTableSpreadsheetMacro;
    }

    @StrutsParameter
    public void setAllowTableSpreadsheetMacro(String allowTableSpreadsheetMacro) {
        this.allowTableSpreadsheetMacro = allowTableSpreadsheetMacro;
    }

    /**
     * Get the error message for File Type Blocking.
     *
     * @return the error message for File Type Blocking.
     */
    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * Set the error message for File Type Blocking.
     *
     * @param errorMessage the error message for File Type Blocking.
     */
    @StrutsParameter
    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    /**
     * Get whether the file size check is on.
     *
     * @return whether the file size check is on.
     */
    public String getFileSizeCheck() {
        return fileSizeCheck;
    }

    /**
     * Set whether the file size check is on.
     *
     * @param fileSizeCheck whether the file size check is on.
     */
    @StrutsParameter
    public void setFileSizeCheck(String fileSizeCheck) {
        this.fileSizeCheck = fileSizeCheck;
    }

    /**
     * Get the File Size error message.
     *
     * @return the File Size error message.
     */
    public String getFileSizeErrorMessage() {
        return fileSizeErrorMessage;
    }

    /**
     * Set the File Size error message.
     *
     * @param fileSizeErrorMessage the File Size error message.
     */
    @StrutsParameter
    public void setFileSizeErrorMessage(String fileSizeErrorMessage) {
        this.fileSizeErrorMessage = fileSizeErrorMessage;
    }

    /**
     * Get whether the missing file check is on.
     *
     * @return whether the missing file check is on.
     */
    public String getMissingFileCheck() {
        return missingFileCheck;
    }

    /**
     * Set whether the missing file check is on.
     *
     * @param missingFileCheck whether the missing file check is on.
     */
    @StrutsParameter
    public void setMissingFileCheck(String missingFileCheck) {
        this.missingFileCheck = missingFileCheck;
    }

    /**
     * Get whether the virus scanning is on.
     *
     * @return whether the virus scanning is on.
     */
    public String getVirusScanning() {
        return virusScanning;
    }

    /**
     * Set whether the virus scanning is on.
     *
     * @param virusScanning whether the virus scanning is on.
     */
    @StrutsParameter
    public void setVirusScanning(String virusScanning) {
        this.virusScanning = virusScanning;
    }

    /**
     * Get the full path to the anti-virus scanner.
     *
     * @return the full path to the anti-virus scanner.
     */
    public String getScannerPath() {
        return scannerPath;
    }

    /**
     * Set the full path to the anti-virus scanner.
     *
     * @param scannerPath the full path to the anti-virus scanner.
     */
    @StrutsParameter
    public void setScannerPath(String scannerPath) {
        this.scannerPath = scannerPath;
    }

    /**
     * Get the  anti-virus scanner options.
     *
     * @return  the anti-virus scanner options.
     */
    public String getScannerOption() {
        return scannerOption;
    }

    /**
     * Set the anti-virus scanner options.
     *
     * @param scannerOption the anti-virus scanner options.
     */
    @StrutsParameter
    public void setScannerOption(String scannerOption) {
        this.scannerOption = scannerOption;
    }

    /**
     * Get the detection message from the anti-virus scanner.
     *
     * @return the detection message from the anti-virus scanner.
     */
    public String getScannerDetected() {
        return scannerDetected;
    }

    /**
     * Get whether infected file should be deleted.
     *
     * @return whether infected file should be deleted.
     */
    public String getDeleteIfInfected() {
        return deleteIfInfected;
    }

    /**
     * Set whether infected file should be deleted.
     *
     * @param deleteIfInfected whether infected file should be deleted.
     */
    @StrutsParameter
    public void setDeleteIfInfected(String deleteIfInfected) {
        this.deleteIfInfected = deleteIfInfected;
    }

    /**
     * Get whether notification should be emailed if file is infected.
     *
     * @return whether notification should be emailed if file is infected.
     */
    public String getEmailIfInfected() {
        return emailIfInfected;
    }

    /**
     * Set whether notification should be emailed if file is infected.
     *
     * @param emailIfInfected whether notification should be emailed if file is infected.
     */
    @StrutsParameter
    public void setEmailIfInfected(String emailIfInfected) {
        this.emailIfInfected = emailIfInfected;
    }

    /**
     * Get whether file should be deleted if there is an error during virus scanning.
     *
     * @return whether file should be deleted if there is an error during virus scanning.
     */
    public String getDeleteIfError() {
        return deleteIfError;
    }

    /**
     * Set whether file should be deleted if there is an error during virus scanning.
     *
     * @param deleteIfError whether file should be deleted if there is an error during virus scanning.
     */
    @StrutsParameter
    public void setDeleteIfError(String deleteIfError) {
        this.deleteIfError = deleteIfError;
    }

    /**
     * Get whether notification should be emailed if there is an error during virus scanning.
     *
     * @return whether notification should be emailed if there is an error during virus scanning.
     */
    public String getEmailIfError() {
        return emailIfError;
    }

    /**
     * Set whether notification should be emailed if there is an error during virus scanning.
     *
     * @param emailIfError whether notification should be emailed if there is an error during virus scanning.
     */
    @StrutsParameter
    public void setEmailIfError(String emailIfError) {
        this.emailIfError = emailIfError;
    }

    /**
     * Get the group to email if infected file is encountered.
     *
     * @return the group to email if infected file is encountered.
     */
    public String getGroupToEmail() {
        return groupToEmail;
    }

    /**
     * Set the group to email if infected file is encountered.
     *
     * @param groupToEmail the group to email if infected file is encountered.
     */
    @StrutsParameter
    public void setGroupToEmail(String groupToEmail) {
        this.groupToEmail = groupToEmail;
    }

    /**
     * Get the username to set as actor to email if infected file is encountered.
     *
     * @return the username to set as actor to email if infected file is encountered.
     */
    public String getVirusAlertActor() {
        return virusAlertActor;
    }

    /**
     * Set the username to set as actor to email if infected file is encountered.
     *
     * @param virusAlertActor the username to set as actor to email if infected file is encountered.
     */
    @StrutsParameter
    public void setVirusAlertActor(String virusAlertActor) {
        this.virusAlertActor = virusAlertActor;
    }

    /**
     * Get whether the Quota Checking is on.
     *
     * @return whether the Quota Checking is on.
     */
    public String getQuotaCheck() {
        return quotaCheck;
    }

    /**
     * Set whether the Quota Checking is on.
     *
     * @param quotaCheck whether the Quota Checking is on.
     */
    @StrutsParameter
    public void setQuotaCheck(String quotaCheck) {
        this.quotaCheck = quotaCheck;
    }

    /**
     * Get the Default Quota Allocated.
     *
     * @return the Default Quota Allocated.
     */
    public String getDefaultQuotaAllocated() {
        return defaultQuotaAllocated;
    }

    /**
     * Set the Default Quota Allocated.
     *
     * @param defaultQuotaAllocated the Default Quota Allocated.
     */
    @StrutsParameter
    public void setDefaultQuotaAllocated(String defaultQuotaAllocated) {
        this.defaultQuotaAllocated = defaultQuotaAllocated;
    }

    /**
     * Get the Default Quota unit.
     *
     * @return the Default Quota unit.
     */
    public String getDefaultQuotaUnit() {
        return defaultQuotaUnit;
    }

    /**
     * Set the Default Quota unit.
     *
     * @param defaultQuotaUnit the Default Quota unit.
     */
    @StrutsParameter
    public void setDefaultQuotaUnit(String defaultQuotaUnit) {
        this.defaultQuotaUnit = defaultQuotaUnit;
    }

    /**
     * Get whether the Default Quota is Unlimited.
     *
     * @return whether the Default Quota is Unlimited.
     */
    public boolean getIsDefaultQuotaUnlimited() {
        return isDefaultQuotaUnlimited;
    }

    /**
     * Get the Quota check error message.
     *
     * @return the Quota check error message.
     */
    public String getQuotaCheckErrorMessage() {
        return quotaCheckErrorMessage;
    }

    /**
     * Set the Quota check error message.
     *
     * @param quotaCheckErrorMessage the Quota check error message.
     */
    @StrutsParameter
    public void setQuotaCheckErrorMessage(String quotaCheckErrorMessage) {
        this.quotaCheckErrorMessage = quotaCheckErrorMessage;
    }

    /**
     * Get the Quota Alert Threshold in percentage.
     *
     * @return the Quota Alert Threshold in percentage.
     */
    public int getQuotaAlertThreshold() {
        return quotaAlertThreshold;
    }

    /**
     * Set the Quota Alert Threshold in percentage.
     *
     * @param quotaAlertThreshold the Quota Alert Threshold in percentage.
     */
    @StrutsParameter
    public void setQuotaAlertThreshold(int quotaAlertThreshold) {
        this.quotaAlertThreshold = quotaAlertThreshold;
    }

    /**
     * Get the Quota Alert Message.
     *
     * @return the Quota Alert Message.
     */
    public String getQuotaAlertMessage() {
        return quotaAlertMessage;
    }

    /**
     * Set the Quota Alert Message.
     *
     * @param quotaAlertMessage the Quota Alert Message.
     */
    @StrutsParameter
    public void setQuotaAlertMessage(String quotaAlertMessage) {
        this.quotaAlertMessage = quotaAlertMessage;
    }

    /**
     * Get whether all users can view their space quota.
     *
     * @return whether all users can view their space quota.
     */
    public String getAllowUsersToViewSpaceQuota() {
        return allowUsersToViewSpaceQuota;
    }

    /**
     * Set whether all users can view their space quota.
     *
     * @param allowUsersToViewSpaceQuota whether all users can view their space quota.
     */
    @StrutsParameter
    public void setAllowUsersToViewSpaceQuota(String allowUsersToViewSpaceQuota) {
        this.allowUsersToViewSpaceQuota = allowUsersToViewSpaceQuota;
    }

    /**
     * Get whether to show the space quota tips to the users.
     *
     * @return whether to show the space quota tips to the users.
     */
    public String getShowSpaceQuotaTips() {
        return showSpaceQuotaTips;
    }

    /**
     * Set whether to show the space quota tips to the users.
     *
     * @param showSpaceQuotaTips whether to show the space quota tips to the users.
     */
    @StrutsParameter
    public void setShowSpaceQuotaTips(String showSpaceQuotaTips) {
        this.showSpaceQuotaTips = showSpaceQuotaTips;
    }

    /**
     * Get the space quota tips text.
     *
     * @return the space quota tips text.
     */
    public String getSpaceQuotaTipsText() {
        return spaceQuotaTipsText;
    }

    /**
     * Set the space quota tips text.
     *
     * @param spaceQuotaTipsText the space quota tips text.
     */
    @StrutsParameter
    public void setSpaceQuotaTipsText(String spaceQuotaTipsText) {
        this.spaceQuotaTipsText = spaceQuotaTipsText;
    }

    /**
     * Get the space quota tips URL.
     *
     * @return the space quota tips URL.
     */
    public String getSpaceQuotaTipsUrl() {
        return spaceQuotaTipsUrl;
    }

    /**
     * Set the space quota tips URL.
     *
     * @param spaceQuotaTipsUrl the space quota tips URL.
     */
    @StrutsParameter
    public void setSpaceQuotaTipsUrl(String spaceQuotaTipsUrl) {
        this.spaceQuotaTipsUrl = spaceQuotaTipsUrl;
    }

    /**
     * Get whether the Quota setup is complete.
     *
     * @return whether the Quota setup is complete.
     */
    public boolean getIsSetupComplete() {
        return isSetupComplete;
    }

    /**
     * Whether the Read-Only Access Mode is enabled.
     *
     * @return true if the Read-Only Access Mode is enabled, false otherwise.
     */
    public boolean getIsReadOnlyAccessModeEnabled() {
        // Asks the compat service on every call, so the page always reflects the current read-only
        // mode.
        return accessModeCompatService.isReadOnlyAccessModeEnabled();
    }

    /**
     * Get the unauthorised download error message.
     *
     * @return the unauthorised download error message.
     */
    public String getUnauthorisedDownloadErrorMessage() {
        return unauthorisedDownloadErrorMessage;
    }

    /**
     * Set the unauthorised download error message.
     *
     * @param unauthorisedDownloadErrorMessage the unauthorised download error message.
     */
    @StrutsParameter
    public void setUnauthorisedDownloadErrorMessage(String unauthorisedDownloadErrorMessage) {
        this.unauthorisedDownloadErrorMessage = unauthorisedDownloadErrorMessage;
    }

    /**
     * Get the logging mode.
     *
     * @return loggingMode
     */
    public String getLoggingMode() {
        return loggingMode;
    }

    /**
     * Set the logging mode.
     *
     * @param loggingMode the logging mode
     */
    @StrutsParameter
    public void setLoggingMode(String loggingMode) {
        this.loggingMode = loggingMode;
    }

    /**
     * Get the attachment log group.
     *
     * @return attachmentLogGroup
     */
    public String getAttachmentLogGroup() {
        return attachmentLogGroup;
    }

    /**
     * Set the attachment log group.
     *
     * @param attachmentLogGroup the attachment log group
     */
    @StrutsParameter
    public void setAttachmentLogGroup(String attachmentLogGroup) {
        this.attachmentLogGroup = attachmentLogGroup;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String execute() {
        logger.debug("Accessing attachment checker configuration...");

        logger.debug("Validating license...");
        // Without a valid license the "unlicensed" result is returned before any settings are
        // loaded, so every form field stays unset.
        if (!licenseHelper.isLicenseValid()) {
            logger.debug("No valid license found for Attachment Checker for Confluence.");
            return "unlicensed";
        }

        logger.debug("Valid!");

        // Copies the stored configuration into the form fields. This only happens on the display
        // path, while doUpdate works from the submitted fields alone.
        loadSettings();
        return SUCCESS;
    }

    /**
     * Load the settings.
     */
    private void loadSettings() {
        filterMode = attachmentCheckerConfig.getFilterMode();
        logger.debug("Filter mode [" + filterMode + "]");

        extensions = attachmentCheckerConfig.getExtensions();
        logger.debug("Extensions [" + extensions + "]");

        mimeTypeCheck = attachmentCheckerConfig.getMimeTypeCheck();
        logger.debug("MIME type check [" + mimeTypeCheck + "]");

        allowFilesWithoutExtension = attachmentCheckerConfig.getAllowFilesWithoutExtension();
        logger.debug("Allow files without extension [" + allowFilesWithoutExtension + "]");

        allowProtected = attachmentCheckerConfig.getAllowProtected();
        logger.debug("Allow protected [" + allowProtected + "]");

        allowEncrypted = attachmentCheckerConfig.getAllowEncrypted();
        logger.debug("Allow encrypted [" + allowEncrypted + "]");

        allowDrawIo = attachmentCheckerConfig.getAllowDrawIo();
        logger.debug("Allow draw.io? [" + allowDrawIo + "]");

        allowTableSpreadsheetMacro = attachmentCheckerConfig.getAllowTableSpreadsheetMacro();
        logger.debug("Allow Table Spreadsheet Macro attachments? [" + allowTableSpreadsheetMacro + "]");
        
        errorMessage = attachmentCheckerConfig.getFileTypeErrorMessage();
        logger.debug("Error message [" + errorMessage + "]");

        fileSizeCheck = attachmentCheckerConfig.getFileSizeCheck();
        logger.debug("File size check [" + fileSizeCheck + "]");

        fileSizeErrorMessage = attachmentCheckerConfig.getFileSizeErrorMessage();
        logger.debug("File size error message [" + fileSizeErrorMessage + "]");

        missingFileCheck = attachmentCheckerConfig.getMissingFileCheck();
        logger.debug("Missing file check [" + missingFileCheck + "]");

        virusScanning = attachmentCheckerConfig.getVirusScanning();
        logger.debug("Virus scanning [" + virusScanning + "]");

        scannerPath = attachmentCheckerConfig.getScannerPath();
        logger.debug("Scanner path [" + scannerPath + "]");

        scannerOption = attachmentCheckerConfig.getScannerOption();
        logger.debug("Scanner option [" + scannerOption + "]");

        // The detection message is loaded for display only, and no setter exists for it.
        scannerDetected = attachmentCheckerConfig.getScannerDetected();
        logger.debug("Scanner detected [" + scannerDetected + "]");

        deleteIfInfected = attachmentCheckerConfig.getDeleteIfInfected();
        emailIfInfected = attachmentCheckerConfig.getEmailIfInfected();
        logger.debug("Delete if infected? [" + deleteIfInfected + "]");
        logger.debug("Email if infected? [" + emailIfInfected + "]");

        deleteIfError = attachmentCheckerConfig.getDeleteIfError();
        emailIfError = attachmentCheckerConfig.getEmailIfError();
        logger.debug("Delete if error? [" + deleteIfError + "]");
        logger.debug("Email if error? [" + emailIfError + "]");

        groupToEmail = attachmentCheckerConfig.getGroupToEmail();
        logger.debug("Group to email (Confluence Sysadmin Group) [" + groupToEmail + "]");

        ConfluenceUser virusAlertActorUser = attachmentCheckerConfig.getVirusAlertActorUser();
        logger.debug("Virus alert actor [" + virusAlertActorUser + "]");
        // With no actor configured, virusAlertActor stays null instead of being set to an empty
        // name.
        if (virusAlertActorUser != null) {
            virusAlertActor = virusAlertActorUser.getName();
        }

        // The comment flag is loaded for display only, and no setter exists for it.
        isVirusScanningCommentEnabled = attachmentCheckerConfig.isVirusScanningCommentEnabled();
        logger.debug("Is virus scanning comment enabled? [" + isVirusScanningCommentEnabled + "]");

        quotaCheck = attachmentCheckerConfig.getQuotaCheck();
        logger.debug("Quota check [" + quotaCheck + "]");

        defaultQuotaUnit = attachmentCheckerConfig.getUnit();
        isDefaultQuotaUnlimited = attachmentCheckerConfig.isDefaultQuotaUnlimited();
        // An unlimited quota is shown as the text "Unlimited" instead of a number. Otherwise the
        // stored byte count is converted into the stored unit for display.
        if (isDefaultQuotaUnlimited) {
            defaultQuotaAllocated = "Unlimited";
        } else {
            defaultQuotaAllocated = AttachmentCheckerHelper.formatSizeInUnit(attachmentCheckerConfig.getDefaultQuotaAllocated(),
                                                               defaultQuotaUnit, 2);
        }
        logger.debug("Default quota allocated [" + defaultQuotaAllocated + "] " + defaultQuotaUnit);

        quotaCheckErrorMessage = attachmentCheckerConfig.getQuotaErrorMessage();
        logger.debug("Quota check error message [" + quotaCheckErrorMessage + "]");

        quotaAlertThreshold = attachmentCheckerConfig.getQuotaAlertThreshold();
        logger.debug("Quota alert threshold [" + quotaAlertThreshold + "]");

        quotaAlertMessage = attachmentCheckerConfig.getQuotaAlertMessage();
        logger.debug("Quota alert message [" + quotaAlertMessage + "]");

        allowUsersToViewSpaceQuota = attachmentCheckerConfig.getAllowUsersToViewSpaceQuota();
        logger.debug("Allow users to view space quota? [" + allowUsersToViewSpaceQuota + "]");

        showSpaceQuotaTips = attachmentCheckerConfig.getShowSpaceQuotaTips();
        logger.debug("Show space quota tips? [" + showSpaceQuotaTips + "]");

        spaceQuotaTipsText = attachmentCheckerConfig.getSpaceQuotaTipsText();
        logger.debug("Space quota tips text [" + spaceQuotaTipsText + "]");

        spaceQuotaTipsUrl = attachmentCheckerConfig.getSpaceQuotaTipsUrl();
        logger.debug("Space quota tips URL [" + spaceQuotaTipsUrl + "]");

        // The quota setup flag is loaded for display only, and no setter exists for it.
        isSetupComplete = attachmentCheckerConfig.isQuotaSetupCompleted();

        unauthorisedDownloadErrorMessage = attachmentCheckerConfig.getUnauthorisedDownloadErrorMessage();
        logger.debug("Unauthorised download error message [" + unauthorisedDownloadErrorMessage + "]");

        loggingMode = attachmentCheckerConfig.getAttachmentLog();
        logger.debug("Attachment logging mode [" + loggingMode + "]");

        attachmentLogGroup = attachmentCheckerConfig.getAttachmentLogGroup();
        logger.debug("Attachment logging group [ " + attachmentLogGroup + " ]");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void validate() {
        // Base-class validation runs first, and the section checks only add further field errors.
        super.validate();
    
        // Each configuration form posts only its own section's fields, so the first non-null
        // marker field decides which section is validated. Only one section is checked per
        // request, and a request carrying filterMode is always treated as File Type Blocking
        // whatever else it holds.
        if (filterMode != null) {
            validateFileTypeBlockingSettings();
        } else if (fileSizeErrorMessage != null) {
            validateFileSizeCheckingSettings();
        } else if (scannerPath != null) {
            validateVirusCheckingSettings();
        } else if (defaultQuotaAllocated != null) {
            validateQuotaCheckingSettings();
        }
        
        // Runs for every submission after whichever section check ran, so loggingMode is never
        // null once validation has passed.
        validateAttachmentLogSettings();
    }

    @NotNull
    private String setToOffIfNull(String value) {
        // Browsers leave unchecked checkboxes out of a form post, so a missing value is stored as
        // "off". The result is never null.
        if (value == null) {
            value = "off";
        }
        return value;
    }

    /**
     * Validate the File Type Blocking settings.
     */
    private void validateFileTypeBlockingSettings() {
        logger.debug("Validating file type blocking settings...");
        // An empty extension list is kept exactly as submitted, and only a non-empty list is
        // normalized.
        if (!AttachmentCheckerHelper.isEmpty(extensions)) {
            extensions = AttachmentCheckerHelper.normalizeExtensions(extensions);
        }

        // Every allowance switch is normalized, so saveFileAllowanceSettings never receives null
        // for these.
        mimeTypeCheck = setToOffIfNull(mimeTypeCheck);
        allowFilesWithoutExtension = setToOffIfNull(allowFilesWithoutExtension);
        allowProtected = setToOffIfNull(allowProtected);
        allowEncrypted = setToOffIfNull(allowEncrypted);
        allowDrawIo = setToOffIfNull(allowDrawIo);
        allowTableSpreadsheetMacro = setToOffIfNull(allowTableSpreadsheetMacro);

        // The File Type Blocking message may not be empty. The field error stops the update from
        // being saved.
        if (AttachmentCheckerHelper.isEmpty(errorMessage)) {
            addFieldError("errorMessageError", getText("com.akeles.acc.config.error.isRequired", new String[]{getText(ERROR_MESSAGE_I18N_KEY)}));
        }
    }

    /**
     * Validate the File Size Checking settings.
     */
    private void validateFileSizeCheckingSettings() {
        logger.debug("Validating file size checking settings...");
        // A missing checkbox is stored as "off".
        if (fileSizeCheck == null) {
            fileSizeCheck = "off";
        }

        // The File Size message may not be empty. The field error stops the update from being
        // saved.
        if (AttachmentCheckerHelper.isEmpty(fileSizeErrorMessage)) {
            addFieldError("fileSizeErrorMessageError", getText("com.akeles.acc.config.error.isRequired", new String[]{getText(ERROR_MESSAGE_I18N_KEY)}));
        }
    }

    /**
     * Validate the Virus Checking settings.
     */
    private void validateVirusCheckingSettings() {
        logger.debug("Validating virus scanning settings...");
        // A missing checkbox is stored as "off"; saveVirusScanningSettings later compares this
        // value with equalsIgnoreCase.
        if (missingFileCheck == null) {
            missingFileCheck = "off";
        }

        // A null switch means the checkbox was unchecked, so it is stored as "off". The scanner
        // path is only checked when scanning is switched on.
        if (virusScanning == null) {
            virusScanning = "off";
        } else {
            if (AttachmentCheckerHelper.isEmpty(scannerPath)) {
                addFieldError("scannerPathError", getText("com.akeles.acc.config.virusScanning.scannerFullPath.error.empty"));
            } else {
                // The checks run in this order and stop at the first failure, so at most one
                // scanner path error is reported. The directory check comes after canExecute
                // because on POSIX systems a searchable directory also reports as executable.
                File file = new File(scannerPath);
                if (!file.exists()) {
                    logger.debug("Unable to find file at " + scannerPath);
                    addFieldError("scannerPathError", getText("com.akeles.acc.config.virusScanning.scannerFullPath.error.notFound", new String[]{scannerPath}));
                } else if (!file.canExecute()) {
                    logger.debug("Unable to execute file at " + scannerPath);
                    addFieldError("scannerPathError", getText("com.akeles.acc.config.virusScanning.scannerFullPath.error.notExecutable", new String[]{scannerPath}));
                } else if(file.isDirectory()) {
                    logger.debug("Scanner path is a directory [" + scannerPath + "]");
                    addFieldError("scannerPathError", getText("com.akeles.acc.config.virusScanning.scannerFullPath.error.isDirectory", new String[]{scannerPath}));
                }
            }
        }

        // Unchecked infection switches become "off" so saveInfectionSettings never receives null.
        if (deleteIfInfected == null) {
            deleteIfInfected = "off";
        }

        if (emailIfInfected == null) {
            emailIfInfected = "off";
        }

        if (deleteIfError == null) {
            deleteIfError = "off";
        }

        if (emailIfError == null) {
            emailIfError = "off";
        }
    }

    /**
     * Validate the Quota Checking settings.
     */
    private void validateQuotaCheckingSettings() {
        logger.debug("Validating quota checking settings...");
        
        if (!AttachmentCheckerHelper.isEmpty(defaultQuotaAllocated)) {
            defaultQuotaAllocated = AttachmentCheckerHelper.sanitizeNumber(defaultQuotaAllocated);
            
            // A form that omits the unit falls back to the currently stored unit, so the entered
            // number is read in the unit last saved.
            if (defaultQuotaUnit == null) {
                defaultQuotaUnit = attachmentCheckerConfig.getUnit();
            }
            
            // Converts in place, so from here on defaultQuotaAllocated holds a byte count, and
            // that byte count is what saveQuotaCheckingSettings persists. loadSettings turns the
            // stored bytes back into the display unit. The value is cleaned first so convertToBytes only
            // receives what sanitizeNumber keeps.
            defaultQuotaAllocated = AttachmentCheckerHelper.convertToBytes(defaultQuotaAllocated, defaultQuotaUnit);

        }
        
        // The setup flag is re-read from the stored configuration rather than taken from the
        // request.
        isSetupComplete = attachmentCheckerConfig.isQuotaSetupCompleted();
        // Quota checking cannot be switched on while it is off and quota setup is incomplete. If
        // checking is already enabled, it may stay on even when setup is incomplete. On the error
        // branch quotaCheck keeps its submitted value rather than becoming "off".
        if (!attachmentCheckerConfig.isQuotaCheckEnabled() && !isSetupComplete && "on".equalsIgnoreCase(quotaCheck)) {
            addFieldError("quotaCheckError", getText("com.akeles.acc.config.quotaChecking.quotaCheck.error.incompleteSetup"));
        } else if (quotaCheck == null) {
            quotaCheck = "off";
        }

        // The quota error message may not be empty, whatever the quota switch is set to.
        if (AttachmentCheckerHelper.isEmpty(quotaCheckErrorMessage)) {
            addFieldError("quotaCheckErrorMessageError", getText("com.akeles.acc.config.error.isRequired", new String[]{getText(ERROR_MESSAGE_I18N_KEY)}));
        }

        // Zero is accepted and only negative values are rejected here.
        if (quotaAlertThreshold < 0) {
            addFieldError("quotaAlertThresholdError", getText("com.akeles.acc.quota.error.invalid"));
        } 
        
        // An alert message is required only when the threshold is above zero. With a threshold of
        // 0 the message may be empty.
        if (quotaAlertThreshold > 0  && AttachmentCheckerHelper.isEmpty(quotaAlertMessage)) {
            addFieldError("quotaAlertMessageError", getText("com.akeles.acc.config.error.isRequired", new String[]{getText("com.akeles.acc.config.quotaChecking.alertMessage")}));
        }

        // A missing checkbox is stored as "off" so setQuotaPermissions never receives null.
        if (allowUsersToViewSpaceQuota == null) {
            allowUsersToViewSpaceQuota = "off";
        }

        // A missing checkbox is stored as "off" so saveSpaceQuotaTips never receives null for the
        // switch.
        if (showSpaceQuotaTips == null) {
            showSpaceQuotaTips = "off";
        }

        // Both values are trimmed before the URL check and before saving, so whitespace-only input
        // ends up as an empty string. An empty URL skips the URL check.
        spaceQuotaTipsText = spaceQuotaTipsText.trim();
        spaceQuotaTipsUrl = spaceQuotaTipsUrl.trim();
        if (spaceQuotaTipsUrl.length() > 0) {
            try {
                URL url = new URL(spaceQuotaTipsUrl);
                url.toURI();
            } catch (MalformedURLException | URISyntaxException e) {
                addFieldError("spaceQuotaTipsUrlError", getText("com.akeles.acc.config.error.invalidUrl"));
            }

        }
    }

    private void validateAttachmentLogSettings() {
        logger.debug("Validating attachment log settings...");
        logger.debug("loggingMode: " + loggingMode);
        // A missing logging switch is stored as "off".
        if (loggingMode == null) {
            loggingMode = "off";
        }
    }

    /**
     * Save the Attachment Checker settings.
     *
     * @return the result.
     */
    @ReadOnlyAccessBlocked
    public String doUpdate() {
        // Saves exactly one section per request, chosen by the first non-null marker field in this
        // order. If none is set, nothing is written and SUCCESS is still returned. The annotation
        // blocks this action while Confluence is in read-only access mode.
        if (filterMode != null) {
            saveFileTypeBlockingSettings();
        } else if (fileSizeCheck != null) {
            saveFileSizeCheckingSettings();
        } else if (scannerPath != null) {
            saveVirusScanningSettings();
        } else if (defaultQuotaAllocated != null) {
            saveQuotaCheckingSettings();
        } else if (unauthorisedDownloadErrorMessage != null) {
            saveAttachmentPermissionsSettings();
        } else if (loggingMode != null) {
            saveAttachmentLogSettings();
        }

        return SUCCESS;
    }

    /**
     * Save the File Type Blocking settings.
     */
    private void saveFileTypeBlockingSettings() {
        logger.debug("Filter mode [" + filterMode + "]");
        logger.debug("Extensions [" + extensions + "]");
        logger.debug("MIME type check [" + mimeTypeCheck + "]");
        logger.debug("Allow protected [" + allowProtected + "]");
        logger.debug("Allow encrypted [" + allowEncrypted + "]");
        logger.debug("Allow draw.io? [" + allowDrawIo + "]");
        logger.debug("Allow Table Spreadsheet Macro attachments? [" + allowTableSpreadsheetMacro + "]");
        logger.debug("Error message [" + errorMessage + "]");

        logger.debug("Saving file type blocking settings...");
        // Filter and allowance settings are written in one transaction, so they are committed
        // together.
        transactionTemplate.execute(() -> {
            attachmentCheckerConfig.saveFilterSettings(filterMode, extensions, mimeTypeCheck, errorMessage);
            attachmentCheckerConfig.saveFileAllowanceSettings(allowFilesWithoutExtension, allowProtected, allowEncrypted, allowDrawIo, allowTableSpreadsheetMacro);

            return null;

        });
    }

    /**
     * Save the File Size Checking settings.
     */
    private void saveFileSizeCheckingSettings() {
        logger.debug("File size check [" + fileSizeCheck + "]");
        logger.debug("File size error message [" + fileSizeErrorMessage + "]");

        logger.debug("Saving file size checking settings...");
        // The switch and its message are committed together in one transaction.
        transactionTemplate.execute(() -> {
            attachmentCheckerConfig.setFileSizeCheck(fileSizeCheck);
            attachmentCheckerConfig.setFileSizeErrorMessage(fileSizeErrorMessage);

            return null;
        });
    }

    /**
     * Save the Virus Scanning settings.
     */
    private void saveVirusScanningSettings() {
        logger.debug("Missing file check [" + missingFileCheck + "]");
        logger.debug("Virus scanning [" + virusScanning + "]");
        logger.debug("Scanner path [" + scannerPath + "]");
        logger.debug("Scanner option [" + scannerOption + "]");
        logger.debug("Delete if infected? [" + deleteIfInfected + "]");
        logger.debug("Email if infected? [" + emailIfInfected + "]");
        logger.debug("Delete if error? [" + deleteIfError + "]");
        logger.debug("Email if error? [" + emailIfError + "]");
        logger.debug("Group to email (Confluence Sysadmin Group) [" + groupToEmail + "]");

        // The form carries a username, but the user key is what gets stored; loadSettings turns it
        // back into a name for display. An empty or unknown username is saved as an empty key.
        String userKey = getUserKey(virusAlertActor);
        logger.debug("Virus alert actor user key [" + userKey + "]");

        logger.debug("Saving virus scanning settings...");
        // All virus scanning settings, including the actor's user key, are committed together in
        // one transaction.
        transactionTemplate.execute(() -> {
            attachmentCheckerConfig.setMissingFileCheck(missingFileCheck);
            attachmentCheckerConfig.setVirusScanning(virusScanning);
            attachmentCheckerConfig.saveScannerSettings(scannerPath, scannerOption);
            attachmentCheckerConfig.saveInfectionSettings(deleteIfInfected, emailIfInfected, deleteIfError, emailIfError);
            attachmentCheckerConfig.setGroupToEmail(groupToEmail);
            attachmentCheckerConfig.setVirusAlertActor(userKey);

            return null;
        });

        // Both switches are compared with equalsIgnoreCase, which relies on
        // validateVirusCheckingSettings having replaced null with "off". When scanning and the
        // missing file check are both off, the assignment job is unscheduled and every pending
        // scan record is deleted. If either switch is on, the job is scheduled. This runs after
        // the settings transaction has returned, so a failure here does not undo the saved
        // settings.
        if (virusScanning.equalsIgnoreCase("off") && missingFileCheck.equalsIgnoreCase("off")) {
            jobScheduler.unscheduleAttachmentAssignmentJob();
            attachmentToScanService.deleteAll();
        } else {
            jobScheduler.scheduleAttachmentAssignmentJob();
        }
    }

    /**
     * Save the Quota Checking settings.
     */
    private void saveQuotaCheckingSettings() {
        logger.debug("Quota check [" + quotaCheck + "]");
        logger.debug("Quota check error message [" + quotaCheckErrorMessage + "]");
        logger.debug("Default quota allocated [" + defaultQuotaAllocated + "] bytes");
        logger.debug("Default quota unit [" + defaultQuotaUnit + "]");
        logger.debug("Quota alert threshold [" + quotaAlertThreshold + "]");
        logger.debug("Quota alert message [" + quotaAlertMessage + "]");
        logger.debug("Allow users to view space quota? [" + allowUsersToViewSpaceQuota + "]");
        logger.debug("Show space quota tips? [" + showSpaceQuotaTips + "]");
        logger.debug("Space quota tips text [" + spaceQuotaTipsText + "]");
        logger.debug("Space quota tips URL [" + spaceQuotaTipsUrl + "]");
        
        logger.debug("Saving quota checking settings...");
        // All quota settings are written in one transaction. At this point defaultQuotaAllocated
        // is already a byte count from validation.
        transactionTemplate.execute(() -> {
            attachmentCheckerConfig.setQuotaCheck(quotaCheck);
            attachmentCheckerConfig.saveDefaultQuotaSettings(defaultQuotaAllocated, defaultQuotaUnit);
            attachmentCheckerConfig.setQuotaErrorMessage(quotaCheckErrorMessage);
            attachmentCheckerConfig.saveQuotaAlertSettings(quotaAlertThreshold, quotaAlertMessage);
            attachmentCheckerConfig.setQuotaPermissions(allowUsersToViewSpaceQuota);
            attachmentCheckerConfig.saveSpaceQuotaTips(showSpaceQuotaTips, spaceQuotaTipsText, spaceQuotaTipsUrl);

            return null;
        });
    }

    /**
     * Save the unauthorised download error messages.
     */
    private void saveAttachmentPermissionsSettings() {
        logger.debug("Saving Attachment Permissions settings...");
        logger.debug("Unauthorised download error message [" + unauthorisedDownloadErrorMessage + "]");

        transactionTemplate.execute(() -> {
            attachmentCheckerConfig.setAttachmentPermissions(unauthorisedDownloadErrorMessage);
            return null;
        });
        logger.debug("Saved Attachment Permissions settings!");
    }


    /**
     * Save the logging mode settings.
     */
    private void saveAttachmentLogSettings() {
        logger.debug("Logging Mode [" + loggingMode + "]");
        logger.debug("Attachment Log Group [ " + attachmentLogGroup + " ]");
        logger.debug("Saving attachment logging mode settings...");
        // The log group and the logging mode are committed together in one transaction.
        transactionTemplate.execute(() -> {
            attachmentCheckerConfig.setAttachmentLogGroup(attachmentLogGroup);
            attachmentCheckerConfig.setAttachmentLog(loggingMode);
            return null;
        });
    }

    /**
     * Get the user key based on the username.
     *
     * @param username the username.
     *
     * @return the user key.
     */
    private String getUserKey(String username) {
        // Returns an empty string when the username is empty or no user has that name. The
        // username must not be null, since isEmpty is called on it directly.
        String userKeyValue = "";
        if (!username.isEmpty()) {
            ConfluenceUser userByName = super.userAccessor.getUserByName(username);
            if (userByName != null) {
                userKeyValue = userByName.getKey().getStringValue();
            }
        }
        logger.debug("Username [" + username + "] user key [" + userKeyValue + "]");
        return userKeyValue;
    }
}
