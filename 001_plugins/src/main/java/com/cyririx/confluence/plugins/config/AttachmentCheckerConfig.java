package com.cyririx.confluence.plugins.config;

import com.cyririx.confluence.plugins.ao.entity.FileSizeGroup;
import com.cyririx.confluence.plugins.ao.entity.FileSizeLimit;
import com.cyririx.confluence.plugins.ao.entity.SpaceInfo;
import com.cyririx.confluence.plugins.ao.service.FileSizeLimitService;
import com.cyririx.confluence.plugins.ao.service.SpaceInfoService;
import com.cyririx.confluence.plugins.rest.beans.ExtensionBean;
import com.cyririx.confluence.plugins.utils.AttachmentCheckerHelper;
import com.cyririx.confluence.plugins.utils.DateHelper;
import com.cyririx.confluence.plugins.utils.FileTypeHelper;
import com.atlassian.cache.Cache;
import com.atlassian.cache.CacheLoader;
import com.atlassian.cache.CacheManager;
import com.atlassian.cache.CacheSettings;
import com.atlassian.cache.CacheSettingsBuilder;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.user.EntityException;
import com.atlassian.user.Group;
import com.atlassian.user.GroupManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * This object contains the configuration settings for the Attachment Checker
 * plugin. There are four categories of settings:
 * <ul>
 * <li>File extension and MIME type check.</li>
 * <li>File size check.</li>
 * <li>Virus scanning.</li>
 * <li>Disk quota management.</li>
 * </ul>
 */
@Component
public class AttachmentCheckerConfig {

    private final static Logger logger = LoggerFactory.getLogger("com.akeles.plugins.acc.config.AttachmentCheckerConfig");
    private final static String WHITELIST = "whitelist";
    private final static String BLACKLIST = "blacklist";
    private final static String ENABLED = "enabled";
    /**
     * isExtensionMatchingMimeType reads this list by index: 0 keynote, 1 keynote/numbers/pages, 2
     * and 3 Office XML, 4 x509 key. The order is part of the contract. Appending is harmless, but
     * reordering or inserting changes which extensions each type is matched against.
     */
    private final static List<String> mimeTypesWithExtensionCheck = Arrays.asList("application/vnd.apple.keynote.13",
            "application/vnd.apple.unknown.13", "application/vnd.ms-spreadsheetml", "application/vnd.ms-wordml",
            "application/x-x509-key");

    private final static String OCTET_STREAM_MIME = "application/octet-stream";
    private final static String MSDOWNLOAD_MIME = "application/x-msdownload";
    private final static String DOSEXEC_MIME = "application/x-dosexec";
    private final static String PLAIN_TEXT_MIME = "text/plain";
    private final static String RENDER_EXTENSION = ".render";
    private final static String TFSS_EXTENSION = ".tfss";
    private final static String JPG_EXTENSION = "jpg";
    /**
     * This is used both when nothing is stored and when the stored mode is not recognised.
     */
    private final static String DEFAULT_FILTER_MODE = WHITELIST; // Filter mode.
    private final static String FILE_TYPE_NOT_ALLOWED_MESSAGE = "This file type is not allowed."; // File rejection message.
    private final static String FILE_SIZE_EXCEEDED_MESSAGE = "The file size has exceeded the maximum size limit set for the file type."; // File size exceeded rejection message.
    private final static String QUOTA_REACHED_MESSAGE = "This space has reached the disk quota limit. Please housekeep the attachments or inform the Confluence admin to increase the quota."; // Quota reached message.

    private final static String DEFAULT_QUOTA_UNIT = "MB"; // Quota management allocated disk quota unit.
    /**
     * The default alert message states this value as 90%, so changing one means changing the
     * other.
     */
    private final static int DEFAULT_QUOTA_THRESHOLD = 90; // Quota threshold percentage.
    private final static String QUOTA_ALERT_DEFAULT_MESSAGE = "This space has exceeded 90% of the disk quota. Please housekeep the attachments or inform the Confluence admin to increase the quota."; // Quota alert message.
    private final static String UNAUTHORISED_DOWNLOAD_MESSAGE = "You do not have permission to download the file. Please look for your Space Administrator."; // Unauthorised download message.

    // Settings key prefix.
    private final static String SETTINGS_KEY_PREFIX = "com.cyririx.confluence.plugins.AttachmentCheckerResource.";

    // Common dark feature key.
    private final static String virusScanningCommentEnabledKey = SETTINGS_KEY_PREFIX + "isVirusScanningCommentEnabled";

    // Key used to store whether the virus scanning email job is running in the
    // cluster.
    private final static String virusScanningEmailJobRunningKey = SETTINGS_KEY_PREFIX + "isVirusScanningEmailJobRunning";
    private final static String virusScanningEmailJobNodeIdKey = SETTINGS_KEY_PREFIX + "virusScanningEmailJobNodeId";

    // Key used to store the configured file extensions.
    private final static String extensionsKey = SETTINGS_KEY_PREFIX + "extensions";

    // Key used to store the expanded extensions as a set.
    private final static String extensionSetKey = SETTINGS_KEY_PREFIX + "extensions.set";

    // Key used to store the valid MIME types as a set.
    private final static String mimeTypeSetKey = SETTINGS_KEY_PREFIX + "mimetype.set";

    // File extension and MIME type check keys.
    private final static String filterModeKey = SETTINGS_KEY_PREFIX + "filterMode";
    private final static String mimeTypeCheckKey = SETTINGS_KEY_PREFIX + "mimeTypeCheck";
    private final static String allowFilesWithoutExtensionKey = SETTINGS_KEY_PREFIX + "allowFilesWithoutExtension";
    private final static String allowProtectedKey = SETTINGS_KEY_PREFIX + "allowProtected";
    private final static String allowEncryptedKey = SETTINGS_KEY_PREFIX + "allowEncrypted";
    private final static String allowDrawIoKey = SETTINGS_KEY_PREFIX + "allowDrawIo";
    private final static String allowTableSpreadsheetMacroKey = SETTINGS_KEY_PREFIX + "allowTableSpreadsheetMacro";
    private final static String messageKey = SETTINGS_KEY_PREFIX + "message";

    // File size check keys.
    private final static String fileSizeCheckKey = SETTINGS_KEY_PREFIX + "fileSizeCheck";
    private final static String fileSizeErrorKey = SETTINGS_KEY_PREFIX + "fileSizeError";

    // Virus scanning keys.
    private final static String onAccessScanningKey = SETTINGS_KEY_PREFIX + "onAccessScanning";
    private final static String scannerModeKey = SETTINGS_KEY_PREFIX + "scannerMode";
    private final static String scannerPathKey = SETTINGS_KEY_PREFIX + "scannerPath";
    private final static String scannerOptionKey = SETTINGS_KEY_PREFIX + "scannerOption";
    private final static String autoDeleteModeKey = SETTINGS_KEY_PREFIX + "autoDeleteMode";
    private final static String emailIfInfectedKey = SETTINGS_KEY_PREFIX + "emailIfInfected";
    private final static String deleteIfErrorKey = SETTINGS_KEY_PREFIX + "deleteIfError";
    private final static String emailIfErrorKey = SETTINGS_KEY_PREFIX + "emailIfError";
    private final static String groupToEmailKey = SETTINGS_KEY_PREFIX + "groupToEmail";
    private final static String virusAlertActorKey = SETTINGS_KEY_PREFIX + "virusAlertActor";
    private final static String isVirusScanRunningKey = SETTINGS_KEY_PREFIX + "isVirusScanRunning";
    private final static String virusScanNodeIdKey = SETTINGS_KEY_PREFIX + "virusScanNodeId";

    // Job key used to store whether the attachment assignment job is running in
    // the cluster.
    private final static String isAttachmentAssignmentJobRunningKey = SETTINGS_KEY_PREFIX + "isAttachmentAssignmentJobRunning";
    private final static String attachmentAssignmentJobNodeIdKey = SETTINGS_KEY_PREFIX + "attachmentAssignmentJobNodeId";

    // Quota management keys.
    private final static String quotaCheckKey = SETTINGS_KEY_PREFIX + "quotaCheck";
    private final static String quotaErrorKey = SETTINGS_KEY_PREFIX + "quotaError";
    private final static String defaultStorageKey = SETTINGS_KEY_PREFIX + "defaultStorage";
    private final static String unitKey = SETTINGS_KEY_PREFIX + "unit";
    private final static String defaultPersonalQuotaAllocatedKey = SETTINGS_KEY_PREFIX + "defaultPersonalQuotaAllocated";
    private final static String defaultPersonalQuotaUnitKey = SETTINGS_KEY_PREFIX + "defaultPersonalQuotaUnit";

    private final static String quotaAlertThresholdKey = SETTINGS_KEY_PREFIX + "quotaAlertThreshold";
    private final static String quotaAlertMessageKey = SETTINGS_KEY_PREFIX + "quotaAlertMessage";
    private final static String allowUsersToViewSpaceQuotaKey = SETTINGS_KEY_PREFIX + "allowUsersToViewSpaceQuota";
    private final static String showSpaceQuotaTipsKey = SETTINGS_KEY_PREFIX + "showSpaceQuotaTips";
    private final static String spaceQuotaTipsTextKey = SETTINGS_KEY_PREFIX + "spaceQuotaTipsText";
    private final static String spaceQuotaTipsUrlKey = SETTINGS_KEY_PREFIX + "spaceQuotaTipsUrl";
    private final static String jobEndAmPmKey = SETTINGS_KEY_PREFIX + "jobEndAmPm";
    private final static String jobEndHourKey = SETTINGS_KEY_PREFIX + "jobEndHour";
    private final static String jobEndMinuteKey = SETTINGS_KEY_PREFIX + "jobEndMinute";
    private final static String jobStartAmPmKey = SETTINGS_KEY_PREFIX + "jobStartAmPm";
    private final static String jobStartHourKey = SETTINGS_KEY_PREFIX + "jobStartHour";
    private final static String jobStartMinuteKey = SETTINGS_KEY_PREFIX + "jobStartMinute";
    private final static String quotaRecalculationIntervalKey = SETTINGS_KEY_PREFIX + "quotaRecalculationInterval";
    private final static String quotaCalculationStartTimeKey = SETTINGS_KEY_PREFIX + "quotaCalculationStartTime";
    private final static String quotaCalculationEndTimeKey = SETTINGS_KEY_PREFIX + "quotaCalculationEndTime";

    private final static String isJobRunningKey = SETTINGS_KEY_PREFIX + "isJobRunning";
    private final static String isQuotaSetupCompletedKey = SETTINGS_KEY_PREFIX + "isQuotaSetupCompleted";
    private final static String enableQuotaCheckAfterSetupKey = SETTINGS_KEY_PREFIX + "enableQuotaCheckAfterSetup";

    // Key used to store whether to track large attachments or not.
    private final static String trackLargeAttachmentKey = SETTINGS_KEY_PREFIX + "trackLargeAttachment";
    private final static String largeAttachmentSizeKey = SETTINGS_KEY_PREFIX + "largeAttachmentSize";
    /**
     * This is evaluated in int arithmetic: 250 * 1024 * 1024 = 262,144,000, which fits in an int.
     * 2048 MB or more written the same way would overflow before being widened to long.
     */
    private final static long DEFAULT_LARGE_ATTACHMENT_SIZE = 250 * 1024 * 1024; // Default 250MB.

    // Missing attachment scanner job keys.
    private final static String missingAttachmentJobStartHourKey = SETTINGS_KEY_PREFIX + "missingAttachmentJobStartHour";
    private final static String missingAttachmentJobStartMinuteKey = SETTINGS_KEY_PREFIX + "missingAttachmentJobStartMinute";
    private final static String missingAttachmentJobStartAmPmKey = SETTINGS_KEY_PREFIX + "missingAttachmentJobStartAmPm";
    private final static String missingAttachmentJobEndHourKey = SETTINGS_KEY_PREFIX + "missingAttachmentJobEndHour";
    private final static String missingAttachmentJobEndMinuteKey = SETTINGS_KEY_PREFIX + "missingAttachmentJobEndMinute";
    private final static String missingAttachmentJobEndAmPmKey = SETTINGS_KEY_PREFIX + "missingAttachmentJobEndAmPm";
    private final static String missingAttachmentJobLastRunKey = SETTINGS_KEY_PREFIX + "missingAttachmentJobLastRun";
    private final static String isMissingAttachmentScanRunningKey = SETTINGS_KEY_PREFIX + "isMissingAttachmentScanRunning";
    private final static String isMissingAttachmentScanCompletedKey = SETTINGS_KEY_PREFIX + "isMissingAttachmentScanCompleted";

