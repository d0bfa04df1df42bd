/*
 * Serves a GET request that returns an Excel workbook listing attachments whose extension or MIME
 * type failed validation. doGet sends users who are not logged in to the login page and shows an
 * error page to anyone who is not a Confluence administrator. For everyone else it builds the
 * sheet in memory with populateSheet and streams it as an .xlsx download with a timestamped name.
 * populateSheet reads the total count from the service once, then fetches pages of attachments
 * from the helper and writes one row per attachment. describeViolations fills the violation column
 * of each row.
 */
package com.cyririx.confluence.plugins.servlet;

import com.cyririx.confluence.plugins.ao.service.FileTypeViolationService;
import com.cyririx.confluence.plugins.rest.beans.AttachmentBean;
import com.cyririx.confluence.plugins.utils.FileTypeViolationHelper;
import com.atlassian.confluence.plugin.services.VelocityHelperService;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.message.I18nResolver;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.URI;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileTypeViolationReportDownload extends HttpServlet {
    private static final Logger logger = LoggerFactory.getLogger("com.akeles.plugins.acc.servlet.FileTypeViolationReportDownload");
    /**
     * Page size for the helper calls in populateSheet. start grows by this amount on each pass, so
     * a total of 2500 leads to fetches at offsets 0, 1000 and 2000.
     */
    private static final int pageSize = 1000;

    private final I18nResolver i18nResolver;
    private final LoginUriProvider loginUriProvider;
    private final PermissionManager permissionManager;
    private final VelocityHelperService velocityHelperService;
    private final FileTypeViolationHelper fileTypeViolationHelper;
    private final FileTypeViolationService fileTypeViolationService;

    public FileTypeViolationReportDownload(FileTypeViolationHelper fileTypeViolationHelper,
                                           FileTypeViolationService fileTypeViolationService,
                                           @ComponentImport I18nResolver i18nResolver,
                                           @ComponentImport LoginUriProvider loginUriProvider,
                                           @ComponentImport PermissionManager permissionManager,
                                           @ComponentImport VelocityHelperService velocityHelperService) {
        this.fileTypeViolationHelper = fileTypeViolationHelper;
        this.fileTypeViolationService = fileTypeViolationService;
        this.i18nResolver = i18nResolver;
        this.loginUriProvider = loginUriProvider;
        this.permissionManager = permissionManager;
        this.velocityHelperService = velocityHelperService;
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) {
        logger.debug("Download File Type Violation report");
        // The current request's user comes from a thread-local, and null means nobody is
        // authenticated. The method returns right after the redirect, so no workbook is built.
        ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        if (user == null) {
            logger.debug("User is not logged in");
            redirectToLogin(request, response);
            return;
        }

        // Non-administrators get the shared errorMessage template with localized title and message
        // text instead of the file. The early return keeps the download code below from running
        // after the body has been written.
        if (!permissionManager.isConfluenceAdministrator(user)) {
            logger.debug("[" + user + "] does not have admin permission to download file type violation report");
            try {
                Map<String, Object> context = new HashMap<>();
                context.put("pageTitle", i18nResolver.getText("com.akeles.acc.fileTypeViolationReport"));
                context.put("errorTitle", i18nResolver.getText("errors.occurred"));
                context.put("errorMessage", i18nResolver.getText("com.akeles.acc.fileTypeViolationReport.noDownloadPermission"));
                PrintWriter body = response.getWriter();
                body.write(velocityHelperService.getRenderedTemplate("templates/errorMessage.vm", context));
                body.close();
            } catch (IOException e) {
                logger.error("Error generating response", e);
            }
            return;
        }

        // try-with-resources closes the workbook and the response stream on both success and
        // IOException. The exception is only logged, so this method sends no error status to the
        // client.
        try (XSSFWorkbook workbook = new XSSFWorkbook();
             OutputStream out = response.getOutputStream()) {
            // The whole sheet is built before any response header is set. If data loading throws,
            // no download headers have been sent yet.
            populateSheet(workbook);
            Timestamp timestamp = new Timestamp(System.currentTimeMillis());
            // A new formatter is made on every request, so no SimpleDateFormat instance is shared
            // between servlet threads. The pattern gives eight date digits, a hyphen and six time
            // digits, which become the middle of the file name.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd-HHmmss");
            String formattedTimestamp = sdf.format(timestamp);

            logger.debug("Writing to response output stream");
            // The content type marks the body as an OOXML spreadsheet, and the attachment
            // disposition makes the browser save it under the timestamped file name. These headers
            // are set before workbook.write puts any bytes on the stream.
            response.setContentType("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
            response.setHeader("Pragma", "private");
            response.setHeader("Cache-Control", "cache, must-revalidate");
            response.setHeader("Content-Disposition", "attachment; filename=file-type-violation-report-" + formattedTimestamp + ".xlsx");
            workbook.write(out);
            out.flush();
        } catch (IOException e) {
            logger.error("Error downloading quota summary", e);
        }
    }

    private void populateSheet(@NotNull XSSFWorkbook workbook) {
        // Row 0 holds the 11 localized column headings, indexes 0 to 10. The data rows below must
        // fill the same indexes in the same order.
        XSSFSheet sheet = workbook.createSheet(i18nResolver.getText("com.akeles.acc.fileTypeViolationReport"));
        XSSFRow row = sheet.createRow(0);
        row.createCell(0).setCellValue(i18nResolver.getText("columnheading.creation.date"));
        row.createCell(1).setCellValue(i18nResolver.getText("heading.creator"));
        row.createCell(2).setCellValue(i18nResolver.getText("columnheading.name"));
        row.createCell(3).setCellValue(i18nResolver.getText("com.akeles.acc.version"));
        row.createCell(4).setCellValue(i18nResolver.getText("com.akeles.acc.extension"));
        row.createCell(5).setCellValue(i18nResolver.getText("com.akeles.acc.mimeType"));
        row.createCell(6).setCellValue(i18nResolver.getText("com.akeles.acc.violationType"));
        row.createCell(7).setCellValue(i18nResolver.getText("status.name"));
        row.createCell(8).setCellValue(i18nResolver.getText("space-key"));
        row.createCell(9).setCellValue(i18nResolver.getText("heading.page.space"));
        row.createCell(10).setCellValue(i18nResolver.getText("heading.page.title"));

        // The count is read once, before paging begins, and it alone ends the loop. A count of 0
        // means the helper is never called and the sheet holds only the header. A short page does
        // not end the loop early; it simply adds fewer rows.
        int violatedAttachmentTotalCount = fileTypeViolationService.getViolatedAttachmentTotalCount();
        // rowIndex moves only when a row is written and does not depend on start. Rows therefore
        // stay contiguous even when a page returns fewer than pageSize entries.
        int rowIndex = 1; // First row is the header
        int start = 0;

        while (start < violatedAttachmentTotalCount) {
            List<AttachmentBean> violatedAttachments =
                    fileTypeViolationHelper.getViolatedAttachments(start, pageSize, "");

            for (AttachmentBean violatedAttachment : violatedAttachments) {
                logger.debug("Creating row for violated attachment [" + violatedAttachment.getFileName() + "]");
                XSSFRow attachmentRow = sheet.createRow(rowIndex);
                attachmentRow.createCell(0).setCellValue(violatedAttachment.getCreationDate());
                String username = violatedAttachment.getCreator().getUsername();
                // An empty creator username is replaced by the localized anonymous name, so the
                // creator cell is never left blank for such entries.
                if (username.length() == 0) {
                    username = i18nResolver.getText("anonymous.name");
                }
                attachmentRow.createCell(1).setCellValue(username);
                attachmentRow.createCell(2).setCellValue(violatedAttachment.getFileName());
                attachmentRow.createCell(3).setCellValue(violatedAttachment.getVersion());
                attachmentRow.createCell(4).setCellValue(violatedAttachment.getExtension());
                attachmentRow.createCell(5).setCellValue(violatedAttachment.getMimeType());
                // The violation text is built from the two validity flags. See describeViolations
                // for how the labels are joined.
                String violationType = describeViolations(violatedAttachment);
                logger.debug("Violation type [" + violationType + "]");
                attachmentRow.createCell(6).setCellValue(violationType);
                // The status column is either the localized in-trash label or an empty string. No
                // other status is written.
                attachmentRow.createCell(7).setCellValue(violatedAttachment.isInTrash() ?
                        i18nResolver.getText("com.akeles.acc.content.status.inTrash") : "");
                attachmentRow.createCell(8).setCellValue(violatedAttachment.getSpace().getKey());
                attachmentRow.createCell(9).setCellValue(violatedAttachment.getSpace().getName());
                attachmentRow.createCell(10).setCellValue(violatedAttachment.getPage().getTitle());
                rowIndex++;
            }
            start += pageSize;
        }

        // Columns are auto-sized only after every row exists, so each width fits both the longest
        // data value and the header.
        sheet.autoSizeColumn(0);
        sheet.autoSizeColumn(1);
        sheet.autoSizeColumn(2);
        sheet.autoSizeColumn(3);
        sheet.autoSizeColumn(4);
        sheet.autoSizeColumn(5);
        sheet.autoSizeColumn(6);
        sheet.autoSizeColumn(7);
        sheet.autoSizeColumn(8);
        sheet.autoSizeColumn(9);
        sheet.autoSizeColumn(10);
    }

    /**
     * Generates a description of attachment violations.
     *
     * @param attachment AttachmentBean containing information about the file.
     * @return Comma delimited string of the types of violations found.
     */
    private String describeViolations(@NotNull AttachmentBean attachment) {
        // The result starts empty. It becomes the extension label, the MIME type label, or both
        // joined as "extension label,MIME label" with no space. It stays empty if both checks
        // pass.
        String violationType = "";

        if (!attachment.isExtensionValid()) {
            violationType = i18nResolver.getText("com.akeles.acc.extension");
        }

        if (!attachment.isMimeTypeValid()) {
            // A comma is added only when the extension label is already present. A MIME-only
            // violation therefore has no leading comma.
            if (violationType.length() > 0) {
                violationType = violationType + ",";
            }

            violationType = violationType + i18nResolver.getText("com.akeles.acc.mimeType");
        }

        return violationType;
    }

    /**
     * Rebuilds the full request URL, adding the query string when there is one, and passes it to
     * the login URI provider as the return URI. For example, a request to .../report?x=1 is passed
     * on with ?x=1 intact. An IOException from sendRedirect is only logged.
     */
    private void redirectToLogin(@NotNull HttpServletRequest request, HttpServletResponse response) {
        try {
            StringBuilder requestURL = new StringBuilder(request.getRequestURL().toString());
            String queryString = request.getQueryString();

            if (queryString != null) {
                requestURL.append("?").append(queryString);
            }

            URI requestURI = URI.create(requestURL.toString());
            response.sendRedirect(loginUriProvider.getLoginUri(requestURI).toString());
        } catch (IOException e) {
            logger.error("Error redirecting to login", e);
        }
    }
}
