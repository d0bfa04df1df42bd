// Stand-in for Confluence's TemplateRenderer and VelocityHelperService: Apache Velocity over
// the calling plugin's own resources (one instance per plugin).
package standin.host;

import com.atlassian.confluence.plugin.services.VelocityHelperService;
import com.atlassian.templaterenderer.RenderingException;
import com.atlassian.templaterenderer.TemplateRenderer;

import java.io.IOException;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import org.apache.velocity.exception.VelocityException;

class PluginTemplates implements TemplateRenderer, VelocityHelperService {

  private final LoadedPlugin plugin;
  private final Supplier<String> baseUrl;

  PluginTemplates(LoadedPlugin plugin, Supplier<String> baseUrl) {
    this.plugin = plugin;
    this.baseUrl = baseUrl;
  }

  @Override
  public void render(String templateName, Writer writer) throws RenderingException, IOException {
    Map<String, Object> context = new HashMap<>();
    context.put("baseUrl", baseUrl.get());
    if (CurrentRequest.get() != null) {
      context.put("req", CurrentRequest.get());
    }
    try {
      writer.write(plugin.render(templateName, context));
    } catch (VelocityException e) {
      throw new RenderingException(e);
    }
    writer.flush();
  }

  @Override
  public String getRenderedTemplate(String templateName, Map<String, Object> context) {
    Map<String, Object> values = new HashMap<>(context);
    values.putIfAbsent("baseUrl", baseUrl.get());
    return plugin.render(templateName, values);
  }
}
