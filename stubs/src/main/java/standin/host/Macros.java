// Stand-in for Confluence's storage-format renderer: runs each <ac:structured-macro> of a
// stored body through the <xhtml-macro> module of that name, with its <ac:parameter> values.
package standin.host;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.util.HtmlUtil;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

class Macros {

  private static final Logger LOG = LoggerFactory.getLogger(Macros.class);

  /**
   * The lazy match ends at the first closing tag, so a macro nested in another's body cuts the
   * outer match short here, where Confluence's renderer handles nesting.
   */
  private static final Pattern MACRO = Pattern.compile(
      "<ac:structured-macro\\b([^>]*?)(?:/>|>(.*?)</ac:structured-macro>)", Pattern.DOTALL);
  private static final Pattern NAME = Pattern.compile("\\bac:name\\s*=\\s*\"([^\"]*)\"");
  private static final Pattern PARAMETER = Pattern.compile(
      "<ac:parameter\\b[^>]*?ac:name\\s*=\\s*\"([^\"]*)\"[^>]*>(.*?)</ac:parameter>", Pattern.DOTALL);
  private static final Pattern BODY = Pattern.compile(
      "<ac:(?:rich-text|plain-text)-body>(?:<!\\[CDATA\\[)?(.*?)(?:]]>)?</ac:(?:rich-text|plain-text)-body>", Pattern.DOTALL);

  private final List<LoadedPlugin> plugins;
  private final Map<String, Macro> instances = new ConcurrentHashMap<>();

  Macros(List<LoadedPlugin> plugins) {
    this.plugins = plugins;
  }

  /** The body with every macro replaced by its output. */
  String render(String body, ContentEntityObject entity) {
    if (body == null) {
      return "";
    }
    ConversionContext conversionContext = () -> entity;
    Matcher matcher = MACRO.matcher(body);
    StringBuilder out = new StringBuilder();
    while (matcher.find()) {
      Matcher name = NAME.matcher(matcher.group(1));
      String macroName = name.find() ? name.group(1) : "";
      String inner = matcher.group(2) == null ? "" : matcher.group(2);
      Map<String, String> parameters = new LinkedHashMap<>();
      Matcher parameter = PARAMETER.matcher(inner);
      while (parameter.find()) {
        parameters.put(parameter.group(1), unescape(parameter.group(2)));
      }
      Matcher macroBody = BODY.matcher(inner);
      String bodyText = macroBody.find() ? macroBody.group(1) : null;
      matcher.appendReplacement(out, Matcher.quoteReplacement(run(macroName, parameters, bodyText, conversionContext)));
    }
    matcher.appendTail(out);
    return out.toString();
  }

  private String run(String name, Map<String, String> parameters, String body, ConversionContext conversionContext) {
    for (LoadedPlugin plugin : plugins) {
      for (Element module : plugin.modules("xhtml-macro")) {
        if (!module.getAttribute("name").equals(name)) {
          continue;
        }
        Thread thread = Thread.currentThread();
        ClassLoader previous = thread.getContextClassLoader();
        thread.setContextClassLoader(plugin.classLoader());
        try {
          Macro macro = instances.computeIfAbsent(plugin.key() + ":" + module.getAttribute("key"),
              k -> (Macro) plugin.create(module.getAttribute("class")));
          return macro.execute(new HashMap<>(parameters), body, conversionContext);
        } catch (RuntimeException e) {
          LOG.error("Macro " + name + " failed", e);
          return error("Error rendering macro '" + name + "': " + e);
        } finally {
          thread.setContextClassLoader(previous);
        }
      }
    }
    return error("Unknown macro: " + name);
  }

  private static String error(String message) {
    return "<div class=\"error\">" + HtmlUtil.htmlEncode(message) + "</div>";
  }

  private static String unescape(String text) {
    return text.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
        .replace("&#39;", "'").replace("&apos;", "'").replace("&amp;", "&");
  }
}
