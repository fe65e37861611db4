/*
 * Static helpers that the login and single sign-on code uses to classify a request as a callback,
 * page, login or root request. They also build redirect targets from the context path, server
 * address and query string, and write error pages, redirect JSON and cookies. The address helpers
 * share trimSlash, isAbsolute and getServerUrl, so leading slashes are stripped and re-added in
 * one place. The OAuth state kept under STATE_SESSION_KEY is consumed by validateStateAndClear.
 * changeSession writes the current session to the shared store when cluster mode is on.
 */
package com.quaralia.authenticator.asutils;

import com.alibaba.fastjson.JSONObject;
import com.quaralia.authenticator.clustered.shiro.SessionDaoManager;
import com.quaralia.authenticator.session.SSoDelegatingSession;
import com.quaralia.authenticator.utils.SubjectUtils;
import com.quaralia.core.utils.web.WebUtil;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.shiro.session.Session;
import org.apache.shiro.web.util.WebUtils;

/**
 * 登录及单点流程用到的请求、应答和地址工具
 */
public class SSOWebUtils
{
    /**
     * 发起授权时保存在会话中的 state
     */
    public static final String STATE_SESSION_KEY = "oauth2_state";

    private SSOWebUtils()
    {
    }

    /**
     * 是否为单点服务端的回调（OAuth的 code/error + state，或CAS的 ticket）
     */
    public static boolean isRedirectUrl(HttpServletRequest req)
    {
        // A CAS ticket alone is enough. An OAuth callback needs code or error together with a
        // state parameter, which may be empty but must be present.
        if (isNotBlank(req.getParameter("ticket"))) {
            return true;
        }
        return (isNotBlank(req.getParameter("code")) || isNotBlank(req.getParameter("error")))
                && req.getParameter("state") != null;
    }

    /**
     * 是否来自移动端内嵌容器
     */
    public static boolean isEjsContainer(HttpServletRequest req)
    {
        // Handles both a null request and a missing header; the match ignores case.
        String agent = req == null ? null : req.getHeader("User-Agent");
        return agent != null && agent.toLowerCase().contains("epointejs");
    }

    public static boolean isPageRequest(ServletRequest req)
    {
        // getPath strips leading slashes, so one is added back before the suffix test.
        return isPageRequest("/" + getPath(WebUtils.toHttp(req)));
    }

    /**
     * 页面地址：以 / 开头，去掉参数后以页面后缀结尾
     */
    public static boolean isPageRequest(String uri)
    {
        if (uri == null) {
            return false;
        }
        String path = uri;
        int q = path.indexOf('?');
        if (q >= 0) {
            // The query is cut off first, so "/a.do?x=.html" is tested as "/a.do" and is not a
            // page.
            path = path.substring(0, q);
        }
        path = path.toLowerCase();
        return path.endsWith(".html") || path.endsWith(".htm") || path.endsWith(".jsp");
    }

    /**
     * 是否为登录请求：登录过滤地址或登录页所在目录
     */
    public static boolean isLogin(ServletRequest req)
    {
        String path = "/" + getPath(WebUtils.toHttp(req));
        String page = "/" + trimSlash(SSOConfigEnvironment.LOGIN_PAGE);
        // Example: LOGIN_PAGE "frame/pages/login/login" gives page "/frame/pages/login/login" and
        // folder "/frame/pages/login/", so any resource in that folder counts as a login request.
        String folder = page.substring(0, page.lastIndexOf('/') + 1);
        // The folder test is skipped when the login page sits at the root, where folder is just
        // "/" and would match every path.
        return path.equals(SSOConfigEnvironment.LOGIN_ACTION_URL) || path.startsWith(page)
                || (folder.length() > 1 && path.startsWith(folder));
    }

    /**
     * 是否为应用根地址
     */
    public static boolean isRoot(ServletRequest req)
    {
        String path = getPath(WebUtils.toHttp(req));
        // The bare context root, whose path trims to empty, and index.html both count.
        return path.isEmpty() || "index.html".equals(path);
    }

    public static void setRequestAttribute(HttpServletRequest req, String name, Object value)
    {
        req.setAttribute(name, value);
    }

    /**
     * 与发起授权时保存的 state 比较，并清除之
     */
    public static boolean validateStateAndClear(HttpServletRequest req, String state)
    {
        HttpSession session = req.getSession(false);
        if (session == null) {
            return false;
        }
        Object saved = session.getAttribute(STATE_SESSION_KEY);
        // Removed before comparing, so a saved state can be used once even when the comparison
        // fails; a repeated callback finds nothing saved and is rejected.
        session.removeAttribute(STATE_SESSION_KEY);
        // A null on either side fails, so a callback without state never matches.
        return saved != null && state != null && saved.toString().equals(state);
    }