    // Violation scanner job keys.
    private final static String violationScannerJobStartHourKey = SETTINGS_KEY_PREFIX + "violationScannerJobStartHour";
    private final static String violationScannerJobStartMinuteKey = SETTINGS_KEY_PREFIX + "violationScannerJobStartMinute";
    private final static String violationScannerJobStartAmPmKey = SETTINGS_KEY_PREFIX + "violationScannerJobStartAmPm";
    private final static String violationScannerJobEndHourKey = SETTINGS_KEY_PREFIX + "violationScannerJobEndHour";
    private final static String violationScannerJobEndMinuteKey = SETTINGS_KEY_PREFIX + "violationScannerJobEndMinute";
    private final static String violationScannerJobEndAmPmKey = SETTINGS_KEY_PREFIX + "violationScannerJobEndAmPm";
    private final static String violationScannerJobLastRunKey = SETTINGS_KEY_PREFIX + "violationScannerJobLastRun";
    private final static String isViolationScanRunningKey = SETTINGS_KEY_PREFIX + "isViolationScanRunning";
    private final static String isViolationScanCompletedKey = SETTINGS_KEY_PREFIX + "isViolationScanCompleted";

    // Unauthorised download message.
    private final static String unauthorisedDownloadErrorMessageKey = SETTINGS_KEY_PREFIX + "unauthorisedDownloadErrorMessage";
    private final static String loggingModeKey = SETTINGS_KEY_PREFIX + "loggingMode";
    private final static String attachmentLogGroupKey = SETTINGS_KEY_PREFIX + "attachmentLogGroup";

    // Components.
    private final Cache<String, Object> cache;
    private final FileSizeLimitService fileSizeLimitService;
    private final GroupManager groupManager;
    private final PluginAccessor pluginAccessor;
    private final PluginSettingsFactory pluginSettingsFactory;
    private final PermissionManager permissionManager;
    private final SpaceInfoService spaceInfoService;
    private final UserAccessor userAccessor;

    // Read-through caching for plugin settings.
    private class AcConfigCacheLoader implements CacheLoader<String, Object> {

        /**
         * Builds the value for a cache miss. It reads the stored string and converts it to the
         * type its getter expects: String, Long, Integer or Set. The getters cast without
         * checking, so the type produced for a key here and the cast in its getter must stay in
         * step.
         */
        @NotNull
        public Object loadValue(@NotNull final String key) {
            logger.debug("Load value for key [" + key + "]");
            // The derived set keys return null here, and every other key is read from global
            // plugin settings.
            final String storedValue = getStoredSetting(key);

            Object value;

            // Switching on the key works only because every key constant is a compile-time
            // constant, a literal appended to SETTINGS_KEY_PREFIX. Computing any key at run time
            // would break these case labels.
            switch (key) {
                // These entries are derived. They are built from getExtensions(), which itself
                // goes through the cache, so they follow the cached extensions string rather than
                // a stored value of their own.
                case mimeTypeSetKey:
                    value = getMimeTypesForExtensions(getExtensions());
                    break;
                case extensionSetKey:
                    value = expandExtensions(getExtensions());
                    break;
                case extensionsKey:
                    value = stringOrDefault(storedValue, JPG_EXTENSION);
                    break;
                case messageKey:
                    value = stringOrDefault(storedValue, FILE_TYPE_NOT_ALLOWED_MESSAGE);
                    break;
                case fileSizeErrorKey:
                    value = stringOrDefault(storedValue, FILE_SIZE_EXCEEDED_MESSAGE);
                    break;
                case unauthorisedDownloadErrorMessageKey:
                    value = stringOrDefault(storedValue, UNAUTHORISED_DOWNLOAD_MESSAGE);
                    break;
                case allowFilesWithoutExtensionKey:
                case allowUsersToViewSpaceQuotaKey:
                case mimeTypeCheckKey:
                case showSpaceQuotaTipsKey:
                    value = stringOrDefault(storedValue, "on");
                    break;
                case allowProtectedKey:
                case allowEncryptedKey:
                case allowTableSpreadsheetMacroKey:
                case deleteIfErrorKey:
                case emailIfInfectedKey:
                case emailIfErrorKey:
                case autoDeleteModeKey:
                case fileSizeCheckKey:
                case onAccessScanningKey:
                case quotaCheckKey:
                case scannerModeKey:
                case trackLargeAttachmentKey:
                case loggingModeKey:
                    value = stringOrDefault(storedValue, "off");
                    break;
                case groupToEmailKey:
                    value = stringOrDefault(storedValue, "confluence-administrators");
                    break;
                case allowDrawIoKey:
                    // The draw.io default follows whether that plugin is enabled at the moment the
                    // entry is loaded. Because the result is cached, a later change in the
                    // plugin's state shows only after this entry is evicted or expires.
                    String defaultAllowDrawIo = pluginAccessor.isPluginEnabled("com.mxgraph.confluence.plugins.diagramly") ? "on" : "off";
                    value = stringOrDefault(storedValue, defaultAllowDrawIo);
                    break;
                case missingAttachmentJobLastRunKey:
                case violationScannerJobLastRunKey:
                case quotaCalculationStartTimeKey:
                case quotaCalculationEndTimeKey:
                    // Timestamps read as 0 when none has been stored.
                    value = longOrDefault(storedValue, 0);
                    break;
                case virusScanningCommentEnabledKey:
                    value = stringOrDefault(storedValue, Boolean.TRUE.toString());
                    break;
                case isJobRunningKey:
                case isQuotaSetupCompletedKey:
                case isVirusScanRunningKey:
                case isMissingAttachmentScanRunningKey:
                case isMissingAttachmentScanCompletedKey:
                case isViolationScanRunningKey:
                case isViolationScanCompletedKey:
                case virusScanningEmailJobRunningKey:
                case isAttachmentAssignmentJobRunningKey:
                case enableQuotaCheckAfterSetupKey:
                    value = stringOrDefault(storedValue, Boolean.FALSE.toString());
                    break;
                case scannerPathKey:
                case scannerOptionKey:
                case jobEndHourKey:
                case jobEndMinuteKey:
                case jobEndAmPmKey:
                case jobStartHourKey:
                case jobStartMinuteKey:
                case jobStartAmPmKey:
                case spaceQuotaTipsTextKey:
                case spaceQuotaTipsUrlKey:
                case attachmentLogGroupKey:
                case missingAttachmentJobStartHourKey:
                case missingAttachmentJobStartMinuteKey:
                case missingAttachmentJobStartAmPmKey:
                case missingAttachmentJobEndHourKey:
                case missingAttachmentJobEndMinuteKey:
                case missingAttachmentJobEndAmPmKey:
                case violationScannerJobStartHourKey:
                case violationScannerJobStartMinuteKey:
                case violationScannerJobStartAmPmKey:
                case violationScannerJobEndHourKey:
                case violationScannerJobEndMinuteKey:
                case violationScannerJobEndAmPmKey:
                case defaultPersonalQuotaUnitKey:
                case virusAlertActorKey:
                case virusScanNodeIdKey:
                case attachmentAssignmentJobNodeIdKey:
                case virusScanningEmailJobNodeIdKey:
                    // These default to an empty string, never null, so callers can use String
                    // methods on them without a null check. An empty value means not set.
                    value = stringOrDefault(storedValue, "");
                    break;
                case quotaErrorKey:
                    value = stringOrDefault(storedValue, QUOTA_REACHED_MESSAGE);
                    break;
                case quotaAlertMessageKey:
                    value = stringOrDefault(storedValue, QUOTA_ALERT_DEFAULT_MESSAGE);
                    break;
                case defaultStorageKey:
                    value = longOrDefault(storedValue, 0);
                    break;
                case defaultPersonalQuotaAllocatedKey:
                    // -1 marks that no personal default has been set;
                    // getDefaultPersonalQuotaAllocated then falls back to the global default.
                    value = longOrDefault(storedValue, -1);
                    break;
                case unitKey:
                    value = stringOrDefault(storedValue, DEFAULT_QUOTA_UNIT);
                    break;
                case quotaAlertThresholdKey:
                    // Empty or non-numeric values give DEFAULT_QUOTA_THRESHOLD (90). The value is
                    // not trimmed, so " 80" also falls back to 90.
                    value = intOrDefault(storedValue);
                    break;
                case largeAttachmentSizeKey:
                    value = longOrDefault(storedValue, DEFAULT_LARGE_ATTACHMENT_SIZE);
                    break;
                case quotaRecalculationIntervalKey:
                    value = stringOrDefault(storedValue, "monthly");
                    break;
                case filterModeKey:
                    value = normalizeFilterMode(storedValue);
                    break;
                default:
                    // A key without a case here is cached as this placeholder string instead of
                    // its stored value, so a new setting key needs its own case. A getter casting
                    // that placeholder to Long or Integer would throw ClassCastException.
                    value = "This should not happen";
            }
            return value;
        }

        @Nullable
        private String getStoredSetting(@NotNull String key) {
            switch (key) {
                case extensionSetKey:
                case mimeTypeSetKey:
                    // Sets are computed from the extensions, not stored
                    return null;
                default:
                    // Every setter in this class stores a String, so the cast holds for values
                    // written through it.
                    return (String) pluginSettingsFactory.createGlobalSettings().get(key);
            }
        }

        /**
         * Null and whitespace-only values count as unset. A non-blank value is returned untrimmed,
         * so a stored "on " does not equal "on" in the on/off checks.
         */
        @NotNull
        private String stringOrDefault(@Nullable String storedValue, String defaultValue) {
            if (storedValue == null || storedValue.trim().isEmpty()) {
                storedValue = defaultValue;
            }
            logger.debug("String value [" + storedValue + "]");
            return storedValue;
        }

        private int intOrDefault(@Nullable String storedValue) {
            int value;
            if (storedValue == null || storedValue.isEmpty()) {
                value = DEFAULT_QUOTA_THRESHOLD;
            } else {
                try {
                    value = Integer.parseInt(storedValue);
                } catch (NumberFormatException ex) {
                    value = DEFAULT_QUOTA_THRESHOLD;
                }
            }
            logger.debug("int value [" + value + "]");
            return value;
        }

        /**
         * Either mode is accepted in any case and returned lower-cased; anything else, null
         * included, becomes the default whitelist. Example: "BlackList" gives "blacklist", and
         * "deny" gives "whitelist".
         */
        @NotNull
        private String normalizeFilterMode(@Nullable String filterMode) {
            if (filterMode == null || (!filterMode.equalsIgnoreCase(BLACKLIST) && !filterMode.equalsIgnoreCase(WHITELIST))) {
                filterMode = DEFAULT_FILTER_MODE;
            }
            logger.debug("Filter mode [" + filterMode + "]");

            return filterMode.toLowerCase();
        }

        /**
         * Whitespace is not trimmed, unlike in stringOrDefault: " 5" fails to parse and yields the
         * default, as does any non-numeric text. Example: "abc" with default 0 gives 0.
         */
        private Long longOrDefault(@Nullable String storedValue, long defaultValue) {
            if (storedValue == null || storedValue.isEmpty()) {
                storedValue = String.valueOf(defaultValue);
            }
            long value;
            try {
                value = Long.parseLong(storedValue);
            } catch (NumberFormatException ex) {
                value = defaultValue;
            }
            logger.debug("Long value [" + storedValue + "]");
            return value;
        }

        /**
         * The cache calls this on a miss.
         */
        @NotNull
        @Override
        public Object load(@NotNull final String key) {
            return loadValue(key);
        }

    }

    @Autowired
    public AttachmentCheckerConfig(
            @ComponentImport final @NotNull CacheManager manager, final FileSizeLimitService fileSizeLimitService,
            final @ComponentImport GroupManager groupManager, final @ComponentImport PluginAccessor pluginAccessor,
            final @ComponentImport PluginSettingsFactory pluginSettingsFactory,
            final @ComponentImport PermissionManager permissionManager, final SpaceInfoService spaceInfoService,
            final @ComponentImport UserAccessor userAccessor) {

        final String cacheName = AttachmentCheckerConfig.class.getName() + ".cache";
        // The cache is shared across the cluster and replicates by invalidation. Every setter
        // therefore writes the global plugin setting first and then removes the key, and the next
        // read on any node reloads it through AcConfigCacheLoader. Entries unread for 30 minutes
        // expire, and at most 1000 are kept. A value written straight into plugin settings without
        // a remove is seen only after expiry or a flush.
        final CacheSettings settings = new CacheSettingsBuilder().remote().replicateAsynchronously()
                .replicateViaInvalidation().expireAfterAccess(30, TimeUnit.MINUTES).maxEntries(1000).flushable()
                .build();
        // This is a read-through cache: a get on a missing key calls AcConfigCacheLoader.load.
        this.cache = manager.getCache(cacheName, new AcConfigCacheLoader(), settings);

        /* Components */
        this.groupManager = groupManager;
        this.fileSizeLimitService = fileSizeLimitService;
        this.pluginAccessor = pluginAccessor;
        this.pluginSettingsFactory = pluginSettingsFactory;
        this.permissionManager = permissionManager;
        this.spaceInfoService = spaceInfoService;
        this.userAccessor = userAccessor;
    }

