// Stand-in for Confluence's BootstrapManager: only the members the plugins call.
package com.atlassian.confluence.setup;

import java.io.File;

public interface BootstrapManager {
    /** The site's shared home folder; attachments are stored under its attachments folder. */
    File getSharedHome();
}
