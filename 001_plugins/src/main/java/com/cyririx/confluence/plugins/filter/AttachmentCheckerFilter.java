/*
 * Servlet filter that checks every HTTP POST for uploaded files and blocks those whose extension
 * or MIME type is rejected, whose size is over the limit, or that would exceed the space quota.
 * filterPostRequest picks one of three checkers by URL and request type; each returns a status
 * code and appends messages to a shared error list, and the multipart checkers finish with
 * checkSpaceQuota on the combined size. The request then either continues down the chain or is
 * answered with a redirect, HTML or JSON error, and the wrapper's temp file is deleted either way.
 */
package com.cyririx.confluence.plugins.filter;

import com.cyririx.confluence.plugins.config.AttachmentCheckerConfig;
import com.cyririx.confluence.plugins.utils.AttachmentCheckerHelper;
import com.cyririx.confluence.plugins.utils.FileTypeHelper;
import com.cyririx.confluence.plugins.utils.SmartRequestWrapper;
import com.atlassian.annotations.security.AnonymousSiteAccess;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.struts.StrutsHelper;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.util.HtmlUtil;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.struts.multipart.FileUploadException;
import com.atlassian.struts.multipart.UploadedFile;
import com.google.gson.Gson;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.ws.rs.core.Response;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.fileupload2.core.DiskFileItem;
import org.apache.commons.fileupload2.core.DiskFileItemFactory;
import org.apache.commons.fileupload2.jakarta.servlet6.JakartaServletFileUpload;
import org.apache.commons.io.FilenameUtils;
import org.apache.struts2.ServletActionContext;
import org.apache.struts2.dispatcher.multipart.MultiPartRequestWrapper;
import org.jetbrains.annotations.NotNull;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@AnonymousSiteAccess
public class AttachmentCheckerFilter implements Filter {

    private static final Logger logger = LoggerFactory.getLogger("com.akeles.plugins.acc.filter.AttachmentCheckerFilter");

    /**
     * Matched as substrings of the lower-cased request URL, so a context path or query string does
     * not stop a match.
     */
    private static final String doAttachFileUrl = "/pages/doattachfile.action";
    private static final String pluginDoAttachFileUrl = "/pages/plugins/attachments/doattachfile.action";

    /**
     * Zero means no check failed; a negative code records the most recently assigned failure, and
     * in the multipart checkers a later failure replaces an earlier code while errorList keeps
     * every message.
     */
    private static final int OK_STATUS = 0;
    private static final int FILE_TYPE_ERROR_STATUS = -1;
    private static final int QUOTA_ERROR_STATUS = -2;
    private static final int FILE_SIZE_ERROR_STATUS = -3;

    private final AttachmentCheckerConfig config;
    private final Gson gson;
    private final I18nResolver i18nResolver;
    private final SpaceManager spaceManager;
    private final StrutsHelper strutsHelper;

    public AttachmentCheckerFilter(final AttachmentCheckerConfig config,
                                   @ComponentImport final I18nResolver i18nResolver,
                                   @ComponentImport final SpaceManager spaceManager,
                                   @ComponentImport final StrutsHelper strutsHelper) {
        this.config = config;
        this.gson = new Gson();
        this.i18nResolver = i18nResolver;
        this.spaceManager = spaceManager;
        this.strutsHelper = strutsHelper;
    }

    @Override
    public void init(final FilterConfig filterConfig) throws ServletException {
        logger.debug("Initializing AttachmentCheckerFilter...");
    }

    @Override
    public void destroy() {
        logger.debug("Stopping AttachmentCheckerFilter...");
    }

