// Stand-in for Confluence's content and user store: users, groups, spaces with their
// permissions, pages, attachments (one file per version under <home>/attachments/<id>/<version>),
// comments and the global settings, held in memory and seeded from a JSON file at start. The
// changes Confluence announces (attachments, spaces, page moves) are published as its events.
package standin.host.content;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.event.events.content.attachment.GeneralAttachmentCreateEvent;
import com.atlassian.confluence.event.events.content.attachment.GeneralAttachmentRemoveEvent;
import com.atlassian.confluence.event.events.content.attachment.GeneralAttachmentUpdateEvent;
import com.atlassian.confluence.event.events.content.attachment.GeneralAttachmentVersionRemoveEvent;
import com.atlassian.confluence.event.events.content.page.PageMoveEvent;
import com.atlassian.confluence.event.events.space.SpaceCreateEvent;
import com.atlassian.confluence.event.events.space.SpaceRemoveEvent;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.Comment;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.setup.settings.Settings;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.sal.api.user.UserKey;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds every user, space, page, attachment and comment in process memory and rebuilds them from
 * the seed on each construction, deleting earlier attachment files, whereas Confluence keeps this
 * content in its database and home directory, so nothing here survives a restart.
 */
public class ContentStore {
    private static final Logger log = LoggerFactory.getLogger(ContentStore.class);

    public static final String ADMINISTRATORS_GROUP = "confluence-administrators";
    public static final String USERS_GROUP = "confluence-users";
    public static final String VIEWSPACE = "VIEWSPACE";
    public static final String EDITSPACE = "EDITSPACE";
    public static final String SETSPACEPERMISSIONS = "SETSPACEPERMISSIONS";
    /** Name of the thread that removes a space's content; the plugins' listeners look for it. */
    public static final String SPACE_REMOVAL_THREAD = "Space removal long running task";

    private final Path attachmentsDir;
    private final EventPublisher events;
    /**
     * The base URL is fixed and the attachment limit is 100 MB unless the seed sets
     * attachmentMaxSize, whereas Confluence takes both from the site's own configuration.
     */
    private final Settings settings = new Settings("http://localhost/confluence", 100L * 1024 * 1024);
    private final Map<String, StandInUser> users = new LinkedHashMap<>();
    private final Map<String, StandInGroup> groups = new LinkedHashMap<>();
    private final Map<String, Space> spaces = new LinkedHashMap<>();
    /** space key, permission type, principals (group:NAME, user:NAME, anonymous) */
    private final Map<String, Map<String, Set<String>>> spacePermissions = new HashMap<>();
    private final Map<Long, Page> pages = new LinkedHashMap<>();
    /** attachment id, its versions oldest first (kept, flagged deleted, after a removal) */
    private final Map<Long, List<Attachment>> attachments = new HashMap<>();
    private final Map<Long, List<Comment>> comments = new HashMap<>();
    private long nextId = 10001;

    /**
     * Loads the seed; with no path, the default seed standin/seed.json from the classpath. The
     * attachments folder is emptied first, since the store starts from the seed each time.
     */
    public ContentStore(Path home, Path seedFile, EventPublisher events) {
        this.events = events;
        this.attachmentsDir = home.resolve("attachments");
        try {
            deleteTree(attachmentsDir);
            Files.createDirectories(attachmentsDir);
            JsonNode seed;
            ObjectMapper mapper = new ObjectMapper();
            if (seedFile != null) {
                seed = mapper.readTree(seedFile.toFile());
            } else {
                try (InputStream in = ContentStore.class.getClassLoader().getResourceAsStream("standin/seed.json")) {
                    if (in == null) {
                        throw new IOException("standin/seed.json is not on the classpath");
                    }
                    seed = mapper.readTree(in);
                }
            }
            seed(seed);
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot load the seed " + (seedFile == null ? "standin/seed.json" : seedFile), e);
        }
    }