    /**
     * 重定向到当前请求，去掉指定参数
     */
    public static void redirectToCurrentRequest(ServletRequest req, ServletResponse res, String... removeParams)
            throws IOException
    {
        HttpServletRequest request = WebUtils.toHttp(req);
        String url = request.getRequestURI();
        // Example: query "code=1&state=s&page=2" with removeParams "code" and "state" leaves
        // "page=2".
        String query = removeParams(request.getQueryString(), removeParams);
        // When no parameters remain, no "?" is appended.
        if (!query.isEmpty()) {
            url += "?" + query;
        }
        WebUtils.toHttp(res).sendRedirect(url);
    }

    /**
     * 错误页正文
     */
    public static String getErrorMessage(String message)
    {
        return getErrorMessage(message, false, null);
    }

    /**
     * 错误页正文；showBack 为 true 时附返回链接，title 为空时用默认标题
     */
    public static String getErrorMessage(String message, boolean showBack, String title)
    {
        String head = isNotBlank(title) ? title : "登录失败";
        StringBuilder sb = new StringBuilder();
        // The title and message are HTML-escaped; only the fixed back link is raw markup.
        sb.append("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>").append(escapeHtml(head))
                .append("</title></head><body><h3>").append(escapeHtml(head)).append("</h3><p>")
                .append(escapeHtml(message)).append("</p>");
        if (showBack) {
            sb.append("<p><a href=\"javascript:history.back()\">返回</a></p>");
        }
        return sb.append("</body></html>").toString();
    }

    /**
     * 取 addr 的 scheme://host[:port] 前缀，拼上 loginUri；loginUri 本身为完整地址时原样返回
     */
    public static String parseUrlPrefix(String addr, String loginUri)
    {
        // Returns loginUri unchanged when it is already absolute or when addr has no scheme to
        // borrow.
        if (isAbsolute(loginUri) || !isAbsolute(addr)) {
            return loginUri;
        }
        int hostStart = addr.indexOf("://") + 3;
        int slash = addr.indexOf('/', hostStart);
        // The prefix ends at the first slash after the host, so the path of addr is dropped; when
        // there is no such slash, the whole addr is the prefix.
        String prefix = slash < 0 ? addr : addr.substring(0, slash);
        return prefix + "/" + trimSlash(loginUri);
    }

    /**
     * 完整地址原样返回；"/@" 开头的地址只补 scheme://host:port；其余视为应用内地址，补上上下文路径
     */
    public static String getRequestCompleteUrl(HttpServletRequest req, String url)
    {
        if (url == null || isAbsolute(url)) {
            return url;
        }
        if (url.startsWith("/@")) {
            // "/@" addresses keep their leading slash and skip the context path.
            return getServerUrl(req) + url;
        }
        // A relative address gets exactly one slash after the context path, however many leading
        // slashes it had.
        return getServerUrl(req) + req.getContextPath() + "/" + trimSlash(url);
    }

    /**
     * 应用内地址 path 加上当前请求的参数（去掉 excludeParams）。absolute 为 false 时以上下文路径开头；
     * withQuery 为 false 时不带参数。
     */
    public static String getRequestCompleteUrl(HttpServletRequest req, String path, boolean absolute,
            boolean withQuery, String... excludeParams)
    {
        // The context path is "" for the root application, so the result then starts with "/"
        // alone.
        String url = req.getContextPath() + "/" + trimSlash(path);
        if (absolute) {
            url = getServerUrl(req) + url;
        }
        if (withQuery) {
            String query = removeParams(req.getQueryString(), excludeParams);
            if (!query.isEmpty()) {
                // Uses "&" when path already carries a query, so a path like "a.html?x=1" keeps
                // its own parameters.
                url += (url.indexOf('?') >= 0 ? "&" : "?") + query;
            }
        }
        return url;
    }

    /**
     * 放在应用内相对地址前的前缀（经网关访问时的前缀），直连时为空
     */
    public static String getRequestURIPrefix(HttpServletRequest req)
    {
        String prefix = SSOConfigEnvironment.getConfigValue("request_uri_prefix");
        // An unset prefix yields "" rather than null, so callers can concatenate it directly.
        return prefix == null ? "" : prefix;
    }

    /**
     * 把相对地址整理为 WebUtils.issueRedirect 可用的形式（应用内地址以 / 开头）
     */
    public static String formatUrlForIssueRedirect(String url)
    {
        // Null, absolute and slash-led addresses pass through; only a bare relative address gains
        // a slash.
        if (url == null || isAbsolute(url) || url.startsWith("/")) {
            return url;
        }
        return "/" + url;
    }

    public static void addCookie(HttpServletResponse res, String name, String value, int maxAgeSeconds, String path,
            boolean httpOnly)
    {
        // A null value becomes an empty cookie value, and a blank path falls back to "/".
        Cookie cookie = new Cookie(name, value == null ? "" : value);
        cookie.setMaxAge(maxAgeSeconds);
        cookie.setPath(isNotBlank(path) ? path : "/");
        cookie.setHttpOnly(httpOnly);
        res.addCookie(cookie);
    }

