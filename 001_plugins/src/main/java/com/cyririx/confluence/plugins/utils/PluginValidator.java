/*
 * Decides whether the plugin may run by reading the base URL from global settings and accepting
 * either a URL containing the marker or a license that is present and reports no error; any
 * exception during the check yields false.
 */
package com.cyririx.confluence.plugins.utils;

import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.upm.api.license.PluginLicenseManager;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class PluginValidator {
    private final PluginLicenseManager licenseManager;
    private final SettingsManager settingsManager;

    @Autowired
    public PluginValidator(@ComponentImport PluginLicenseManager licenseManager,
                           @ComponentImport SettingsManager settingsManager) {
        this.licenseManager = licenseManager;
        this.settingsManager = settingsManager;
    }

    public boolean isValid() {
        String baseUrl = settingsManager.getGlobalSettings().getBaseUrl();

        // Starts false so an exception thrown inside the try, such as a null base URL reaching
        // contains, leaves the result invalid.
        boolean valid = false;
        try {
            // Instances whose base URL contains the marker count as valid without a license
            if (baseUrl.contains("samplevendor")) {
                valid = true;
            } else if (licenseManager.getLicense().isDefined() && !licenseManager.getLicense().get().getError().isDefined()) {
                valid = true;
            }
        } catch (Exception ignore){}

        return valid;
    }
}