    @Override
    public void doFilter(final ServletRequest request, final ServletResponse response, final FilterChain chain)
            throws IOException, ServletException {
        logger.debug("*** START OF REQUEST ***");
        // only HTTP requests are handled
        if (request instanceof HttpServletRequest httpRequest) {
            HttpServletResponse httpResponse = (HttpServletResponse) response;
            final String method = httpRequest.getMethod();
            logger.debug("Request URI [" + httpRequest.getRequestURI() + "]");
            logger.debug("Method [" + method + "]");
            // The method test ignores case, so "post" is checked too; every other method goes
            // straight down the chain unchecked.
            if ("POST".equalsIgnoreCase(method)) {
                // POST requests are checked for uploaded files
                filterPostRequest(httpRequest, httpResponse, chain);
            } else {
                chain.doFilter(httpRequest, httpResponse);
            }
        }
        logger.debug("*** END OF REQUEST ***");
    }

    /**
     * Filter POST requests
     *
     * @param request  http request
     * @param response http response
     * @param chain    filter chain
     */
    private void filterPostRequest(final @NotNull HttpServletRequest request,
                                   final HttpServletResponse response,
                                   final FilterChain chain) throws IOException, ServletException {
        // get the requested url
        final String requestUrl = request.getRequestURL().toString().toLowerCase();
        logger.debug("Request url [" + requestUrl + "]");
        // wrap the request
        SmartRequestWrapper requestWrapper = new SmartRequestWrapper(request);
        // Lower-casing the URL first makes these substring tests case-insensitive; isDoAttachFile
        // later decides between a redirect and a direct error response.
        boolean isDoAttachFile = requestUrl.contains(doAttachFileUrl);
        boolean isConfiForms = requestUrl.contains("confiforms");
        boolean isRestApi = requestUrl.contains("/rest/api");
        logger.debug("Is ConfiForms? [" + isConfiForms + "]");
        logger.debug("Is REST API? [" + isRestApi + "]");
        int status;
        List<String> errorList = new ArrayList<>();
        ArrayList<Map<String, String>> attachmentList = new ArrayList<>();
        // The REST test comes first, so a /rest/api URL is parsed as raw multipart even under a
        // Struts multipart wrapper; only other URLs consult the Struts action context.
        if (isRestApi) {
            // check REST API multi-part request
            status = checkMultipartRequest(requestWrapper, errorList);
        } else if (ServletActionContext.getRequest() instanceof MultiPartRequestWrapper) {
            // check regular struts multi-part request
            status = checkStrutsMultipartRequest(requestWrapper, isDoAttachFile, isConfiForms, attachmentList, errorList);
        } else {
            // check regular struts single-part request
            status = checkStrutsRequest(requestWrapper, errorList);
        }

        if (status == OK_STATUS) {
            logger.debug("Continuing request...");
            try {
                if (isConfiForms) {
                    logger.debug("Passing ServletActionContext.getRequest() down the filter chain");
                    // isConfiForms requests continue with the request held by the Struts action
                    // context rather than the wrapper; all others continue with the wrapper.
                    chain.doFilter(ServletActionContext.getRequest(), response);
                } else {
                    logger.debug("Passing SmartRequestWrapper down the filter chain");
                    chain.doFilter(requestWrapper, response);
                }
            } finally {
                // The finally block deletes the temp file even when a later filter or the action
                // throws.
                requestWrapper.deleteTempFile();
            }
        } else {
            logger.debug("Intercepting request...");
            requestWrapper.deleteTempFile();
            // Only doattachfile.action requests are redirected; the plugin attach URL gets an HTML
            // fragment and every other URL a JSON body.
            if (isDoAttachFile) {
                // redirect the request to the `upload-failure` servlet
                final String redirectPath = request.getContextPath() + "/plugins/servlet/upload-failure";
                logger.debug("Redirecting to [" + redirectPath + "]");
                // and store the errors and attachments in the session
                request.getSession().setAttribute("errorList", errorList);
                request.getSession().setAttribute("attachmentList", gson.toJson(attachmentList));
                response.sendRedirect(redirectPath);
            } else {
                if (requestUrl.contains(pluginDoAttachFileUrl)) {
                    // Only the first message is shown; it is already HTML-encoded by
                    // getErrorMessage or built by buildQuotaErrorMessage.
                    String errorHtml = "<div class=\"aui-message aui-message-error\"><p>" + errorList.getFirst() + "</p></div>";
                    writeHtmlResponse(response, errorHtml);
                } else {
                    // isConfiForms callers get 200 with the errors in the body; everyone else gets
                    // 415 Unsupported Media Type.
                    response.setStatus(isConfiForms ? Response.Status.OK.getStatusCode()
                            : Response.Status.UNSUPPORTED_MEDIA_TYPE.getStatusCode());
                    JSONObject errorJson = buildErrorJson(errorList, isConfiForms);
                    writeJsonResponse(response, errorJson);
                }
            }
        }
    }

