/*
 * Builds SpaceQuotaBean rows showing each space's attachment storage quota, usage, remaining
 * space, attachment counts and update schedule. It draws on the SpaceInfo records kept by the
 * quota job, the plugin configuration and Confluence's space list. listSpaceQuotas pages through
 * spaces sorted by key, while searchSpaceQuotas loads them all and filters them by text, space
 * type, allocation and usage. Both rely on createSpaceQuotaBean, which returns null for spaces
 * whose storage use has not been measured yet, so those spaces are left out of every list. Sizes
 * are shown in the configured unit to two decimals.
 */
package com.cyririx.confluence.plugins.utils;

import com.cyririx.confluence.plugins.ao.entity.SpaceInfo;
import com.cyririx.confluence.plugins.ao.service.SpaceInfoService;
import com.cyririx.confluence.plugins.ao.service.SpaceToUpdateService;
import com.cyririx.confluence.plugins.config.AttachmentCheckerConfig;
import com.cyririx.confluence.plugins.rest.beans.SpaceQuotaBean;
import com.atlassian.confluence.core.ListBuilder;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.spaces.SpacesQuery;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class QuotaHelper {
    private static final Logger logger = LoggerFactory.getLogger("com.akeles.plugins.acc.utils.QuotaHelper");

    /**
     * Maximum number of beans that listSpaceQuotas returns per call.
     */
    public static final int PAGE_SIZE = 50;

    /**
     * NOT_SET_VALUE and UNKNOWN_VALUE share -1. In storageAllocated it means use the configured
     * default; in storageUsed it means not measured yet.
     */
    public static final long NOT_SET_VALUE = -1L;

    /**
     * After defaults are applied, an allocated quota of zero means unlimited, and zero bytes used
     * marks the usage as empty.
     */
    public static final long ZERO_SIZE = 0L;

    public static final long UNKNOWN_VALUE = -1L;

    public static final String GREEN_COLOUR = "green";

    public static final String ORANGE_COLOUR = "orange";

    public static final String RED_COLOUR = "red";

    private final AttachmentCheckerConfig attachmentCheckerConfig;

    private final DateHelper dateHelper;

    private final I18nResolver i18nResolver;

    private final SpaceInfoService spaceInfoService;

    private final SpaceManager spaceManager;

    private final SpaceToUpdateService spaceToUpdateService;


    public QuotaHelper(AttachmentCheckerConfig attachmentCheckerConfig
            , DateHelper dateHelper
            , @ComponentImport I18nResolver i18nResolver
            , SpaceInfoService spaceInfoService
            , @ComponentImport SpaceManager spaceManager
            , SpaceToUpdateService spaceToUpdateService) {
        this.attachmentCheckerConfig = attachmentCheckerConfig;
        this.dateHelper = dateHelper;
        this.i18nResolver = i18nResolver;
        this.spaceInfoService = spaceInfoService;
        this.spaceManager = spaceManager;
        this.spaceToUpdateService = spaceToUpdateService;
    }

    /**
     * Keeps fetching from startIndex until PAGE_SIZE beans are collected or the spaces run out,
     * each time asking only for the number of beans still missing. E.g. from 0, a first fetch of
     * 50 spaces may yield 40 beans, so the next fetch asks for 10 spaces from index 50.
     */
    public List<SpaceQuotaBean> listSpaceQuotas(int startIndex) {
        logger.debug("Get SpaceQuotaBean list");

        List<SpaceQuotaBean> results = new ArrayList<>();

        ListBuilder<Space> listBuilder = spaceManager.getSpaces(SpacesQuery.newQuery().sortBy("key").build());
        //  fill up to one page of beans, skipping spaces without quota info
        while (results.size() < PAGE_SIZE) {
            logger.debug("Start index [" + startIndex + "]");

            List<Space> spaces = listBuilder.getPage(startIndex, PAGE_SIZE - results.size());
            if (spaces.isEmpty()) {
                logger.debug("No space found for start index [" + startIndex + "]");
                break;
            }

            for (Space space : spaces) {
                SpaceQuotaBean bean = createSpaceQuotaBean(space);
                if (bean != null) {
                    results.add(bean);
                    logger.debug("Adding space [" + space.getKey() + "]");
                }
            }

            logger.debug("SpaceQuotaBean count [" + results.size() + "]");

            // startIndex moves past every fetched space, including the skipped ones, so no space
            // is looked at twice.
            startIndex = startIndex + spaces.size();
        }

        return results;
    }

    /**
     * searchTerm must not be null; it is trimmed and lower-cased once here. Null or empty filters
     * let every space through, and the results are not paged.
     */
    public List<SpaceQuotaBean> searchSpaceQuotas(String searchTerm, String allocationFilter
            , String usageFilter, String spaceTypeFilter) {
        logger.debug("Get SpaceQuotaBean list");

        String term = searchTerm.trim().toLowerCase();
        List<SpaceQuotaBean> results = new ArrayList<>();

        ListBuilder<Space> listBuilder = spaceManager.getSpaces(SpacesQuery.newQuery().sortBy("key").build());
        // Returning early avoids calling getRange with an end of size - 1, which would be -1 here.
        if (listBuilder.getAvailableSize() == 0) {
            return results;
        }

        List<Space> spaces = listBuilder.getRange(0, listBuilder.getAvailableSize() - 1);
        for (Space space : spaces) {
            if (matchesQuery(space, term)) {
                // The cheap checks on the Space run first, so the SpaceInfo lookup in
                // createSpaceQuotaBean only happens for spaces that already match. Null beans are
                // dropped before the bean-based filters run.
                if (matchesSpaceType(space, spaceTypeFilter)) {
                    SpaceQuotaBean bean = createSpaceQuotaBean(space);
                    if (bean != null) {
                        if (matchesAllocation(bean, allocationFilter)) {
                            if (matchesUsage(bean, usageFilter)) {
                                results.add(bean);
                                logger.debug("Adding space [" + space.getKey() + "]");
                            }
                        }
                    }
                }
            }
        }

        logger.debug("SpaceQuotaBean count [" + results.size() + "]");

        return results;
    }

    public boolean matchesQuery(@NotNull Space space, @NotNull String lowerCaseSearchTerm) {
        String key = space.getKey();
        String name = space.getName();
        logger.debug("Space key [" + key + "] name [" + name + "]");

        // Containment is case-insensitive on both key and name, e.g. "eng" matches key "ENG" and
        // name "Engineering". The term must already be lower case.
        boolean result = lowerCaseSearchTerm.isEmpty() ||    // not searching
                key.toLowerCase().contains(lowerCaseSearchTerm) ||
                name.toLowerCase().contains(lowerCaseSearchTerm);

        logger.debug("Matches query? [" + result + "]");

        return result;
    }

    public boolean matchesSpaceType(Space space, String spaceTypeFilter) {
        // "personal" keeps personal spaces and "global" keeps the rest; any other non-empty value
        // matches nothing.
        boolean result = spaceTypeFilter == null || spaceTypeFilter.isEmpty() ||     // not filtering
                (("personal".equalsIgnoreCase(spaceTypeFilter) && space.isPersonal()) ||
                        ("global".equalsIgnoreCase(spaceTypeFilter) && !space.isPersonal()));

        logger.debug("Matches space type filter? [" + result + "]");

        return result;
    }

    public boolean matchesAllocation(SpaceQuotaBean bean, String allocationFilter) {
        // "custom" keeps spaces with their own quota and "default" keeps those using the
        // configured default; other non-empty values match nothing.
        boolean result = allocationFilter == null || allocationFilter.isEmpty() ||    // not filtering
                (("custom".equalsIgnoreCase(allocationFilter) && !bean.getIsQuotaDefault()) ||
                        ("default".equalsIgnoreCase(allocationFilter) && bean.getIsQuotaDefault()));

        logger.debug("Matches allocation filter? [" + result + "]");

        return result;
    }

    public boolean matchesUsage(SpaceQuotaBean bean, String usageFilter) {
        // "empty" keeps spaces with zero bytes used, "alert" keeps those whose usage colour is
        // orange, and "exceed" keeps those whose colour is red. The colour is set only through
        // setQuotaUsage, which is skipped for unlimited quotas.
        boolean result = usageFilter == null || usageFilter.isEmpty() ||    // not filtering
                (("empty".equalsIgnoreCase(usageFilter) && bean.getIsQuotaUsageEmpty()) ||
                        ("alert".equalsIgnoreCase(usageFilter) && bean.getQuotaUsageColour().equals(ORANGE_COLOUR)) ||
                        ("exceed".equalsIgnoreCase(usageFilter) && bean.getQuotaUsageColour().equals(RED_COLOUR)));

        logger.debug("Matches usage filter? [" + result + "]");

        return result;
    }

    public SpaceQuotaBean createSpaceQuotaBean(@NotNull Space space) {
        logger.debug("Get SpaceQuotaBean for space [" + space.getKey() + "]");

        String key = space.getKey();

        //  SpaceInfo is null if it doesn't exist in the AO or it hasn't been updated for the first time yet (-1)
        SpaceInfo spaceInfo = spaceInfoService.getSpaceInfoBySpaceKey(key);
        // Both a missing record and a usage of -1 return null, so callers show no quota row for
        // these spaces.
        if(spaceInfo == null || spaceInfo.getStorageUsed() == UNKNOWN_VALUE){
            return null;
        }

        String unit = attachmentCheckerConfig.getUnit();

        long quotaAllocated = spaceInfo.getStorageAllocated();
        long quotaUsed = spaceInfo.getStorageUsed();

        boolean isQuotaUsageUnknown = (quotaUsed == UNKNOWN_VALUE);
        String used = (isQuotaUsageUnknown ? "" : AttachmentCheckerHelper.formatSizeInUnit(quotaUsed, unit, 2));
        String remaining = "";

        //  set default quota
        boolean isQuotaDefault = (quotaAllocated == NOT_SET_VALUE);
        if(isQuotaDefault) {
            quotaAllocated = (space.isPersonal() ? attachmentCheckerConfig.getDefaultPersonalQuotaAllocated()
                    : attachmentCheckerConfig.getDefaultQuotaAllocated());
        }

        // Don't present quota usage against unlimited
        boolean isQuotaUnlimited = (quotaAllocated == ZERO_SIZE);
        String allocated;
        if(isQuotaUnlimited){
            allocated = i18nResolver.getText("com.akeles.acc.config.common.unlimited");
            remaining = allocated;
        } else {
            if(isQuotaUsageUnknown){
                allocated = "";
            } else {
                allocated = AttachmentCheckerHelper.formatSizeInUnit(quotaAllocated, unit, 2);
                // remaining is calculated from the formatted strings before either one gets a byte
                // suffix, because a suffix would stop it from parsing as a number.
                remaining = calculateRemainingQuota(allocated, used, quotaAllocated, quotaUsed);

                // show bytes if showing zero when there must be things in bytes
                if(allocated.equals("0.00") && quotaAllocated > ZERO_SIZE){
                    // When a non-zero quota rounds to "0.00" in the chosen unit, the byte size
                    // from formatFileSize is appended in parentheses so it does not read as empty.
                    allocated = allocated + " (" + AttachmentCheckerHelper.formatFileSize(quotaAllocated, 2) + ")";
                }
            }
        }

        if(used.equals("0.00") && quotaUsed > ZERO_SIZE){
            used = used + " (" + AttachmentCheckerHelper.formatFileSize(quotaUsed, 2) + ")";
        }

        SpaceQuotaBean bean = new SpaceQuotaBean(key, space.getName());
        //  zero quota used is easy to determine
        bean.setQuota(unit, allocated, used, remaining, isQuotaDefault, isQuotaUnlimited
                , (quotaUsed == ZERO_SIZE));
        // Raw byte figures and the alert threshold are passed only for limited quotas;
        // setQuotaUsage is skipped for unlimited ones.
        if(!isQuotaUnlimited && !isQuotaUsageUnknown) {
            bean.setQuotaUsage(quotaAllocated, quotaUsed, attachmentCheckerConfig.getQuotaAlertThreshold());
        }

        //  scheduled update
        long currentCount = spaceInfo.getCurrentVersionsCount();
        long allCount = spaceInfo.getAllVersionsCount();
        // Both counts are cast to int for the bean; the bean takes all versions first, then
        // current versions.
        bean.setAttachmentsCount((int) allCount, (int) currentCount);

        long lastUpdatedTimeInMillis = spaceInfo.getLastUpdated();
        // The last update and the next job run are formatted from epoch milliseconds, with "-"
        // given to formatTimestamp as the fallback. scheduledForUpdate tells whether the space is
        // queued for an update.
        long nextUpdatedTimeInMillis = attachmentCheckerConfig.getQuotaJobNextRunTime().getTime();
        boolean scheduledForUpdate = spaceToUpdateService.isQueued(space.getKey());
        bean.setSchedule(dateHelper.formatTimestamp(lastUpdatedTimeInMillis, "-")
                , dateHelper.formatTimestamp(nextUpdatedTimeInMillis, "-"), scheduledForUpdate);

        logger.debug(bean.toString());

        return bean;
    }

    /**
     * Subtracts the displayed strings rather than the raw bytes, so remaining agrees with the
     * numbers shown, e.g. "10.00" minus "3.27" gives "6.73". String.valueOf keeps the double's
     * short form so the BigDecimal carries no binary noise before rounding to two places half-up.
     * If either string fails to parse, remaining falls back to "0.00". Over quota the result is
     * negative, e.g. "-2.50", and no byte suffix is added.
     */
    @NotNull

    private String calculateRemainingQuota(String allocated, String used, long quotaAllocated, long quotaUsed) {
        //	display remaining quota to 2 dp and align with used
        BigDecimal decimalRemaining = BigDecimal.ZERO;
        try {
            double dAllocated = Double.parseDouble(allocated);
            double dUsed = Double.parseDouble(used);
            decimalRemaining = new BigDecimal(String.valueOf(dAllocated - dUsed));
        } catch (NumberFormatException e) {
            logger.debug("Error converting String to double", e);
        }

        String remaining = decimalRemaining.setScale(2, RoundingMode.HALF_UP).toPlainString();
        // quotaRemaining, in bytes, is used only to decide whether a "0.00" result hides a
        // non-zero amount.
        long quotaRemaining = quotaAllocated - quotaUsed;

        // show bytes if showing zero when there must be things in bytes
        if (remaining.equals("0.00") && quotaRemaining > ZERO_SIZE) {
            remaining = remaining + " (" + AttachmentCheckerHelper.formatFileSize(quotaRemaining, 2) + ")";
        }
        return remaining;
    }
}
