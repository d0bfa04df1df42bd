// Stand-in for Confluence's Struts support: the plugins' <xwork> modules served by real Struts 7,
// with actions built from the plugin's Spring context, as Confluence serves its plugins' actions.
package standin.host.struts;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.spaces.actions.SpaceAdminAction;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.struts2.StrutsConstants;
import org.apache.struts2.config.entities.ActionConfig;
import org.apache.struts2.dispatcher.Dispatcher;
import org.apache.struts2.dispatcher.ExecuteOperations;
import org.apache.struts2.dispatcher.PrepareOperations;
import org.apache.struts2.dispatcher.mapper.ActionMapping;
import org.apache.struts2.text.LocalizedTextProvider;
import org.apache.struts2.text.StrutsLocalizedTextProvider;
import org.eclipse.jetty.ee10.servlet.FilterHolder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import standin.host.LoadedPlugin;

/**
 * Struts for the plugins' {@code <xwork>} modules. Each module's {@code <package>} elements are
 * Struts package configuration; they are given to Struts as they are, beside the host's package
 * "default" (struts-default with the "velocity" result, rendered from the plugin's resources).
 * URLs are {@code <namespace>/<action name>.action} below the context path.
 *
 * <p>The prepare filter runs before the plugins' servlet filters: it sets up the Struts context
 * of every {@code .action} request and wraps multipart requests in Struts' MultiPartRequestWrapper.
 * The execute filter runs the action, or passes the request on when no plugin action has its
 * name (the host's own {@code .action} servlets). As in Confluence, the actions of the
 * {@code /admin} namespaces are for Confluence administrators only.
 */
public class StrutsModule {

    private static final Logger logger = LoggerFactory.getLogger(StrutsModule.class);

    /** The name under which the plugins' packages are given to Struts. */
    static final String PLUGIN_CONFIG = "standin-plugins.xml";

    /** Uploads up to 1 GB are accepted. */
    static final long MAX_UPLOAD_SIZE = 1024L * 1024 * 1024;

    private final List<LoadedPlugin> plugins = new CopyOnWriteArrayList<>();
    private volatile Dispatcher dispatcher;
    private volatile PrepareOperations prepare;
    private volatile ExecuteOperations execute;

    public StrutsModule() {
    }

    /** A plugin with {@code <xwork>} modules; called before the filters start. */
    public void addPlugin(LoadedPlugin plugin) {
        plugins.add(plugin);
    }

    public FilterHolder prepareFilter() {
        FilterHolder holder = new FilterHolder(new PrepareFilter());
        holder.setName("struts-prepare");
        return holder;
    }

    public FilterHolder executeFilter() {
        FilterHolder holder = new FilterHolder(new ExecuteFilter());
        holder.setName("struts-execute");
        return holder;
    }

    /** The plugin that loaded the class, or null for the host's and the libraries' classes. */
    LoadedPlugin pluginOf(Class<?> type) {
        for (LoadedPlugin plugin : plugins) {
            if (type.getClassLoader() == plugin.classLoader()) {
                return plugin;
            }
        }
        return null;
    }

    /** A class of one of the plugins, or null. */
    Class<?> findClass(String className) {
        for (LoadedPlugin plugin : plugins) {
            try {
                Class<?> type = Class.forName(className, false, plugin.classLoader());
                if (type.getClassLoader() == plugin.classLoader()) {
                    return type;
                }
            } catch (ClassNotFoundException e) {
                // not this plugin's
            }
        }
        return null;
    }

    /** The host's package "default", then each plugin's packages. */
    List<Document> documents() {
        List<Document> documents = new ArrayList<>();
        Document host = newDocument();
        Element pkg = host.createElement("package");
        pkg.setAttribute("name", "default");
        pkg.setAttribute("extends", "struts-default");
        Element resultTypes = host.createElement("result-types");
        Element velocity = host.createElement("result-type");
        velocity.setAttribute("name", "velocity");
        velocity.setAttribute("class", PluginVelocityResult.class.getName());
        velocity.setAttribute("default", "true");
        resultTypes.appendChild(velocity);
        pkg.appendChild(resultTypes);
        host.getDocumentElement().appendChild(pkg);
        documents.add(host);
        for (LoadedPlugin plugin : plugins) {
            Document doc = newDocument();
            for (Element xwork : plugin.modules("xwork")) {
                for (Element packageElement : LoadedPlugin.children(xwork, "package")) {
                    doc.getDocumentElement().appendChild(doc.importNode(packageElement, true));
                }
            }
            documents.add(doc);
        }
        return documents;
    }

