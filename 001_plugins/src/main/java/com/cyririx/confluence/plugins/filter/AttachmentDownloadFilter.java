/*
 * Servlet filter that inspects Confluence attachment downloads and either blocks them or lets them
 * through, optionally logging who downloaded what. doFilter pulls the page id from the request (a
 * parameter for download-all, the URL path for single files), resolves the space key and, for
 * single files, the attachment id, media type and version. Images and requests with no page id
 * pass straight on. Otherwise isDeniedBySpaceFilter decides on a redirect to the deny page. If the
 * download is allowed and shouldLogDownload agrees for a signed-in user, a log entry is written
 * before the chain continues.
 */
package com.cyririx.confluence.plugins.filter;

import com.cyririx.confluence.plugins.ao.service.AttachmentLogsService;
import com.cyririx.confluence.plugins.ao.service.SpaceFilterModeService;
import com.cyririx.confluence.plugins.ao.service.SpacePermissionService;
import com.cyririx.confluence.plugins.config.AttachmentCheckerConfig;
import com.atlassian.annotations.security.AnonymousSiteAccess;
import com.atlassian.confluence.core.ContentEntityManager;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.net.URLDecoder;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;

@AnonymousSiteAccess
public class AttachmentDownloadFilter implements Filter {
    private static final Logger logger = LoggerFactory.getLogger("com.akeles.plugins.acc.filter.AttachmentDownloadFilter");
    private final SpaceFilterModeService spaceFilterModeService;
    private final SpacePermissionService spacePermissionService;
    private final AttachmentCheckerConfig attachmentCheckerConfig;
    private final AttachmentLogsService attachmentLogsService;
    private final AttachmentManager attachmentManager;
    private final SpaceManager spaceManager;
    private final ContentEntityManager contentEntityManager;
    private final UserAccessor userAccessor;

    public AttachmentDownloadFilter(
            SpacePermissionService spacePermissionService,
            SpaceFilterModeService spaceFilterModeService,
            AttachmentCheckerConfig attachmentCheckerConfig,
            AttachmentLogsService attachmentLogsService,
            @ComponentImport AttachmentManager attachmentManager,
            @ComponentImport SpaceManager spaceManager,
            @ComponentImport @Qualifier("contentEntityManager") ContentEntityManager contentEntityManager,
            @ComponentImport UserAccessor userAccessor
    ) {
        this.spaceFilterModeService = spaceFilterModeService;
        this.spacePermissionService = spacePermissionService;
        this.attachmentCheckerConfig = attachmentCheckerConfig;
        this.attachmentLogsService = attachmentLogsService;
        this.attachmentManager = attachmentManager;
        this.spaceManager = spaceManager;
        this.contentEntityManager = contentEntityManager;
        this.userAccessor = userAccessor;
    }

    @Override
    public void init(FilterConfig filterConfig) {
        logger.debug("Initializing AttachmentDownloadFilter...");
    }

