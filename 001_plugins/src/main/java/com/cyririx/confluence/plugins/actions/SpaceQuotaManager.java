/*
 * Backs the per-space quota page in space tools. execute first returns "notfound" when the
 * inherited space is null, then checks the license. Only on the licensed path does it fill the
 * view fields: whether quota usage is viewable for the space key, whether the current user may
 * view the space quota, and the tips settings. Tips text and URL fall back to a message text and a
 * fixed URL when the configuration leaves them empty.
 */
package com.cyririx.confluence.plugins.actions;

import com.cyririx.confluence.plugins.config.AttachmentCheckerConfig;
import com.cyririx.confluence.plugins.utils.LicenseHelper;
import com.atlassian.confluence.pages.actions.SpaceToolsAction;
import com.atlassian.confluence.user.ConfluenceUser;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SpaceQuotaManager extends SpaceToolsAction {

    private static final Logger logger = LoggerFactory.getLogger("com.akeles.plugins.acc.actions.SpaceQuotaManager");

    private static final String DEFAULT_TIPS_TEXT_I18N_KEY = "com.akeles.acc.spaceQuota.defaultTipsText";
    /**
     * Used only when both the configured tips text and the tips URL are empty.
     */
    private static final String DEFAULT_SPACE_QUOTA_TIPS_URL = "https://docs.vendor.example/acc/checklist-for-confluence-space-admins-to-housekeep";

    private transient AttachmentCheckerConfig attachmentCheckerConfig;
    private transient LicenseHelper licenseHelper;

    /**
     * These five fields stay at their defaults, false or null, unless execute reaches the licensed
     * path.
     */
    private boolean isQuotaUsageViewable;
    private boolean hasViewPermission;
    private boolean showTips;
    private String tipsText;
    private String tipsUrl;

    public SpaceQuotaManager() {
        super();
    }

    public void setAttachmentCheckerConfig(final AttachmentCheckerConfig attachmentCheckerConfig) {
        this.attachmentCheckerConfig = attachmentCheckerConfig;
    }

    public void setLicenseHelper(final LicenseHelper licenseHelper) {
        this.licenseHelper = licenseHelper;
    }

    /**
     * Read from the configuration on every call, independent of execute.
     */
    public String getQuotaUnit() {
        return attachmentCheckerConfig.getUnit();
    }

    public boolean getIsQuotaUsageViewable() {
        return isQuotaUsageViewable;
    }

    public boolean getHasViewPermission() {
        return hasViewPermission;
    }

    public boolean getShowTips() {
        return showTips;
    }

    public String getTipsText() {
        return tipsText;
    }

    public String getTipsUrl() {
        return tipsUrl;
    }

    @Override
    public String execute() {
        logger.debug("Loading Space Quota for space key [" + key + "]");

        // The missing-space check comes before the license check, so an unknown key yields
        // "notfound" even without a valid license.
        if (space == null) {
            logger.debug("Space not found [" + key + "]");
            return "notfound";
        }

        if (licenseHelper.isLicenseValid()) {
            logger.debug("License is valid!");

            final ConfluenceUser authenticatedUser = getAuthenticatedUser();
            isQuotaUsageViewable = attachmentCheckerConfig.isQuotaUsageViewableForSpace(key);
            logger.debug("Is quota usage viewable? [" + isQuotaUsageViewable + "]");
            hasViewPermission = attachmentCheckerConfig.canViewSpaceQuota(authenticatedUser, space);
            logger.debug("User [" + authenticatedUser + "] has permission to view space quota? [" + hasViewPermission + "]");

            tipsText = attachmentCheckerConfig.getSpaceQuotaTipsText();
            tipsUrl = attachmentCheckerConfig.getSpaceQuotaTipsUrl();
            // showTips is taken as configured; the fallbacks below change only the text and URL,
            // not whether tips are shown.
            showTips = attachmentCheckerConfig.isShowSpaceQuotaTips();
            // StringUtils.isEmpty treats null and "" alike. For example, an empty text with a
            // configured URL keeps that URL and gets the learn-more text, while a set text with an
            // empty URL keeps the text and leaves the URL empty.
            if (StringUtils.isEmpty(tipsText) && StringUtils.isEmpty(tipsUrl)) {
                //Show the default tips
                tipsText = getText(DEFAULT_TIPS_TEXT_I18N_KEY);
                tipsUrl = DEFAULT_SPACE_QUOTA_TIPS_URL;
            } else if (StringUtils.isEmpty(tipsText)) {
                //tipsText is empty, but tipsUrl is not empty
                tipsText = getText("com.akeles.acc.learnMore");
            }
            logger.debug("Show tips? [" + showTips + "]");
            logger.debug("Tips text [" + tipsText + "]");
            logger.debug("Tips URL [" + tipsUrl + "]");

            return SUCCESS;
        } else {
            logger.debug("License is invalid!");
            return "unlicensed";
        }
    }
}
