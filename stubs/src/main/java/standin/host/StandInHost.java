// Stand-in for Confluence's host: loads the plugins it is given, builds a Spring context per
// plugin with the stand-in services, enables them as Confluence does, and serves them over HTTP
// (Jetty, context path /confluence, on localhost).
package standin.host;

import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.plugin.event.events.PluginEnabledEvent;
import com.atlassian.sal.api.lifecycle.LifecycleAware;

import jakarta.inject.Named;
import jakarta.servlet.DispatcherType;
import jakarta.servlet.Filter;
import jakarta.servlet.Servlet;

import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

import org.eclipse.jetty.ee10.servlet.FilterHolder;
import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.context.annotation.AnnotatedBeanDefinitionReader;
import org.springframework.context.annotation.AnnotationBeanNameGenerator;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.beans.factory.annotation.AnnotatedGenericBeanDefinition;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.core.annotation.AnnotatedElementUtils;
import org.springframework.stereotype.Component;
import org.w3c.dom.Element;

import standin.ao.MemoryActiveObjects;
import standin.host.content.ContentServices;
import standin.host.services.PlatformServices;
import standin.host.struts.HostStrutsHelper;
import standin.host.struts.StrutsModule;
import standin.host.struts.WebItems;

public final class StandInHost {

  private static final Logger LOG = LoggerFactory.getLogger(StandInHost.class);

  public static final String CONTEXT_PATH = "/confluence";

  private final Server server;
  private final String baseUrl;
  private final PlatformServices platform;
  private final ContentServices content;
  private final List<LoadedPlugin> plugins = new CopyOnWriteArrayList<>();
  private final Set<String> enabled = new CopyOnWriteArraySet<>();

  private StandInHost(Server server, String baseUrl, PlatformServices platform, ContentServices content) {
    this.server = server;
    this.baseUrl = baseUrl;
    this.platform = platform;
    this.content = content;
  }

  /**
   * Starts the host on localhost.
   *
   * @param port the port, 0 for a free one
   * @param seed the seed file, or null for the default seed
   * @param home the stand-in's home folder (attachments, mails)
   * @param pluginLocations plugin jars, or class folders (tests)
   */
  public static StandInHost start(int port, Path seed, Path home, List<Path> pluginLocations) throws Exception {
    return start(port, seed, home, pluginLocations, List.of());
  }

  /**
   * Starts the host on localhost as one node of a cluster.
   *
   * @param clusterNodes the cluster's node ids, this node first; empty for one node, not clustered
   */
  public static StandInHost start(int port, Path seed, Path home, List<Path> pluginLocations, List<String> clusterNodes)
      throws Exception {
    Files.createDirectories(home);
    Server server = new Server();
    ServerConnector connector = new ServerConnector(server);
    connector.setHost("localhost");
    connector.setPort(port);
    server.addConnector(connector);
    connector.open();
    String baseUrl = "http://localhost:" + connector.getLocalPort() + CONTEXT_PATH;

    PlatformServices platform = new PlatformServices(home, clusterNodes);
    ContentServices content = new ContentServices(home, seed, platform.eventPublisher());
    content.setBaseUrl(baseUrl);
    StandInHost host = new StandInHost(server, baseUrl, platform, content);
    try {
      host.startPlugins(pluginLocations);
      LOG.info("Stand-in Confluence at {}", baseUrl);
      return host;
    } catch (Exception | Error e) {
      host.stop();
      throw e;
    }
  }

