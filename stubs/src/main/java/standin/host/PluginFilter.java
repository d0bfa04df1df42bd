// Stand-in for Confluence's <servlet-filter> module: runs the plugin's filter for requests
// whose path (below /confluence) matches one of the module's url-patterns, where "*" matches
// any characters, as Confluence's patterns allow it anywhere in the pattern.
package standin.host;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.util.List;
import java.util.regex.Pattern;

class PluginFilter implements Filter {

  private final LoadedPlugin plugin;
  private final Filter filter;
  private final List<Pattern> patterns;

  /**
   * Only the url-patterns are taken, so the location and dispatcher settings of Confluence's
   * servlet-filter module play no part in this stub.
   */
  PluginFilter(LoadedPlugin plugin, Filter filter, List<String> urlPatterns) {
    this.plugin = plugin;
    this.filter = filter;
    this.patterns = urlPatterns.stream().map(PluginFilter::glob).toList();
  }

  static Pattern glob(String urlPattern) {
    StringBuilder regex = new StringBuilder();
    for (String part : urlPattern.split("\\*", -1)) {
      if (!regex.isEmpty()) {
        regex.append(".*");
      }
      regex.append(Pattern.quote(part));
    }
    return Pattern.compile(regex.toString());
  }

  @Override
  public void init(FilterConfig filterConfig) throws ServletException {
    filter.init(filterConfig);
  }

  @Override
  public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
      throws IOException, ServletException {
    HttpServletRequest req = (HttpServletRequest) request;
    String path = req.getRequestURI().substring(req.getContextPath().length());
    if (patterns.stream().noneMatch(p -> p.matcher(path).matches())) {
      chain.doFilter(request, response);
      return;
    }
    Thread thread = Thread.currentThread();
    ClassLoader previous = thread.getContextClassLoader();
    thread.setContextClassLoader(plugin.classLoader());
    try {
      filter.doFilter(request, response, chain);
    } finally {
      thread.setContextClassLoader(previous);
    }
  }

  @Override
  public void destroy() {
    filter.destroy();
  }
}
