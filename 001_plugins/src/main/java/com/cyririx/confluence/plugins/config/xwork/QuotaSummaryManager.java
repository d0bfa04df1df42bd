/*
 * Serves the quota summary page as a Confluence action: `execute()` checks the license and, when
 * it is valid, refreshes space info and returns `SUCCESS`, otherwise it returns the "unlicensed"
 * result. The services arrive through the setters, and the getters marked `@ActionViewData` read
 * them directly, so all four must be set before `execute()` or any getter runs.
 */
package com.cyririx.confluence.plugins.config.xwork;

import com.cyririx.confluence.plugins.ao.service.SpaceInfoService;
import com.cyririx.confluence.plugins.config.AttachmentCheckerConfig;
import com.cyririx.confluence.plugins.utils.LicenseHelper;
import com.atlassian.confluence.compat.api.service.accessmode.AccessModeCompatService;
import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.xwork.ActionViewData;

import org.apache.log4j.Logger;

public class QuotaSummaryManager extends ConfluenceActionSupport {
    /**
     * The logger category is a fixed string, not this class's name, so log configuration has to
     * target that string.
     */
    private static final Logger logger = Logger.getLogger("com.akeles.plugins.acc.config.QuotaSummaryManager");

    /**
     * Marked transient so these service references are never serialized with the action; each is
     * filled only by its setter.
     */
    private transient AccessModeCompatService accessModeCompatService;
    private transient AttachmentCheckerConfig attachmentCheckerConfig;
    private transient LicenseHelper licenseHelper;
    private transient SpaceInfoService spaceInfoService;

    public void setAccessModeCompatService(AccessModeCompatService accessModeCompatService) {
        this.accessModeCompatService = accessModeCompatService;
    }

    public void setAttachmentCheckerConfig(AttachmentCheckerConfig attachmentCheckerConfig) {
        this.attachmentCheckerConfig = attachmentCheckerConfig;
    }

    public void setSpaceInfoService(SpaceInfoService spaceInfoService) {
        this.spaceInfoService = spaceInfoService;
    }

    public void setLicenseHelper(LicenseHelper licenseHelper) {
        this.licenseHelper = licenseHelper;
    }
   
    @ActionViewData
    public String getBaseUrl() {
        return getGlobalSettings().getBaseUrl();
    }
    
    @ActionViewData
    public boolean getIsQuotaSetupCompleted() {
        // Read live from config on every call rather than cached by `execute()`.
        return attachmentCheckerConfig.isQuotaSetupCompleted();
    }
    
    @ActionViewData
    public boolean getIsReadOnlyAccessModeEnabled() {
        return accessModeCompatService.isReadOnlyAccessModeEnabled();
    }

    public String execute() {
        logger.debug("[" + getAuthenticatedUser() + "] accessing Quota Summary");

        // The license check gates the refresh, so an unlicensed request never touches space info.
        if (licenseHelper.isLicenseValid()) {
            logger.debug("License is valid!");
            // Refreshing before returning `SUCCESS` lets the view render space data brought up to
            // date on this request.
            spaceInfoService.refreshSpaceInfo();

            return SUCCESS;
        }

        logger.debug("License is invalid!");
        return "unlicensed";
    }
}
