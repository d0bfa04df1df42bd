// Stand-in for part of Confluence's host: getText of actions read from the plugin's i18n bundle,
// as Confluence's actions read their plugin's bundle.
package standin.host.struts;

import com.atlassian.sal.api.message.I18nResolver;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;

import org.apache.struts2.text.TextProvider;
import org.apache.struts2.util.ValueStack;

/**
 * A Struts TextProvider over a plugin's I18nResolver. An unknown key gives the default value when
 * one is passed, else the key itself.
 */
public class I18nTextProvider implements TextProvider {

    private final I18nResolver i18n;

    public I18nTextProvider(I18nResolver i18n) {
        this.i18n = i18n;
    }

    @Override
    public boolean hasKey(String key) {
        return key != null && !key.equals(i18n.getText(key));
    }

    @Override
    public String getText(String key) {
        return getText(key, key, (List<?>) null);
    }

    @Override
    public String getText(String key, String defaultValue) {
        return getText(key, defaultValue, (List<?>) null);
    }

    @Override
    public String getText(String key, String defaultValue, String arg) {
        return getText(key, defaultValue, Arrays.asList(arg));
    }

    @Override
    public String getText(String key, List<?> args) {
        return getText(key, key, args);
    }

    @Override
    public String getText(String key, String[] args) {
        return getText(key, key, args);
    }

    @Override
    public String getText(String key, String defaultValue, List<?> args) {
        if (!hasKey(key)) {
            return defaultValue;
        }
        Serializable[] arguments = args == null ? new Serializable[0]
                : args.stream().map(a -> a instanceof Serializable s ? s : String.valueOf(a)).toArray(Serializable[]::new);
        return i18n.getText(key, arguments);
    }

    @Override
    public String getText(String key, String defaultValue, String[] args) {
        return getText(key, defaultValue, args == null ? null : Arrays.asList((Object[]) args));
    }

    /**
     * The stack is ignored, so, unlike Struts' TextProviderSupport, no ${...} in a message is
     * evaluated against it.
     */
    @Override
    public String getText(String key, String defaultValue, List<?> args, ValueStack stack) {
        return getText(key, defaultValue, args);
    }

    @Override
    public String getText(String key, String defaultValue, String[] args, ValueStack stack) {
        return getText(key, defaultValue, args);
    }

    /**
     * Null here, unlike Struts' TextProviderSupport, which looks the bundle up by name for the
     * current locale.
     */
    @Override
    public ResourceBundle getTexts(String bundleName) {
        return null;
    }

    @Override
    public ResourceBundle getTexts() {
        return null;
    }
}
