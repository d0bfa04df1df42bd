/*
 * Serves the per-space quota page as a space tools action: `execute()` returns "notfound" when no
 * space matched the key, "unlicensed" when the license fails, and otherwise fills the view fields
 * from `AttachmentCheckerConfig`. The getters for those fields only return what `execute()`
 * stored, so before a successful run they give false or null; `getQuotaUnit()` alone reads config
 * directly.
 */
package com.cyririx.confluence.plugins.config.xwork;

import com.cyririx.confluence.plugins.config.AttachmentCheckerConfig;
import com.cyririx.confluence.plugins.utils.LicenseHelper;
import com.atlassian.confluence.pages.actions.SpaceToolsAction;
import com.atlassian.confluence.user.ConfluenceUser;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class SpaceQuotaManager extends SpaceToolsAction {
    private static final Logger logger = Logger.getLogger("com.akeles.plugins.acc.config.SpaceQuotaManager");

    /**
     * Message key for the fallback tips text, used only when both the configured text and URL are
     * empty.
     */
    private static final String DEFAULT_TIPS_TEXT_I18N_KEY = "com.akeles.acc.spaceQuota.defaultTipsText";
    private static final String DEFAULT_SPACE_QUOTA_TIPS_URL = "https://docs.vendor.example/acc/checklist-for-confluence-space-admins-to-housekeep";

    private transient AttachmentCheckerConfig attachmentCheckerConfig;
    private transient LicenseHelper licenseHelper;

    /**
     * Set only in the licensed branch of `execute()`; on "notfound" or "unlicensed" these keep
     * their defaults.
     */
    private boolean isQuotaUsageViewable;
    private boolean hasViewPermission;
    private boolean showTips;

    private String tipsText;
    private String tipsUrl;

    public void setAttachmentCheckerConfig(AttachmentCheckerConfig attachmentCheckerConfig) {
        this.attachmentCheckerConfig = attachmentCheckerConfig;
    }

    public void setLicenseHelper(LicenseHelper licenseHelper) {
        this.licenseHelper = licenseHelper;
    }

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

    public String execute() {
        logger.debug("Loading Space Quota for space key [" + key + "]");

        // The space is checked before the license, so a missing space reports "notfound" even when
        // the license is invalid.
        if (space == null) {
            logger.debug("Space not found [" + key + "]");

            // Return error code stating not found.
            return "notfound";
        }

        if (licenseHelper.isLicenseValid()) {
            logger.debug("License is valid!");

            final ConfluenceUser user = getAuthenticatedUser();

            // Viewability depends on the space key alone, while permission below depends on user
            // and space; both are exposed separately for the view to combine.
            isQuotaUsageViewable = attachmentCheckerConfig.isQuotaUsageViewableForSpace(key);
            logger.debug("Is quota usage viewable? [" + isQuotaUsageViewable + "]");

            hasViewPermission = attachmentCheckerConfig.canViewSpaceQuota(user, space);
            logger.debug("User [" + user + "] has permission to view space quota? [" + hasViewPermission + "]");

            tipsText = attachmentCheckerConfig.getSpaceQuotaTipsText();
            tipsUrl = attachmentCheckerConfig.getSpaceQuotaTipsUrl();
            // `showTips` is taken as configured; the fallback below changes only the text and URL,
            // never whether tips show.
            showTips = attachmentCheckerConfig.isShowSpaceQuotaTips();

            // Examples: text and URL both empty become the default text and URL; empty text with a
            // set URL becomes the learn-more label with that URL kept; set text with an empty URL
            // is left unchanged, so the URL stays empty.
            if (StringUtils.isEmpty(tipsText) && StringUtils.isEmpty(tipsUrl)) {
                // both are empty, use the default text and URL
                tipsText = getText(DEFAULT_TIPS_TEXT_I18N_KEY);
                tipsUrl = DEFAULT_SPACE_QUOTA_TIPS_URL;
            } else if (StringUtils.isEmpty(tipsText)) {
                tipsText = getText("com.akeles.acc.learnMore");
            }

            logger.debug("Show tips? [" + showTips + "]");
            logger.debug("Tips text [" + tipsText + "]");
            logger.debug("Tips URL [" + tipsUrl + "]");

            return SUCCESS;
        }

        logger.debug("License is invalid!");
        return "unlicensed";
    }
}
