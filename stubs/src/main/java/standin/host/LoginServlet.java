// Stand-in for Confluence's login page: asks for HTTP Basic credentials (the login filter
// checks them) and, once logged in, sends the user to os_destination.
package standin.host;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

class LoginServlet extends HttpServlet {

  static final String PATH = "/login.action";

  @Override
  protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
    if (AuthenticatedUserThreadLocal.get() == null) {
      BasicAuthFilter.challenge(resp);
      return;
    }
    String destination = req.getParameter("os_destination");
    // only addresses on this host
    if (destination != null && destination.startsWith(baseUrl(req))) {
      resp.sendRedirect(destination);
    } else {
      resp.setContentType("text/plain;charset=utf-8");
      resp.getWriter().write("Logged in as " + AuthenticatedUserThreadLocal.get().getName() + "\n");
    }
  }

  private static String baseUrl(HttpServletRequest req) {
    return req.getScheme() + "://" + req.getServerName() + ":" + req.getServerPort() + req.getContextPath();
  }
}
