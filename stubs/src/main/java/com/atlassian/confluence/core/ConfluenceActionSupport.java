// Stand-in for Confluence's ConfluenceActionSupport: only the members the plugins call.
package com.atlassian.confluence.core;

import com.atlassian.confluence.setup.settings.Settings;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.struts.StrutsHelper;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.sal.api.message.I18nResolver;

import jakarta.servlet.http.HttpServletRequest;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.apache.struts2.ActionSupport;
import org.apache.struts2.ServletActionContext;
import org.apache.struts2.text.TextProvider;

import standin.host.struts.I18nTextProvider;

/**
 * Base of every action: Struts' ActionSupport, plus the settings, the current user and request,
 * and the services that Confluence sets on its actions (autowired by name from the plugin's
 * context).
 */
public class ConfluenceActionSupport extends ActionSupport {

    protected UserAccessor userAccessor;
    protected StrutsHelper strutsHelper;
    private SettingsManager settingsManager;
    private I18nResolver i18nResolver;

    public void setUserAccessor(UserAccessor userAccessor) {
        this.userAccessor = userAccessor;
    }

    public void setStrutsHelper(StrutsHelper strutsHelper) {
        this.strutsHelper = strutsHelper;
    }

    public void setSettingsManager(SettingsManager settingsManager) {
        this.settingsManager = settingsManager;
    }

    /** The plugin's i18n: getText reads the plugin's bundle through it. */
    public void setI18nResolver(I18nResolver i18nResolver) {
        this.i18nResolver = i18nResolver;
    }

    public Settings getGlobalSettings() {
        return settingsManager.getGlobalSettings();
    }

    public ConfluenceUser getAuthenticatedUser() {
        return AuthenticatedUserThreadLocal.get();
    }

    /** The request of the running action (the multipart wrapper for uploads). */
    public HttpServletRequest getActiveRequest() {
        return ServletActionContext.getRequest();
    }

    /**
     * The running request for the older javax servlet API: each call goes to the method of the
     * same name and parameters on the active request (String and primitive results only; other
     * calls answer null).
     */
    public javax.servlet.http.HttpServletRequest getCurrentRequest() {
        final HttpServletRequest request = getActiveRequest();
        if (request == null) {
            return null;
        }
        return (javax.servlet.http.HttpServletRequest) Proxy.newProxyInstance(
                javax.servlet.http.HttpServletRequest.class.getClassLoader(),
                new Class<?>[]{javax.servlet.http.HttpServletRequest.class},
                (proxy, method, args) -> {
                    if (method.getDeclaringClass() == Object.class) {
                        return method.invoke(request, args);
                    }
                    try {
                        Method target = request.getClass().getMethod(method.getName(), method.getParameterTypes());
                        Object result = target.invoke(request, args);
                        return result == null || method.getReturnType().isInstance(result)
                                || method.getReturnType().isPrimitive() ? result : null;
                    } catch (NoSuchMethodException e) {
                        return null;
                    }
                });
    }

    @Override
    protected TextProvider getTextProvider() {
        return i18nResolver == null ? super.getTextProvider() : new I18nTextProvider(i18nResolver);
    }
}