    private static Document newDocument() {
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            doc.appendChild(doc.createElement("struts"));
            return doc;
        } catch (ParserConfigurationException e) {
            throw new IllegalStateException(e);
        }
    }

    private void init(FilterConfig filterConfig) {
        Map<String, String> params = new HashMap<>();
        params.put("config", "struts-default.xml," + PLUGIN_CONFIG);
        params.put(StrutsConstants.STRUTS_OBJECTFACTORY, PluginObjectFactory.NAME);
        params.put(StrutsConstants.STRUTS_ACTION_EXTENSION, "action");
        params.put(StrutsConstants.STRUTS_MULTIPART_MAX_SIZE, Long.toString(MAX_UPLOAD_SIZE));
        params.put(StrutsConstants.STRUTS_MULTIPART_MAX_SIZE_OF_FILES, Long.toString(MAX_UPLOAD_SIZE));
        params.put(StrutsConstants.STRUTS_MULTIPART_MAX_FILE_SIZE, Long.toString(MAX_UPLOAD_SIZE));
        params.put(StrutsConstants.STRUTS_MULTIPART_SAVE_DIR, System.getProperty("java.io.tmpdir"));
        Dispatcher created = new HostDispatcher(filterConfig.getServletContext(), params, this);
        created.init();
        addDefaultBundles(created);
        dispatcher = created;
        prepare = new PrepareOperations(created);
        execute = new ExecuteOperations(created);
        logger.info("Struts serves the actions of {} plugin(s)", plugins.size());
    }

    /**
     * Struts keeps its default message bundles per context class loader; actions run with their
     * plugin's loader, so each plugin's loader gets them too (else a conversion error has no text).
     */
    private void addDefaultBundles(Dispatcher created) {
        LocalizedTextProvider texts = created.getContainer().getInstance(LocalizedTextProvider.class);
        Thread thread = Thread.currentThread();
        ClassLoader previous = thread.getContextClassLoader();
        try {
            for (LoadedPlugin plugin : plugins) {
                thread.setContextClassLoader(plugin.classLoader());
                texts.addDefaultResourceBundle(StrutsLocalizedTextProvider.XWORK_MESSAGES_BUNDLE);
                texts.addDefaultResourceBundle(StrutsLocalizedTextProvider.STRUTS_MESSAGES_BUNDLE);
            }
        } finally {
            thread.setContextClassLoader(previous);
        }
    }

    private static boolean isAction(HttpServletRequest request) {
        return request.getRequestURI().endsWith(".action");
    }

    /** The configuration of the plugin action that the request names, or null. */
    private ActionConfig actionConfig(ActionMapping mapping) {
        if (mapping == null) {
            return null;
        }
        return dispatcher.getConfigurationManager().getConfiguration().getRuntimeConfiguration()
                .getActionConfig(mapping.getNamespace(), mapping.getName());
    }

    private static boolean isAdministrator(LoadedPlugin plugin) {
        ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        return user != null && plugin != null
                && plugin.context().getBean(PermissionManager.class).isConfluenceAdministrator(user);
    }

    /** Space admin pages, as in Confluence, are for those who may administer the space. */
    private static boolean isSpaceAdministrator(LoadedPlugin plugin, String spaceKey) {
        ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        Space space = spaceKey == null ? null : plugin.context().getBean(SpaceManager.class).getSpace(spaceKey);
        return user != null && space != null
                && plugin.context().getBean(PermissionManager.class).hasPermission(user, Permission.ADMINISTER, space);
    }

    private class PrepareFilter implements Filter {

        @Override
        public void init(FilterConfig filterConfig) {
            StrutsModule.this.init(filterConfig);
        }

        @Override
        public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain)
                throws IOException, ServletException {
            HttpServletRequest request = (HttpServletRequest) req;
            HttpServletResponse response = (HttpServletResponse) res;
            if (!isAction(request)) {
                chain.doFilter(request, response);
                return;
            }
            boolean wrapped = false;
            try {
                prepare.trackRecursion(request);
                prepare.setEncodingAndLocale(request, response);
                prepare.createActionContext(request, response);
                prepare.assignDispatcherToThread();
                request = prepare.wrapRequest(request);
                wrapped = true;
                prepare.findActionMapping(request, response, true);
                chain.doFilter(request, response);
            } finally {
                if (wrapped) {
                    prepare.cleanupWrappedRequest(request);
                }
                prepare.cleanupRequest(request);
            }
        }

        @Override
        public void destroy() {
            if (dispatcher != null) {
                dispatcher.cleanup();
            }
        }
    }

    private class ExecuteFilter implements Filter {

        @Override
        public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain)
                throws IOException, ServletException {
            HttpServletRequest request = (HttpServletRequest) req;
            HttpServletResponse response = (HttpServletResponse) res;
            ActionMapping mapping = isAction(request) ? prepare.findActionMapping(request, response) : null;
            ActionConfig config = actionConfig(mapping);
            if (config == null) {
                // no plugin action of that name: a servlet of the host serves it
                chain.doFilter(request, response);
                return;
            }
            Class<?> actionClass = findClass(config.getClassName());
            LoadedPlugin plugin = actionClass == null ? null : pluginOf(actionClass);
            if (mapping.getNamespace().startsWith("/admin") && !isAdministrator(plugin)) {
                ConfluenceUser user = AuthenticatedUserThreadLocal.get();
                if (user == null) {
                    String query = request.getQueryString() == null ? "" : "?" + request.getQueryString();
                    response.sendRedirect(request.getContextPath() + "/login.action?os_destination="
                            + URLEncoder.encode(request.getRequestURL() + query, StandardCharsets.UTF_8));
                } else {
                    response.sendError(HttpServletResponse.SC_FORBIDDEN, "Only Confluence administrators may open this page");
                }
                return;
            }
            if (actionClass != null && SpaceAdminAction.class.isAssignableFrom(actionClass)
                    && !isSpaceAdministrator(plugin, request.getParameter("key"))) {
                response.sendError(AuthenticatedUserThreadLocal.get() == null ? HttpServletResponse.SC_UNAUTHORIZED
                        : HttpServletResponse.SC_FORBIDDEN, "Only the space's administrators may open this page");
                return;
            }
            Thread thread = Thread.currentThread();
            ClassLoader previous = thread.getContextClassLoader();
            if (plugin != null) {
                thread.setContextClassLoader(plugin.classLoader());
            }
            try {
                execute.executeAction(request, response, mapping);
            } finally {
                thread.setContextClassLoader(previous);
            }
        }
    }
}
