// Stand-in for Confluence's LoginUriProvider (SAL): only the members the plugins call.
package com.atlassian.sal.api.auth;

import java.net.URI;

public interface LoginUriProvider {

  /** The login page, which sends the user back to returnUri after login. */
  URI getLoginUri(URI returnUri);
}