    @Override
    public void destroy() {
        logger.debug("Stopping AttachmentDownloadFilter...");
    }

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain)
            throws IOException, ServletException {

        // A non-HTTP request returns here without calling the chain, so it is not passed on to any
        // later filter or servlet.
        if (!(servletRequest instanceof HttpServletRequest)) {
            return;
        }
        HttpServletRequest req = (HttpServletRequest) servletRequest;
        HttpServletResponse res = (HttpServletResponse) servletResponse;

        String url = req.getRequestURI();
        logger.debug("URL = " + url);
        String spaceKey = null;
        String pageId = null;
        // Defaults for the download-all case, which has no single attachment: the log gets id "-1"
        // and a null version, and the empty type never matches "image".
        String attachmentId = "-1";
        String attachmentType = "";
        String version = null;
        if (url.contains("/pages/downloadallattachments.action")) {
            // allow the plugin to record download all attachments
            logger.debug("Download all attachments");
            pageId = req.getParameter("pageId");
            spaceKey = spaceManager.getSpaceFromPageId(Long.parseLong(pageId));
            logger.debug("Space Key: " + spaceKey);
        } else if (url.contains("/download/attachments/") && req.getParameter("download") != null) {
            // URL format: /download/attachments/<pageId>/<attachmentName>
            int secondLastSlash = nthLastIndexOf(2, "/", url);
            int lastSlash = nthLastIndexOf(1, "/", url);
            pageId = url.substring(secondLastSlash + 1, lastSlash);
            logger.debug("Page Id: " + pageId);
            spaceKey = spaceManager.getSpaceFromPageId(Long.parseLong(pageId));
            logger.debug("Space Key: " + spaceKey);

            // The name is still URL-encoded here and is decoded only for the lookup below, so a
            // name like "my%20file.pdf" matches "my file.pdf".
            String attachmentName = url.substring(lastSlash + 1);
            logger.debug("attachmentName: " + attachmentName);
            ContentEntityObject attachedTo = contentEntityManager.getById(Long.parseLong(pageId));

            Attachment attachment = attachmentManager.getAttachment(attachedTo, URLDecoder.decode(attachmentName, "UTF-8"));
            // No such attachment on the page: nothing to check or log, Confluence answers it.
            if (attachment == null) {
                filterChain.doFilter(servletRequest, servletResponse);
                return;
            }
            attachmentId = String.valueOf(attachment.getContentId().asLong());
            logger.debug("Attachment: " + attachment);
            attachmentType = attachment.getMediaType();
            logger.debug("AttachmentType: " + attachmentType);
            logger.debug("Version: " + req.getParameter("version"));
            //parse version from URL "version=1"
            version = req.getParameter("version");
        }
        String filterMode = spaceFilterModeService.getFilterMode(spaceKey);
        // Media types such as "image/png" are never checked or logged. A null pageId means the URL
        // matched neither download form, so the request is not one this filter handles.
        if (attachmentType.contains("image") || pageId == null) {
            filterChain.doFilter(servletRequest, servletResponse);
        } else {
            if (isDeniedBySpaceFilter(filterMode, spaceKey)) {
                logger.debug("Deny download");
                // The chain is not continued, so Confluence never serves the file; the browser is
                // sent to the deny page with the space key.
                res.sendRedirect(req.getContextPath() + "/plugins/DenyDownload.action?spaceKey=" + spaceKey);
            } else {
                ConfluenceUser user = AuthenticatedUserThreadLocal.get();
                if (user != null && shouldLogDownload(spaceKey)) {
                    attachmentLogsService.addAttachmentLog(pageId, attachmentId, user.getKey().getStringValue(), spaceKey, version);
                }
                filterChain.doFilter(servletRequest, servletResponse);
            }
        }
    }

    /**
     * Returns the index of the nth-last occurrence of str. Each call cuts the string at its last
     * occurrence, and at nth 0 the remaining length is that index. For "/a/b/c" with nth 2, the
     * cuts give "/a/b" and then "/a", so the result is 2.
     */
    private int nthLastIndexOf(int nth, String str, String in) {
        if (nth <= 0) {
            return in.length();
        }
        return nthLastIndexOf(--nth, str, in.substring(0, in.lastIndexOf(str)));
    }

    /**
     * Logs nothing when the global setting is "disabled". It logs when the space setting is "on",
     * or when the global setting is "on" and the space setting is "default". Because && binds
     * before ||, global "off" with space "on" still logs. A configured group then limits logging
     * to its members. The caller checks that the user is not null before user.getName() is
     * reached.
     */
    private boolean shouldLogDownload(String spaceKey) {
        boolean result = false;
        ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        String globalConfig = attachmentCheckerConfig.getAttachmentLog();
        if (!globalConfig.equals("disabled")) {//if global config equals "disabled" then don't check the space setting
            String spaceConfig = spaceFilterModeService.getAttachmentLogMode(spaceKey);
            logger.debug("space config: " + spaceConfig);
            logger.debug("global config: " + globalConfig);
            if (globalConfig.equals("on") && spaceConfig.equals("default")
                    || spaceConfig.equals("on")) { //if global config equals "on" log if space config is "default"; always log if space config is "on"
                if (!attachmentCheckerConfig.getAttachmentLogGroup().isEmpty()) {//if user group specified then use it
                    result = userAccessor.hasMembership(attachmentCheckerConfig.getAttachmentLogGroup(), user.getName());
                } else {
                    result = true;//if group not specified then result is true;
                }
            }
        }
        return result;
    }

    /**
     * "denylist" blocks spaces that have a permission record and "allowlist" blocks spaces that
     * lack one. Any other mode blocks nothing.
     */
    private boolean isDeniedBySpaceFilter(@NotNull String filterMode, String spaceKey) {
        return (filterMode.equals("denylist") && spacePermissionService.hasPermission(spaceKey))
                || (filterMode.equals("allowlist") && !spacePermissionService.hasPermission(spaceKey));
    }

}
