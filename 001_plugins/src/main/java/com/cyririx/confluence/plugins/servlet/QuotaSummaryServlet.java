/*
 * Serves a GET request that exports per-space attachment quota figures as an .xlsx download. doGet
 * sends users who are not logged in to the login page and shows an error page to anyone without
 * system administrator permission. Otherwise it reads the query, allocation, usage and spaceType
 * parameters, turning missing ones into empty strings, and passes them to populateSheet.
 * populateSheet lists spaces sorted by key and keeps those that pass QuotaHelper's query,
 * space-type, allocation and usage checks. It writes each kept space's key, name and allocated,
 * used and available figures in the unit configured in AttachmentCheckerConfig.
 */
package com.cyririx.confluence.plugins.servlet;

import com.cyririx.confluence.plugins.config.AttachmentCheckerConfig;
import com.cyririx.confluence.plugins.rest.beans.SpaceQuotaBean;
import com.cyririx.confluence.plugins.utils.QuotaHelper;
import com.atlassian.confluence.core.ListBuilder;
import com.atlassian.confluence.plugin.services.VelocityHelperService;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.spaces.SpacesQuery;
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

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QuotaSummaryServlet extends HttpServlet {
    private static final Logger logger = LoggerFactory.getLogger("com.akeles.plugins.acc.servlet.QuotaSummaryServlet");

    private final AttachmentCheckerConfig config;
    private final I18nResolver i18nResolver;
    private final LoginUriProvider loginUriProvider;
    private final PermissionManager permissionManager;
    private final QuotaHelper quotaHelper;
    private final SpaceManager spaceManager;
    private final VelocityHelperService velocityHelperService;

    public QuotaSummaryServlet(AttachmentCheckerConfig config,
                               @ComponentImport I18nResolver i18nResolver,
                               @ComponentImport LoginUriProvider loginUriProvider,
                               @ComponentImport PermissionManager permissionManager,
                               QuotaHelper quotaHelper,
                               @ComponentImport SpaceManager spaceManager,
                               @ComponentImport VelocityHelperService velocityHelperService) {
        this.config = config;
        this.i18nResolver = i18nResolver;
        this.loginUriProvider = loginUriProvider;
        this.permissionManager = permissionManager;
        this.quotaHelper = quotaHelper;
        this.spaceManager = spaceManager;
        this.velocityHelperService = velocityHelperService;
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) {
        logger.debug("Download quota summary");
        ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        if (user == null) {
            logger.debug("User is not logged in");
            redirectToLogin(request, response);
            return;
        }

        // The export requires system administrator permission. A logged-in user without it gets
        // the localized error page, and no workbook is created.
        if (!permissionManager.isSystemAdministrator(user)) {
            logger.debug("User does not have sysadmin permission to download quota summary [" + user + "]");
            renderErrorPage(response);
            return;
        }

        // Both the workbook and the response stream are closed by try-with-resources. An
        // IOException is only logged, so no error status is sent from here.
        try (XSSFWorkbook workbook = new XSSFWorkbook();
             OutputStream out = response.getOutputStream()) {

            // Only the query is lowercased; the other three filters are passed on exactly as sent.
            // For example, ?query=DOC&usage=x gives query "doc", usage "x", and empty allocation
            // and spaceType.
            String query = getParameterOrEmpty(request, "query").toLowerCase();
            String allocation = getParameterOrEmpty(request, "allocation");
            String usage = getParameterOrEmpty(request, "usage");
            String spaceType = getParameterOrEmpty(request, "spaceType");

            logger.debug("Query [" + query + "] allocation [" + allocation + "] usage [" + usage + "] space type [" + spaceType + "]");

            // The sheet is filled completely before the download headers are set, so a failure
            // while loading data happens before any header is sent.
            populateSheet(workbook, query, allocation, usage, spaceType);
            Timestamp timestamp = new Timestamp(System.currentTimeMillis());
            // A formatter is made per request, so no SimpleDateFormat is shared between threads.
            // It produces the date-time part of the quotasummary-...xlsx file name.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd-HHmmss");
            String formattedTimestamp = sdf.format(timestamp);

            logger.debug("Quota summary generated on [" + formattedTimestamp + "]");
            logger.debug("Writing to response output stream");
            response.setContentType("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
            response.setHeader("Pragma", "private");
            response.setHeader("Cache-Control", "cache, must-revalidate");
            response.setHeader("Content-Disposition", "attachment; filename=quotasummary-" + formattedTimestamp + ".xlsx");
            workbook.write(out);
            out.flush();
        } catch (IOException e) {
            logger.error("Error downloading quota summary", e);
        }
    }

    /**
     * Adds the query string to the request URL when present, so the filters survive the trip
     * through login. The result is passed to the login URI provider as the return URI.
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

    /**
     * Renders the shared errorMessage template with the quota summary title and a localized
     * message saying system administrator permission is required. A write failure is only logged.
     */
    private void renderErrorPage(@NotNull HttpServletResponse response) {
        try {
            Map<String, Object> context = new HashMap<>();
            context.put("pageTitle", i18nResolver.getText("com.akeles.acc.quota.summary.title"));
            context.put("errorTitle", i18nResolver.getText("errors.occurred"));
            context.put("errorMessage", i18nResolver.getText(
                    "com.akeles.acc.quota.summary.export.sysadmin.required"));
            PrintWriter body = response.getWriter();
            body.write(velocityHelperService.getRenderedTemplate("templates/errorMessage.vm", context));
            body.close();
        } catch (IOException e) {
            logger.error("Error writing response", e);
        }
    }

    @NotNull
    private String getParameterOrEmpty(@NotNull HttpServletRequest request, String name) {
        String value = request.getParameter(name);
        if (value == null) {
            value = "";
        }

        return value;
    }

    public void populateSheet(@NotNull XSSFWorkbook workbook, String query, String allocation, String usage, String spaceType) {
        String value;
        logger.debug("Adding data");
        // The unit is read once and added in brackets to the allocated, used and available
        // headings. The three numeric columns then read as amounts in that unit.
        String unit = config.getUnit();
        XSSFSheet sheet = workbook.createSheet(i18nResolver.getText("com.akeles.acc.quota.summary.title"));
        XSSFRow row = sheet.createRow(0);
        row.createCell(0).setCellValue(i18nResolver.getText("space-key"));
        row.createCell(1).setCellValue(i18nResolver.getText("space-name"));
        value = i18nResolver.getText("com.akeles.acc.quota.allocated") + " (" + unit + ")";
        row.createCell(2).setCellValue(value);
        value = i18nResolver.getText("com.akeles.acc.quota.used") + " (" + unit + ")";
        row.createCell(3).setCellValue(value);
        value = i18nResolver.getText("com.akeles.acc.quota.available") + " (" + unit + ")";
        row.createCell(4).setCellValue(value);
        // One cell style with the format "0.00" is created for the workbook and shared by all
        // three numeric cells in every row. This avoids adding a new style for each cell.
        DataFormat format = workbook.createDataFormat();
        CellStyle cellStyle = workbook.createCellStyle();
        cellStyle.setDataFormat(format.getFormat("0.00"));
        // Spaces are requested sorted by key, so the exported rows come out in key order.
        SpacesQuery spacesQuery = SpacesQuery.newQuery().sortBy("key").build();
        ListBuilder<Space> listBuilder = spaceManager.getSpaces(spacesQuery);
        // All spaces are requested in one call, from index 0 to the available size minus one. With
        // 50 spaces that is getRange(0, 49).
        List<Space> list = listBuilder.getRange(0, listBuilder.getAvailableSize() - 1);
        // spaceCount counts the kept spaces and is also the next row index. The header is row 0,
        // so the first kept space goes to row 1.
        int spaceCount = 0;

        for (Space space : list) {
            SpaceQuotaBean spaceQuota;
            String key = space.getKey();
            String name = space.getName();

            // Query and space type are checked against the Space itself first. The quota bean is
            // built only after that, because the allocation and usage checks need it.
            if (!quotaHelper.matchesQuery(space, query)) {
                continue;
            }

            if (!quotaHelper.matchesSpaceType(space, spaceType)) {
                continue;
            }

            spaceQuota = quotaHelper.createSpaceQuotaBean(space);
            // A space with no quota bean is skipped and not counted, so it leaves no empty row in
            // the sheet.
            if (spaceQuota == null) {
                continue;
            }

            if (!quotaHelper.matchesAllocation(spaceQuota, allocation)) {
                continue;
            }

            if (!quotaHelper.matchesUsage(spaceQuota, usage)) {
                continue;
            }

            spaceCount++;
            logger.debug("Creating row for space key [" + key + "]");
            row = sheet.createRow(spaceCount);
            row.createCell(0).setCellValue(key);
            row.createCell(1).setCellValue(name);
            // The three cells are created in column order, and their values are set afterwards in
            // a different order. Each cell is addressed by its own index, so that order does not
            // change the layout.
            XSSFCell quotaAllocatedCell = row.createCell(2);
            XSSFCell quotaUsedCell = row.createCell(3);
            XSSFCell quotaAvailableCell = row.createCell(4);
            quotaUsedCell.setCellValue(spaceQuota.getQuotaUsed());
            quotaUsedCell.setCellStyle(cellStyle);
            quotaAllocatedCell.setCellValue(spaceQuota.getQuotaAllocated());
            quotaAllocatedCell.setCellStyle(cellStyle);
            quotaAvailableCell.setCellValue(spaceQuota.getQuotaAvailable());
            quotaAvailableCell.setCellStyle(cellStyle);
        }

        // Auto-sizing runs after all rows are written, so column widths match the widest value,
        // including the unit-suffixed headings.
        sheet.autoSizeColumn(0);
        sheet.autoSizeColumn(1);
        sheet.autoSizeColumn(2);
        sheet.autoSizeColumn(3);
        sheet.autoSizeColumn(4);
        logger.debug("Added [" + spaceCount + "] data row(s)");
    }
}