    /**
     * Check whether the virus scanning comment is enabled.
     * 
     * @return true if virus scanning comment is enabled, otherwise false.
     */
    public boolean isVirusScanningCommentEnabled() {
        // This defaults to true when never stored, unlike the job flags, which default to false.
        return Boolean.parseBoolean((String) cache.get(virusScanningCommentEnabledKey));
    }

    /**
     * Enable or disable the virus scanning comment.
     * 
     * @param isEnabled The boolean value.
     */
    public void setDarkFeatures(boolean isEnabled) {
        PluginSettings globalSettings = pluginSettingsFactory.createGlobalSettings();
        // The write comes before the eviction. If the key were removed first, a read between the
        // two calls could reload the old stored value and cache it again. Every setter in this
        // class keeps this put-then-remove order.
        globalSettings.put(virusScanningCommentEnabledKey, Boolean.toString(isEnabled));
        cache.remove(virusScanningCommentEnabledKey);
        logger.debug("Updated dark feature isVirusScanningCommentEnabled [" + isEnabled + "]");
    }

    /**
     * Check whether the virus scanning email job is running in the cluster.
     * 
     * @return true if the virus scanning email job is running.
     */
    public boolean isVirusScanningEmailJobRunning() {
        return Boolean.parseBoolean((String) cache.get(virusScanningEmailJobRunningKey));
    }

    /**
     * Store whether the virus scanning email job is running in the cluster.
     * 
     * @param isVirusScanningEmailJobRunning The boolean value.
     */
    public void setIsVirusScanningEmailJobRunning(boolean isVirusScanningEmailJobRunning) {
        PluginSettings globalSettings = pluginSettingsFactory.createGlobalSettings();
        globalSettings.put(virusScanningEmailJobRunningKey, Boolean.toString(isVirusScanningEmailJobRunning));
        cache.remove(virusScanningEmailJobRunningKey);
        logger.debug("Updated isVirusScanningEmailJobRunning [" + isVirusScanningEmailJobRunning + "]");
    }

    /**
     * The value is an empty string when no node ID has been stored.
     */
    public String getVirusScanningEmailJobNodeId() {
        return (String) cache.get(virusScanningEmailJobNodeIdKey);
    }

    /**
     * Store the virus scanning email job node ID in the cluster.
     * 
     * @param virusScanningEmailJobNodeId The ID of the node running the
     *            virus scanning email job.
     */
    public void setVirusScanningEmailJobNodeId(String virusScanningEmailJobNodeId) {
        PluginSettings globalSettings = pluginSettingsFactory.createGlobalSettings();
        globalSettings.put(virusScanningEmailJobNodeIdKey, virusScanningEmailJobNodeId);
        cache.remove(virusScanningEmailJobNodeIdKey);
        logger.debug("Updated virusScanningEmailJobNodeId [" + virusScanningEmailJobNodeId + "]");
    }

    /**
     * Get the list of file extensions currently being checked as defined
     * in the administrator console.
     */
    public String getExtensions() {
        return (String) cache.get(extensionsKey);
    }

    /**
     * Get the filter mode: whitelist or blacklist.
     */
    public String getFilterMode() {
        return (String) cache.get(filterModeKey);
    }

    public boolean isMimeTypeCheckEnabled() {
        return "on".equalsIgnoreCase(getMimeTypeCheck());
    }

    /**
     * Whether to perform check for MIME type.
     */
    public String getMimeTypeCheck() {
        return (String) cache.get(mimeTypeCheckKey);
    }

    /**
     * Get the file type rejection error message.
     */
    public String getFileTypeErrorMessage() {
        return (String) cache.get(messageKey);
    }

    /**
     * Get the valid file extensions based on the value that was entered in
     * the administrator console as a Java Set.
     */
    public Set<String> getExtensionSet() {
        Set<String> extensionSet = (Set<String>) cache.get(extensionSetKey);

        // Callers always receive a non-null set.
        if (extensionSet == null) {
            extensionSet = new TreeSet<>();
        }

        return extensionSet;
    }

    /**
     * Get the permissible MIME types based on value
     * that was entered in the administrator console as a Java Set.
     */
    public Set<String> getMimeTypeSet() {
        Set<String> mimeTypeSet = (Set<String>) cache.get(mimeTypeSetKey);

        if (mimeTypeSet == null) {
            mimeTypeSet = new TreeSet<>();
        }

        return mimeTypeSet;
    }

    /**
     * Get the list of file extensions currently being checked as defined
     * in the administrator console as a Java Set. Extensions entered without
     * a leading dot are corrected here.
     */
    @NotNull
    public Set<String> expandExtensions(String extensions) {
        logger.debug("Get extension set for extensions [" + extensions + "]");
        // Because this is a set, an extension entered twice or reached through two MIME types
        // appears once.
        Set<String> extensionSet = new HashSet<>();

        if (extensions == null || extensions.isEmpty()) {
            return extensionSet;
        }

        // "Tokenize" the list of extensions into individual extensions
        StringTokenizer st = new StringTokenizer(extensions, ", ");
        // The string is split on commas and spaces, and empty tokens are skipped. Example: "jpg,
        // .png,,gif" gives .jpg, .png and .gif, each followed by whatever extensions
        // FileTypeHelper lists for its MIME type.
        while (st.hasMoreElements()) {
            String extension = (String) st.nextElement();

            // Ensure that the extension starts with a dot
            if (!extension.startsWith(".")) {
                extension = "." + extension;
            }

            // Add the extension
            extensionSet.add(extension);

            // Look for related extensions using the MIME type and add these to the set
            final String mimeType = FileTypeHelper.getMimeTypeForExtension(extension);

            logger.debug("Extension [" + extension + "] MIME type [" + mimeType + "]");

            // The set therefore holds more than was entered: a whitelist entry for one extension
            // also admits the others that share its MIME type.
            List<String> relatedExtensions = FileTypeHelper.getExtensionsForMimeType(mimeType);
            extensionSet.addAll(relatedExtensions);
        }

        return extensionSet;
    }

    /**
     * Get the permissible MIME types based on value
     * that was entered in the administrator console as a Java Set.
     */
    public Set<String> getMimeTypesForExtensions(String extensions) {
        logger.debug("Get MIME type set");
        Set<String> mimeTypeSet = new HashSet<>();

        if (extensions == null || extensions.isEmpty()) {
            return mimeTypeSet;
        }

        // "Tokenize" the list of extensions into individual extensions
        StringTokenizer st = new StringTokenizer(extensions, ", ");
        while (st.hasMoreElements()) {
            String extension = (String) st.nextElement();

            // Ensure that the extension starts with a dot
            if (!extension.startsWith(".")) {
                extension = "." + extension;
            }

            // Detect MIME type
            logger.debug("Get MIME type for extension [" + extension + "]");

            String mimeType = FileTypeHelper.getMimeTypeForExtension(extension);

            // Windows executables map to two MIME types; both are added
            if (mimeType != null) {
                // Either Windows executable type adds both, so listing one also covers files
                // detected as the other.
                if (mimeType.equalsIgnoreCase(MSDOWNLOAD_MIME) || mimeType.equalsIgnoreCase(DOSEXEC_MIME)) {
                    mimeTypeSet.add(MSDOWNLOAD_MIME);
                    mimeTypeSet.add(DOSEXEC_MIME);
                    logger.debug("Added MIME type [" + MSDOWNLOAD_MIME + "] and [" + DOSEXEC_MIME + "]");
                } else {
                    mimeTypeSet.add(mimeType);
                    logger.debug("Added MIME type [" + mimeType + "]");
                }
            } else {
                // An extension with no known MIME type adds nothing to this set, though
                // expandExtensions still keeps it in the extension set.
                logger.debug("Unable to detect MIME type for extension [" + extension + "]");
            }
        }

        return mimeTypeSet;
    }

    /**
     * Returns a list of extension "beans" to display the extensions on
     * the user interface.
     */
    @NotNull
    public List<ExtensionBean> buildExtensionBeans(String extensions) {
        List<ExtensionBean> extensionBeans = new ArrayList<>();

        if (extensions == null || extensions.isEmpty()) {
            return extensionBeans;
        }

        // Remove any spaces in the list of extensions
        extensions = extensions.replace(" ", "");

        // "Tokenize" the list of extensions into individual extensions
        StringTokenizer st = new StringTokenizer(extensions, ", ");
        // Beans come back in input order, and duplicates are kept, unlike the set built by
        // expandExtensions.
        while (st.hasMoreElements()) {
            String extension = (String) st.nextElement();

            // Ensure that the extension starts with a dot
            if (!extension.startsWith(".")) {
                extension = "." + extension;
            }

            ExtensionBean extensionBean = new ExtensionBean(extension, getAssociatedExtensions(extension));
            logger.debug("Extension [" + extensionBean.getExtension() + "] associated [" + extensionBean.getAssociatedExtensionList() +
                    "]");

            extensionBeans.add(extensionBean);
        }

        return extensionBeans;
    }

    public List<String> getAssociatedExtensions(String extension) {
        logger.debug("Get associated extensions of [" + extension + "]");
        // The dot is prefixed so the lookup and the removal below use the dotted form. null is
        // passed through unchanged.
        if (extension != null && !extension.startsWith(".")) {
            extension = "." + extension;
        }
        String mimeType = FileTypeHelper.getMimeTypeForExtension(extension);
        List<String> associatedExtensions = FileTypeHelper.getExtensionsForMimeType(mimeType);
        // The extension itself is removed, leaving only the other extensions for the same MIME
        // type.
        associatedExtensions.remove(extension);

        return associatedExtensions;
    }

    /**
     * Save the file type filter settings.
     * 
     * @param filterMode The filter mode whether whitelist or blacklist.
     * @param extensions The file extensions to check in the whitelist or
     *            blacklist to check.
     * @param mimeTypeCheck Whether to do MIME type check.
     * @param message Error message when there is a file rejection.
     */
    public void saveFilterSettings(String filterMode, String extensions, String mimeTypeCheck, String message) {
        PluginSettings globalSettings = pluginSettingsFactory.createGlobalSettings();

        globalSettings.put(filterModeKey, filterMode);
        cache.remove(filterModeKey);
        logger.debug("Updated filterMode [" + filterMode + "]");

        globalSettings.put(extensionsKey, extensions);
        cache.remove(extensionsKey);
        // The extension set and the MIME type set are derived from the extensions string and never
        // stored. They must be evicted together with it, or they keep serving the previous list.
        cache.remove(extensionSetKey);
        cache.remove(mimeTypeSetKey);
        logger.debug("Updated extensions [" + extensions + "]");

        globalSettings.put(mimeTypeCheckKey, mimeTypeCheck);
        cache.remove(mimeTypeCheckKey);
        logger.debug("Updated mimeTypeCheck [" + mimeTypeCheck + "]");

        globalSettings.put(messageKey, message);
        cache.remove(messageKey);
        logger.debug("Updated fileTypeErrorMessage (message) [" + message + "]");
    }

    /**
     * Save the file allowance restrictions.
     *
     * @param allowFilesWithoutExtension Whether to allow files without extension.
     * @param allowProtected             Whether to allow password protected files.
     * @param allowEncrypted             Whether to allow encrypted files.
     * @param allowDrawIo                Whether to allow Draw.io files.
     * @param allowTableSpreadsheetMacro Whether to allow Table Spreadsheet Macro files.
     */
    public void saveFileAllowanceSettings(String allowFilesWithoutExtension, String allowProtected, String allowEncrypted, String allowDrawIo, String allowTableSpreadsheetMacro) {
        PluginSettings globalSettings = pluginSettingsFactory.createGlobalSettings();

        globalSettings.put(allowFilesWithoutExtensionKey, allowFilesWithoutExtension);
        cache.remove(allowFilesWithoutExtensionKey);
        logger.debug("Updated allowFilesWithoutExtension [" + allowFilesWithoutExtension + "]");

        globalSettings.put(allowProtectedKey, allowProtected);
        cache.remove(allowProtectedKey);
        logger.debug("Updated allowProtected [" + allowProtected + "]");

        globalSettings.put(allowEncryptedKey, allowEncrypted);
        cache.remove(allowEncryptedKey);
        logger.debug("Updated allowEncrypted [" + allowEncrypted + "]");

        globalSettings.put(allowDrawIoKey, allowDrawIo);
        cache.remove(allowDrawIoKey);
        logger.debug("Updated allowDrawIo [" + allowDrawIo + "]");

        globalSettings.put(allowTableSpreadsheetMacroKey, allowTableSpreadsheetMacro);
        cache.remove(allowTableSpreadsheetMacroKey);
        logger.debug("Updated allowTableSpreadsheetMacro [" + allowTableSpreadsheetMacro + "]");
    }

