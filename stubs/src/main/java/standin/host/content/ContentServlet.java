// Stand-in for Confluence's own endpoints that the plugins' jobs hang on: attach files (form and
// REST), remove an attachment or one version, download one file or all of a page's files as a
// zip, create, view and remove a space, move a page. Each change goes through the content store,
// which publishes Confluence's events.
package standin.host.content;

import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.util.HtmlUtil;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletRequestWrapper;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.fileupload2.core.DiskFileItem;
import org.apache.commons.fileupload2.core.DiskFileItemFactory;
import org.apache.commons.fileupload2.core.FileUploadException;
import org.apache.commons.fileupload2.jakarta.servlet6.JakartaServletFileUpload;
import org.apache.commons.io.FilenameUtils;
import org.apache.struts2.dispatcher.multipart.MultiPartRequestWrapper;
import org.apache.struts2.dispatcher.multipart.UploadedFile;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ContentServlet extends HttpServlet {
    private static final Logger log = LoggerFactory.getLogger(ContentServlet.class);

    static final String ATTACH = "/pages/doattachfile.action";
    static final String PLUGIN_ATTACH = "/pages/plugins/attachments/doattachfile.action";
    static final String REST_CONTENT = "/rest/api/content/*";
    static final String REMOVE_ATTACHMENT = "/pages/removeattachment.action";
    static final String REMOVE_VERSION = "/pages/removeattachmentversion.action";
    static final String DOWNLOAD = "/download/attachments/*";
    static final String DOWNLOAD_ALL = "/pages/downloadallattachments.action";
    static final String CREATE_SPACE = "/spaces/createspace.action";
    static final String REMOVE_SPACE = "/spaces/removespace.action";
    static final String VIEW_SPACE = "/spaces/viewspace.action";
    static final String MOVE_PAGE = "/pages/movepage.action";
    static final List<String> PATHS = List.of(ATTACH, PLUGIN_ATTACH, REST_CONTENT, REMOVE_ATTACHMENT, REMOVE_VERSION,
            DOWNLOAD, DOWNLOAD_ALL, CREATE_SPACE, REMOVE_SPACE, VIEW_SPACE, MOVE_PAGE);

    private final ContentStore store;
    private final ObjectMapper json = new ObjectMapper();

    ContentServlet(ContentStore store) {
        this.store = store;
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String path = req.getServletPath();
        if (path.equals("/download/attachments")) {
            download(req, resp);
        } else if (path.equals(DOWNLOAD_ALL)) {
            downloadAll(req, resp);
        } else if (path.equals(VIEW_SPACE)) {
            viewSpace(req, resp);
        } else {
            resp.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
        }
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        switch (req.getServletPath()) {
            case ATTACH, PLUGIN_ATTACH -> attach(req, resp, false);
            // Only POST reaches the REST attachment URLs here; a PUT to child/attachment, which
            // Confluence's REST API accepts to create or update attachments by name, falls to
            // HttpServlet's default doPut and gets 405.
            case "/rest/api/content" -> attach(req, resp, true);
            case REMOVE_ATTACHMENT, REMOVE_VERSION -> removeAttachment(req, resp);
            case CREATE_SPACE -> createSpace(req, resp);
            case REMOVE_SPACE -> removeSpace(req, resp);
            case MOVE_PAGE -> movePage(req, resp);
            default -> resp.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
        }
    }

    // ---- attach

    private record Upload(String field, String fileName, String contentType, long size, Opener data) {
    }

    private interface Opener {
        InputStream open() throws IOException;
    }

    /**
     * Stores each uploaded file on the page: a new name as a new attachment, a known name (or the
     * attachment that the REST data URL names) as its next version. The form answers with a
     * redirect to the page view, REST with JSON.
     */
    private void attach(HttpServletRequest req, HttpServletResponse resp, boolean rest) throws IOException {
        String pageId = req.getParameter("pageId");
        // REST: /rest/api/content/{pageId}/child/attachment, or .../attachment/{attachmentId}/data for a new version
        String[] parts = String.valueOf(req.getPathInfo()).split("/");
        boolean data = rest && parts.length == 6 && parts[5].equals("data");
        if (rest) {
            if ((parts.length != 4 && !data) || !parts[2].equals("child") || !parts[3].equals("attachment")) {
                resp.sendError(HttpServletResponse.SC_NOT_FOUND);
                return;
            }
            pageId = parts[1];
        }
        Page page = page(pageId);
        if (page == null) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND, "No page " + pageId);
            return;
        }
        Attachment known = !data ? null : page.getAttachments().stream()
                .filter(a -> String.valueOf(a.getId()).equals(parts[4])).findFirst().orElse(null);
        if (data && known == null) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND, "No attachment " + parts[4] + " on page " + pageId);
            return;
        }
        if (!allowed(ContentStore.EDITSPACE, page.getSpace(), resp)) {
            return;
        }
        // No XSRF check is made here: neither an atl_token field on the form actions nor the
        // X-Atlassian-Token: no-check header on REST is needed, whereas Confluence refuses such
        // uploads without them.
        Map<String, String> fields = new HashMap<>();
        List<Upload> uploads;
        try {
            uploads = uploads(req, fields);
        } catch (IOException e) {
            log.debug("Cannot read the upload", e);
            resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Cannot read the upload: " + e.getMessage());
            return;
        }
        if (uploads.isEmpty()) {
            resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "No file was uploaded");
            return;
        }
        long maxSize = store.getSettings().getAttachmentMaxSize();
        for (Upload upload : uploads) {
            if (upload.size() > maxSize) {
                resp.sendError(HttpServletResponse.SC_REQUEST_ENTITY_TOO_LARGE,
                        upload.fileName() + " is larger than the maximum attachment size of " + maxSize + " bytes");
                return;
            }
        }
        List<Attachment> stored = new ArrayList<>();
        for (Upload upload : uploads) {
            // file_0 takes its comment from comment_0; other fields from comment
            String comment = upload.field().startsWith("file_")
                    ? fields.get("comment_" + upload.field().substring(5)) : fields.get("comment");
            Attachment attachment = new Attachment();
            attachment.setFileName(upload.fileName());
            attachment.setMediaType(upload.contentType());
            attachment.setVersionComment(comment == null ? "" : comment);
            attachment.setContainer(page);
            // A REST post to child/attachment whose file name is already on the page becomes that
            // attachment's next version here; Confluence's REST API answers that case with 400 and
            // needs PUT or the data URL instead.
            Attachment previous = known != null ? known : store.getAttachment(page.getAttachments().stream()
                    .filter(a -> a.getFileName().equals(upload.fileName())).mapToLong(Attachment::getId).findFirst().orElse(-1));
            try (InputStream in = upload.data().open()) {
                store.saveAttachment(attachment, previous, in);
            }
            stored.add(attachment);
        }
        if (rest || req.getServletPath().equals(PLUGIN_ATTACH)) {
            ObjectNode answer = json.createObjectNode();
            ArrayNode results = answer.putArray("results");
            for (Attachment a : stored) {
                ObjectNode result = results.addObject();
                result.put("id", String.valueOf(a.getId()));
                result.put("type", "attachment");
                result.put("title", a.getFileName());
                result.putObject("version").put("number", a.getVersion());
                result.putObject("extensions").put("mediaType", a.getMediaType()).put("fileSize", a.getFileSize())
                        .put("comment", a.getVersionComment());
                result.putObject("_links").put("download", downloadPath(a) + "?version=" + a.getVersion());
            }
            answer.put("size", stored.size());
            resp.setContentType("application/json;charset=UTF-8");
            json.writeValue(resp.getOutputStream(), answer);
        } else {
            resp.sendRedirect(req.getContextPath() + page.getUrlPath());
        }
    }

    /**
     * The uploaded files, and the other form fields into fields. A request that Struts has
     * already parsed (for .action URLs) is read through its wrapper; any other is parsed here from
     * its body (which a plugin's filter may have replayed).
     */
    private List<Upload> uploads(HttpServletRequest req, Map<String, String> fields) throws IOException {
        List<Upload> uploads = new ArrayList<>();
        MultiPartRequestWrapper struts = strutsWrapper(req);
        if (struts != null) {
            log.debug("Reading the files of Struts' multipart request");
            for (String field : Collections.list(struts.getFileParameterNames())) {
                UploadedFile[] files = struts.getFiles(field);
                String[] names = struts.getFileNames(field);
                String[] types = struts.getContentTypes(field);
                for (int i = 0; files != null && i < files.length; i++) {
                    UploadedFile file = files[i];
                    Object content = file.getContent();
                    Opener opener = content instanceof byte[] bytes ? () -> new ByteArrayInputStream(bytes)
                            : () -> Files.newInputStream(content instanceof File f ? f.toPath() : new File(file.getAbsolutePath()).toPath());
                    uploads.add(new Upload(field, FilenameUtils.getName(names[i]), types == null ? null : types[i],
                            file.length(), opener));
                }
            }
            struts.getParameterMap().forEach((name, values) -> fields.put(name, values.length == 0 ? "" : values[0]));
        } else if (JakartaServletFileUpload.isMultipartContent(req)) {
            log.debug("Parsing the multipart request");
            List<DiskFileItem> items;
            try {
                items = new JakartaServletFileUpload<DiskFileItem, DiskFileItemFactory>(DiskFileItemFactory.builder().get()).parseRequest(req);
            } catch (FileUploadException e) {
                throw new IOException(e.getMessage(), e);
            }
            for (DiskFileItem item : items) {
                if (item.isFormField()) {
                    fields.put(item.getFieldName(), item.getString(StandardCharsets.UTF_8));
                } else if (item.getName() != null && !item.getName().isEmpty()) {
                    uploads.add(new Upload(item.getFieldName(), FilenameUtils.getName(item.getName()), item.getContentType(),
                            item.getSize(), item::getInputStream));
                }
            }
        }
        uploads.sort((a, b) -> fieldOrder(a.field()) - fieldOrder(b.field()));
        return uploads;
    }

    /** file_0, file_1, ... in number order; other fields keep their order. */
    private static int fieldOrder(String field) {
        try {
            return field.startsWith("file_") ? Integer.parseInt(field.substring(5)) : Integer.MAX_VALUE;
        } catch (NumberFormatException e) {
            return Integer.MAX_VALUE;
        }
    }

    private static MultiPartRequestWrapper strutsWrapper(ServletRequest req) {
        while (true) {
            if (req instanceof MultiPartRequestWrapper wrapper) {
                return wrapper;
            }
            if (!(req instanceof ServletRequestWrapper wrapper)) {
                return null;
            }
            req = wrapper.getRequest();
        }
    }

    // ---- remove

    /** Removes the page's file fileName, or with version only that version. */
    private void removeAttachment(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        Page page = page(req.getParameter("pageId"));
        Attachment attachment = page == null ? null : attachment(page, req.getParameter("fileName"));
        if (attachment == null) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        if (!allowed(ContentStore.EDITSPACE, page.getSpace(), resp)) {
            return;
        }
        if (req.getServletPath().equals(REMOVE_VERSION)) {
            Attachment version = version(attachment, req.getParameter("version"));
            if (version == null) {
                resp.sendError(HttpServletResponse.SC_NOT_FOUND);
                return;
            }
            store.removeAttachmentVersion(version);
        } else {
            store.removeAttachment(attachment);
        }
        resp.sendRedirect(req.getContextPath() + page.getUrlPath());
    }

    // ---- download

    /** /download/attachments/{pageId}/{fileName}, the latest version or ?version=N. */
    private void download(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String[] parts = String.valueOf(req.getPathInfo()).split("/", 3);
        Page page = parts.length == 3 ? page(parts[1]) : null;
        Attachment attachment = page == null ? null : attachment(page, URLDecoder.decode(parts[2], StandardCharsets.UTF_8));
        if (attachment != null && req.getParameter("version") != null) {
            attachment = version(attachment, req.getParameter("version"));
        }
        if (attachment == null) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        if (!allowed(ContentStore.VIEWSPACE, page.getSpace(), resp)) {
            return;
        }
        InputStream data = store.getAttachmentData(attachment);
        if (data == null) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND, "The file's data is missing");
            return;
        }
        resp.setContentType(attachment.getMediaType());
        resp.setHeader("Content-Disposition", (req.getParameter("download") != null ? "attachment" : "inline")
                + "; filename*=UTF-8''" + URLEncoder.encode(attachment.getFileName(), StandardCharsets.UTF_8).replace("+", "%20"));
        try (data; OutputStream out = resp.getOutputStream()) {
            data.transferTo(out);
        }
    }

    /** The latest version of each of the page's files, as one zip. */
    private void downloadAll(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        Page page = page(req.getParameter("pageId"));
        if (page == null) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        if (!allowed(ContentStore.VIEWSPACE, page.getSpace(), resp)) {
            return;
        }
        resp.setContentType("application/zip");
        resp.setHeader("Content-Disposition", "attachment; filename=\"" + page.getId() + ".zip\"");
        try (ZipOutputStream zip = new ZipOutputStream(resp.getOutputStream())) {
            for (Attachment attachment : page.getAttachments()) {
                try (InputStream data = store.getAttachmentData(attachment)) {
                    if (data != null) {
                        zip.putNextEntry(new ZipEntry(attachment.getFileName()));
                        data.transferTo(zip);
                        zip.closeEntry();
                    }
                }
            }
        }
    }

    // ---- spaces

    /** Administrators only; the creator administers the new space, which gets a home page. */
    private void createSpace(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        // Only members of the administrators group may create a space here; Confluence also lets
        // any user who holds the global create-space permission do so.
        if (!administrator(resp)) {
            return;
        }
        String key = req.getParameter("key");
        String name = req.getParameter("name");
        if (key == null || !key.matches("~?[A-Za-z0-9]+")) {
            resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "A space key of letters and digits is needed");
            return;
        }
        Space space = store.createSpace(key, name == null || name.isBlank() ? key : name, AuthenticatedUserThreadLocal.get());
        if (space == null) {
            resp.sendError(HttpServletResponse.SC_CONFLICT, "Space " + key + " exists");
            return;
        }
        resp.sendRedirect(req.getContextPath() + space.getUrlPath());
    }

    /** Administrators only. */
    private void removeSpace(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        if (!administrator(resp)) {
            return;
        }
        Space space = store.getSpace(req.getParameter("key"));
        if (space == null) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        // The space and its content go at once and the answer is a line of plain text; Confluence
        // removes a space in a background task and shows its progress.
        store.removeSpace(space);
        resp.setContentType("text/plain;charset=UTF-8");
        resp.getWriter().println("Space " + space.getKey() + " removed");
    }

    /** The space's pages, with links to their views. */
    private void viewSpace(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        Space space = store.getSpace(req.getParameter("key"));
        if (space == null) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        if (!allowed(ContentStore.VIEWSPACE, space, resp)) {
            return;
        }
        resp.setContentType("text/html;charset=UTF-8");
        PrintWriter out = resp.getWriter();
        out.println("<html><head><title>" + HtmlUtil.htmlEncode(space.getName()) + "</title></head><body>");
        out.println("<h1>" + HtmlUtil.htmlEncode(space.getName()) + " (" + HtmlUtil.htmlEncode(space.getKey()) + ")</h1><ul>");
        for (Long id : store.getPageIds(space)) {
            Page page = store.getPage(id);
            out.println("<li><a href=\"" + req.getContextPath() + page.getUrlPath() + "\">" + HtmlUtil.htmlEncode(page.getTitle()) + "</a></li>");
        }
        out.println("</ul></body></html>");
    }

    // ---- move

    /** Moves the page (and its descendants) into spaceKey, under parentId or at the top level. */
    private void movePage(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        Page page = page(req.getParameter("pageId"));
        Space target = store.getSpace(req.getParameter("spaceKey"));
        Page parent = req.getParameter("parentId") == null ? null : page(req.getParameter("parentId"));
        if (page == null || target == null || (req.getParameter("parentId") != null && parent == null)) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        if (parent != null && !parent.getSpace().getKey().equals(target.getKey())) {
            resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "The parent page is not in space " + target.getKey());
            return;
        }
        if (!allowed(ContentStore.EDITSPACE, page.getSpace(), resp) || !allowed(ContentStore.EDITSPACE, target, resp)) {
            return;
        }
        store.movePage(page, target, parent);
        resp.sendRedirect(req.getContextPath() + page.getUrlPath());
    }

    // ---- helpers

    private Page page(String id) {
        try {
            return id == null ? null : store.getPage(Long.parseLong(id.trim()));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static Attachment attachment(Page page, String fileName) {
        return page.getAttachments().stream().filter(a -> a.getFileName().equals(fileName)).findFirst().orElse(null);
    }

    private Attachment version(Attachment attachment, String version) {
        return store.getAllVersions(attachment.getId()).stream()
                .filter(a -> String.valueOf(a.getVersion()).equals(version) && !a.isDeleted()).findFirst().orElse(null);
    }

    static String downloadPath(Attachment attachment) {
        return "/download/attachments/" + attachment.getContainer().getId() + "/"
                + URLEncoder.encode(attachment.getFileName(), StandardCharsets.UTF_8).replace("+", "%20");
    }

    /** Whether the current user holds the space permission; if not, answers 401 (anonymous) or 403. */
    private boolean allowed(String permission, Space space, HttpServletResponse resp) throws IOException {
        ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        if (store.hasSpacePermission(permission, space, user)) {
            return true;
        }
        refuse(user, resp);
        return false;
    }

    private boolean administrator(HttpServletResponse resp) throws IOException {
        ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        if (store.isAdministrator(user)) {
            return true;
        }
        refuse(user, resp);
        return false;
    }

    private static void refuse(ConfluenceUser user, HttpServletResponse resp) throws IOException {
        if (user == null) {
            resp.setHeader("WWW-Authenticate", "Basic realm=\"Confluence\"");
            resp.sendError(HttpServletResponse.SC_UNAUTHORIZED);
        } else {
            resp.sendError(HttpServletResponse.SC_FORBIDDEN);
        }
    }
}
