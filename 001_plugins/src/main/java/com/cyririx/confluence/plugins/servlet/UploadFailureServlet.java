/*
 * Renders the upload-failure page from the UploadFailure.vm template. When the request has a
 * Referer header, the page receives the encoded referrer for a back link. If a session already
 * exists, it also receives an errorList stored in the session as is and an attachmentList stored
 * as JSON and decoded here with Gson. Without a Referer the user is redirected to the site base
 * URL instead.
 */
package com.cyririx.confluence.plugins.servlet;

import com.atlassian.confluence.plugin.services.VelocityHelperService;
import com.atlassian.confluence.setup.settings.GlobalSettingsManager;
import com.atlassian.confluence.util.HtmlUtil;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;

public class UploadFailureServlet extends HttpServlet {
    private static final Logger logger = LoggerFactory.getLogger("com.akeles.plugins.acc.servlet.UploadFailureServlet");
    private static final String templatePath = "templates/UploadFailure.vm";

    private final GlobalSettingsManager globalSettingsManager;
    private final Gson gson;
    private final I18nResolver i18nResolver;
    private final VelocityHelperService velocityHelperService;

    public UploadFailureServlet(
            @ComponentImport @Qualifier("globalSettingsManager") GlobalSettingsManager globalSettingsManager,
            @ComponentImport I18nResolver i18nResolver,
            @ComponentImport VelocityHelperService velocityHelperService) {
        this.globalSettingsManager = globalSettingsManager;
        // One Gson instance is made per servlet and reused for every request, because Gson holds
        // no per-call state.
        this.gson = new Gson();
        this.i18nResolver = i18nResolver;
        this.velocityHelperService = velocityHelperService;
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) {
        Map<String, Object> contextMap = new HashMap<>();
        // The resolver itself goes into the context so that the template can look up its own
        // localized text.
        contextMap.put("i18n", i18nResolver);
        String referrer = req.getHeader("referer");
        logger.debug("Referrer [" + referrer + "]");

        if (referrer != null) {
            // the view writes it into the back link as it is, like the errors, which come encoded
            contextMap.put("referrer", HtmlUtil.htmlEncode(referrer));
            String json;
            // getSession(false) does not create a session. Without one, the page renders with only
            // the resolver and the referrer.
            HttpSession session = req.getSession(false);
            if (session != null) {
                List<Map<String, String>> errorList = (List<Map<String, String>>) session.getAttribute("errorList");
                if (errorList != null) {
                    contextMap.put("errorList", errorList);
                }
                json = (String) session.getAttribute("attachmentList");
                if (json != null) {
                    // The TypeToken subclass preserves the generic type, so Gson builds a list of
                    // string maps. For example, [{"a":"b"}] becomes one map. Malformed JSON throws
                    // JsonParseException, which is logged at debug, and the page then renders
                    // without an attachmentList.
                    Type listType = new TypeToken<List<Map<String, String>>>(){}.getType();
                    try {
                        List<Map<String, String>> attachmentList = gson.fromJson(json, listType);
                        contextMap.put("attachmentList", attachmentList);
                    } catch (JsonParseException e) {
                        logger.debug(e.getMessage());
                    }
                }
            }
            try {
                PrintWriter body = resp.getWriter();
                body.write(velocityHelperService.getRenderedTemplate(templatePath, contextMap));
                body.close();
            } catch (IOException e) {
                logger.debug(e.getMessage());
            }
        } else {
            // Without a Referer header there is no page to link back to, so the user is sent to
            // the base URL from the global settings.
            String baseUrl = globalSettingsManager.getGlobalSettings().getBaseUrl();
            try {
                resp.sendRedirect(baseUrl);
            } catch (IOException e) {
                logger.debug(e.getMessage());
            }
        }
    }
}
