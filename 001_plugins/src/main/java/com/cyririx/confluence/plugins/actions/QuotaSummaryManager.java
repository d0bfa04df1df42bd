/*
 * Backs the quota summary admin page. execute checks the license first and returns "unlicensed"
 * when it is invalid. Otherwise it has the space info service refresh its data before the page
 * renders. The view-data getters read the global settings, the plugin configuration and the
 * access-mode service on every call, so their values reflect the state at render time rather than
 * at execute.
 */
package com.cyririx.confluence.plugins.actions;

import com.cyririx.confluence.plugins.ao.service.SpaceInfoService;
import com.cyririx.confluence.plugins.config.AttachmentCheckerConfig;
import com.cyririx.confluence.plugins.utils.LicenseHelper;
import com.atlassian.confluence.compat.api.service.accessmode.AccessModeCompatService;
import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.struts.soy.ActionViewData;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QuotaSummaryManager extends ConfluenceActionSupport {

    private static final Logger logger = LoggerFactory.getLogger("com.akeles.plugins.acc.actions.QuotaSummaryManager");

    /**
     * All four services are setter-injected and used without null checks.
     */
    private transient AccessModeCompatService accessModeCompatService;
    private transient AttachmentCheckerConfig attachmentCheckerConfig;
    private transient LicenseHelper licenseHelper;
    private transient SpaceInfoService spaceInfoService;

    public QuotaSummaryManager() {
        super();
    }

    public void setAccessModeCompatService(final AccessModeCompatService accessModeCompatService) {
        this.accessModeCompatService = accessModeCompatService;
    }

    public void setAttachmentCheckerConfig(final AttachmentCheckerConfig attachmentCheckerConfig) {
        this.attachmentCheckerConfig = attachmentCheckerConfig;
    }

    public void setSpaceInfoService(SpaceInfoService spaceInfoService) {
        this.spaceInfoService = spaceInfoService;
    }

    public void setLicenseHelper(final LicenseHelper licenseHelper) {
        this.licenseHelper = licenseHelper;
    }

    @ActionViewData
    public String getBaseUrl() {
        return getGlobalSettings().getBaseUrl();
    }

    @ActionViewData
    public boolean getIsQuotaSetupCompleted() {
        return attachmentCheckerConfig.isQuotaSetupCompleted();
    }

    @ActionViewData
    public boolean getIsReadOnlyAccessModeEnabled() {
        return accessModeCompatService.isReadOnlyAccessModeEnabled();
    }

    @Override
    public String execute() {
        // String concatenation turns a missing user into "[null]", so anonymous access still logs
        // without failing.
        logger.debug("[" + getAuthenticatedUser() + "] accessing Quota Summary");

        if (licenseHelper.isLicenseValid()) {
            logger.debug("License is valid!");

            // The refresh runs only on the licensed path and finishes before SUCCESS is returned,
            // so the page renders after it.
            spaceInfoService.refreshSpaceInfo();

            return SUCCESS;
        } else {
            logger.debug("License is invalid!");
            return "unlicensed";
        }
    }
}
