/*
 * Renders the HTML admin page for the countdown configuration from a Velocity template. Only a
 * logged-in system administrator sees the page. Anyone else is redirected to the login page, with
 * the current URL, including its query string, passed along as the return target. IO and rendering
 * failures are logged rather than propagated, so the response is left as far as it got.
 */
package com.cyririx.confluence.plugins;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.templaterenderer.RenderingException;
import com.atlassian.templaterenderer.TemplateRenderer;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.net.URI;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CountdownConfigServlet extends HttpServlet {

  private static final Logger LOG = LoggerFactory.getLogger("com.akeles.plugins.countdown.CountdownConfigServlet");

  private final LoginUriProvider loginUriProvider;
  private final TemplateRenderer templateRenderer;
  private final UserManager userManager;

  public CountdownConfigServlet(@ComponentImport final LoginUriProvider loginUriProvider,
      @ComponentImport final TemplateRenderer templateRenderer,
      @ComponentImport final UserManager userManager) {
    this.loginUriProvider = loginUriProvider;
    this.templateRenderer = templateRenderer;
    this.userManager = userManager;
  }

  public void doGet(HttpServletRequest req, HttpServletResponse resp) {

    ConfluenceUser currentUser = AuthenticatedUserThreadLocal.get();
    LOG.debug("User [" + currentUser + "] accessing the Countdown License Configuration page");

    // Covers both anonymous users and logged-in non-admins. A failed redirect is only logged and
    // the method returns, leaving the response uncommitted or partial.
    if (currentUser == null || !userManager.isSystemAdmin(currentUser.getName())) {
      try {
        redirectToLogin(req, resp);
      } catch (IOException e) {
        LOG.error("Error redirecting to login page", e);
      }
      return;
    }

    // Set before getWriter is obtained so the writer uses UTF-8. Setting it afterwards would not
    // change the writer's encoding.
    resp.setContentType("text/html;charset=utf-8");
    try {
      // A rendering error is logged after part of the page may already have been written to the
      // response.
      templateRenderer.render("templates/countdown-license-config.vm", resp.getWriter());
    } catch (IOException | RenderingException e) {
      LOG.error("Error rendering template",e);
    }
  }

  private void redirectToLogin(
      HttpServletRequest request, @NotNull HttpServletResponse response) throws IOException {
    // The current request URL becomes the login target, so after authenticating the user returns
    // to this same page.
    response.sendRedirect(loginUriProvider.getLoginUri(buildRequestUrl(request)).toString());
  }

  @NotNull
  private URI buildRequestUrl(@NotNull HttpServletRequest request) {

    // getRequestURL omits the query string, so it is appended separately. URI.create throws
    // IllegalArgumentException if the combined string is not a valid URI.
    StringBuilder url = new StringBuilder(request.getRequestURL());

    String queryString = request.getQueryString();

    if (queryString != null) {
      url.append("?").append(queryString);
    }

    return URI.create(url.toString());
  }

}
