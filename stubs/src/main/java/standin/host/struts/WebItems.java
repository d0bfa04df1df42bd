// Stand-in for Confluence's web-item modules of the space tools: the plugins' <web-item>s of a
// section, each shown when its <condition>s pass, as Confluence lists them in a space's tools.
package standin.host.struts;

import com.atlassian.confluence.plugin.descriptor.web.WebInterfaceContext;
import com.atlassian.confluence.plugin.descriptor.web.conditions.BaseConfluenceCondition;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.ConfluenceUser;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.velocity.VelocityContext;
import org.w3c.dom.Element;

import standin.host.LoadedPlugin;

import static com.atlassian.confluence.util.HtmlUtil.htmlEncode;

public class WebItems {

    /** The section of the space tools' items (its sub-sections start with it). */
    public static final String SPACE_TOOLS = "system.space.tools";

    private final List<LoadedPlugin> plugins;

    public WebItems(List<LoadedPlugin> plugins) {
        this.plugins = plugins;
    }

    /** A shown item: its label and its link below the context path. */
    public record Link(String label, String path) {
    }

    /**
     * The items of the section (or its sub-sections) whose conditions pass for the user and
     * space. {@code $helper.spaceKey} in a link is the space's key.
     */
    public List<Link> links(String section, ConfluenceUser user, Space space) {
        WebInterfaceContext context = new WebInterfaceContext() {
            @Override
            public ConfluenceUser getCurrentUser() {
                return user;
            }

            @Override
            public Space getSpace() {
                return space;
            }
        };
        List<Link> links = new ArrayList<>();
        for (LoadedPlugin plugin : plugins) {
            for (Element item : plugin.modules("web-item")) {
                String itemSection = item.getAttribute("section");
                if (!itemSection.equals(section) && !itemSection.startsWith(section + "/")) {
                    continue;
                }
                if (!conditionsPass(plugin, item, context)) {
                    continue;
                }
                List<Element> labels = LoadedPlugin.children(item, "label");
                String label = labels.isEmpty() ? item.getAttribute("name")
                        : plugin.i18n().getText(labels.getFirst().getAttribute("key"));
                String link = LoadedPlugin.childText(item, "link");
                VelocityContext values = new VelocityContext();
                values.put("helper", Map.of("spaceKey", space == null ? "" : space.getKey()));
                StringWriter path = new StringWriter();
                plugin.velocity().evaluate(values, path, item.getAttribute("key"), link == null ? "" : link);
                links.add(new Link(label, path.toString()));
            }
        }
        return links;
    }

    /** The space tools' links as an HTML list (empty when none is shown). */
    public String spaceToolsHtml(String contextPath, ConfluenceUser user, Space space) {
        List<Link> links = links(SPACE_TOOLS, user, space);
        if (links.isEmpty()) {
            return "";
        }
        StringBuilder html = new StringBuilder("<h2>Space tools</h2>\n<ul id=\"space-tools\">\n");
        for (Link link : links) {
            html.append("<li><a href=\"").append(htmlEncode(contextPath + link.path())).append("\">")
                    .append(htmlEncode(link.label())).append("</a></li>\n");
        }
        return html.append("</ul>\n").toString();
    }

    /** Each condition is built (autowired as actions are) from the plugin's context and asked. */
    private static boolean conditionsPass(LoadedPlugin plugin, Element item, WebInterfaceContext context) {
        for (Element condition : LoadedPlugin.children(item, "condition")) {
            Class<?> type = plugin.loadClass(condition.getAttribute("class"));
            BaseConfluenceCondition instance;
            try {
                instance = (BaseConfluenceCondition) PluginObjectFactory.build(plugin, type);
            } catch (Exception e) {
                throw new IllegalStateException("Cannot build condition " + type.getName(), e);
            }
            boolean shown = instance.shouldDisplay(context);
            if (shown == "true".equals(condition.getAttribute("invert"))) {
                return false;
            }
        }
        return true;
    }
}
