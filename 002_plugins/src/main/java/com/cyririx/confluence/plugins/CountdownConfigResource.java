/*
 * Serves a JSON REST endpoint that reads and writes the countdown plugin's global configuration
 * (name, type, key, count) in the plugin settings store. Both the GET and PUT handlers first
 * require a logged-in system administrator and answer 401 otherwise. Each field is stored under
 * its own settings key, built from the nested Config class's name, and values are kept as strings.
 * The macro reads the ".key" entry with the same prefix to decide whether rendering is licensed,
 * so the naming scheme is shared state between the two classes.
 */
package com.cyririx.confluence.plugins;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.sal.api.user.UserManager;

import jakarta.inject.Inject;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

@Path("/")
public class CountdownConfigResource {

  private final I18nResolver i18nResolver;
  private final PluginSettingsFactory pluginSettingsFactory;
  private final TransactionTemplate transactionTemplate;
  private final UserManager userManager;

  /**
   * Compared case-insensitively with the stored key, both here on save and by the macro's license
   * check. Protected visibility lets the macro in the same package read it.
   */
  protected static final String LICENSE_KEY = "41becefdd56ce6433540695f9c988fbfd6";

  @Inject
  public CountdownConfigResource(
      @ComponentImport final I18nResolver resolver,
      @ComponentImport final PluginSettingsFactory pluginSettingsFactory,
      @ComponentImport final TransactionTemplate transactionTemplate,
      @ComponentImport final UserManager userManager) {
    this.i18nResolver = resolver;
    this.pluginSettingsFactory = pluginSettingsFactory;
    this.transactionTemplate = transactionTemplate;
    this.userManager = userManager;
  }

  @GET
  @Produces({MediaType.APPLICATION_JSON})
  public Response get() {

    ConfluenceUser currentUser = AuthenticatedUserThreadLocal.get();

    // Runs before any settings access, so anonymous callers and non-system-admins get 401 and
    // learn nothing about the stored values.
    if (currentUser == null || !userManager.isSystemAdmin(currentUser.getName())) {
      return Response.status(Response.Status.UNAUTHORIZED).build();
    }

    PluginSettings settings = pluginSettingsFactory.createGlobalSettings();
    
    Config config = new Config();
    // Keys are the nested class's fully qualified name plus a field suffix. Moving or renaming
    // Config changes every key, which orphans stored values and breaks the macro's lookup.
    config.setName((String) settings.get(Config.class.getName() + ".name"));
    config.setType((String) settings.get(Config.class.getName() + ".type"));
    config.setKey((String) settings.get(Config.class.getName() + ".key"));
    String count = (String) settings.get(Config.class.getName() + ".count");

    // Count is stored as a string. A missing entry defaults to 10, so a fresh install reports 10,
    // while a stored "25" becomes 25. A stored non-numeric string would make parseInt throw.
    config.setCount( count == null ? 10 : Integer.parseInt(count) );

    return Response.ok(config).build();
  }

  @PUT
  @Consumes(MediaType.APPLICATION_JSON)
  public Response saveConfig(final Config config) {

    ConfluenceUser currentUser = AuthenticatedUserThreadLocal.get();

    if (currentUser == null || !userManager.isSystemAdmin(currentUser.getName())) {
      return Response.status(Response.Status.UNAUTHORIZED).build();
    }

    // All four puts happen inside one callback, so they run within a single transaction template
    // execution.
    transactionTemplate.execute(
        () -> {
          PluginSettings settings = pluginSettingsFactory.createGlobalSettings();
          settings.put(Config.class.getName() + ".name", config.name);
          settings.put(Config.class.getName() + ".type", config.type);
          settings.put(Config.class.getName() + ".key", config.key);
          // Converted to a string to match the parse in get. A JSON body that omits count binds
          // the int default 0, and 0 is what gets stored.
          settings.put(Config.class.getName() + ".count", Integer.toString(config.count));
          return null;
        });

    // The key check runs after the values are persisted, so a non-matching or null key is still
    // saved, and the caller gets a 500 with the localized message instead of 204.
    if (!LICENSE_KEY.equalsIgnoreCase(config.key)) {
      String msg = i18nResolver.getText("plugin.license.storage.admin.license.invalid");
      return Response.serverError().entity(msg).build();
    }

    return Response.noContent().build();
  }

  /**
   * JAXB annotations sit on the private fields, so the JSON provider binds through the fields
   * directly. There are no getters, and saveConfig reads the fields directly from the enclosing
   * class.
   */
  @XmlRootElement
  public static final class Config {
    @XmlElement private String name;
    @XmlElement private String type;
    @XmlElement private String key;
    @XmlElement private int count;

    public void setName(String name) {
      this.name = name;
    }

    public void setType(String type) {
      this.type = type;
    }

    public void setKey(String key) {
      this.key = key;
    }

    public void setCount(int count) {
      this.count = count;
    }
  }
}