    /**
     * 集群模式下把当前会话写回共享会话存储
     */
    public static void changeSession(HttpServletRequest req)
    {
        // Outside cluster mode sessions are not shared, so there is nothing to write back.
        if (!SSOConfigEnvironment.isEnableCluster || req == null) {
            return;
        }
        // false keeps this from creating a session only to save it.
        HttpSession httpSession = req.getSession(false);
        if (httpSession == null) {
            return;
        }
        Session session = SubjectUtils.getDelegatingSession(httpSession);
        // Only the delegating session exposes the stored SimpleSession; other session types are
        // left as they are.
        if (session instanceof SSoDelegatingSession) {
            // update stores the session, or deletes its row when the session is no longer valid.
            new SessionDaoManager().update(((SSoDelegatingSession) session).getSimpleSession());
        }
    }

    /**
     * 客户端IP，优先取代理头
     */
    public static String getClientIP(HttpServletRequest req)
    {
        return req == null ? null : WebUtil.getClientIP(req);
    }

    /**
     * ajax 跳转应答：{"status":{"code":307,"url":url}}；contextRelative 为 true 时 url 为应用内地址，补上上下文路径
     */
    public static void redirectWithAjax(String url, HttpServletResponse res, boolean contextRelative)
    {
        String target = url;
        // Absolute addresses are sent as given, even when contextRelative is true.
        if (contextRelative && !isAbsolute(url)) {
            HttpServletRequest req = com.quaralia.authenticator.identity.Authenticator.getRequest();
            // Without a current request, the context path is taken as empty.
            target = (req == null ? "" : req.getContextPath()) + "/" + trimSlash(url);
        }
        JSONObject status = new JSONObject();
        // Besides code and url, an empty text field is always written; the HTTP status line itself
        // is not changed.
        status.put("code", HttpServletResponse.SC_TEMPORARY_REDIRECT);
        status.put("text", "");
        status.put("url", target);
        JSONObject body = new JSONObject();
        body.put("status", status);
        writeJson(res, body.toJSONString());
    }

    /**
     * 写出JSON应答
     */
    public static void writeJson(HttpServletResponse res, String json)
    {
        try {
            res.setCharacterEncoding("UTF-8");
            res.setContentType("application/json;charset=utf-8");
            res.getWriter().write(json);
            res.getWriter().flush();
        }
        catch (IOException e) {
            // Wrapped as unchecked so callers need not declare IOException.
            throw new IllegalStateException(e);
        }
    }

    /**
     * 应用内路径（不含上下文路径，不以 / 开头）
     */
    public static String getPath(HttpServletRequest req)
    {
        return trimSlash(WebUtils.getPathWithinApplication(req));
    }

    /**
     * 去掉首尾空白和开头的 / 或 \；null 为空串
     */
    public static String trimSlash(String path)
    {
        String p = path == null ? "" : path.trim();
        // Loops so that repeated separators such as "//a" or "\/a" are all removed; trailing
        // slashes stay.
        while (p.startsWith("/") || p.startsWith("\\")) {
            p = p.substring(1);
        }
        return p;
    }

    private static String getServerUrl(HttpServletRequest req)
    {
        String scheme = req.getScheme();
        int port = req.getServerPort();
        // Default ports are left out of the result, as is an unknown port of zero or less.
        boolean defaultPort = ("http".equals(scheme) && port == 80) || ("https".equals(scheme) && port == 443)
                || port <= 0;
        return scheme + "://" + req.getServerName() + (defaultPort ? "" : ":" + port);
    }

    private static String removeParams(String query, String... names)
    {
        if (query == null || query.isEmpty()) {
            return "";
        }
        List<String> excluded = names == null ? List.of() : Arrays.asList(names);
        StringBuilder sb = new StringBuilder();
        for (String pair : query.split("&")) {
            // Names are compared raw, without URL decoding, so an encoded name does not match its
            // plain form.
            String name = pair.contains("=") ? pair.substring(0, pair.indexOf('=')) : pair;
            // Empty pieces from "&&" or a trailing "&" are dropped.
            if (pair.isEmpty() || excluded.contains(name)) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(pair);
        }
        return sb.toString();
    }

    private static boolean isAbsolute(String url)
    {
        return url != null && (url.startsWith("http://") || url.startsWith("https://"));
    }

    private static boolean isNotBlank(String s)
    {
        return s != null && !s.trim().isEmpty();
    }

    private static String escapeHtml(String s)
    {
        if (s == null) {
            return "";
        }
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
                .replace("'", "&#39;");
    }

    /**
     * URL编码（UTF-8）
     */
    public static String encode(String s)
    {
        // Null becomes "" instead of failing; spaces become "+" as in form encoding.
        return URLEncoder.encode(s == null ? "" : s, StandardCharsets.UTF_8);
    }
}
