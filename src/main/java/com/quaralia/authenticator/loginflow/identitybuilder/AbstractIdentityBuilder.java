/*
 * Web side of a login flow. preBuild may answer the request outright, build turns the request into
 * a Shiro token or null, and one postBuild overload redirects after success while the other writes
 * an error page after failure. The protected helpers delegate each step to a builder registered
 * under a flow name, or build an Identity from the username, password and loadtype parameters.
 * Responses are written either as a redirect, an ajax reply through SSOWebUtils, or directly with
 * renderResponse.
 */
package com.quaralia.authenticator.loginflow.identitybuilder;

import com.alibaba.fastjson.JSON;
import com.quaralia.authenticator.asutils.SSOConfigEnvironment;
import com.quaralia.authenticator.asutils.SSOWebUtils;
import com.quaralia.authenticator.factory.ContextBeanFactory;
import com.quaralia.authenticator.identity.Identity;
import com.quaralia.core.utils.web.WebUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.subject.Subject;
import org.apache.shiro.web.util.SavedRequest;
import org.apache.shiro.web.util.WebUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 登录流程的Web端：决定是否登录、构造令牌、登录成功或失败后应答浏览器
 */
public abstract class AbstractIdentityBuilder
{
    /**
     * 登录表单字段：身份标识、凭证、登录方式；其余参数进入扩展字段
     */
    public static final String PARAM_PRINCIPAL = "username";

    public static final String PARAM_CREDENTIAL = "password";

    public static final String PARAM_LOADTYPE = "loadtype";

    /**
     * Created with getClass(), so each subclass logs under its own class name.
     */
    protected final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * true 表示已应答本次请求（跳转、错误页、后台登出），停止处理
     */
    public boolean preBuild(ServletRequest request, ServletResponse response)
    {
        return false;
    }

    /**
     * 构造登录令牌；null 表示无需登录
     */
    public AuthenticationToken build(ServletRequest request, ServletResponse response)
    {
        return null;
    }

    /**
     * 登录成功后跳转
     */
    public void postBuild(AuthenticationToken token, Subject subject, ServletRequest request, ServletResponse response)
    {
        // The target page is worked out first because it consumes the saved request, before either
        // kind of reply is sent.
        String page = afterSuccessLogin(token, request, response);
        if (WebUtil.isAjax(WebUtils.toHttp(request))) {
            redirectWithAjax(page, WebUtils.toHttp(response));
        }
        else {
            try {
                // Shiro's issueRedirect treats the URL as context-relative by default, so "/" +
                // page is placed under the application's context path.
                WebUtils.issueRedirect(request, response, "/" + page);
            }
            catch (IOException e) {
                // A failed redirect is only logged; the login itself has already succeeded.
                logger.error("登录成功后跳转失败", e);
            }
        }
    }

    /**
     * 登录失败后应答错误页
     */
    public void postBuild(AuthenticationToken token, AuthenticationException e, ServletRequest request,
            ServletResponse response)
    {
        // The cause's message is preferred, so a wrapped exception shows its inner reason to the
        // user.
        String message = e.getCause() == null ? e.getMessage() : e.getCause().getMessage();
        abnormalRemind(message, e);
        // The error page is sent with status 200; the empty charset falls back to UTF-8 in
        // renderResponse.
        renderResponse(SSOWebUtils.getErrorMessage(message), WebUtils.toHttp(response), 200, "",
                "text/html;charset=utf-8");
    }

    /**
     * 登录成功后的目标页（应用内地址，不以 / 开头）：保存的请求，否则 SUCCESS_URL
     */
    protected String afterSuccessLogin(AuthenticationToken token, ServletRequest request, ServletResponse response)
    {
        // The saved request is removed as it is read, so a second call in the same session falls
        // back to SUCCESS_URL.
        SavedRequest saved = WebUtils.getAndClearSavedRequest(request);
        String page;
        if (saved != null) {
            // Strips the context path, e.g. context "/app", URI "/app/orders/1" and query "id=2"
            // give "/orders/1?id=2" before trimSlash.
            page = saved.getRequestURI().substring(WebUtils.toHttp(request).getContextPath().length());
            if (saved.getQueryString() != null) {
                page += "?" + saved.getQueryString();
            }
        }
        else {
            page = SSOConfigEnvironment.SUCCESS_URL;
        }
        return SSOWebUtils.trimSlash(page);
    }

    /**
     * 执行登记在 flowName 下的自定义构建器的 preBuild；没有时为null
     */
    protected String doPreBuildCustomIdentityBuilder(ServletRequest request, ServletResponse response, String flowName)
    {
        AbstractIdentityBuilder custom = ContextBeanFactory.getInstance().getCustomIdentityBuilder(flowName);
        // Gives three outcomes: null when no builder is registered, otherwise "true" or "false"
        // from its preBuild.
        return custom == null ? null : String.valueOf(custom.preBuild(request, response));
    }

