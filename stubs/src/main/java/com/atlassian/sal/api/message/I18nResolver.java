// Stand-in for Confluence's I18nResolver (SAL): only the members the plugins call.
package com.atlassian.sal.api.message;

import java.io.Serializable;
import java.util.Locale;

public interface I18nResolver {

  /** The text of the key in the default locale, with {0}, {1}... replaced by the arguments. */
  String getText(String key, Serializable... arguments);

  String getText(Locale locale, String key);

  String getText(Locale locale, String key, Serializable... arguments);
}