    private void seed(JsonNode seed) throws IOException {
        if (seed.has("attachmentMaxSize")) {
            settings.setAttachmentMaxSize(seed.get("attachmentMaxSize").asLong());
        }
        for (JsonNode group : seed.path("groups")) {
            groups.put(group.asText(), new StandInGroup(group.asText()));
        }
        for (JsonNode u : seed.path("users")) {
            String name = u.get("name").asText();
            // An opaque key, as Confluence gives, so that keys and names are not mixed up.
            String key = u.hasNonNull("key") ? u.get("key").asText()
                    : UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
            users.put(name, new StandInUser(new UserKey(key), name, u.path("password").asText(),
                    u.path("fullName").asText(name), u.path("email").asText(""),
                    Locale.forLanguageTag(u.path("locale").asText("en"))));
            for (JsonNode group : u.path("groups")) {
                groups.computeIfAbsent(group.asText(), StandInGroup::new).getMemberNames().add(name);
            }
        }
        for (JsonNode s : seed.path("spaces")) {
            String key = s.get("key").asText();
            spaces.put(key, new Space(key, s.path("name").asText(key)));
            Map<String, Set<String>> permissions = new HashMap<>();
            s.path("permissions").fields().forEachRemaining(e -> {
                Set<String> principals = new HashSet<>();
                e.getValue().forEach(p -> principals.add(p.asText()));
                permissions.put(e.getKey(), principals);
            });
            spacePermissions.put(key, permissions);
        }
        long maxId = 0;
        for (JsonNode p : seed.path("pages")) {
            maxId = Math.max(maxId, p.get("id").asLong());
        }
        nextId = Math.max(nextId, maxId + 1);
        for (JsonNode p : seed.path("pages")) {
            Space space = spaces.get(p.get("space").asText());
            if (space == null) {
                throw new IOException("Page " + p.get("id") + " names an unknown space");
            }
            Page page = new Page(p.get("id").asLong(), p.path("title").asText(), space, p.path("body").asText(""));
            if (p.hasNonNull("parent")) {
                Page parent = pages.get(p.get("parent").asLong());
                page.setParent(parent);
                parent.addChild(page);
            }
            pages.put(page.getId(), page);
            for (JsonNode a : p.path("attachments")) {
                Attachment attachment = new Attachment();
                attachment.setFileName(a.get("fileName").asText());
                attachment.setMediaType(a.hasNonNull("mediaType") ? a.get("mediaType").asText() : null);
                attachment.setVersionComment(a.path("comment").asText(""));
                attachment.setCreator(users.get(a.path("creator").asText()));
                attachment.setContainer(page);
                store(attachment, null, new ByteArrayInputStream(a.path("content").asText("").getBytes(StandardCharsets.UTF_8)));
            }
        }
        log.info("Seeded " + users.size() + " users, " + spaces.size() + " spaces, " + pages.size() + " pages");
    }

    // ---- settings, users and groups

    public Settings getSettings() {
        return settings;
    }

    public synchronized StandInUser getUser(String name) {
        return name == null ? null : users.get(name);
    }

    public synchronized StandInUser getUserByKey(UserKey key) {
        return key == null ? null
                : users.values().stream().filter(u -> u.getKey().equals(key)).findFirst().orElse(null);
    }

    /** The user, or null when the name or the password is wrong. */
    public StandInUser authenticate(String name, String password) {
        // Checks only the password held for the seeded user, whereas Confluence authenticates
        // against its configured user directories.
        StandInUser user = getUser(name);
        return user != null && user.hasPassword(password) ? user : null;
    }

    public synchronized StandInGroup getGroup(String name) {
        return name == null ? null : groups.get(name);
    }

    public synchronized List<ConfluenceUser> getMembers(String groupName) {
        StandInGroup group = groups.get(groupName);
        List<ConfluenceUser> members = new ArrayList<>();
        if (group != null) {
            users.values().stream().filter(u -> group.getMemberNames().contains(u.getName())).forEach(members::add);
        }
        return members;
    }

    public synchronized boolean isMember(String groupName, String userName) {
        StandInGroup group = groups.get(groupName);
        return group != null && userName != null && group.getMemberNames().contains(userName);
    }

    /** Members of confluence-administrators are both Confluence and system administrators. */
    public boolean isAdministrator(ConfluenceUser user) {
        return user != null && isMember(ADMINISTRATORS_GROUP, user.getName());
    }

    // ---- spaces and their permissions

    public synchronized Space getSpace(String key) {
        return key == null ? null : spaces.get(key);
    }

    /** Every space, in creation order. */
    public synchronized List<Space> getSpaces() {
        return new ArrayList<>(spaces.values());
    }