    /**
     * Check whether files without extension should be allowed.
     */
    public boolean isAllowFilesWithoutExtension() {
        final boolean isAllow = "on".equalsIgnoreCase(getAllowFilesWithoutExtension());
        logger.debug("Allow files without extension? [" + isAllow + "]");
        return isAllow;
    }

    public String getAllowFilesWithoutExtension() {
        return (String) cache.get(allowFilesWithoutExtensionKey);
    }

    public String getAllowProtected() {
        return (String) cache.get(allowProtectedKey);
    }

    public String getAllowEncrypted() {
        return (String) cache.get(allowEncryptedKey);
    }

    public String getAllowDrawIo() {
        return (String) cache.get(allowDrawIoKey);
    }

    public boolean isAllowDrawIo() {
        final boolean isAllow = "on".equalsIgnoreCase(getAllowDrawIo());
        logger.debug("Allow draw.io? [" + isAllow + "]");
        return isAllow;
    }

    public String getAllowTableSpreadsheetMacro() {
        return (String) cache.get(allowTableSpreadsheetMacroKey);
    }

    public boolean isAllowTableSpreadsheetMacro() {
        return "on".equalsIgnoreCase(getAllowTableSpreadsheetMacro());
    }

    public boolean isFileSizeCheckEnabled() {
        return "on".equalsIgnoreCase(getFileSizeCheck());
    }

    /**
     * Whether the file size check is enabled.
     */
    public String getFileSizeCheck() {
        String isEnabled = (String) cache.get(fileSizeCheckKey);

        // A stored "enabled", in any case, is reported as "on", so both spellings turn the check
        // on. Any other value is returned as stored.
        if (ENABLED.equalsIgnoreCase(isEnabled)) {
            isEnabled = "on";
        }

        return isEnabled;
    }

    public void setFileSizeCheck(String fileSizeCheck) {
        PluginSettings globalSettings = pluginSettingsFactory.createGlobalSettings();
        globalSettings.put(fileSizeCheckKey, fileSizeCheck);
        cache.remove(fileSizeCheckKey);
        logger.debug("Updated file size check [" + fileSizeCheck + "]");
    }

    /**
     * Get the file size rejection error message.
     */
    public String getFileSizeErrorMessage() {
        return (String) cache.get(fileSizeErrorKey);
    }

    public void setFileSizeErrorMessage(String message) {
        PluginSettings globalSettings = pluginSettingsFactory.createGlobalSettings();
        globalSettings.put(fileSizeErrorKey, message);
        cache.remove(fileSizeErrorKey);
        logger.debug("Updated file size error message [" + message + "]");
    }

    /**
     * Whether the missing file check is enabled.
     */
    public boolean isMissingFileCheck() {
        // This reads the on-access scanning setting, which defaults to "off" and is never null.
        return getMissingFileCheck().equalsIgnoreCase("on");
    }

    public String getMissingFileCheck() {
        String isEnabled = (String) cache.get(onAccessScanningKey);

        // A stored "true", in any case, is reported as "on", so both spellings turn the check on.
        if (Boolean.TRUE.toString().equalsIgnoreCase(isEnabled)) {
            isEnabled = "on";
        }

        return isEnabled;
    }

    public void setMissingFileCheck(String missingFileCheck) {
        PluginSettings globalSettings = pluginSettingsFactory.createGlobalSettings();
        globalSettings.put(onAccessScanningKey, missingFileCheck);
        cache.remove(onAccessScanningKey);
        logger.debug("Updated missing file check [" + missingFileCheck + "]");
    }

    /**
     * Whether virus scanning is enabled.
     */
    public boolean isVirusScanning() {
        return getVirusScanning().equalsIgnoreCase("on");
    }

    public String getVirusScanning() {
        String isEnabled = (String) cache.get(scannerModeKey);

        // "enabled" is reported as "on", as in getFileSizeCheck.
        if (ENABLED.equalsIgnoreCase(isEnabled)) {
            isEnabled = "on";
        }

        return isEnabled;
    }

    public void setVirusScanning(String virusScanning) {
        PluginSettings globalSettings = pluginSettingsFactory.createGlobalSettings();
        globalSettings.put(scannerModeKey, virusScanning);
        cache.remove(scannerModeKey);
        logger.debug("Updated virus scanning [" + virusScanning + "]");
    }

    /**
     * When the scanner path is not recognised, every result counts as infected. Otherwise the
     * result is infected only when exitCode and the path match one of the pairs below.
     * Example: 1 with a path containing "clamscan" is infected; 3 with the same path is not.
     */
    public boolean isInfected(int exitCode, @NotNull String scannerPath) {
        boolean isInfected = true;

        if (!getScannerDetected().equalsIgnoreCase("unknown")) {
            // Substring matches on scannerPath are case-sensitive, whereas getScannerDetected
            // lower-cases the path before matching.
            isInfected = (exitCode == 1) && (scannerPath.contains("clamscan") || scannerPath.contains("clamdscan") || scannerPath.contains("fpscan")) ||
                    (exitCode == 3) && scannerPath.contains("savscan") ||
                    (exitCode == 13) && (scannerPath.contains("uvscan") || scannerPath.contains("scan.exe")) ||
                    (exitCode == 50) && (scannerPath.contains("ecls.exe") || scannerPath.contains("eset")) ||
                    (exitCode == 72) && scannerPath.contains("kesl-control");
        }
        logger.debug("Is infected? [" + isInfected + "]");
        return isInfected;
    }

    public String getScannerDetected() {
        // The scanner path defaults to an empty string, so it is never null here. An empty path
        // gives "unknown".
        String scannerPathLower = getScannerPath().toLowerCase();
        String scannerType;

        // Checks run in this order, and the first match wins, so the broad "scan.exe" test comes
        // last. A path containing both "clamscan" and "scan.exe" is reported as ClamAV.
        if (scannerPathLower.contains("clamscan") || scannerPathLower.contains("clamdscan")) {
            scannerType = "ClamAV";
        } else if (scannerPathLower.contains("ecls.exe") || scannerPathLower.contains("eset")) {
            scannerType = "ESET";
        } else if (scannerPathLower.contains("fpscan")) {
            scannerType = "F-PROT Antivirus";
        } else if (scannerPathLower.contains("kesl-control")) {
            scannerType = "Kaspersky Endpoint Security for Linux";
        } else if (scannerPathLower.contains("savscan")) {
            scannerType = "Sophos Anti-Virus";
        } else if (scannerPathLower.contains("uvscan") || scannerPathLower.contains("scan.exe")) {
            scannerType = "McAfee VirusScan";
        } else {
            scannerType = "unknown";
        }

        return scannerType;
    }

    public String getScannerPath() {
        return (String) cache.get(scannerPathKey);
    }

    public void saveScannerSettings(String scannerPath, String scannerOption) {
        PluginSettings globalSettings = pluginSettingsFactory.createGlobalSettings();

        globalSettings.put(scannerPathKey, scannerPath);
        cache.remove(scannerPathKey);
        logger.debug("Updated scannerPath [" + scannerPath + "]");

        globalSettings.put(scannerOptionKey, scannerOption);
        cache.remove(scannerOptionKey);
        logger.debug("Updated scannerOption [" + scannerOption + "]");
    }

    public String getScannerOption() {
        return (String) cache.get(scannerOptionKey);
    }

    /**
     * If a file is detected to be infected with a virus, it will be deleted
     * from the Confluence instance.
     */
    public boolean isDeleteIfInfected() {
        return getDeleteIfInfected().equalsIgnoreCase("on");
    }

    public String getDeleteIfInfected() {
        String deleteIfInfected = (String) cache.get(autoDeleteModeKey);

        // "enabled" is reported as "on", as in getFileSizeCheck.
        if (ENABLED.equalsIgnoreCase(deleteIfInfected)) {
            deleteIfInfected = "on";
        }

        return deleteIfInfected;
    }

    public boolean isEmailIfInfected() {
        return getEmailIfInfected().equalsIgnoreCase("on");
    }

    /**
     * If a file is detected to be infected with a virus, an email alert will
     * be sent to the group that is stored in the plugin's settings.
     */
    public String getEmailIfInfected() {
        return (String) cache.get(emailIfInfectedKey);
    }

    public boolean isDeleteIfError() {
        return getDeleteIfError().equalsIgnoreCase("on");
    }

    /**
     * If an error occurs during virus scanning, the file will be
     * deleted from the Confluence instance.
     */
    public String getDeleteIfError() {
        return (String) cache.get(deleteIfErrorKey);
    }

    public boolean isEmailIfError() {
        return getEmailIfError().equalsIgnoreCase("on");
    }

    /**
     * If an error occurs during virus scanning, an email alert will be sent to
     * the group that is stored in the plugin's settings.
     */
    public String getEmailIfError() {
        return (String) cache.get(emailIfErrorKey);
    }

    public void saveInfectionSettings(String deleteIfInfected, String emailIfInfected, String deleteIfError,
            String emailIfError) {
        PluginSettings globalSettings = pluginSettingsFactory.createGlobalSettings();

        globalSettings.put(autoDeleteModeKey, deleteIfInfected);
        cache.remove(autoDeleteModeKey);
        logger.debug("Updated deleteIfInfected (autoDeleteMode) [" + deleteIfInfected + "]");

        globalSettings.put(emailIfInfectedKey, emailIfInfected);
        cache.remove(emailIfInfectedKey);
        logger.debug("Updated emailIfInfected [" + emailIfInfected + "]");

        globalSettings.put(deleteIfErrorKey, deleteIfError);
        cache.remove(deleteIfErrorKey);
        logger.debug("Updated deleteIfError [" + deleteIfError + "]");

        globalSettings.put(emailIfErrorKey, emailIfError);
        cache.remove(emailIfErrorKey);
        logger.debug("Updated emailIfError [" + emailIfError + "]");
    }

    public String getGroupToEmail() {
        return (String) cache.get(groupToEmailKey);
    }

    /**
     * Store the group to email when infected file is detected.
     * 
     * @param groupToEmail The group to email.
     */
    public void setGroupToEmail(String groupToEmail) {
        PluginSettings globalSettings = pluginSettingsFactory.createGlobalSettings();
        globalSettings.put(groupToEmailKey, groupToEmail);
        cache.remove(groupToEmailKey);
        logger.debug("Updated group to email (Confluence Sysadmin Group) [" + groupToEmail + "]");
    }

    private String getVirusAlertActor() {
        return (String) cache.get(virusAlertActorKey);
    }

    /**
     * Set the actor of the virus alert email to be sent to the system
     * administrators.
     */
    public void setVirusAlertActor(String virusAlertActor) {
        PluginSettings globalSettings = pluginSettingsFactory.createGlobalSettings();
        globalSettings.put(virusAlertActorKey, virusAlertActor);
        cache.remove(virusAlertActorKey);
        logger.debug("Updated virus alert actor [" + virusAlertActor + "]");
    }

    public ConfluenceUser getVirusAlertActorUser() {
        ConfluenceUser actor = null;
        String virusAlertActor = getVirusAlertActor();
        // The stored value is a user key. The empty default means no actor is configured, and null
        // is returned.
        if (!virusAlertActor.isEmpty()) {
            UserKey userKey = new UserKey(virusAlertActor);
            actor = userAccessor.getUserByKey(userKey);
        }

        return actor;
    }

    /**
     * Check whether the job that interlinks attachments to pages is running
     * in the cluster.
     * 
     * @return true if the job that interlinks attachments is running.
     */
    public boolean isAttachmentAssignmentJobRunning() {
        return Boolean.parseBoolean((String) cache.get(isAttachmentAssignmentJobRunningKey));
    }

    /**
     * Store whether the attachment assignment job is running in the cluster.
     * 
     * @param isAttachmentAssignmentJobRunning The boolean value.
     */
    public void setIsAttachmentAssignmentJobRunning(boolean isAttachmentAssignmentJobRunning) {
        PluginSettings globalSettings = pluginSettingsFactory.createGlobalSettings();
        globalSettings.put(isAttachmentAssignmentJobRunningKey, Boolean.toString(isAttachmentAssignmentJobRunning));
        cache.remove(isAttachmentAssignmentJobRunningKey);
        logger.debug("Updated isAttachmentAssignmentJobRunning [" + isAttachmentAssignmentJobRunning + "]");
    }

