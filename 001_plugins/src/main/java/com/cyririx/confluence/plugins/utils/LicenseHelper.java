/*
 * Answers two licensing questions for the plugin, using the Universal Plugin Manager license and
 * Confluence's global settings. isEvaluationLicense only reports the evaluation flag.
 * isLicenseValid also accepts any instance whose base URL contains the vendor marker. It rejects
 * licenses that carry an error, and evaluation licenses that have no expiry date or span more than
 * 31 calendar days.
 */
package com.cyririx.confluence.plugins.utils;

import com.atlassian.confluence.setup.settings.GlobalSettingsManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class LicenseHelper {
    private static final Logger logger = LoggerFactory.getLogger("com.akeles.plugins.acc.utils.LicenseHelper");

    private final GlobalSettingsManager globalSettingsManager;

    private final PluginLicenseManager pluginLicenseManager;


    /**
     * The global settings manager is imported by its qualifier name, and the plugin license
     * manager by type.
     */
    @Autowired
    public LicenseHelper(@ComponentImport @Qualifier("globalSettingsManager") GlobalSettingsManager globalSettingsManager
            , @ComponentImport PluginLicenseManager pluginLicenseManager) {
        this.globalSettingsManager = globalSettingsManager;
        this.pluginLicenseManager = pluginLicenseManager;
    }

    /**
     * With no license installed, the result is false.
     */
    public boolean isEvaluationLicense() {
        boolean result = false;

        if (pluginLicenseManager.getLicense().isDefined()) {
            PluginLicense pluginLicense = pluginLicenseManager.getLicense().get();

            result = pluginLicense.isEvaluation();
        }
        logger.debug("Is evaluation license? [" + result + "]");

        return result;
    }

    /**
     * With no license installed and no matching base URL, the result is false.
     */
    public boolean isLicenseValid() {
        boolean result = false;

        // instances whose base URL contains the vendor name count as licensed
        String baseUrl = globalSettingsManager.getGlobalSettings().getBaseUrl();
        if (baseUrl != null && baseUrl.contains("examplevendor")) {
            result = true;
        } else {
            Option<PluginLicense> optionLicense = pluginLicenseManager.getLicense();
            if (optionLicense.isDefined()) {
                PluginLicense pluginLicense = optionLicense.get();

                // A license is valid only while UPM reports no error for it; a non-evaluation
                // license needs nothing more.
                result = !pluginLicense.getError().isDefined();

                if (result && pluginLicense.isEvaluation()) {
                    // an evaluation license must last no more than 31 days
                    ZonedDateTime creationZonedDate = pluginLicense.getCreationZonedDate();
                    logger.debug("Evaluation license creation date [" + creationZonedDate + "]");

                    Optional<ZonedDateTime> expiryZonedDate = pluginLicense.getExpiryZonedDate();
                    if (expiryZonedDate.isPresent()) {
                        ZonedDateTime expiryTime = expiryZonedDate.get();
                        logger.debug("Evaluation license expiry date [" + expiryTime + "]");

                        //  get duration in days
                        LocalDate startDate = creationZonedDate.toLocalDate();
                        LocalDate endDate = expiryTime.toLocalDate();

                        // Both end days count. Created on the 1st and expiring on the 31st of the
                        // same month gives 30 + 1 = 31 days and passes; expiring on the 1st of the
                        // next month after a 31-day month gives 32 and fails. Each date is taken
                        // in its own zone, and the time of day is ignored.
                        long days = ChronoUnit.DAYS.between(startDate, endDate) + 1;
                        logger.debug("Evaluation license duration is [" + days + "] days");

                        result = (days <= 31L);
                    } else {
                        logger.debug("Evaluation license expiry date is empty");
                        // An evaluation license with no expiry date is rejected outright.
                        result = false;
                    }
                }
            }
        }

        logger.debug("Is license valid? [" + result + "]");
        return result;
    }

}
