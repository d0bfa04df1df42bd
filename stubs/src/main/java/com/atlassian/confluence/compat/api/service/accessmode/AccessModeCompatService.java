// Stand-in for Confluence's AccessModeCompatService: only the members the plugins call.
package com.atlassian.confluence.compat.api.service.accessmode;

public interface AccessModeCompatService {

    boolean isReadOnlyAccessModeEnabled();
}