    public String getAttachmentAssignmentJobNodeId() {
        return (String) cache.get(attachmentAssignmentJobNodeIdKey);
    }

    /**
     * Store the attachment assignment job node ID in the cluster.
     * 
     * @param attachmentAssignmentJobNodeId The ID of the node running the
     *            job that assigns attachments to pages.
     */
    public void setAttachmentAssignmentJobNodeId(String attachmentAssignmentJobNodeId) {
        PluginSettings globalSettings = pluginSettingsFactory.createGlobalSettings();
        globalSettings.put(attachmentAssignmentJobNodeIdKey, attachmentAssignmentJobNodeId);
        cache.remove(attachmentAssignmentJobNodeIdKey);
        logger.debug("Updated attachmentAssignmentJobNodeId [" + attachmentAssignmentJobNodeId + "]");
    }

    /**
     * Whether disk quota checks are enabled.
     */
    public boolean isQuotaCheckEnabled() {
        final boolean isEnabled = getQuotaCheck().equalsIgnoreCase("on");
        logger.debug("Is quota check enabled? [" + isEnabled + "]");
        return isEnabled;
    }

    public String getQuotaCheck() {
        String check = (String) cache.get(quotaCheckKey);

        // "enabled" is reported as "on", as in getFileSizeCheck.
        if (ENABLED.equalsIgnoreCase(check)) {
            check = "on";
        }

        return check;
    }

    /**
     * Store whether disk quota checks are enabled.
     * 
     * @param quota The quota check value.
     */
    public void setQuotaCheck(String quota) {
        PluginSettings globalSettings = pluginSettingsFactory.createGlobalSettings();
        globalSettings.put(quotaCheckKey, quota);
        cache.remove(quotaCheckKey);
        logger.debug("Updated quota check [" + quota + "]");
    }

    /**
     * Get the Quota rejection error message.
     */
    public String getQuotaErrorMessage() {
        return (String) cache.get(quotaErrorKey);
    }

    /**
     * Get the unit of the default disk quota allocated to attachment processing
     * space.
     */
    public String getUnit() {
        return (String) cache.get(unitKey);
    }

    /**
     * Get the default disk quota allocated to attachment processing space.
     */
    public long getDefaultQuotaAllocated() {
        // checkSpaceQuota uses this as a byte count. 0 means unlimited, and it is also what a
        // missing or non-numeric stored value produces.
        Long defaultQuotaAllocated = (Long) cache.get(defaultStorageKey);
        return defaultQuotaAllocated == null ? 0 : defaultQuotaAllocated;
    }

    /**
     * Whether the default quota allocated is unlimited or not.
     */
    public boolean isDefaultQuotaUnlimited() {
        long defaultQuotaAllocated = getDefaultQuotaAllocated();

        // Only exactly 0 counts as unlimited. A personal-space -1 never reaches this method.
        return defaultQuotaAllocated == 0;
    }

    /**
     * Store the disk quota error message.
     * 
     * @param message The quota error message.
     */
    public void setQuotaErrorMessage(String message) {
        PluginSettings globalSettings = pluginSettingsFactory.createGlobalSettings();
        globalSettings.put(quotaErrorKey, message);
        cache.remove(quotaErrorKey);
        logger.debug("Updated quota error message [" + message + "]");
    }

    /**
     * Store the amount of default disk quota allocated to the attachment
     * processing space.
     * 
     * @param defaultStorage The amount of default quota allocated.
     * @param unit Unit of quota allocated.
     */
    public void saveDefaultQuotaSettings(String defaultStorage, String unit) {
        PluginSettings globalSettings = pluginSettingsFactory.createGlobalSettings();

        globalSettings.put(defaultStorageKey, defaultStorage);
        cache.remove(defaultStorageKey);
        logger.debug("Updated defaultQuotaAllocated (defaultStorage) [" + defaultStorage + "]");

        globalSettings.put(unitKey, unit);
        cache.remove(unitKey);
        logger.debug("Updated defaultQuotaAllocatedUnit (unit) [" + unit + "]");
    }

    /**
     * Get the default disk quota allocated to personal space.
     *
     * @return Default personal space quota.
     */
    public long getDefaultPersonalQuotaAllocated() {
        Long defaultPersonalQuotaAllocated = (Long) cache.get(defaultPersonalQuotaAllocatedKey);
        // -1 is the loader's default when nothing is stored and means no personal default has been
        // set, so the global default applies. 0 stays 0 and means unlimited. Example: personal
        // unset and global 500 gives 500.
        if (defaultPersonalQuotaAllocated == null || defaultPersonalQuotaAllocated == -1) {
            defaultPersonalQuotaAllocated = getDefaultQuotaAllocated();
        }
        return defaultPersonalQuotaAllocated;
    }

    /**
     * Get the unit to display the default disk quota allocated to personal space.
     *
     * @return Unit of default quota allocated.
     */
    public String getDefaultPersonalQuotaUnit() {
        String defaultPersonalQuotaUnit = (String) cache.get(defaultPersonalQuotaUnitKey);
        // The loader turns a missing or blank value into "". This check catches that case and
        // falls back to the global unit, which defaults to MB.
        if (defaultPersonalQuotaUnit == null || defaultPersonalQuotaUnit.trim().isEmpty()) {
            defaultPersonalQuotaUnit = getUnit();
        }
        return defaultPersonalQuotaUnit;
    }

    /**
     * Store the amount of default disk quota allocated to the personal space.
     *
     * @param defaultPersonalQuotaAllocated Default personal quota.
     * @param unit                          Unit of personal quota allocated.
     */
    public void savePersonalQuotaSettings(String defaultPersonalQuotaAllocated, String unit) {
        PluginSettings globalSettings = pluginSettingsFactory.createGlobalSettings();

        globalSettings.put(defaultPersonalQuotaAllocatedKey, defaultPersonalQuotaAllocated);
        cache.remove(defaultPersonalQuotaAllocatedKey);
        logger.debug("Updated defaultPersonalQuotaAllocated [" + defaultPersonalQuotaAllocated + "]");

        globalSettings.put(defaultPersonalQuotaUnitKey, unit);
        cache.remove(defaultPersonalQuotaUnitKey);
        logger.debug("Updated defaultPersonalQuotaUnit [" + unit + "]");
    }

    /**
     * Get the threshold for alerting the user that the disk space quota in an
     * attachment processing space is about to run out.
     */
    public int getQuotaAlertThreshold() {
        // The loader always yields an Integer for this key, so the null branch only guards the
        // unboxing.
        Integer quotaAlertThreshold = (Integer) cache.get(quotaAlertThresholdKey);
        return quotaAlertThreshold == null ? DEFAULT_QUOTA_THRESHOLD : quotaAlertThreshold;
    }

    /**
     * Get quota alert message to alert the user that the used disk space quota
     * in an attachment processing space has reached the set threshold.
     */
    public String getQuotaAlertMessage() {
        return (String) cache.get(quotaAlertMessageKey);
    }

    /**
     * Store the quota alert settings.
     * 
     * @param threshold The alert threshold percentage.
     * @param message The alert message.
     */
    public void saveQuotaAlertSettings(int threshold, String message) {
        PluginSettings globalSettings = pluginSettingsFactory.createGlobalSettings();

        // The threshold is stored as a decimal string and read back through intOrDefault.
        globalSettings.put(quotaAlertThresholdKey, Integer.toString(threshold));
        cache.remove(quotaAlertThresholdKey);
        logger.debug("Updated quotaAlertThreshold [" + threshold + "]");

        globalSettings.put(quotaAlertMessageKey, message);
        cache.remove(quotaAlertMessageKey);
        logger.debug("Updated quotaAlertMessage [" + message + "]");
    }

    /**
     * Whether the quota usage can be viewed.
     */
    public boolean isQuotaUsageViewable() {
        int numOfSpaces = spaceInfoService.getSpaceCount();
        int numOfSpaceInfo = spaceInfoService.getSpaceInfoCalculatedCount();
        logger.debug("Num of Space [" + numOfSpaces + "]");
        logger.debug("Num of SpaceInfo [" + numOfSpaceInfo + "]");

        // Usage is shown when checks are on, when setup has completed, or when every space has a
        // calculated SpaceInfo. Example: 40 spaces with 40 calculated rows is viewable even with
        // checks off; 40 with 39 is not.
        boolean isViewable = isQuotaCheckEnabled() || isQuotaSetupCompleted() || (numOfSpaces == numOfSpaceInfo);
        logger.debug("Is quota usage viewable? [" + isViewable + "]");
        return isViewable;
    }

    /**
     * Whether the quota usage for this particular space can be viewed.
     *
     * @param spaceKey The quota usage of the space to be viewed.
     */
    public boolean isQuotaUsageViewableForSpace(final String spaceKey) {
        int numOfSpaces = spaceInfoService.getSpaceCount();
        int numOfSpaceInfo = spaceInfoService.getSpaceInfoCalculatedCount();
        logger.debug("Num of Space [" + numOfSpaces + "]");
        logger.debug("Num of SpaceInfo [" + numOfSpaceInfo + "]");

        // The same rule as isQuotaUsageViewable applies, and this space's usage must also already
        // be calculated.
        boolean isViewable = (isQuotaCheckEnabled() || isQuotaSetupCompleted() || (numOfSpaces == numOfSpaceInfo)) && isQuotaUsageCalculated(spaceKey);
        logger.debug("Is quota usage viewable for space [" + spaceKey + "]? [" + isViewable + "]");
        return isViewable;
    }

    public boolean isQuotaUsageCalculated(final String spaceKey) {
        SpaceInfo spaceInfo = spaceInfoService.getSpaceInfoBySpaceKey(spaceKey);
        // A storage used value of -1 means usage has not been calculated yet, and a missing
        // SpaceInfo counts the same.
        boolean isCalculated = (spaceInfo != null) && (spaceInfo.getStorageUsed() != -1);
        logger.debug("Is quota usage calculated? [" + isCalculated + "]");
        return isCalculated;
    }

    /**
     * Whether the Quota usage for this particular space can be viewed by
     * this user.
     * 
     * @param user The user who wants to view the quota usage of this particular
     *            space.
     * @param space The space whose quota usage is being viewed.
     */
    public boolean canViewSpaceQuota(final ConfluenceUser user, final Space space) {
        // Anonymous users never see quotas. Confluence and space administrators always can. Other
        // users need both the global allow-users setting and VIEW permission on the space.
        boolean canView = (user != null) &&
                (permissionManager.isConfluenceAdministrator(user)
                        || permissionManager.hasPermission(user, Permission.ADMINISTER, space)
                        || (isUsersAllowedToViewSpaceQuota() && permissionManager.hasPermission(user, Permission.VIEW, space)));
        logger.debug("User has permission to view space quota? [" + canView + "]");
        return canView;
    }

    private boolean isUsersAllowedToViewSpaceQuota() {
        return getAllowUsersToViewSpaceQuota().equalsIgnoreCase("on");
    }

    public String getAllowUsersToViewSpaceQuota() {
        return (String) cache.get(allowUsersToViewSpaceQuotaKey);
    }

    public void setQuotaPermissions(String allowUsersToViewSpaceQuota) {
        PluginSettings globalSettings = pluginSettingsFactory.createGlobalSettings();
        globalSettings.put(allowUsersToViewSpaceQuotaKey, allowUsersToViewSpaceQuota);
        cache.remove(allowUsersToViewSpaceQuotaKey);
        logger.debug("Updated allowUsersToViewSpaceQuota [" + allowUsersToViewSpaceQuota + "]");
    }

    public boolean isShowSpaceQuotaTips() {
        return getShowSpaceQuotaTips().equalsIgnoreCase("on");
    }

    public String getShowSpaceQuotaTips() {
        return (String) cache.get(showSpaceQuotaTipsKey);
    }

    public String getSpaceQuotaTipsText() {
        return (String) cache.get(spaceQuotaTipsTextKey);
    }

    public String getSpaceQuotaTipsUrl() {
        return (String) cache.get(spaceQuotaTipsUrlKey);
    }

    public void saveSpaceQuotaTips(String showSpaceQuotaTips, String spaceQuotaTipsText, String spaceQuotaTipsUrl) {
        PluginSettings globalSettings = pluginSettingsFactory.createGlobalSettings();
        globalSettings.put(showSpaceQuotaTipsKey, showSpaceQuotaTips);
        cache.remove(showSpaceQuotaTipsKey);
        logger.debug("Updated showSpaceQuotaTips [" + showSpaceQuotaTips + "]");

        globalSettings = pluginSettingsFactory.createGlobalSettings();
        globalSettings.put(spaceQuotaTipsTextKey, spaceQuotaTipsText);
        cache.remove(spaceQuotaTipsTextKey);
        logger.debug("Updated spaceQuotaTipsText [" + spaceQuotaTipsText + "]");

        globalSettings = pluginSettingsFactory.createGlobalSettings();
        globalSettings.put(spaceQuotaTipsUrlKey, spaceQuotaTipsUrl);
        cache.remove(spaceQuotaTipsUrlKey);
        logger.debug("Updated spaceQuotaTipsUrl [" + spaceQuotaTipsUrl + "]");
    }