  private void startPlugins(List<Path> pluginLocations) throws Exception {
    WebResources webResources = new WebResources(plugins);
    GenericApplicationContext parent = hostContext(webResources);
    platform.setSystemAdminCheck(content::isSystemAdmin);

    // Plugins are loaded and then enabled strictly in the order given. Unlike Confluence's OSGi
    // container, nothing here orders them by what they import from one another.
    for (Path location : pluginLocations) {
      LoadedPlugin plugin = PluginLoader.load(location, StandInHost.class.getClassLoader());
      plugins.add(plugin);
      plugin.context(pluginContext(plugin, parent));
      LOG.info("Loaded {}", plugin);
    }
    for (LoadedPlugin plugin : plugins) {
      enable(plugin);
    }

    ServletContextHandler handler = new ServletContextHandler(ServletContextHandler.SESSIONS);
    handler.setContextPath(CONTEXT_PATH);
    EnumSet<DispatcherType> request = EnumSet.of(DispatcherType.REQUEST);
    handler.addFilter(new FilterHolder(new BasicAuthFilter(content)), "/*", request);
    StrutsModule struts = new StrutsModule();
    for (LoadedPlugin plugin : plugins) {
      if (!plugin.modules("xwork").isEmpty()) {
        struts.addPlugin(plugin);
      }
    }
    handler.addFilter(struts.prepareFilter(), "/*", request);
    for (LoadedPlugin plugin : plugins) {
      for (Element module : plugin.modules("servlet-filter")) {
        Filter filter = (Filter) plugin.create(module.getAttribute("class"));
        List<String> patterns = LoadedPlugin.children(module, "url-pattern").stream()
            .map(e -> e.getTextContent().trim()).toList();
        FilterHolder holder = new FilterHolder(new PluginFilter(plugin, filter, patterns));
        holder.setName(plugin.key() + ":" + module.getAttribute("key"));
        handler.addFilter(holder, "/*", request);
      }
    }
    handler.addFilter(struts.executeFilter(), "/*", request);

    content.register(handler);
    platform.register(handler);
    Macros macros = new Macros(plugins);
    handler.addServlet(new ServletHolder(new PageViewServlet(content, macros, webResources, new WebItems(plugins))), PageViewServlet.PATH);
    handler.addServlet(new ServletHolder(new WebResourceServlet(webResources)), WebResources.PATH + "/*");
    handler.addServlet(new ServletHolder(new LoginServlet()), LoginServlet.PATH);
    for (LoadedPlugin plugin : plugins) {
      RestModules.register(plugin, handler);
      for (Element module : plugin.modules("servlet")) {
        Servlet servlet = (Servlet) plugin.create(module.getAttribute("class"));
        ServletHolder holder = new ServletHolder(plugin.key() + ":" + module.getAttribute("key"), servlet);
        for (Element pattern : LoadedPlugin.children(module, "url-pattern")) {
          handler.addServlet(holder, "/plugins/servlet" + pattern.getTextContent().trim());
        }
      }
    }
    server.setHandler(handler);
    server.start();
  }

  /** The host's services, by type and under every name the plugins ask for them by. */
  private GenericApplicationContext hostContext(WebResources webResources) {
    Map<String, Object> beans = new LinkedHashMap<>();
    beans.putAll(content.beans());
    beans.putAll(platform.beans());
    beans.put("pluginAccessor", new HostPluginAccessor(enabled));
    beans.put("loginUriProvider", new HostLoginUriProvider(this::baseUrl));
    beans.put("webResourceManager", webResources);
    beans.put("confluenceWebResourceManager", webResources);
    beans.put("strutsHelper", new HostStrutsHelper());

    GenericApplicationContext parent = new GenericApplicationContext();
    ConfigurableListableBeanFactory factory = parent.getBeanFactory();
    Map<Object, String> names = new IdentityHashMap<>();
    for (Map.Entry<String, Object> bean : beans.entrySet()) {
      String first = names.putIfAbsent(bean.getValue(), bean.getKey());
      if (first == null) {
        factory.registerSingleton(bean.getKey(), bean.getValue());
      } else {
        // the same service under a second name, e.g. "userManager" and "salUserManager"
        factory.registerAlias(first, bean.getKey());
      }
    }
    parent.refresh();
    return parent;
  }

