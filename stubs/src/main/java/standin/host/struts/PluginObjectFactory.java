// Stand-in for part of Confluence's Struts support: actions built and autowired from the Spring
// context of the plugin that owns the action class (setters by name, else by their one bean of
// the setter's type among the plugin's and the host's own beans).
package standin.host.struts;

import com.atlassian.confluence.core.ConfluenceActionSupport;

import java.beans.PropertyDescriptor;
import java.util.Collection;
import java.util.Map;

import org.apache.struts2.ObjectFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.BeanFactoryUtils;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;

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
        Object bean = build(plugin, clazz);
        if (bean instanceof ConfluenceActionSupport action) {
            action.setI18nResolver(plugin.i18n());
        }
        return injectInternalBeans(bean);
    }

    /**
     * A new instance of one of the plugin's classes: setters are autowired by name, and a setter
     * whose name is no bean's gets the one bean of its type, when there is exactly one (as for
     * setAttachmentCheckerSpacePermissionService and the bean "AttachmentCheckerSpacePermissionService").
     * Only the plugin's and the host's own beans count: Spring's internal ones (such as a
     * collection of the context) must not reach Struts' own setters like setActionErrors.
     */
    static Object build(LoadedPlugin plugin, Class<?> type) throws Exception {
        ConfigurableListableBeanFactory factory = plugin.context().getBeanFactory();
        Object bean = factory.createBean(type, AutowireCapableBeanFactory.AUTOWIRE_BY_NAME, false);
        for (PropertyDescriptor property : BeanUtils.getPropertyDescriptors(type)) {
            Class<?> propertyType = property.getPropertyType();
            if (property.getWriteMethod() == null || propertyType == null
                    || BeanUtils.isSimpleProperty(propertyType) || factory.containsBean(property.getName())) {
                continue;
            }
            Collection<?> candidates = BeanFactoryUtils.beansOfTypeIncludingAncestors(factory, propertyType)
                    .values().stream().filter(candidate -> isOwnBean(plugin, candidate)).distinct().toList();
            if (candidates.size() == 1) {
                property.getWriteMethod().invoke(bean, candidates.iterator().next());
            }
        }
        return bean;
    }

    private static boolean isOwnBean(LoadedPlugin plugin, Object bean) {
        Class<?> type = bean.getClass();
        return type.getClassLoader() == plugin.classLoader() || type.getName().startsWith("standin.");
    }
}