    public Date getQuotaJobNextRunTime() {
        return DateHelper.getNextRunDate(getJobStartHour(), getJobStartMinute(), getJobStartAmPm());
    }

    public String getJobEndAmPm() {
        return (String) cache.get(jobEndAmPmKey);
    }

    public String getJobEndHour() {
        return (String) cache.get(jobEndHourKey);
    }

    public String getJobEndMinute() {
        return (String) cache.get(jobEndMinuteKey);
    }

    public String getJobStartAmPm() {
        return (String) cache.get(jobStartAmPmKey);
    }

    public String getJobStartHour() {
        return (String) cache.get(jobStartHourKey);
    }

    public String getJobStartMinute() {
        return (String) cache.get(jobStartMinuteKey);
    }

    public String getQuotaRecalculationInterval() {
        return (String) cache.get(quotaRecalculationIntervalKey);
    }

    /**
     * Store the interval for recalculating disk quota usage in the attachment
     * processing space.
     * 
     * @param quotaRecalculationInterval The recalculate attachment job interval:
     *            monthly, bimonthly or quarterly.
     */
    public void setQuotaRecalculationInterval(String quotaRecalculationInterval) {
        PluginSettings globalSettings = pluginSettingsFactory.createGlobalSettings();
        globalSettings.put(quotaRecalculationIntervalKey, quotaRecalculationInterval);
        cache.remove(quotaRecalculationIntervalKey);
        logger.debug("Updated calculateAttachmentJobInterval (quotaRecalculationInterval) [" + quotaRecalculationInterval + "]");
    }

    public int getMonthsInterval() {
        int monthsInterval;
        // Any value other than bimonthly or quarterly, the default monthly included, gives 1. The
        // match is exact, so "Quarterly" also gives 1.
        switch (getQuotaRecalculationInterval()) {
            case "bimonthly":
                monthsInterval = 2;
                break;
            case "quarterly":
                monthsInterval = 3;
                break;
            default:
                monthsInterval = 1;
        }

        return monthsInterval;
    }

    private String getEnableQuotaCheckAfterSetup() {
        return (String) cache.get(enableQuotaCheckAfterSetupKey);
    }

    private String getIsJobRunning() {
        return (String) cache.get(isJobRunningKey);
    }

    public boolean isEnableQuotaCheckAfterSetup() {
        return Boolean.parseBoolean(getEnableQuotaCheckAfterSetup());
    }

    public boolean isJobRunning() {
        return Boolean.parseBoolean(getIsJobRunning());
    }

    /**
     * Store the attachment job schedule.
     * 
     * @param startHourValue The start time hour of the recalculate attachment
     *            job.
     * @param startMinuteValue The start time minute of the recalculate
     *            attachment job.
     * @param startAmPm The am/pm for the start time.
     * @param endHourValue The end time hour of the recalculate attachment job.
     * @param endMinuteValue The end time minute of the recalculate attachment
     *            job.
     * @param endAmPm The am/pm for the end time.
     */
    public void saveQuotaJobSchedule(String startHourValue, String startMinuteValue, String startAmPm,
            String endHourValue, String endMinuteValue, String endAmPm) {
        PluginSettings pluginSettings = pluginSettingsFactory.createGlobalSettings();

        pluginSettings.put(jobStartHourKey, startHourValue);
        cache.remove(jobStartHourKey);
        logger.debug("Updated calculateAttachmentJobStartHour (jobStartHour) [" + startHourValue + "]");

        pluginSettings.put(jobStartMinuteKey, startMinuteValue);
        cache.remove(jobStartMinuteKey);
        logger.debug("Updated calculateAttachmentJobStartMinute (jobStartMinute) [" + startMinuteValue + "]");

        pluginSettings.put(jobStartAmPmKey, startAmPm);
        cache.remove(jobStartAmPmKey);
        logger.debug("Updated calculateAttachmentJobStartAmPm (jobStartAmPm) [" + startAmPm + "]");

        pluginSettings.put(jobEndHourKey, endHourValue);
        cache.remove(jobEndHourKey);
        logger.debug("Updated calculateAttachmentJobEndHour (jobEndHour) [" + endHourValue + "]");

        pluginSettings.put(jobEndMinuteKey, endMinuteValue);
        cache.remove(jobEndMinuteKey);
        logger.debug("Updated calculateAttachmentJobEndMinute (jobEndMinute) [" + endMinuteValue + "]");

        pluginSettings.put(jobEndAmPmKey, endAmPm);
        cache.remove(jobEndAmPmKey);
        logger.debug("Updated calculateAttachmentJobEndAmPm (jobEndAmPm) [" + endAmPm + "]");
    }

    public void setIsJobRunning(boolean isJobRunning) {
        PluginSettings pluginSettings = pluginSettingsFactory.createGlobalSettings();
        pluginSettings.put(isJobRunningKey, String.valueOf(isJobRunning));
        cache.remove(isJobRunningKey);
        logger.debug("Updated is job running [" + isJobRunning + "]");
    }

    public boolean isQuotaSetupCompleted() {
        boolean isCompleted = Boolean.parseBoolean((String) cache.get(isQuotaSetupCompletedKey));
        logger.debug("Is quota setup completed? [" + isCompleted + "]");
        return isCompleted;
    }

    public void setIsQuotaSetupCompleted(boolean isQuotaSetupCompleted) {
        PluginSettings globalSettings = pluginSettingsFactory.createGlobalSettings();
        globalSettings.put(isQuotaSetupCompletedKey, Boolean.toString(isQuotaSetupCompleted));
        cache.remove(isQuotaSetupCompletedKey);
        logger.debug("Updated isQuotaSetupCompleted [" + isQuotaSetupCompleted + "]");
    }

    /**
     * Get the time when the quota calculation job last started.
     */
    public Long getQuotaCalculationStartTime() {
        // This is 0 when no start time has been stored or the stored value is not numeric.
        Long startTime = (Long) cache.get(quotaCalculationStartTimeKey);
        logger.debug("Get quotaCalculationStartTime [" + startTime + "]");
        return startTime;
    }

    /**
     * Store the start time of the last quota calculation job.
     * 
     * @param startTime The start time of the last quota calculation job.
     */
    public void setQuotaCalculationStartTime(long startTime) {
        PluginSettings globalSettings = pluginSettingsFactory.createGlobalSettings();
        globalSettings.put(quotaCalculationStartTimeKey, Long.toString(startTime));
        cache.remove(quotaCalculationStartTimeKey);
        logger.debug("Updated quotaCalculationStartTime [" + startTime + "]");
    }

    /**
     * Get the time when the quota calculation job last ended.
     */
    public Long getQuotaCalculationEndTime() {
        Long endTime = (Long) cache.get(quotaCalculationEndTimeKey);
        logger.debug("Get quotaCalculationEndTime [" + endTime + "]");
        return endTime;
    }

    /**
     * Store the end time of the last quota calculation job.
     * 
     * @param endTime The end time of the last quota calculation job.
     */
    public void setQuotaCalculationEndTime(long endTime) {
        PluginSettings globalSettings = pluginSettingsFactory.createGlobalSettings();
        globalSettings.put(quotaCalculationEndTimeKey, Long.toString(endTime));
        cache.remove(quotaCalculationEndTimeKey);
        logger.debug("Updated quotaCalculationEndTime [" + endTime + "]");
    }

    /**
     * Whether the add-on is tracking large file uploaded or not.
     */
    public boolean isTrackLargeAttachment() {
        return "on".equalsIgnoreCase(getTrackLargeAttachment());
    }

    /**
     * Whether the add-on is tracking large file uploaded or not.
     */
    public String getTrackLargeAttachment() {
        return (String) cache.get(trackLargeAttachmentKey);
    }

    /**
     * Store whether the add-on is tracking large file uploaded or not.
     * 
     * @param trackLargeAttachment Whether to track large file uploaded or not.
     */
    public void setTrackLargeAttachment(String trackLargeAttachment) {
        PluginSettings globalSettings = pluginSettingsFactory.createGlobalSettings();
        globalSettings.put(trackLargeAttachmentKey, trackLargeAttachment);
        cache.remove(trackLargeAttachmentKey);
        logger.debug("Updated track large attachment [" + trackLargeAttachment + "]");
    }

    public long getLargeAttachmentSize() {
        // A stored size that does not parse reads back as DEFAULT_LARGE_ATTACHMENT_SIZE.
        Long largeAttachmentSize = (Long) cache.get(largeAttachmentSizeKey);
        return largeAttachmentSize == null ? DEFAULT_LARGE_ATTACHMENT_SIZE : largeAttachmentSize;
    }

    /**
     * Store the large attachment size to be tracked.
     * 
     * @param largeAttachmentSize The large attachment size to be tracked.
     */
    public void setLargeAttachmentSize(String largeAttachmentSize) {
        PluginSettings globalSettings = pluginSettingsFactory.createGlobalSettings();
        globalSettings.put(largeAttachmentSizeKey, largeAttachmentSize);
        cache.remove(largeAttachmentSizeKey);
        logger.debug("Updated large attachment size [" + largeAttachmentSize + "]");
    }

    /**
     * Check whether missing attachment scanner job is running in the cluster.
     * 
     * @return true if missing attachment scanner job is running.
     */
    public boolean isMissingAttachmentScanRunning() {
        return Boolean.parseBoolean((String) cache.get(isMissingAttachmentScanRunningKey));
    }

    /**
     * Store whether missing attachment scanner job is running in the cluster.
     * 
     * @param isMissingAttachmentScanRunning The boolean value.
     */
    public void setIsMissingAttachmentScanRunning(boolean isMissingAttachmentScanRunning) {
        PluginSettings globalSettings = pluginSettingsFactory.createGlobalSettings();
        globalSettings.put(isMissingAttachmentScanRunningKey, Boolean.toString(isMissingAttachmentScanRunning));
        cache.remove(isMissingAttachmentScanRunningKey);
        logger.debug("Updated isMissingAttachmentScanRunning [" + isMissingAttachmentScanRunning + "]");
    }

    public boolean isMissingAttachmentScanCompleted() {
        return Boolean.parseBoolean((String) cache.get(isMissingAttachmentScanCompletedKey));
    }

    public void setIsMissingAttachmentScanCompleted(boolean isMissingAttachmentScanCompleted) {
        PluginSettings globalSettings = pluginSettingsFactory.createGlobalSettings();
        globalSettings.put(isMissingAttachmentScanCompletedKey, Boolean.toString(isMissingAttachmentScanCompleted));
        cache.remove(isMissingAttachmentScanCompletedKey);
        logger.debug("Updated isMissingAttachmentScanCompleted [" + isMissingAttachmentScanCompleted + "]");
    }

    public Long getMissingAttachmentScannerLastRun() {
        return (Long) cache.get(missingAttachmentJobLastRunKey);
    }

    /**
     * Store the last run time of the missing attachment scanner.
     * 
     * @param missingAttachmentJobLastRun The last run time of the missing
     *            attachment scanner.
     */
    public void setMissingAttachmentScannerLastRun(long missingAttachmentJobLastRun) {
        PluginSettings globalSettings = pluginSettingsFactory.createGlobalSettings();
        globalSettings.put(missingAttachmentJobLastRunKey, String.valueOf(missingAttachmentJobLastRun));
        cache.remove(missingAttachmentJobLastRunKey);
        logger.debug("Updated missingAttachmentJobLastRun [" + missingAttachmentJobLastRun + "]");
    }

