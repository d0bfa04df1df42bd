// Stand-in for Confluence's <rest> module: a Jersey application per module at
// /rest/<path>/<version>/*, whose resources (the @Path and @Provider classes of the module's
// <package>s, or of the whole plugin) are built by the plugin's Spring context. JSON through
// Jackson, reading JAXB annotations, so private @XmlElement fields are read and written.
package standin.host;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.module.jakarta.xmlbind.JakartaXmlBindAnnotationModule;

import jakarta.ws.rs.Path;
import jakarta.ws.rs.ext.ContextResolver;
import jakarta.ws.rs.ext.Provider;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.glassfish.jersey.internal.inject.AbstractBinder;
import org.glassfish.jersey.jackson.JacksonFeature;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.server.ServerProperties;
import org.glassfish.jersey.servlet.ServletContainer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

final class RestModules {

  private static final Logger LOG = LoggerFactory.getLogger(RestModules.class);

  private RestModules() {
  }

  @SuppressWarnings("unchecked")
  static void register(LoadedPlugin plugin, ServletContextHandler handler) {
    for (Element module : plugin.modules("rest")) {
      List<String> packages = LoadedPlugin.children(module, "package").stream()
          .map(p -> p.getTextContent().trim()).toList();
      ResourceConfig config = new ResourceConfig();
      config.setClassLoader(plugin.classLoader());
      config.property(ServerProperties.WADL_FEATURE_DISABLE, true);
      config.register(JacksonFeature.class);
      config.register(new ObjectMapperResolver());
      Map<Class<?>, Object> resources = new HashMap<>();
      for (String name : plugin.classNames()) {
        if (!packages.isEmpty() && packages.stream().noneMatch(p -> name.startsWith(p + "."))) {
          continue;
        }
        Class<?> type;
        try {
          type = Class.forName(name, false, plugin.classLoader());
        } catch (ClassNotFoundException | LinkageError e) {
          continue;
        }
        if (type.isAnnotationPresent(Path.class)) {
          config.register(type);
          resources.put(type, plugin.create(type));
        } else if (type.isAnnotationPresent(Provider.class)) {
          config.register(plugin.create(type));
        }
      }
      // Jersey asks its injector for each resource class: the binder hands it the instance built
      // by the plugin's context
      config.register(new AbstractBinder() {
        @Override
        protected void configure() {
          resources.forEach((type, resource) -> bind(resource).to((Class<Object>) type));
        }
      });
      String path = "/rest/" + strip(module.getAttribute("path")) + "/" + strip(module.getAttribute("version")) + "/*";
      ServletHolder holder = new ServletHolder(module.getAttribute("key"), new ServletContainer(config));
      handler.addServlet(holder, path);
      LOG.info("REST module {} of {} at {}", module.getAttribute("key"), plugin.key(), path);
    }
  }

  private static String strip(String part) {
    String result = part.trim();
    while (result.startsWith("/")) {
      result = result.substring(1);
    }
    while (result.endsWith("/")) {
      result = result.substring(0, result.length() - 1);
    }
    return result;
  }

  /** Jackson with JAXB annotations; unknown JSON properties are ignored. */
  @Provider
  static final class ObjectMapperResolver implements ContextResolver<ObjectMapper> {

    private final ObjectMapper mapper = new ObjectMapper()
        .registerModule(new JakartaXmlBindAnnotationModule())
        .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    @Override
    public ObjectMapper getContext(Class<?> type) {
      return mapper;
    }
  }
}