    /**
     * Check struts multi-part requests: file type, file size and space quota of every uploaded file
     *
     * @param request        request wrapper
     * @param isDoAttachPage is it doattachfile action
     * @param isConfiForms   is it a ConfiForms action
     * @param fileParamsList list that receives name, size and validity of each file
     * @param errorList      errors list
     * @return status code
     */
    private int checkStrutsMultipartRequest(@NotNull HttpServletRequestWrapper request,
                                            boolean isDoAttachPage,
                                            boolean isConfiForms,
                                            List<Map<String, String>> fileParamsList,
                                            List<String> errorList) {
        logger.debug("Checking struts multipart request");
        int status = OK_STATUS;
        long combinedFileSize = 0;

        // The page ID may arrive as pageId or, failing that, contentId; if both are missing
        // getSpaceKeyByPageId returns null.
        String strPageId = request.getParameter("pageId");
        if (strPageId == null) {
            strPageId = request.getParameter("contentId");
        }
        logger.debug("Page ID [" + strPageId + "]");

        // The authenticated user, null under anonymous access, is passed to isFileSizeExceeded for
        // every file.
        ConfluenceUser user = AuthenticatedUserThreadLocal.get();

        List<UploadedFile> strutsFiles = new ArrayList<>();
        // If Struts cannot list the uploads, the empty list stands, so no file is checked and only
        // the quota check runs, on a combined size of 0.
        try {
            strutsFiles = strutsHelper.getUploadedFiles(request);
        } catch (FileUploadException e) {
            logger.debug("Error getting uploaded files from struts multipart request");
        }
        logger.debug("UploadedFile list size [" + strutsFiles.size() + "]");
        for (UploadedFile strutsFile : strutsFiles) {
            String fileName = strutsFile.getFileName();
            logger.debug("File name [" + fileName + "]");
            String fileExt = FileTypeHelper.getFileExtension(fileName);
            // These defaults survive an IOException below: the file then fails the type check with
            // size 0 and MIME type application/octet-stream.
            String mimeType = "application/octet-stream";
            boolean isExtOk = false;
            boolean isMimeTypeOk = false;
            long fileSize = 0;
            File file = strutsFile.getFile();
            try {
                // Detection and validation each get their own stream from the stored file, since
                // detection may already have read the first one.
                mimeType = FileTypeHelper.detectMimeType(fileName, Files.newInputStream(file.toPath()));
                isExtOk = config.isExtensionValid(fileExt, false);
                InputStream mimeTypeStream = Files.newInputStream(file.toPath());
                isMimeTypeOk = config.isMimeTypeValid(fileExt, mimeType, mimeTypeStream, false);
                mimeTypeStream.close();
                logger.debug("MIME type [" + mimeType + "]");
                fileSize = Files.size(file.toPath());
                logger.debug("File size [" + fileSize + "]");
                // combinedFileSize sums the measured sizes of all files, whatever their checks
                // say, for the single quota check after the loop.
                combinedFileSize += fileSize;
            } catch (IOException e) {
                logger.debug("Error detecting MIME type for [" + fileName + "]");
            }
            if (!isExtOk || !isMimeTypeOk) {
                status = FILE_TYPE_ERROR_STATUS;
                errorList.add(getErrorMessage(status, fileName, isConfiForms));
            }
            // A size failure overwrites a type failure's status, but both messages stay in
            // errorList.
            if (config.isFileSizeCheckEnabled()) {
                boolean isExceeded = config.isFileSizeExceeded(mimeType, fileSize, user);
                if (isExceeded) {
                    status = FILE_SIZE_ERROR_STATUS;
                    errorList.add(getErrorMessage(status, fileName, isConfiForms));
                }
            }
            String fileSizeStr = formatFileSize(fileSize);
            Map<String, String> params = new HashMap<>();
            params.put("name", fileName);
            params.put("size", fileSizeStr);
            // isValid records only the type checks; a file over the size limit can still be
            // reported as valid.
            params.put("isValid", Boolean.toString(isExtOk && isMimeTypeOk));
            fileParamsList.add(params);
        }
        // The quota is checked once for the sum of all files; the isDrawIo exemption is passed as
        // false on this path.
        status = checkSpaceQuota(status, getSpaceKeyByPageId(strPageId), combinedFileSize, isDoAttachPage, false, errorList);
        logger.debug("Status code [" + status + "]");
        return status;
    }

