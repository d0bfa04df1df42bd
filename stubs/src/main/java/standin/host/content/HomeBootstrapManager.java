// Stand-in for Confluence's BootstrapManager: the stand-in's home is the shared home.
package standin.host.content;

import com.atlassian.confluence.setup.BootstrapManager;

import java.io.File;
import java.nio.file.Path;

class HomeBootstrapManager implements BootstrapManager {
    private final Path home;

    HomeBootstrapManager(Path home) {
        this.home = home;
    }

    @Override
    public File getSharedHome() {
        return home.toFile();
    }
}
