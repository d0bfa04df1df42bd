/*
 * Web-item condition that shows space quota information only when the context has both a space and
 * a current user, quota usage is viewable for that space's key, and the user may view that space's
 * quota, as answered by AttachmentCheckerConfig.
 */
package com.cyririx.confluence.plugins.conditions;

import com.cyririx.confluence.plugins.config.AttachmentCheckerConfig;
import com.atlassian.confluence.plugin.descriptor.web.WebInterfaceContext;
import com.atlassian.confluence.plugin.descriptor.web.conditions.BaseConfluenceCondition;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.ConfluenceUser;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CanViewSpaceQuotaCondition extends BaseConfluenceCondition {

    private static final Logger logger = LoggerFactory.getLogger("com.akeles.plugins.acc.conditions.CanViewSpaceQuotaCondition");

    private AttachmentCheckerConfig attachmentCheckerConfig;

    /**
     * Setter injection: shouldDisplay dereferences this field, so it must be set before the
     * condition is evaluated.
     */
    public void setAttachmentCheckerConfig(AttachmentCheckerConfig attachmentCheckerConfig) {
        this.attachmentCheckerConfig = attachmentCheckerConfig;
    }

    @Override
    public boolean shouldDisplay(@NotNull WebInterfaceContext ctx) {
        ConfluenceUser user = ctx.getCurrentUser();
        Space space = ctx.getSpace();
        // Anonymous viewers and contexts outside a space never see the item; the config is not
        // consulted for them.
        if (space == null || user == null) {
            return false;
        }
        boolean isQuotaViewable = attachmentCheckerConfig.isQuotaUsageViewableForSpace(space.getKey());
        logger.debug("Is quota usage viewable? [" + isQuotaViewable + "]");
        boolean canViewQuota = attachmentCheckerConfig.canViewSpaceQuota(user, space);
        logger.debug("User [" + user + "] has permission to view space quota? [" + canViewQuota + "]");
        return isQuotaViewable && canViewQuota;
    }
}