    /**
     * Check API multi-part requests
     *
     * @param request   smart request wrapper
     * @param errorList errors list
     * @return status code
     */
    private int checkMultipartRequest(final @NotNull SmartRequestWrapper request, final List<String> errorList) {
        logger.debug("Checking multipart request");
        int status = OK_STATUS;
        String strPageId = null;
        final String endpoint = "/rest/api/content/";
        final String subEp = "/child/attachment";
        final String requestUri = request.getRequestURI();
        // The page ID is the path segment between the endpoint and /child/attachment:
        // /rest/api/content/98765/child/attachment gives "98765".
        if (requestUri.contains(endpoint)) {
            strPageId = requestUri.substring(requestUri.indexOf(endpoint) + endpoint.length(),
                    requestUri.indexOf(subEp));
        }
        logger.debug("Page ID [" + strPageId + "]");
        ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        // multipart upload
        DiskFileItemFactory diskFileItemFactory = DiskFileItemFactory.builder().get();
        JakartaServletFileUpload fileUpload = new JakartaServletFileUpload(diskFileItemFactory);
        // isDrawIo holds the last file's result and hasOtherFile records whether any file was not
        // exempt; together they decide the quota exemption at the end.
        boolean isDrawIo = false;
        // the space quota is skipped only when every file is a draw.io diagram
        boolean hasOtherFile = false;
        long combinedFileSize = 0;
        try {
            // parse the request and get all attachments
            List<DiskFileItem> fileItemList = fileUpload.parseRequest(request);
            logger.debug("FileItem list size [" + fileItemList.size() + "]");
            // The comment field is found once before the loop and used for every file's
            // isDrawIoAttachment test; without one an empty string is passed.
            DiskFileItem fileComment = fileItemList.stream()
                    .filter(fileItem -> "comment".equalsIgnoreCase(fileItem.getFieldName()))
                    .findFirst()
                    .orElse(null);
            String comment = fileComment == null ? "" : fileComment.getString();
            logger.debug("Comment [" + comment + "]");
            // iterate through the list of FileItems
            for (DiskFileItem fileItem : fileItemList) {
                // get the field name
                final String fieldName = fileItem.getFieldName();
                final String strFileName = fileItem.getName();
                logger.debug("Field name [" + fieldName + "]");
                // is it a form field? is the file name empty? then continue
                if (fileItem.isFormField() || strFileName == null || strFileName.isEmpty()) {
                    continue;
                }
                // get the file name
                final String fileName = FilenameUtils.getName(strFileName);
                // get the file extension from its name
                final String fileExt = FileTypeHelper.getFileExtension(fileName);
                logger.debug("File name [" + fileName + "]");
                logger.debug("File ext. [" + fileExt + "]");
                String mimeType = FileTypeHelper.detectMimeType(fileName, fileItem.getInputStream());
                logger.debug("MIME type [" + mimeType + "]");
                // The isDrawIo result is passed to both type checks and, when true, skips the size
                // limit for that file.
                isDrawIo = config.isDrawIoAttachment(fileExt, mimeType, comment);
                hasOtherFile = hasOtherFile || !isDrawIo;
                // check that the file extension and mime type are valid
                boolean isExtOk = config.isExtensionValid(fileExt, isDrawIo);
                InputStream mimeTypeStream = fileItem.getInputStream();
                // A second stream is opened for validation because detection above read from the
                // first.
                boolean isMimeTypeOk = config.isMimeTypeValid(fileExt, mimeType, mimeTypeStream, isDrawIo);
                mimeTypeStream.close();
                if (!isExtOk || !isMimeTypeOk) {
                    status = FILE_TYPE_ERROR_STATUS;
                    errorList.add(getErrorMessage(status, fileName, false));
                }
                long fileSize = fileItem.getSize();
                logger.debug("File size [" + fileSize + "]");
                // Draw.io diagrams are not checked against the file size limit
                if (!isDrawIo && config.isFileSizeCheckEnabled()
                        && config.isFileSizeExceeded(mimeType, fileSize, user)) {
                    status = FILE_SIZE_ERROR_STATUS;
                    errorList.add(getErrorMessage(status, fileName, false));
                }
                // Every parsed file adds to the total, including exempt and failing files.
                combinedFileSize = combinedFileSize + fileSize;
            }
        } catch (IOException e) {
            logger.error("Error checking file upload", e);
            // A read failure on a multipart body is reported as a type error without a file name;
            // a non-multipart body leaves the status as it was.
            if (JakartaServletFileUpload.isMultipartContent(request)) {
                // a multipart upload that cannot be read cannot be verified
                status = FILE_TYPE_ERROR_STATUS;
                errorList.add(getErrorMessage(status, null, false));
            }
        }
        // The quota is skipped only if the last file passed isDrawIoAttachment and no file failed
        // it: file A (exempt) then B (not exempt) sets hasOtherFile, so the quota is checked; with
        // no files isDrawIo stays false and the quota is checked with a total of 0.
        status = checkSpaceQuota(status, getSpaceKeyByPageId(strPageId), combinedFileSize, false, isDrawIo && !hasOtherFile, errorList);
        logger.debug("Status code [" + status + "]");
        return status;
    }