    /**
     * 自定义构建器的令牌；没有自定义构建器时由登录请求参数构造 Identity，请求不带登录字段时为null
     */
    protected AuthenticationToken dobuildParams(ServletRequest request, ServletResponse response, String flowName)
    {
        AbstractIdentityBuilder custom = ContextBeanFactory.getInstance().getCustomIdentityBuilder(flowName);
        if (custom != null) {
            // The registered builder's token is returned as-is, including null, and no request
            // parameters are read here.
            return custom.build(request, response);
        }
        HttpServletRequest req = WebUtils.toHttp(request);
        String principal = req.getParameter(PARAM_PRINCIPAL);
        if (principal == null || principal.trim().isEmpty()) {
            // A missing or blank username means the request is not a login attempt.
            return null;
        }
        String credential = req.getParameter(PARAM_CREDENTIAL);
        // The username is trimmed but the password is kept exactly as sent; a missing password
        // becomes "".
        Identity identity = new Identity(flowName, principal.trim(), credential == null ? "" : credential);
        String loadType = req.getParameter(PARAM_LOADTYPE);
        // A blank or missing loadtype becomes "0", otherwise it is trimmed, e.g. " 55 " becomes
        // "55".
        identity.setLoadType(loadType == null || loadType.trim().isEmpty() ? "0" : loadType.trim());
        identity.setClientIp(SSOWebUtils.getClientIP(req));
        Map<String, String> extvalue = new HashMap<>();
        for (Map.Entry<String, String[]> e : req.getParameterMap().entrySet()) {
            if (!PARAM_PRINCIPAL.equals(e.getKey()) && !PARAM_CREDENTIAL.equals(e.getKey()) && e.getValue() != null
                    && e.getValue().length > 0) {
                // Only the first value of each parameter is kept and the password never enters
                // extvalue, e.g. "username=a&password=b&loadtype=55&lang=zh&lang=en" gives
                // {loadtype=55, lang=zh}.
                extvalue.put(e.getKey(), e.getValue()[0]);
            }
        }
        identity.setExtvalue(extvalue);
        return identity;
    }

    /**
     * 执行登记在 flowName 下的自定义构建器的失败处理；true 表示已处理
     */
    protected boolean doPostBuildCustomIdentityBuilder(AuthenticationToken token, AuthenticationException e,
            ServletRequest request, ServletResponse response, String flowName)
    {
        AbstractIdentityBuilder custom = ContextBeanFactory.getInstance().getCustomIdentityBuilder(flowName);
        if (custom == null) {
            return false;
        }
        // The registered builder answers the failure entirely; the caller's default error page is
        // not written.
        custom.postBuild(token, e, request, response);
        return true;
    }

    /**
     * 记录异常登录
     */
    protected void abnormalRemind(String message, AuthenticationException e)
    {
        // Logs only the message, not the stack trace; subclasses override this to record failures
        // elsewhere.
        logger.warn("登录失败：{}", message);
    }

    /**
     * ajax 应答：参数作为JSON（systemMessages、showVerifyCode）
     */
    protected void addCallBackMessageWithAjax(Map<String, String> params, HttpServletResponse response)
    {
        // The map is serialised with fastjson, so keys and values appear as JSON strings.
        SSOWebUtils.writeJson(response, JSON.toJSONString(params));
    }

    /**
     * ajax 应答：让页面跳转到应用内地址 url
     */
    protected void redirectWithAjax(String url, HttpServletResponse response)
    {
        SSOWebUtils.redirectWithAjax(url, response, true);
    }

    protected void renderResponse(String content, HttpServletResponse response, int status, String charset)
            throws IOException
    {
        // Unlike the other overload, this one lets IOException propagate and always sends
        // text/plain.
        response.setStatus(status);
        // The encoding must be set before getWriter is first called, since a servlet writer keeps
        // the encoding in force when it is obtained.
        response.setCharacterEncoding(charset == null || charset.isEmpty() ? "UTF-8" : charset);
        // Reads the encoding back after setting it, so the content type names the charset actually
        // in use.
        response.setContentType("text/plain;charset=" + response.getCharacterEncoding());
        response.getWriter().write(content == null ? "" : content);
        response.getWriter().flush();
    }

    protected void renderResponse(String content, HttpServletResponse response, int status, String charset,
            String contentType)
    {
        try {
            response.setStatus(status);
            // A content type carrying its own charset, as the failure page's
            // "text/html;charset=utf-8" does, replaces the encoding set here.
            response.setCharacterEncoding(charset == null || charset.isEmpty() ? "UTF-8" : charset);
            response.setContentType(contentType);
            response.getWriter().write(content == null ? "" : content);
            response.getWriter().flush();
        }
        catch (IOException e) {
            // Write failures are only logged, so the caller carries on as if the reply were sent.
            logger.error("应答写出失败", e);
        }
    }
}
