// Stand-in for part of Confluence's Struts support: the Struts dispatcher, reading the plugins'
// packages besides struts-default.xml.
package standin.host.struts;

import jakarta.servlet.ServletContext;

import java.util.List;
import java.util.Map;

import org.apache.struts2.ObjectFactory;
import org.apache.struts2.config.providers.XmlConfigurationProvider;
import org.apache.struts2.dispatcher.Dispatcher;
import org.apache.struts2.inject.Context;
import org.apache.struts2.inject.ContainerBuilder;
import org.apache.struts2.inject.Factory;
import org.apache.struts2.inject.Scope;
import org.apache.struts2.util.location.LocatableProperties;
import org.w3c.dom.Document;

class HostDispatcher extends Dispatcher {

    private final StrutsModule module;

    HostDispatcher(ServletContext servletContext, Map<String, String> initParams, StrutsModule module) {
        super(servletContext, initParams);
        this.module = module;
    }

    @Override
    protected XmlConfigurationProvider createStrutsXmlConfigurationProvider(String filename, ServletContext ctx) {
        if (StrutsModule.PLUGIN_CONFIG.equals(filename)) {
            return new PluginPackages(module);
        }
        return super.createStrutsXmlConfigurationProvider(filename, ctx);
    }

    /** The host's and the plugins' packages, and the object factory that builds plugin actions. */
    static class PluginPackages extends XmlConfigurationProvider {

        private final StrutsModule module;

        PluginPackages(StrutsModule module) {
            super(StrutsModule.PLUGIN_CONFIG);
            this.module = module;
        }

        /**
         * No file of that name is read, unlike in Struts: the packages come as documents that
         * StrutsModule builds in memory.
         */
        @Override
        protected List<Document> parseFile(String configFileName) {
            return module.documents();
        }

        @Override
        public void register(ContainerBuilder builder, LocatableProperties props) {
            super.register(builder, props);
            builder.factory(ObjectFactory.class, PluginObjectFactory.NAME, new Factory<ObjectFactory>() {
                @Override
                public ObjectFactory create(Context context) {
                    PluginObjectFactory factory = new PluginObjectFactory(module);
                    context.getContainer().inject(factory);
                    return factory;
                }

                @Override
                public Class<? extends ObjectFactory> type() {
                    return PluginObjectFactory.class;
                }
            }, Scope.SINGLETON);
        }

        /**
         * Never reloads, where Struts' provider reloads files that have changed when reloading is
         * on.
         */
        @Override
        public boolean needsReload() {
            return false;
        }
    }
}