    /**
     * Find space key by page ID
     *
     * @param strPageId page ID (converted to string)
     * @return space key or null if not found
     */
    private String getSpaceKeyByPageId(final String strPageId) {
        // A null or non-numeric ID yields null, since a parse failure is logged and not rethrown;
        // otherwise SpaceManager maps the numeric page ID to its space key.
        logger.debug("Get space key with page ID [" + strPageId + "]");
        String spaceKey = null;
        if (strPageId != null) {
            try {
                long pageId = Long.parseLong(strPageId);
                spaceKey = spaceManager.getSpaceFromPageId(pageId);
            } catch (NumberFormatException e) {
                logger.error("Error parsing page ID as long [" + strPageId + "]", e);
            }
        }
        logger.debug("Space key [" + spaceKey + "]");
        return spaceKey;
    }

    /**
     * Returns the incoming status unchanged unless the quota applies and is insufficient, in which
     * case it returns QUOTA_ERROR_STATUS and adds a formatted quota message.
     */
    private int checkSpaceQuota(int status,
                                final String spaceKey,
                                final long combinedFileSize,
                                boolean isDoAttachPage,
                                boolean isDrawIo,
                                final List<String> errorList) {
        Space space = spaceManager.getSpace(spaceKey);
        // is the quota check turned on & space is valid
        if (config.isQuotaCheckEnabled() && space != null && !isDrawIo
                && config.isQuotaUsageCalculated(spaceKey)) {
            logger.debug("Checking quota for space key [" + spaceKey + "]");
            logger.debug("Total file size [" + combinedFileSize + "]");
            Map<String, String> quotaUsageStatus = config.checkSpaceQuota(space, combinedFileSize);
            // Boolean.parseBoolean treats a missing or non-"true" value as false, so an absent
            // isSufficient entry counts as over quota.
            boolean isSufficient = Boolean.parseBoolean(quotaUsageStatus.get("isSufficient"));
            if (!isSufficient) {
                status = QUOTA_ERROR_STATUS;
                String errorMessage = buildQuotaErrorMessage(quotaUsageStatus, isDoAttachPage, combinedFileSize);
                errorList.add(errorMessage);
            }
        }
        return status;
    }

