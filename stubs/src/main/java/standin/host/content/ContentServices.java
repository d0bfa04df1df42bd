// Stand-in for Confluence's content services: the managers the plugins import (spaces, pages,
// attachments, comments, users, groups, permissions, settings, locales, the shared home), over one
// in-memory content store seeded at start, and Confluence's own content endpoints.
package standin.host.content;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.Comment;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.event.api.EventPublisher;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;

/**
 * One instance per host. The host registers {@link #beans()} in each plugin's context, sets the
 * base URL once its port is known, logs users in through {@link #authenticate}, and adds the
 * endpoints with {@link #register(ServletContextHandler)}.
 */
public class ContentServices {
    private final ContentStore store;
    private final Map<String, Object> beans = new LinkedHashMap<>();

    /**
     * @param home   the stand-in's home; attachments are stored under home/attachments
     * @param seed   the seed file, or null for the default seed standin/seed.json on the classpath
     * @param events where the content events are published
     */
    public ContentServices(Path home, Path seed, EventPublisher events) {
        this.store = new ContentStore(home, seed, events);
        beans.put("spaceManager", new SpaceManagerImpl(store));
        beans.put("pageManager", new PageManagerImpl(store));
        beans.put("attachmentManager", new AttachmentManagerImpl(store));
        beans.put("commentManager", new CommentManagerImpl(store));
        beans.put("contentEntityManager", new ContentEntityManagerImpl(store));
        beans.put("userAccessor", new UserAccessorImpl(store));
        beans.put("groupManager", new GroupManagerImpl(store));
        beans.put("permissionManager", new PermissionManagerImpl(store));
        beans.put("spacePermissionManager", new SpacePermissionManagerImpl(store));
        beans.put("settingsManager", new SettingsManagerImpl(store));
        beans.put("globalSettingsManager", new GlobalSettingsManagerImpl(store));
        beans.put("localeManager", new LocaleManagerImpl(store));
        beans.put("userManager", new SalUserManager(store));
        beans.put("bootstrapManager", new HomeBootstrapManager(home));
    }

    /** Bean name to service; one name per service. */
    public Map<String, Object> beans() {
        return Map.copyOf(beans);
    }

    /** The site's address, e.g. http://localhost:8090/confluence, as Settings.getBaseUrl answers it. */
    public void setBaseUrl(String baseUrl) {
        store.getSettings().setBaseUrl(baseUrl);
    }

    /** The user, or null when the name or the password is wrong. */
    public ConfluenceUser authenticate(String name, String password) {
        return store.authenticate(name, password);
    }

    /** The user of this name, or null. */
    public ConfluenceUser getUser(String name) {
        return store.getUser(name);
    }

    /** The user of this key, or null. */
    public ConfluenceUser getUserByKey(String key) {
        return store.getUserByKey(new UserKey(key));
    }

    /** Whether the user is a system administrator (a member of confluence-administrators). */
    public boolean isSystemAdmin(String name) {
        return store.isAdministrator(store.getUser(name));
    }

    /** The link that downloads the latest version of the attachment, relative to the base URL. */
    public String getDownloadPath(Attachment attachment) {
        return ContentServlet.downloadPath(attachment);
    }

    /** The page with this id, or null (for the host's page view). */
    public Page getPage(long id) {
        return store.getPage(id);
    }

    /** The content's comments, oldest first (for the host's page view). */
    public List<Comment> comments(ContentEntityObject content) {
        return store.getComments(content);
    }

    /** The store itself, for the host and for tests that set up or inspect content. */
    public ContentStore store() {
        return store;
    }

    /** Adds Confluence's content endpoints (see ContentServlet) to the host's context. */
    public void register(ServletContextHandler ctx) {
        ServletHolder holder = new ServletHolder("confluence-content", new ContentServlet(store));
        for (String path : ContentServlet.PATHS) {
            ctx.addServlet(holder, path);
        }
    }
}
