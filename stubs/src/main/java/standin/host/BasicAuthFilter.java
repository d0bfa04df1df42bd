// Stand-in for Confluence's login: HTTP Basic against the seeded users. The user is put in
// AuthenticatedUserThreadLocal (and the request in CurrentRequest) for the request's duration;
// no credentials means anonymous, wrong credentials get 401.
package standin.host;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import standin.host.content.ContentServices;

class BasicAuthFilter implements Filter {

  private final ContentServices content;

  BasicAuthFilter(ContentServices content) {
    this.content = content;
  }

  @Override
  public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
      throws IOException, ServletException {
    HttpServletRequest req = (HttpServletRequest) request;
    // Each request is judged only by its own Authorization header, and no session keeps a login
    // between requests, unlike Confluence's login.
    ConfluenceUser user = null;
    String header = req.getHeader("Authorization");
    if (header != null && header.regionMatches(true, 0, "Basic ", 0, 6)) {
      String decoded;
      try {
        decoded = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
      } catch (IllegalArgumentException e) {
        decoded = "";
      }
      int colon = decoded.indexOf(':');
      if (colon > 0) {
        user = content.authenticate(decoded.substring(0, colon), decoded.substring(colon + 1));
      }
      if (user == null) {
        challenge((HttpServletResponse) response);
        return;
      }
    }
    AuthenticatedUserThreadLocal.set(user);
    CurrentRequest.set(req);
    try {
      chain.doFilter(request, response);
    } finally {
      AuthenticatedUserThreadLocal.set(null);
      CurrentRequest.set(null);
      WebResources.clear();
    }
  }

  static void challenge(HttpServletResponse resp) throws IOException {
    resp.setHeader("WWW-Authenticate", "Basic realm=\"Confluence\"");
    resp.sendError(HttpServletResponse.SC_UNAUTHORIZED);
  }
}
