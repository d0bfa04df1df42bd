// Stand-in for part of Confluence's host: one loaded plugin (its key, class loader, descriptor,
// Spring context, i18n and Velocity views), as Confluence keeps one per installed plugin.
package standin.host;

import com.atlassian.plugin.Plugin;
import com.atlassian.sal.api.message.I18nResolver;

import java.io.StringWriter;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.RuntimeConstants;
import org.springframework.context.support.GenericApplicationContext;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public final class LoadedPlugin implements Plugin {

  private final String key;
  private final Path location;
  private final ClassLoader classLoader;
  private final Element root;
  private final I18nResolver i18n;
  private final VelocityEngine velocity;
  private final List<String> classNames;
  private GenericApplicationContext context;

  LoadedPlugin(Path location, ClassLoader classLoader, Element root, List<String> classNames) {
    this.key = root.getAttribute("key");
    this.location = location;
    this.classLoader = classLoader;
    this.root = root;
    this.classNames = List.copyOf(classNames);
    List<String> bundles = new ArrayList<>();
    for (Element resource : children(root, "resource")) {
      if ("i18n".equals(resource.getAttribute("type"))) {
        bundles.add(resource.getAttribute("location"));
      }
    }
    this.i18n = new PluginI18nResolver(classLoader, bundles);
    this.velocity = new VelocityEngine();
    velocity.setProperty(RuntimeConstants.RESOURCE_LOADERS, "plugin");
    velocity.setProperty("resource.loader.plugin.instance", new PluginResourceLoader(classLoader));
    velocity.setProperty(RuntimeConstants.INPUT_ENCODING, "UTF-8");
    velocity.init();
  }

  /** The key of atlassian-plugin.xml. */
  public String key() {
    return key;
  }

  @Override
  public String getKey() {
    return key;
  }

  /** The jar or class folder the plugin was loaded from. */
  public Path location() {
    return location;
  }

  public ClassLoader classLoader() {
    return classLoader;
  }

  /** The plugin's Spring context (its components, with the host's services in the parent). */
  public GenericApplicationContext context() {
    return context;
  }

  void context(GenericApplicationContext context) {
    this.context = context;
  }

  public I18nResolver i18n() {
    return i18n;
  }

  /** A Velocity engine reading templates from the plugin's resources. */
  public VelocityEngine velocity() {
    return velocity;
  }

  /** The names of all classes in the plugin's jar or folder. */
  public List<String> classNames() {
    return classNames;
  }

  /** The descriptor's module elements of one type, e.g. "servlet", in descriptor order. */
  public List<Element> modules(String type) {
    return children(root, type);
  }

  public Class<?> loadClass(String name) {
    try {
      return Class.forName(name, true, classLoader);
    } catch (ClassNotFoundException e) {
      throw new IllegalStateException("Plugin " + key + " has no class " + name, e);
    }
  }

  /** Creates an instance of one of the plugin's classes, autowired from the plugin's context. */
  public <T> T create(Class<T> type) {
    return context.getAutowireCapableBeanFactory().createBean(type);
  }

  public Object create(String className) {
    return create(loadClass(className));
  }

  /**
   * Renders one of the plugin's templates ("templates/x.vm" or "/templates/x.vm"). The context
   * also gets "i18n" (the plugin's resolver) unless it has one.
   */
  public String render(String templateName, Map<String, Object> values) {
    VelocityContext velocityContext = new VelocityContext();
    velocityContext.put("i18n", i18n);
    if (values != null) {
      values.forEach(velocityContext::put);
    }
    Thread thread = Thread.currentThread();
    ClassLoader previous = thread.getContextClassLoader();
    thread.setContextClassLoader(classLoader);
    try {
      Template template = velocity.getTemplate(stripSlash(templateName), "UTF-8");
      StringWriter out = new StringWriter();
      template.merge(velocityContext, out);
      return out.toString();
    } finally {
      thread.setContextClassLoader(previous);
    }
  }

  static String stripSlash(String name) {
    return name.startsWith("/") ? name.substring(1) : name;
  }

  /** The child elements of parent with the given tag name, in document order. */
  public static List<Element> children(Element parent, String tag) {
    List<Element> result = new ArrayList<>();
    for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
      if (node instanceof Element element && element.getTagName().equals(tag)) {
        result.add(element);
      }
    }
    return result;
  }

  /** The text of the first child element with the given tag name, trimmed, or null. */
  public static String childText(Element parent, String tag) {
    List<Element> found = children(parent, tag);
    return found.isEmpty() ? null : found.getFirst().getTextContent().trim();
  }

  @Override
  public String toString() {
    return "plugin " + key + " (" + location + ")";
  }
}
