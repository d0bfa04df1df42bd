// Stands in for Confluence's access mode service: the stand-in is always read-write.
package standin.host.services;

import com.atlassian.confluence.compat.api.service.accessmode.AccessModeCompatService;

public class ReadWriteAccessMode implements AccessModeCompatService {

    @Override
    public boolean isReadOnlyAccessModeEnabled() {
        return false;
    }
}