    /**
     * Check single-part struts requests: file type, file size and space quota
     *
     * @param request   smart request wrapper
     * @param errorList errors list
     * @return status code
     */
    private int checkStrutsRequest(final @NotNull SmartRequestWrapper request, final List<String> errorList) {
        logger.debug("Checking struts request");
        int status = OK_STATUS;
        // parse the request
        String spaceKey = request.getParameter("spaceKey");
        // The size comes from the size parameter as the client declared it, not from the body;
        // Long.parseLong throws NumberFormatException if it is absent or not a whole number.
        long fileSize = Long.parseLong(request.getParameter("size"));
        String fileName = request.getParameter("filename");
        String fileExt = FileTypeHelper.getFileExtension(fileName);
        logger.debug("File name [" + fileName + "]");
        logger.debug("File ext. [" + fileExt + "]");
        boolean isExtOk = config.isExtensionValid(fileExt, false);
        // The checks stop at the first failure: the MIME type is only tested after the extension
        // passes, and the size limit only after the MIME type passes.
        if (!isExtOk) {
            status = FILE_TYPE_ERROR_STATUS;
        } else {
            String mimeType = FileTypeHelper.detectMimeType(fileName, request.getInputStream());
            logger.debug("Mime type [" + mimeType + "]");
            boolean isMimeTypeOk = config.isMimeTypeValid(fileExt, mimeType, request.getInputStream(), false);
            if (!isMimeTypeOk) {
                status = FILE_TYPE_ERROR_STATUS;
            } else {
                boolean isExceeded = config.isFileSizeCheckEnabled()
                        && config.isFileSizeExceeded(mimeType, fileSize, AuthenticatedUserThreadLocal.get());
                if (isExceeded) {
                    status = FILE_SIZE_ERROR_STATUS;
                }
            }
        }
        Space space = spaceManager.getSpace(spaceKey);
        // At most one message is added: the type or size error, or else a quota message when the
        // quota applies and is exceeded.
        if (status != OK_STATUS) {
            errorList.add(getErrorMessage(status, fileName, false));
        } else if (config.isQuotaCheckEnabled() && space != null && config.isQuotaUsageCalculated(spaceKey)) {
            logger.debug("Space key [" + spaceKey + "]");
            logger.debug("File size [" + fileSize + "]");
            Map<String, String> quotaUsageStatus = config.checkSpaceQuota(space, fileSize);
            boolean isSufficient = Boolean.parseBoolean(quotaUsageStatus.get("isSufficient"));
            if (!isSufficient) {
                status = QUOTA_ERROR_STATUS;
                String errorMessage = buildQuotaErrorMessage(quotaUsageStatus, false, fileSize);
                errorList.add(errorMessage);
            }
        }
        return status;
    }

    /**
     * Get the HTML-encoded error message for a status code
     *
     * @param statusCode  status code
     * @param fileName    fileName
     * @param appendFileName whether the file name is appended to the message
     * @return error message for the status code
     */
    private @NotNull String getErrorMessage(final int statusCode, final String fileName, boolean appendFileName) {
        // OK and any unknown code map to an empty message.
        String errorMessage = switch (statusCode) {
            case QUOTA_ERROR_STATUS -> config.getQuotaErrorMessage();
            case FILE_SIZE_ERROR_STATUS -> config.getFileSizeErrorMessage();
            case FILE_TYPE_ERROR_STATUS -> config.getFileTypeErrorMessage();
            default -> "";
        };
        // With appendFileName, plan.png failing the type check gives the configured type message
        // followed by " (plan.png)".
        if (appendFileName) {
            errorMessage = errorMessage + " (" + fileName + ")";
        }
        // The whole message, file name included, is HTML-encoded, so it can be embedded in the
        // HTML error fragment.
        return HtmlUtil.htmlEncode(errorMessage);
    }

