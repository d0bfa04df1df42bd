// Stand-in for Confluence's I18nResolver implementation: the plugin's own i18n bundles
// (its <resource type="i18n"> elements), then a small core bundle for Confluence's own keys.
package standin.host;

import com.atlassian.sal.api.message.I18nResolver;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class PluginI18nResolver implements I18nResolver {

  static final String CORE_BUNDLE = "standin.core-i18n";

  private final ClassLoader classLoader;
  private final List<String> bundleNames;

  /** bundleNames: base names such as "com.example.i18n", read through the plugin's class loader. */
  public PluginI18nResolver(ClassLoader classLoader, List<String> bundleNames) {
    this.classLoader = classLoader;
    this.bundleNames = List.copyOf(bundleNames);
  }

  @Override
  public String getText(String key, Serializable... arguments) {
    return getText(Locale.getDefault(), key, arguments);
  }

  @Override
  public String getText(Locale locale, String key) {
    return getText(locale, key, new Serializable[0]);
  }

  @Override
  public String getText(Locale locale, String key, Serializable... arguments) {
    String text = lookup(locale == null ? Locale.getDefault() : locale, key);
    if (text == null) {
      // as Confluence does, an unknown key is shown as itself
      return key;
    }
    if (arguments == null || arguments.length == 0) {
      return text;
    }
    return new MessageFormat(text, locale == null ? Locale.getDefault() : locale).format(arguments);
  }

  private String lookup(Locale locale, String key) {
    List<ResourceBundle> bundles = new ArrayList<>();
    for (String name : bundleNames) {
      addBundle(bundles, name, locale, classLoader);
    }
    addBundle(bundles, CORE_BUNDLE, locale, PluginI18nResolver.class.getClassLoader());
    for (ResourceBundle bundle : bundles) {
      if (bundle.containsKey(key)) {
        return bundle.getString(key);
      }
    }
    return null;
  }

  private static void addBundle(List<ResourceBundle> bundles, String name, Locale locale, ClassLoader loader) {
    try {
      bundles.add(ResourceBundle.getBundle(name, locale, loader,
          ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_PROPERTIES)));
    } catch (MissingResourceException e) {
      // a plugin may name a bundle it does not ship
    }
  }
}