    /**
     * Whether the user (null: anonymous) holds the space permission. Administering implies
     * editing, editing implies viewing; administrators hold every permission.
     */
    public synchronized boolean hasSpacePermission(String type, Space space, ConfluenceUser user) {
        if (space == null || spaces.get(space.getKey()) == null) {
            return false;
        }
        if (isAdministrator(user)) {
            return true;
        }
        List<String> grantingTypes = switch (type) {
            case VIEWSPACE -> List.of(VIEWSPACE, EDITSPACE, SETSPACEPERMISSIONS);
            case EDITSPACE -> List.of(EDITSPACE, SETSPACEPERMISSIONS);
            default -> List.of(type);
        };
        Map<String, Set<String>> permissions = spacePermissions.getOrDefault(space.getKey(), Map.of());
        for (String grantingType : grantingTypes) {
            for (String principal : permissions.getOrDefault(grantingType, Set.of())) {
                if (principal.equals("anonymous")
                        || (user != null && principal.equals("user:" + user.getName()))
                        || (user != null && principal.startsWith("group:") && isMember(principal.substring(6), user.getName()))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Creates a space with a home page: its creator administers it, confluence-users view and
     * edit it. Null when the key is taken.
     */
    public Space createSpace(String key, String name, ConfluenceUser creator) {
        Space space;
        synchronized (this) {
            if (spaces.containsKey(key)) {
                return null;
            }
            space = new Space(key, name);
            spaces.put(key, space);
            Map<String, Set<String>> permissions = new HashMap<>();
            permissions.put(VIEWSPACE, new HashSet<>(Set.of("group:" + USERS_GROUP)));
            permissions.put(EDITSPACE, new HashSet<>(Set.of("group:" + USERS_GROUP)));
            permissions.put(SETSPACEPERMISSIONS, new HashSet<>(creator == null ? Set.of() : Set.of("user:" + creator.getName())));
            spacePermissions.put(key, permissions);
            Page home = new Page(nextId++, name + " Home", space, "");
            pages.put(home.getId(), home);
        }
        log.debug("Created space [" + key + "]");
        events.publish(new SpaceCreateEvent(space));
        return space;
    }

    /**
     * Removes the space with its pages, their attachments (each announced with a remove event)
     * and comments, on a thread named as Confluence names its space-removal task, then announces
     * the space's removal. Returns once all is done.
     */
    public void removeSpace(Space space) {
        ConfluenceUser remover = AuthenticatedUserThreadLocal.get();
        Thread task = new Thread(() -> {
            AuthenticatedUserThreadLocal.set(remover);
            for (Long pageId : getPageIds(space)) {
                Page page = getPage(pageId);
                for (Attachment attachment : page.getAttachments()) {
                    removeAttachment(attachment);
                }
                synchronized (this) {
                    comments.remove(pageId);
                    pages.remove(pageId);
                }
            }
            synchronized (this) {
                spaces.remove(space.getKey());
                spacePermissions.remove(space.getKey());
            }
            log.debug("Removed space [" + space.getKey() + "]");
            events.publish(new SpaceRemoveEvent(space));
        }, SPACE_REMOVAL_THREAD);
        task.start();
        try {
            task.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    // ---- pages

    public synchronized Page getPage(long id) {
        return pages.get(id);
    }

    /** The ids of the space's pages, in creation order. */
    public synchronized List<Long> getPageIds(Space space) {
        List<Long> ids = new ArrayList<>();
        if (space != null) {
            pages.values().stream().filter(p -> p.getSpace().getKey().equals(space.getKey())).forEach(p -> ids.add(p.getId()));
        }
        return ids;
    }

    /**
     * Moves the page and its descendants into the space, under newParent (null: top level), and
     * announces it with the moved pages, the page first.
     */
    public void movePage(Page page, Space target, Page newParent) {
        // No permission check or title check is made here, whereas Confluence refuses a move that
        // would leave two pages with the same title in one space.
        Space oldSpace;
        List<Page> moved = new ArrayList<>();
        synchronized (this) {
            oldSpace = page.getSpace();
            if (page.getParent() != null) {
                page.getParent().removeChild(page);
            }
            page.setParent(newParent);
            if (newParent != null) {
                newParent.addChild(page);
            }
            collect(page, moved);
            moved.forEach(p -> p.setSpace(target));
        }
        log.debug("Moved page [" + page.getId() + "] with " + (moved.size() - 1) + " descendants from [" + oldSpace.getKey() + "] to [" + target.getKey() + "]");
        events.publish(new PageMoveEvent(page, oldSpace, moved));
    }

    private static void collect(Page page, List<Page> into) {
        into.add(page);
        page.getChildren().forEach(child -> collect(child, into));
    }

    // ---- attachments

    /** The latest version of the attachment (flagged deleted once removed), or null. */
    public synchronized Attachment getAttachment(long id) {
        List<Attachment> versions = attachments.get(id);
        return versions == null || versions.isEmpty() ? null : versions.getLast();
    }

    /** Every version of the attachment, oldest first. */
    public synchronized List<Attachment> getAllVersions(long id) {
        return new ArrayList<>(attachments.getOrDefault(id, List.of()));
    }

    /** The file that holds the version's bytes. */
    public Path getAttachmentFile(Attachment attachment) {
        return attachmentsDir.resolve(String.valueOf(attachment.getId())).resolve(String.valueOf(attachment.getVersion()));
    }

    /** The version's bytes, or null when its file is gone. */
    public InputStream getAttachmentData(Attachment attachment) {
        try {
            return Files.newInputStream(getAttachmentFile(attachment));
        } catch (IOException e) {
            log.debug("No data for [" + attachment + "]: " + e);
            return null;
        }
    }

    /**
     * Stores the attachment's data as a new attachment (previousVersion null) or as the next
     * version of previousVersion's attachment, and announces it. Unset fields are filled in: the
     * container from the previous version, the creator from the current user, the media type from
     * the file name, the creation date as now.
     */
    public void saveAttachment(Attachment attachment, Attachment previousVersion, InputStream data) throws IOException {
        Attachment old = store(attachment, previousVersion, data);
        log.debug("Stored [" + attachment + "] on [" + attachment.getContainer() + "]");
        events.publish(old == null ? new GeneralAttachmentCreateEvent(attachment) : new GeneralAttachmentUpdateEvent(old, attachment));
    }

    private synchronized Attachment store(Attachment attachment, Attachment previousVersion, InputStream data) throws IOException {
        Attachment old = previousVersion == null ? null : getAttachment(previousVersion.getId());
        attachment.setId(old == null ? nextId++ : old.getId());
        attachment.setVersion(old == null ? 1 : old.getVersion() + 1);
        if (attachment.getContainer() == null && old != null) {
            attachment.setContainer(old.getContainer());
        }
        if (attachment.getFileName() == null && old != null) {
            attachment.setFileName(old.getFileName());
        }
        if (attachment.getCreator() == null) {
            attachment.setCreator(AuthenticatedUserThreadLocal.get());
        }
        if (attachment.getCreationDate() == null) {
            attachment.setCreationDate(new Date());
        }
        if (attachment.getMediaType() == null || attachment.getMediaType().isEmpty()
                || attachment.getMediaType().equals("application/octet-stream")) {
            String guessed = URLConnection.guessContentTypeFromName(attachment.getFileName());
            attachment.setMediaType(guessed != null ? guessed : "application/octet-stream");
        }
        Path file = getAttachmentFile(attachment);
        Files.createDirectories(file.getParent());
        attachment.setFileSize(Files.copy(data, file, StandardCopyOption.REPLACE_EXISTING));
        attachments.computeIfAbsent(attachment.getId(), id -> new ArrayList<>()).add(attachment);
        attachment.getContainer().addAttachment(attachment);
        return old;
    }

    /** Removes the attachment with all its versions, and announces it. */
    public void removeAttachment(Attachment attachment) {
        Attachment latest;
        synchronized (this) {
            latest = getAttachment(attachment.getId());
            if (latest == null || latest.isDeleted()) {
                return;
            }
            attachments.get(attachment.getId()).forEach(a -> a.setDeleted(true));
            latest.getContainer().removeAttachment(latest);
            try {
                deleteTree(attachmentsDir.resolve(String.valueOf(attachment.getId())));
            } catch (IOException e) {
                log.warn("Cannot delete the files of [" + latest + "]", e);
            }
        }
        log.debug("Removed [" + latest + "] with all versions");
        events.publish(new GeneralAttachmentRemoveEvent(latest));
    }

    /**
     * Removes one version of the attachment, and announces it; the only version is removed as
     * the whole attachment.
     */
    public void removeAttachmentVersion(Attachment attachment) {
        Attachment removed;
        synchronized (this) {
            List<Attachment> versions = attachments.get(attachment.getId());
            removed = versions == null ? null
                    : versions.stream().filter(a -> a.getVersion() == attachment.getVersion() && !a.isDeleted()).findFirst().orElse(null);
            if (removed == null) {
                return;
            }
            if (versions.size() > 1) {
                Attachment latest = versions.getLast();
                versions.remove(removed);
                removed.setDeleted(true);
                if (removed == latest) {
                    latest.getContainer().addAttachment(versions.getLast());
                }
                try {
                    Files.deleteIfExists(getAttachmentFile(removed));
                } catch (IOException e) {
                    log.warn("Cannot delete the file of [" + removed + "]", e);
                }
            }
        }
        if (removed.isDeleted()) {
            log.debug("Removed [" + removed + "]");
            events.publish(new GeneralAttachmentVersionRemoveEvent(removed));
        } else {
            removeAttachment(removed);
        }
    }

    // ---- comments

    /** Adds a comment by the current user. */
    public synchronized Comment addComment(ContentEntityObject content, String body) {
        // No event is published for the new comment, whereas Confluence announces an added comment
        // with a comment-create event.
        Comment comment = new Comment(body, AuthenticatedUserThreadLocal.get());
        comments.computeIfAbsent(content.getId(), id -> new ArrayList<>()).add(comment);
        return comment;
    }

    /** The content's comments, oldest first. */
    public synchronized List<Comment> getComments(ContentEntityObject content) {
        return new ArrayList<>(comments.getOrDefault(content.getId(), List.of()));
    }

    private static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) {
            return;
        }
        try (Stream<Path> paths = Files.walk(dir)) {
            for (Path p : paths.sorted(Comparator.reverseOrder()).toList()) {
                Files.delete(p);
            }
        }
    }
}
