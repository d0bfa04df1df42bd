// Stand-in for Confluence's LoginUriProvider implementation: the host's login page, which
// asks for HTTP Basic credentials and then sends the user back.
package standin.host;

import com.atlassian.sal.api.auth.LoginUriProvider;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.function.Supplier;

class HostLoginUriProvider implements LoginUriProvider {

  private final Supplier<String> baseUrl;

  HostLoginUriProvider(Supplier<String> baseUrl) {
    this.baseUrl = baseUrl;
  }

  @Override
  public URI getLoginUri(URI returnUri) {
    return URI.create(baseUrl.get() + LoginServlet.PATH + "?os_destination="
        + URLEncoder.encode(String.valueOf(returnUri), StandardCharsets.UTF_8));
  }
}
