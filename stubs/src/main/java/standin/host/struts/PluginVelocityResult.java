// Stand-in for part of Confluence's Struts support: the "velocity" result, a template of the
// action's plugin rendered with $action (and $req, $i18n), as Confluence renders action views.
package standin.host.struts;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.HashMap;
import java.util.Map;

import org.apache.struts2.ActionInvocation;
import org.apache.struts2.ServletActionContext;
import org.apache.struts2.result.StrutsResultSupport;

import standin.host.LoadedPlugin;

public class PluginVelocityResult extends StrutsResultSupport {

    private transient StrutsModule module;

    void setModule(StrutsModule module) {
        this.module = module;
    }

    @Override
    protected void doExecute(String finalLocation, ActionInvocation invocation) throws Exception {
        Object action = invocation.getAction();
        LoadedPlugin plugin = module.pluginOf(action.getClass());
        if (plugin == null) {
            throw new IllegalStateException("No plugin owns action " + action.getClass().getName());
        }
        HttpServletRequest request = ServletActionContext.getRequest();
        HttpServletResponse response = ServletActionContext.getResponse();
        Map<String, Object> values = new HashMap<>();
        values.put("action", action);
        values.put("req", request);
        values.put("contextPath", request.getContextPath());
        values.put("stack", invocation.getStack());
        String html = plugin.render(finalLocation, values);
        response.setContentType("text/html;charset=UTF-8");
        response.getWriter().write(html);
    }
}