    /**
     * Store the missing attachment scheduled job time settings.
     * 
     * @param startHour The start time hour of the missing attachment job.
     * @param startMinute The start time minute of the missing attachment job.
     * @param startAmPm The am/pm for the start time.
     * @param endHour The end time hour of the missing attachment job.
     * @param endMinute The end time minute of the missing attachment job.
     * @param endAmPm The am/pm for the end time.
     */
    public void saveMissingAttachmentSchedule(String startHour, String startMinute, String startAmPm,
            String endHour, String endMinute, String endAmPm) {
        PluginSettings globalSettings = pluginSettingsFactory.createGlobalSettings();

        globalSettings.put(missingAttachmentJobStartHourKey, startHour);
        cache.remove(missingAttachmentJobStartHourKey);
        logger.debug("Updated missingAttachmentJobStartHour [" + startHour + "]");

        globalSettings.put(missingAttachmentJobStartMinuteKey, startMinute);
        cache.remove(missingAttachmentJobStartMinuteKey);
        logger.debug("Updated missingAttachmentJobStartMinute [" + startMinute + "]");

        globalSettings.put(missingAttachmentJobStartAmPmKey, startAmPm);
        cache.remove(missingAttachmentJobStartAmPmKey);
        logger.debug("Updated missingAttachmentJobStartAmPm [" + startAmPm + "]");

        globalSettings.put(missingAttachmentJobEndHourKey, endHour);
        cache.remove(missingAttachmentJobEndHourKey);
        logger.debug("Updated missingAttachmentJobEndHour [" + endHour + "]");

        globalSettings.put(missingAttachmentJobEndMinuteKey, endMinute);
        cache.remove(missingAttachmentJobEndMinuteKey);
        logger.debug("Updated missingAttachmentJobEndMinute [" + endMinute + "]");

        globalSettings.put(missingAttachmentJobEndAmPmKey, endAmPm);
        cache.remove(missingAttachmentJobEndAmPmKey);
        logger.debug("Updated missingAttachmentJobEndAmPm [" + endAmPm + "]");
    }

    public String getMissingAttachmentScannerStartHour() {
        return (String) cache.get(missingAttachmentJobStartHourKey);
    }

    public String getMissingAttachmentScannerStartMinute() {
        return (String) cache.get(missingAttachmentJobStartMinuteKey);
    }

    public String getMissingAttachmentScannerStartAmPm() {
        return (String) cache.get(missingAttachmentJobStartAmPmKey);
    }

    public String getMissingAttachmentScannerEndHour() {
        return (String) cache.get(missingAttachmentJobEndHourKey);
    }

    public String getMissingAttachmentScannerEndMinute() {
        return (String) cache.get(missingAttachmentJobEndMinuteKey);
    }

    public String getMissingAttachmentScannerEndAmPm() {
        return (String) cache.get(missingAttachmentJobEndAmPmKey);
    }

    /**
     * Check whether a violation scan is running in the cluster.
     * 
     * @return true if a violation scan is running.
     */
    public boolean isViolationScanRunning() {
        return Boolean.parseBoolean((String) cache.get(isViolationScanRunningKey));
    }

    /**
     * Store whether a violation scan is running in the cluster.
     * 
     * @param isViolationScanRunning The boolean value.
     */
    public void setIsViolationScanRunning(boolean isViolationScanRunning) {
        PluginSettings globalSettings = pluginSettingsFactory.createGlobalSettings();
        globalSettings.put(isViolationScanRunningKey, Boolean.toString(isViolationScanRunning));
        cache.remove(isViolationScanRunningKey);
        logger.debug("Updated isViolationScanRunning [" + isViolationScanRunning + "]");
    }

    /**
     * Check whether a violation scan has been completed.
     * 
     * @return true if a violation scan has been completed.
     */
    public boolean isViolationScanCompleted() {
        return Boolean.parseBoolean((String) cache.get(isViolationScanCompletedKey));
    }

    /**
     * Store whether a violation scan has been completed.
     * 
     * @param isViolationScanCompleted The boolean value.
     */
    public void setIsViolationScanCompleted(boolean isViolationScanCompleted) {
        PluginSettings globalSettings = pluginSettingsFactory.createGlobalSettings();
        globalSettings.put(isViolationScanCompletedKey, Boolean.toString(isViolationScanCompleted));
        cache.remove(isViolationScanCompletedKey);
        logger.debug("Updated isViolationScanCompleted [" + isViolationScanCompleted + "]");
    }

    public Long getViolationScannerLastRun() {
        return (Long) cache.get(violationScannerJobLastRunKey);
    }

    /**
     * Store the last run time of the violation scanner.
     * 
     * @param violationScannerJobLastRun The last run time of the violation
     *            scanner.
     */
    public void setViolationScannerLastRun(long violationScannerJobLastRun) {
        PluginSettings globalSettings = pluginSettingsFactory.createGlobalSettings();
        globalSettings.put(violationScannerJobLastRunKey, String.valueOf(violationScannerJobLastRun));
        cache.remove(violationScannerJobLastRunKey);
        logger.debug("Updated violationScannerJobLastRun [" + violationScannerJobLastRun + "]");
    }

    /**
     * Store the violation scan schedule.
     * 
     * @param startHour The start hour of the scheduled time.
     * @param startMinute The start minute of the scheduled time.
     * @param startAmPm The am/pm for the start time.
     * @param endHour The end hour of the scheduled time.
     * @param endMinute The end minute of the scheduled time.
     * @param endAmPm The am/pm for the end time.
     */
    public void saveViolationSchedule(String startHour, String startMinute, String startAmPm,
            String endHour, String endMinute, String endAmPm) {
        PluginSettings globalSettings = pluginSettingsFactory.createGlobalSettings();

        globalSettings.put(violationScannerJobStartHourKey, startHour);
        cache.remove(violationScannerJobStartHourKey);
        logger.debug("Updated violationScannerJobStartHour [" + startHour + "]");

        globalSettings.put(violationScannerJobStartMinuteKey, startMinute);
        cache.remove(violationScannerJobStartMinuteKey);
        logger.debug("Updated violationScannerJobStartMinute [" + startMinute + "]");

        globalSettings.put(violationScannerJobStartAmPmKey, startAmPm);
        cache.remove(violationScannerJobStartAmPmKey);
        logger.debug("Updated violationScannerJobStartAmPm [" + startAmPm + "]");

        globalSettings.put(violationScannerJobEndHourKey, endHour);
        cache.remove(violationScannerJobEndHourKey);
        logger.debug("Updated violationScannerJobEndHour [" + endHour + "]");

        globalSettings.put(violationScannerJobEndMinuteKey, endMinute);
        cache.remove(violationScannerJobEndMinuteKey);
        logger.debug("Updated violationScannerJobEndMinute [" + endMinute + "]");

        globalSettings.put(violationScannerJobEndAmPmKey, endAmPm);
        cache.remove(violationScannerJobEndAmPmKey);
        logger.debug("Updated violationScannerJobEndAmPm [" + endAmPm + "]");
    }

    public String getViolationScannerStartHour() {
        return (String) cache.get(violationScannerJobStartHourKey);
    }

    public String getViolationScannerStartMinute() {
        return (String) cache.get(violationScannerJobStartMinuteKey);
    }

    public String getViolationScannerStartAmPm() {
        return (String) cache.get(violationScannerJobStartAmPmKey);
    }

    public String getViolationScannerEndHour() {
        return (String) cache.get(violationScannerJobEndHourKey);
    }

    public String getViolationScannerEndMinute() {
        return (String) cache.get(violationScannerJobEndMinuteKey);
    }

    public String getViolationScannerEndAmPm() {
        return (String) cache.get(violationScannerJobEndAmPmKey);
    }

    /**
     * Get the unauthorised download error message.
     */
    public String getUnauthorisedDownloadErrorMessage() {
        return (String) cache.get(unauthorisedDownloadErrorMessageKey);
    }

    /**
     * Store the unauthorised download error message.
     * 
     * @param message The unauthorised download error message.
     */
    public void setAttachmentPermissions(String message) {
        PluginSettings globalSettings = pluginSettingsFactory.createGlobalSettings();
        globalSettings.put(unauthorisedDownloadErrorMessageKey, message);
        cache.remove(unauthorisedDownloadErrorMessageKey);
        logger.debug("Updated unauthorisedDownloadErrorMessage [" + message + "]");
    }

    public String getAttachmentLog() {
        return (String) cache.get(loggingModeKey);
    }

    public void setAttachmentLog(String attachmentLog) {
        PluginSettings globalSettings = pluginSettingsFactory.createGlobalSettings();
        globalSettings.put(loggingModeKey, attachmentLog);
        cache.remove(loggingModeKey);
        logger.debug("Updated attachment log [" + attachmentLog + "]");
    }

    public String getAttachmentLogGroup() {
        return (String) cache.get(attachmentLogGroupKey);
    }

    public void setAttachmentLogGroup(String attachmentLogGroup) {
        PluginSettings globalSettings = pluginSettingsFactory.createGlobalSettings();
        globalSettings.put(attachmentLogGroupKey, attachmentLogGroup);
        cache.remove(attachmentLogGroupKey);
        logger.debug("Updated attachment log [" + attachmentLogGroup + "]");
    }

    /**
     * A null extension means the file has none, and only the allow-files-without-extension setting
     * decides. Otherwise the special cases are tried first and the filter set only when they do
     * not allow the file, so an allowed special case cannot be rejected by a blacklist.
     */
    public boolean isExtensionValid(@Nullable String fileExtension, boolean isUsingAttachmentStatusCodeApi) {
        logger.debug("*** Checking Extension ***");
        boolean isValid;

        if (fileExtension != null) {
            // On the attachment-status-code API path, the draw.io setting is tried instead of the
            // table spreadsheet special case.
            if (isUsingAttachmentStatusCodeApi) { // Check for draw.io
                isValid = isAllowDrawIo();
            } else {
                // This is an exact comparison on the raw dotted extension, before normalising:
                // only ".tfss" and ".render" match. The filter set check below uses the normalised
                // form.
                isValid = (fileExtension.equals(TFSS_EXTENSION) || fileExtension.equals(RENDER_EXTENSION)) && isAllowTableSpreadsheetMacro();
            }
            if (!isValid) {
                final boolean isWhitelistChecked = getFilterMode().equalsIgnoreCase(WHITELIST);
                final Set<String> filterSet = getExtensionSet();
                // The extension set also holds extensions related by MIME type; see
                // expandExtensions.
                isValid = matchesFilterSet(isWhitelistChecked, FileTypeHelper.normalizeExtension(fileExtension), filterSet);
            }
        } else {
            // Files without an extension
            isValid = isAllowFilesWithoutExtension();
        }
        logger.debug("Is extension [" + fileExtension + "] valid? [" + isValid + "]");

        return isValid;
    }

    public boolean isMimeTypeValid(String extension, String mimeType, InputStream fileInputStream,
            boolean isUsingAttachmentStatusCodeApi) {
        logger.debug("*** Checking MIME Type ***");
        boolean isValid;
        final boolean isEnabled = isMimeTypeCheckEnabled();
        logger.debug("Is MIME type check enabled? [" + isEnabled + "]");

        // With the MIME check off, every file passes here, protected and encrypted ones included.
        // Only the extension check then applies.
        if (!isEnabled) {
            return true;
        }
        final String filterMode = getFilterMode();
        logger.debug("Filter mode [" + filterMode + "]");
        logger.debug("MIME type [" + mimeType + "]");

        final boolean isWhitelistChecked = filterMode.equalsIgnoreCase(WHITELIST);
        // This is computed before the protected-OOXML branch, so FileTypeHelper.isEncrypted runs
        // for every checked file, including those the first branch decides.
        final boolean isEncrypted = FileTypeHelper.isEncrypted(extension, mimeType, fileInputStream);

        // The branches run in priority order: protected OOXML, encrypted, types needing an
        // extension match, draw.io, and only then the MIME filter set. The first branch that
        // applies decides alone. For example, an encrypted file is judged only by allowEncrypted,
        // whatever the filter mode. mimeType must not be null here.
        if (mimeType.equals("application/x-tika-ooxml-protected")) {
            final String allowProtected = getAllowProtected();
            logger.debug("Allow protected [" + allowProtected + "]");
            // The comparison is case-sensitive, so only the exact string "on" allows the file.
            isValid = allowProtected.equals("on");
        } else if (isEncrypted) {
            final String allowEncrypted = getAllowEncrypted();
            logger.debug("Allow encrypted [" + allowEncrypted + "]");
            isValid = allowEncrypted.equals("on");
        } else if (mimeTypesWithExtensionCheck.contains(mimeType)) {
            logger.debug("Checking if extension and MIME type matches");
            // These types are judged by extension, not by the MIME filter set.
            isValid = isExtensionMatchingMimeType(isWhitelistChecked, extension, mimeType);
        } else if (isUsingAttachmentStatusCodeApi) { // This is for Draw.io
            isValid = isAllowDrawIo();
        } else {
            // Files with an extension starting with ".kal_" sent as octet streams are allowed
            if (extension != null && extension.startsWith(".kal_") && mimeType.equals(OCTET_STREAM_MIME)) {
                // A ".kal_" extension sent as an octet stream is allowed outright, whatever the
                // filter mode.
                isValid = true;
            } else {
                // && binds tighter than ||. Table spreadsheet files also need the macro setting,
                // but an .ics file detected as HTML that starts with BEGIN:VCALENDAR is allowed
                // with no setting at all. The calendar check reads from the stream.
                isValid = isTableSpreadsheetMacroAttachment(extension, mimeType) && isAllowTableSpreadsheetMacro()
                        || isCalendarHtml(extension, mimeType, fileInputStream); // Calendar file

                if (!isValid) {
                    // This falls back to the MIME type set derived from the configured extensions.
                    isValid = matchesFilterSet(isWhitelistChecked, mimeType, getMimeTypeSet());
                }
            }
        }
        logger.debug("Is MIME type [" + mimeType + "] valid? [" + isValid + "]");

        return isValid;
    }

