// Stand-in for Confluence's PluginLicenseManager: only the members the plugins call.
package com.atlassian.upm.api.license;

import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

public interface PluginLicenseManager {

    /** The calling plugin's licence; none() when it has none. */
    Option<PluginLicense> getLicense();
}
