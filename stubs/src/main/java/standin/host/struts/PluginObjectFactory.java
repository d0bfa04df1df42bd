// Stand-in for part of Confluence's Struts support: actions built and autowired (by name) from
// the Spring context of the plugin that owns the action class.
package standin.host.struts;

import com.atlassian.confluence.core.ConfluenceActionSupport;

import java.util.Map;

import org.apache.struts2.ObjectFactory;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;

import standin.host.LoadedPlugin;

class PluginObjectFactory extends ObjectFactory {

    static final String NAME = "standin";

    private final StrutsModule module;

    PluginObjectFactory(StrutsModule module) {
        this.module = module;
    }

    @Override
    public Class getClassInstance(String className) throws ClassNotFoundException {
        Class<?> type = module.findClass(className);
        return type != null ? type : super.getClassInstance(className);
    }

    @Override
    public Object buildBean(Class clazz, Map<String, Object> extraContext) throws Exception {
        LoadedPlugin plugin = module.pluginOf(clazz);
        if (plugin == null) {
            Object bean = super.buildBean(clazz, extraContext);
            if (bean instanceof PluginVelocityResult result) {
                result.setModule(module);
            }
            return bean;
        }
        Object bean = plugin.context().getAutowireCapableBeanFactory()
                .createBean(clazz, AutowireCapableBeanFactory.AUTOWIRE_BY_NAME, false);
        if (bean instanceof ConfluenceActionSupport action) {
            action.setI18nResolver(plugin.i18n());
        }
        return injectInternalBeans(bean);
    }
}