    private @NotNull String buildQuotaErrorMessage(final @NotNull Map<String, String> quotaUsageStatus,
                                                   final boolean isDoAttachFile,
                                                   final long combinedFileSize) {
        // The encoded base message is followed by the used, allocated and available values from
        // the quota map; used and allocated are filled into the usage.details text.
        String errorMessage = getErrorMessage(QUOTA_ERROR_STATUS, null, false);
        String usedLabel = i18nResolver.getText("com.akeles.acc.quota.used");
        String availableLabel = i18nResolver.getText("com.akeles.acc.quota.available");
        String usageDetails = i18nResolver.getText("com.akeles.acc.quota.usage.details", quotaUsageStatus.get("used"),
                quotaUsageStatus.get("allocated"));
        // doattachfile requests get an HTML layout for the failure page, with fixed-width bold
        // labels and br breaks; the others get plain text with tabs and newlines plus the upload
        // size.
        if (isDoAttachFile) {
            errorMessage += "<br><br>"
                    + "<span style=\"display:inline-block;width:80px;\"><strong>" + usedLabel + "</strong></span>"
                    + usageDetails + "<br>"
                    + "<span style=\"display:inline-block;width:80px;\"><strong>" + availableLabel
                    + "</strong></span>" + quotaUsageStatus.get("available");
        } else {
            errorMessage += "\n\n" + usedLabel + " \t " + usageDetails + "\n";
            errorMessage += availableLabel + " \t " + quotaUsageStatus.get("available") + "\n";
            errorMessage += i18nResolver.getText("com.akeles.acc.quota.fileSize") + " \t " + formatFileSize(combinedFileSize);
        }
        return errorMessage;
    }

    private @NotNull String formatFileSize(long fileSize) {
        String unit = config.getUnit();
        // Formats to two decimals in the configured unit; when that gives "0.00" the size is
        // formatted in KB and labelled " KB" instead, e.g. with unit MB, "0.00" becomes the KB
        // figure plus " KB", while "1.25" becomes "1.25 MB".
        String fileSizeStr = AttachmentCheckerHelper.formatSizeInUnit(fileSize, unit, 2);
        // sizes too small for the configured unit are shown in KB
        if (fileSizeStr.equals("0.00")) {
            fileSizeStr = AttachmentCheckerHelper.formatSizeInUnit(fileSize, "KB", 2) + " KB";
        } else {
            fileSizeStr += " " + unit;
        }
        return fileSizeStr;
    }

    @NotNull
    private JSONObject buildErrorJson(@NotNull List<String> errorList, boolean newStyle) {
        JSONObject object = new JSONObject();
        try {
            // newStyle (the isConfiForms case) returns every message under errors; otherwise only
            // the first goes under actionErrors as a one-element array.
            if (newStyle) {
                object.put("errors", errorList.toArray());
            } else {
                object.put("actionErrors", new String[]{errorList.getFirst()});
            }
        } catch (JSONException e) {
            // A JSONException is only logged, leaving a partly filled or empty object.
            logger.debug(e.getMessage());
        }
        return object;
    }

    private void writeJsonResponse(@NotNull HttpServletResponse response, @NotNull JSONObject object) throws IOException {
        // The content type and UTF-8 encoding are set before getWriter is called, as the servlet
        // API requires for the encoding to take effect; the writer is closed after the body is
        // written.
        response.setContentType("application/json");
        response.setCharacterEncoding("UTF-8");
        logger.debug("Returning JSON response...");
        String jsonStr = object.toString();
        PrintWriter writer = response.getWriter();
        writer.write(jsonStr);
        writer.flush();
        writer.close();
        logger.debug("Response [" + jsonStr + "]");
    }

    private void writeHtmlResponse(@NotNull HttpServletResponse response, String htmlStr) throws IOException {
        // Writes the fragment as text/html and closes the writer, ending the response body.
        response.setContentType("text/html");
        logger.debug("Returning HTML response...");
        PrintWriter writer = response.getWriter();
        writer.write(htmlStr);
        writer.flush();
        writer.close();
    }
}