    /**
     * Any type not in mimeTypesWithExtensionCheck returns false, so each new entry in that list
     * needs its own branch here.
     */
    private boolean isExtensionMatchingMimeType(final boolean isWhitelistChecked, final String fileExtension,
            @NotNull final String mimeType) {
        boolean isMatching = false;

        if (mimeType.equals(mimeTypesWithExtensionCheck.get(0))) {
            logger.debug("Apple keynote file detected");
            isMatching = matchesAnyExtension(isWhitelistChecked, fileExtension, ".key");
        } else if (mimeType.equals(mimeTypesWithExtensionCheck.get(1))) {
            logger.debug("Apple keynote/numbers/pages file detected");
            isMatching = matchesAnyExtension(isWhitelistChecked, fileExtension, ".key", ".numbers", ".pages");
        } else if (mimeType.equals(mimeTypesWithExtensionCheck.get(2)) || mimeType.equals(mimeTypesWithExtensionCheck.get(3))) {
            logger.debug("Office xml file detected");
            isMatching = matchesAnyExtension(isWhitelistChecked, fileExtension, ".xml");
        } else if (mimeType.equalsIgnoreCase(mimeTypesWithExtensionCheck.get(4))) {
            logger.debug("application/x-x509-key detected");
            // This type is compared ignoring case; the ones above are compared exactly.
            isMatching = matchesAnyExtension(isWhitelistChecked, fileExtension, ".pfx", ".p12");
        }

        return isMatching;
    }

    /**
     * The attachment comment decides, so without a comment nothing counts as draw.io. A null MIME
     * type is accepted in every branch. fileExtension must be non-null for the first two branches.
     */
    public boolean isDrawIoAttachment(String fileExtension, String mimeType, String comment) {
        boolean isDrawIoAttachment = false;

        boolean mimeTypeIsNull = (mimeType == null);

        logger.debug("Attachment comment [" + comment + "]");
        if (comment != null) {
            // The suffix match is case-sensitive, while the other two comments are matched whole
            // and ignoring case. The diagram case accepts any extension.
            if (comment.endsWith("exported to image")) {
                isDrawIoAttachment = fileExtension.equals(".png") &&
                        (mimeTypeIsNull || mimeType.equals("image/png"));
            } else if ("draw.io Draft".equalsIgnoreCase(comment)) {
                isDrawIoAttachment = fileExtension.equals(".tmp") &&
                        (mimeTypeIsNull || mimeType.equals(PLAIN_TEXT_MIME));
            } else if ("draw.io diagram".equalsIgnoreCase(comment)) {
                isDrawIoAttachment = mimeTypeIsNull || mimeType.equals(PLAIN_TEXT_MIME);
            }
        }
        logger.debug("Is draw.io attachment? [" + isDrawIoAttachment + "]");

        return isDrawIoAttachment;
    }

    /**
     * Whether the attachment matches the filter set.
     * 
     * @param isWhitelist Whether the filter mode is whitelist or not.
     * @param value File extension or MIME type.
     * @param filterSet Filter mode set.
     */
    private boolean matchesFilterSet(boolean isWhitelist, final String value, final Set<String> filterSet) {
        // Whitelist: valid only if the value is in the set. Blacklist: valid only if it is not.
        // With an empty set, a whitelist rejects everything and a blacklist accepts everything.
        // The same rule serves extensions and MIME types, so the value must be in the same form as
        // the set entries.
        return isWhitelist && filterSet.contains(value) ||
                !isWhitelist && !filterSet.contains(value);
    }

    /**
     * Whether the file extension matches any of the defined extensions in the
     * whitelist or blacklist.
     * 
     * @param isWhitelist true if filter mode choice is whitelist. Otherwise
     *            false.
     * @param fileExtension The attachment extension.
     * @param validExtensions The list of extensions to check.
     */
    private boolean matchesAnyExtension(final boolean isWhitelist, String fileExtension, String @NotNull ... validExtensions) {
        boolean matchesExtension = false;

        for (String validExtension : validExtensions) {
            // In whitelist mode the file's own extension is compared with the listed ones, and the
            // configured whitelist is not consulted. In blacklist mode the file's own extension is
            // ignored, and the type passes as soon as one listed extension is absent from the
            // blacklist set. Example: with .key, .numbers and .pages listed and only .key
            // blacklisted, the result is true because .numbers is not blacklisted.
            matchesExtension = isWhitelist && validExtension.equals(fileExtension) ||
                    !isWhitelist && !getExtensionSet().contains(validExtension);

            if (matchesExtension) {
                break;
            }
        }

        return matchesExtension;
    }

    /**
     * Check whether an ".ics" file detected as html is actually a calendar file.
     *
     * @param fileExtension The attachment extension.
     * @param mimeType      The file MIME type.
     * @param fis           The file input stream.
     * @return true if the first line shows BEGIN:VCALENDAR, otherwise false.
     */
    private boolean isCalendarHtml(String fileExtension, String mimeType, InputStream fis) {
        boolean isCalendarHtml = false;

        // Only an .ics file detected as text/html is examined; every other file returns false
        // without touching the stream.
        if (".ics".equals(fileExtension) && mimeType.equals("text/html")) {
            try {
                // The reader uses the platform default charset and is not closed. The caller's
                // stream stays open and remains the caller's to close. BufferedReader may read
                // ahead past the first line, so the stream position afterwards is not known to be
                // just after it.
                InputStreamReader isr = new InputStreamReader(fis);
                BufferedReader br = new BufferedReader(isr);
                String firstLine = br.readLine();
                logger.debug("First line [" + firstLine + "]");
                // The first line is compared exactly, so leading or trailing whitespace or a
                // byte-order mark gives false.
                isCalendarHtml = firstLine.equals("BEGIN:VCALENDAR");
            } catch (IOException ex) {
                // A read failure is logged, and the file is not treated as a calendar file.
                logger.error("IOException while trying to read input stream", ex);
            }
        }
        logger.debug("Is calendar file with html? [" + isCalendarHtml + "]");

        return isCalendarHtml;
    }

    private boolean isTableSpreadsheetMacroAttachment(String fileExtension, String mimeType) {
        boolean isTableSpreadsheetMacroAttachments = false;

        if (fileExtension != null) {
            // .tfss must be text/plain; .render may be an octet stream or HTML. Both extensions
            // are compared exactly.
            isTableSpreadsheetMacroAttachments = fileExtension.equals(TFSS_EXTENSION) && mimeType.equals(PLAIN_TEXT_MIME)
                    || fileExtension.equals(RENDER_EXTENSION) && (mimeType.equals(OCTET_STREAM_MIME) || mimeType.equals("text/html"));
        }
        logger.debug("Is Table Spreadsheet Macro attachments? [" + isTableSpreadsheetMacroAttachments + "]");

        return isTableSpreadsheetMacroAttachments;
    }

    /**
     * Limits are looked up per MIME type. A logged-in user gets the first matching group's limit,
     * then the all-logged-in-users limit. A null user gets only the anonymous limit.
     */
    public boolean isFileSizeExceeded(String mimeType, long fileSize, final ConfluenceUser user) {
        logger.debug("User [" + user + "]");
        FileSizeLimit fileSizeLimit = null;

        // Get file size limit for the logged-in user
        if (user != null) {
            List<FileSizeGroup> groups = fileSizeLimitService.getFileSizeGroups();

            // Go through the groups found in the database. When a match is encountered,
            // get the file size limit for that particular group.
            for (FileSizeGroup group : groups) {
                try {
                    Group g = groupManager.getGroup(group.getGroup());
                    if (groupManager.hasMembership(g, user)) {
                        logger.debug("Get file size limit for [" + group.getGroup() + "]");
                        fileSizeLimit = fileSizeLimitService.getFileSizeLimit(group.getID(), mimeType);
                        // The first group the user belongs to ends the search, even when that
                        // group has no limit for this MIME type. A null result then falls through
                        // to the limit for all logged-in users below. Group order is whatever
                        // getFileSizeGroups returns, so a user in several groups gets the first
                        // listed group's limit.
                        break;
                    }
                } catch (EntityException ex) {
                    // A group that cannot be looked up is skipped, and the search continues with
                    // the next one.
                    logger.error(ex.getMessage());
                }
            }

            // If the user is logged in, but no group-specific limit has been set by
            // the administrator, get the file size limit set for all logged users.
            if (fileSizeLimit == null) {
                logger.debug("Get file size limit for any logged in user");
                // Group ID 0 holds the limit for any logged-in user, and -1 below holds the limit
                // for anonymous users.
                fileSizeLimit = fileSizeLimitService.getFileSizeLimit(0, mimeType);
            }
        } else {
            logger.debug("Get file size limit for anonymous ");
            fileSizeLimit = fileSizeLimitService.getFileSizeLimit(-1, mimeType);
        }

        if (fileSizeLimit != null) {
            final long sizeLimit = AttachmentCheckerHelper.convertToBytes(fileSizeLimit.getSizeLimit(), fileSizeLimit.getSizeUnit());
            logger.debug("Mime type [" + mimeType + "] size limit [" + sizeLimit + "] bytes");
            logger.debug("File size [" + fileSize + "] bytes");
            // The comparison is strictly greater, so a file exactly at the limit is accepted. With
            // no limit found at any level, the file is never reported as exceeding.
            return fileSize > sizeLimit;
        }

        return false;
    }

    /**
     * Check quota allocation and usage for a particular space.
     * 
     * @param modifiedSpace The modified space whose quota is to be checked.
     * @param additionalSize The additional size to be added.
     */
    public Map<String, String> checkSpaceQuota(@NotNull Space modifiedSpace, long additionalSize) {
        logger.debug("Check quota for space [" + modifiedSpace.getKey() + "]");
        logger.debug("File size [" + additionalSize + "]");

        Map<String, String> map = new HashMap<>();

        long quotaAvailable;
        long storageAllocated;

        SpaceInfo spaceInfo = spaceInfoService.getSpaceInfoBySpaceKey(modifiedSpace.getKey());
        boolean hasSpaceInfo = (spaceInfo != null);
        logger.debug("Has SpaceInfo? [" + hasSpaceInfo + "]");

        // A space without SpaceInfo is treated as having no quota, the same as an allocation of 0.
        storageAllocated = !hasSpaceInfo ? 0 : spaceInfo.getStorageAllocated();

        // -1 means the space uses a default: the personal-space default for personal spaces,
        // otherwise the global default. If that default is 0, the space is unlimited as well.
        if (storageAllocated == -1) {
            storageAllocated = modifiedSpace.isPersonal() ? getDefaultPersonalQuotaAllocated() : getDefaultQuotaAllocated();
        }

        // An allocation of 0 means unlimited. The map then holds only isSufficient=true, without
        // the allocated, available and used entries, so callers must not expect those keys.
        if (!hasSpaceInfo || (storageAllocated == 0)) {
            logger.debug("Quota allocated is unlimited");
            map.put("isSufficient", Boolean.toString(true));
        } else {
            final long usage = spaceInfo.getStorageUsed();
            // All values here are in bytes. Example: 100 MB allocated and 95 MB used leaves 5 MB,
            // so a 5 MB upload is sufficient and one byte more is not. If usage already exceeds
            // the allocation, available is negative and every non-negative size fails.
            quotaAvailable = storageAllocated - usage;
            logger.debug("Quota allocated (bytes) [" + storageAllocated + "]");
            logger.debug("Quota available (bytes) [" + quotaAvailable + "]");
            map.put("allocated",
                    AttachmentCheckerHelper.formatSizeInUnit(storageAllocated, getUnit(), 2) + " " + getUnit());
            map.put("available",
                    AttachmentCheckerHelper.formatSizeInUnit(quotaAvailable, getUnit(), 2) + " " + getUnit());
            map.put("used",
                    AttachmentCheckerHelper.formatSizeInUnit(usage, getUnit(), 2) + " " + getUnit());
            // Equality counts as sufficient, so an upload that exactly fills the remaining quota
            // is accepted.
            map.put("isSufficient", String.valueOf(additionalSize <= quotaAvailable));
        }

        return map;
    }

}
