// Stand-in for Confluence's ConfluenceWebResourceManager: remembers the web-resource contexts
// asked for while a page is rendered, and gives the page the <script>/<link> tags of the
// plugins' <web-resource> modules that carry those contexts.
package standin.host;

import com.atlassian.confluence.plugin.webresource.ConfluenceWebResourceManager;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Element;

class WebResources implements ConfluenceWebResourceManager {

  static final String PATH = "/download/resources";

  private static final ThreadLocal<Set<String>> REQUIRED = ThreadLocal.withInitial(LinkedHashSet::new);

  private final List<LoadedPlugin> plugins;

  WebResources(List<LoadedPlugin> plugins) {
    this.plugins = plugins;
  }

  @Override
  public void requireResourcesForContext(String context) {
    REQUIRED.get().add(context);
  }

  static void clear() {
    REQUIRED.remove();
  }

  /** The tags for the resources required on this thread so far. */
  String tags(String contextPath) {
    StringBuilder html = new StringBuilder();
    for (String context : REQUIRED.get()) {
      for (LoadedPlugin plugin : plugins) {
        for (Element module : plugin.modules("web-resource")) {
          boolean matches = LoadedPlugin.children(module, "context").stream()
              .anyMatch(c -> c.getTextContent().trim().equals(context));
          if (!matches) {
            continue;
          }
          for (Element resource : LoadedPlugin.children(module, "resource")) {
            String name = resource.getAttribute("name");
            String url = contextPath + PATH + "/" + plugin.key() + ":" + module.getAttribute("key") + "/" + name;
            if (name.endsWith(".js")) {
              html.append("<script src=\"").append(url).append("\"></script>\n");
            } else if (name.endsWith(".css")) {
              html.append("<link rel=\"stylesheet\" href=\"").append(url).append("\">\n");
            }
          }
        }
      }
    }
    return html.toString();
  }

  /** The location of a web-resource file, e.g. "js/countdown.js", or null. */
  String location(String pluginKey, String moduleKey, String name) {
    for (LoadedPlugin plugin : plugins) {
      if (!plugin.key().equals(pluginKey)) {
        continue;
      }
      for (Element module : plugin.modules("web-resource")) {
        if (!module.getAttribute("key").equals(moduleKey)) {
          continue;
        }
        for (Element resource : LoadedPlugin.children(module, "resource")) {
          String resourceName = resource.getAttribute("name");
          if (resourceName.equals(name)) {
            return resource.getAttribute("location");
          }
          // a folder resource such as name="images/" location="images/"
          if (resourceName.endsWith("/") && name.startsWith(resourceName)) {
            return resource.getAttribute("location") + name.substring(resourceName.length());
          }
        }
      }
    }
    return null;
  }

  LoadedPlugin plugin(String key) {
    return plugins.stream().filter(p -> p.key().equals(key)).findFirst().orElse(null);
  }
}
