// Stands in for Confluence's plugin licence manager, a licence server that always answers that
// the plugin has no licence.
package standin.host.services;

import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NoLicenceServer implements PluginLicenseManager {

    private static final Logger log = LoggerFactory.getLogger(NoLicenceServer.class);

    @Override
    public Option<PluginLicense> getLicense() {
        log.debug("Licence asked for: none is installed");
        return Option.none();
    }
}