  /** The plugin's own components (its classes only) and its own services, under the host's. */
  private AnnotationConfigApplicationContext pluginContext(LoadedPlugin plugin, GenericApplicationContext parent) {
    AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
    context.setParent(parent);
    context.setClassLoader(plugin.classLoader());
    context.setDisplayName(plugin.key());
    DefaultListableBeanFactory factory = context.getDefaultListableBeanFactory();
    PluginTemplates templates = new PluginTemplates(plugin, this::baseUrl);
    factory.registerSingleton("i18nResolver", plugin.i18n());
    factory.registerSingleton("templateRenderer", templates);
    factory.registerAlias("templateRenderer", "velocityHelperService");
    if (!plugin.modules("ao").isEmpty()) {
      factory.registerSingleton("activeObjects", new MemoryActiveObjects());
    }

    AnnotatedBeanDefinitionReader reader = new AnnotatedBeanDefinitionReader(context);
    AnnotationBeanNameGenerator names = new AnnotationBeanNameGenerator();
    for (String className : plugin.classNames()) {
      Class<?> type;
      try {
        type = Class.forName(className, false, plugin.classLoader());
      } catch (ClassNotFoundException | LinkageError e) {
        LOG.warn("Skipped class {} of {}: {}", className, plugin.key(), e.toString());
        continue;
      }
      boolean component = AnnotatedElementUtils.hasAnnotation(type, Component.class)
          || type.isAnnotationPresent(Named.class);
      boolean concrete = !type.isInterface() && !type.isAnnotation()
          && !Modifier.isAbstract(type.getModifiers())
          && (type.getEnclosingClass() == null || Modifier.isStatic(type.getModifiers()));
      if (component && concrete) {
        String name = names.generateBeanName(new AnnotatedGenericBeanDefinition(type), context);
        reader.registerBean(type, name);
      }
    }
    runIn(plugin, context::refresh);
    return context;
  }

  /** What Confluence does when it enables a plugin. */
  private void enable(LoadedPlugin plugin) {
    GenericApplicationContext context = plugin.context();
    runIn(plugin, () -> {
      for (Element ao : plugin.modules("ao")) {
        List<ActiveObjectsUpgradeTask> tasks = new ArrayList<>();
        for (Element task : LoadedPlugin.children(ao, "upgradeTask")) {
          tasks.add((ActiveObjectsUpgradeTask) plugin.create(task.getTextContent().trim()));
        }
        context.getBean(MemoryActiveObjects.class).runUpgradeTasks(tasks);
      }
      for (LifecycleAware bean : context.getBeansOfType(LifecycleAware.class).values()) {
        // onStart runs here during enabling, before Jetty has been started at the end of
        // startPlugins. SAL instead calls it only once the application is up, so a bean that makes
        // HTTP calls back to the host from onStart gets no answer yet.
        bean.onStart();
      }
      enabled.add(plugin.key());
      platform.eventPublisher().publish(new PluginEnabledEvent(plugin));
    });
  }

  private static void runIn(LoadedPlugin plugin, Runnable action) {
    Thread thread = Thread.currentThread();
    ClassLoader previous = thread.getContextClassLoader();
    thread.setContextClassLoader(plugin.classLoader());
    try {
      action.run();
    } finally {
      thread.setContextClassLoader(previous);
    }
  }

  /** http://localhost:PORT/confluence */
  public String baseUrl() {
    return baseUrl;
  }

  public LoadedPlugin plugin(String key) {
    return plugins.stream().filter(p -> p.key().equals(key)).findFirst().orElse(null);
  }

  public ContentServices content() {
    return content;
  }

  public PlatformServices platform() {
    return platform;
  }

  /** Disables the plugins as Confluence does (their contexts are closed), then stops. */
  public void stop() {
    for (LoadedPlugin plugin : plugins) {
      GenericApplicationContext context = plugin.context();
      if (context == null || !context.isActive()) {
        continue;
      }
      runIn(plugin, () -> {
        if (enabled.remove(plugin.key())) {
          for (LifecycleAware bean : context.getBeansOfType(LifecycleAware.class).values()) {
            try {
              bean.onStop();
            } catch (RuntimeException e) {
              LOG.warn("onStop of {} failed", bean, e);
            }
          }
        }
        context.close();
      });
    }
    try {
      server.stop();
      for (org.eclipse.jetty.server.Connector connector : server.getConnectors()) {
        ((ServerConnector) connector).close();
      }
    } catch (Exception e) {
      LOG.warn("Stopping Jetty failed", e);
    }
    platform.stop();
    for (LoadedPlugin plugin : plugins) {
      try {
        ((PluginClassLoader) plugin.classLoader()).close();
      } catch (java.io.IOException e) {
        LOG.debug("Closing the class loader of {} failed", plugin.key(), e);
      }
    }
  }
}
