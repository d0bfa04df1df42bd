// Stand-in for Confluence's web-resource download: serves the files of the plugins'
// <web-resource> modules at /download/resources/<plugin key>:<module key>/<name>.
package standin.host;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.InputStream;

class WebResourceServlet extends HttpServlet {

  private final WebResources resources;

  WebResourceServlet(WebResources resources) {
    this.resources = resources;
  }

  @Override
  protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
    String path = req.getPathInfo() == null ? "" : req.getPathInfo().substring(1);
    int colon = path.indexOf(':');
    int slash = path.indexOf('/', Math.max(colon, 0));
    if (colon < 0 || slash < 0 || path.contains("..")) {
      resp.sendError(HttpServletResponse.SC_NOT_FOUND);
      return;
    }
    String pluginKey = path.substring(0, colon);
    String moduleKey = path.substring(colon + 1, slash);
    String name = path.substring(slash + 1);
    String location = resources.location(pluginKey, moduleKey, name);
    LoadedPlugin plugin = resources.plugin(pluginKey);
    InputStream in = location == null ? null : plugin.classLoader().getResourceAsStream(LoadedPlugin.stripSlash(location));
    if (in == null) {
      resp.sendError(HttpServletResponse.SC_NOT_FOUND);
      return;
    }
    String type = getServletContext().getMimeType(name);
    resp.setContentType(type == null ? "application/octet-stream" : type);
    try (in) {
      // Bytes go out unchanged; any transformation elements a module declares are ignored here,
      // whereas Atlassian's web-resource framework applies them before serving.
      in.transferTo(resp.getOutputStream());
    }
  }
}
