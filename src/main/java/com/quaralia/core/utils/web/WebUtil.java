/*
 * Helpers around the servlet API for the request held by ContainerFactory. They cover session
 * access, parameter reading, URL and path handling, cookies, multipart wrapping and download
 * output. A parsed multipart request is stored as an attribute of the original request, and the
 * parameter readers look there first, so parameters remain readable after the body has been
 * consumed. Most methods expect a non-null request; only the current-request session helpers allow
 * it to be missing.
 */
package com.quaralia.core.utils.web;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.fileupload.servlet.ServletFileUpload;

import com.quaralia.basic.faces.fileupload.MultipartRequest;
import com.quaralia.core.utils.config.ConfigUtil;
import com.quaralia.core.utils.container.ContainerFactory;

/**
 * Servlet 工具：当前请求/会话、参数、地址、下载输出
 */
public class WebUtil
{
    /** 已解析的 multipart 请求存放在原请求的这个属性中（请求体只能读一次） */
    private static final String MULTIPART_ATTR = MultipartRequest.class.getName();

    /**
     * Headers are checked in this order, and the first present value that is not "unknown" wins.
     * X-Forwarded-For therefore takes precedence over the others.
     */
    private static final String[] IP_HEADERS = {"X-Forwarded-For", "Proxy-Client-IP", "WL-Proxy-Client-IP",
            "X-Real-IP" };

    private WebUtil()
    {
    }

    // ---------- 请求与会话 ----------

    public static HttpServletRequest getRequest()
    {
        // Callers in this class treat the result as possibly null, meaning no request is in
        // progress.
        return ContainerFactory.getContainInfo().getCurrentRequest();
    }

    /** 当前请求的会话（没有则创建）；不在请求中为 null */
    public static HttpSession getSession()
    {
        HttpServletRequest req = getRequest();
        // Passing true creates a session when none exists, so merely calling this can start a new
        // session.
        return req == null ? null : req.getSession(true);
    }

    public static HttpSession getSession(HttpServletRequest req)
    {
        return req.getSession(true);
    }

    public static Object getSessionAttribute(HttpSession session, String name)
    {
        return session == null ? null : session.getAttribute(name);
    }

    public static void setSessionAttribute(HttpSession session, String name, Object value)
    {
        if (session != null) {
            session.setAttribute(name, value);
        }
    }

    public static void removeSessionAttribute(HttpSession session, String name)
    {
        if (session != null) {
            session.removeAttribute(name);
        }
    }

    /** 集群模式下把会话属性重新写回（使共享会话存储得到变化），否则不做事 */
    public static void changeSession(HttpServletRequest req)
    {
        if (req != null) {
            // getSession(false) avoids creating a session only to rewrite it. Without an existing
            // session, nothing happens.
            changeSession(req.getSession(false));
        }
    }

    public static void changeSession(HttpSession session)
    {
        if (session == null || !ConfigUtil.isEnableCluster()) {
            return;
        }
        // Collections.list takes a snapshot of the attribute names first, so the loop does not
        // walk the live enumeration while re-setting each attribute.
        for (String name : Collections.list(session.getAttributeNames())) {
            session.setAttribute(name, session.getAttribute(name));
        }
    }

    // ---------- 参数 ----------

    /** 已解析过 multipart 时从解析结果读参数 */
    private static HttpServletRequest params(HttpServletRequest req)
    {
        // getMultipartRequest sets this attribute. Until it has run, or for other requests,
        // parameters come from the original request.
        Object parsed = req.getAttribute(MULTIPART_ATTR);
        return parsed instanceof MultipartRequest ? (HttpServletRequest) parsed : req;
    }

    public static String getParameter(HttpServletRequest req, String name)
    {
        // getParameter, getRequestParameterStr and getRequestParameter all return the first value
        // of the named parameter, taken from the same source.
        return params(req).getParameter(name);
    }

    public static String getRequestParameterStr(HttpServletRequest req, String name)
    {
        return params(req).getParameter(name);
    }

    public static Object getRequestParameter(HttpServletRequest req, String name)
    {
        return params(req).getParameter(name);
    }

    public static Map<String, Object> getRequestParameterMap(HttpServletRequest req)
    {
        return new LinkedHashMap<>(getRequestParametersMap(req));
    }

    /** 参数名 -> 第一个值 */
    public static Map<String, String> getRequestParametersMap(HttpServletRequest req)
    {
        Map<String, String> map = new LinkedHashMap<>();
        for (Map.Entry<String, String[]> e : params(req).getParameterMap().entrySet()) {
            // Only the first of repeated values is kept, so a=1&a=2 gives a -> "1". A parameter
            // with no values maps to null.
            map.put(e.getKey(), e.getValue() == null || e.getValue().length == 0 ? null : e.getValue()[0]);
        }
        return map;
    }

    /** 只含查询串中的参数（已解码） */
    public static Map<String, String> getUrlParamsMap(HttpServletRequest req)
    {
        // Unlike the parameter maps, this excludes form fields sent in the body.
        return queryToMap(req.getQueryString());
    }

    /** 从 URL 文本中读一个参数，没有时为 null */
    public static String getRequestParameterByUrl(String url, String name)
    {
        if (url == null || url.indexOf('?') < 0) {
            return null;
        }
        // Only the text after the first '?' is parsed, with the same splitting and decoding as
        // queryToMap.
        return queryToMap(url.substring(url.indexOf('?') + 1)).get(name);
    }

    private static Map<String, String> queryToMap(String query)
    {
        Map<String, String> map = new LinkedHashMap<>();
        if (query == null) {
            return map;
        }
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int i = pair.indexOf('=');
            // Keys and values are decoded after splitting, so an encoded '&' or '=' inside them
            // does not break the split.
            String key = decode(i < 0 ? pair : pair.substring(0, i));
            // The first occurrence of a key wins, so "a=1&a=2" gives a -> "1". In
            // StringUtil.url2Map the last occurrence wins instead.
            if (!map.containsKey(key)) {
                map.put(key, i < 0 ? "" : decode(pair.substring(i + 1)));
            }
        }
        return map;
    }

    private static String decode(String s)
    {
        try {
            // URLDecoder turns '+' into a space and reads %XX escapes as UTF-8 bytes.
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        }
        catch (IllegalArgumentException e) {
            // A malformed escape such as a lone "%" makes URLDecoder throw
            // IllegalArgumentException. The raw text is kept instead.
            return s;
        }
    }

    // ---------- 地址 ----------

    /** 相对上下文、无前导 / 的请求路径 */
    public static String getRequestURI(HttpServletRequest req)
    {
        String uri = req.getRequestURI();
        String ctx = req.getContextPath();
        // For example, with context "/app", "/app/a/b.html" becomes "a/b.html". With the root
        // context, the path only loses its leading slash.
        if (ctx != null && !ctx.isEmpty() && uri.startsWith(ctx)) {
            uri = uri.substring(ctx.length());
        }
        return uri.startsWith("/") ? uri.substring(1) : uri;
    }

    public static String getRequestURIWithParam(HttpServletRequest req)
    {
        return withQuery(getRequestURI(req), req);
    }

    public static String getRequestURL(HttpServletRequest req)
    {
        return req.getRequestURL().toString();
    }

    public static String getRequestURLWithParam(HttpServletRequest req)
    {
        return withQuery(getRequestURL(req), req);
    }

    private static String withQuery(String s, HttpServletRequest req)
    {
        // getQueryString is the raw, undecoded query, and it is appended as received.
        return req.getQueryString() == null ? s : s + "?" + req.getQueryString();
    }

    /** 页面传来的地址（可能是完整地址）转为相对上下文、无前导 / 的形式，保留查询串 */
    public static String getRequestURIByPageUrl(HttpServletRequest req, String pageUrl)
    {
        if (pageUrl == null) {
            return null;
        }
        String url = pageUrl;
        int scheme = url.indexOf("://");
        if (scheme > 0) {
            int slash = url.indexOf('/', scheme + 3);
            url = slash < 0 ? "/" : url.substring(slash);
        }
        String ctx = req.getContextPath();
        // The context is cut only on a whole-segment match. With context "/app", "/apple" is left
        // alone, while "/app?x" becomes "?x".
        if (ctx != null && !ctx.isEmpty() && (url.equals(ctx) || url.startsWith(ctx + "/") || url.startsWith(ctx + "?"))) {
            url = url.substring(ctx.length());
        }
        return url.startsWith("/") ? url.substring(1) : url;
    }

    public static String getRequestContextPath(HttpServletRequest req)
    {
        return req.getContextPath();
    }

    /** scheme://host[:port]/context */
    public static String getRequestRootUrl(HttpServletRequest req)
    {
        String scheme = req.getScheme();
        int port = req.getServerPort();
        boolean defaultPort = ("http".equals(scheme) && port == 80) || ("https".equals(scheme) && port == 443);
        return scheme + "://" + req.getServerName() + (defaultPort ? "" : ":" + port) + req.getContextPath();
    }

    /** 当前请求的完整地址（含查询串） */
    public static String getRequestCompleteUrl(HttpServletRequest req)
    {
        return getRequestURLWithParam(req);
    }

    /** 相对上下文的地址转为完整地址；已是完整地址时原样返回 */
    public static String getRequestCompleteUrl(HttpServletRequest req, String url)
    {
        if (url == null || url.startsWith("http://") || url.startsWith("https://")) {
            return url;
        }
        // The leading slash is dropped so joining with the root never doubles it. For example,
        // "/x.html" and "x.html" both give root + "/x.html".
        return getRequestRootUrl(req) + "/" + (url.startsWith("/") ? url.substring(1) : url);
    }

    /** DTO 调用的 [action 名, 方法名]：rest/{bean}/{cmd}，或旧式 {bean}.action?cmd= */
    public static String[] getComponentName(HttpServletRequest req)
    {
        String uri = getRequestURI(req);
        String bean = null;
        String cmd = null;
        // For example, "rest/userAction/save" gives ["userAction", "save"].
        // "sys/userAction.action" with cmd=save gives bean "userAction", with the method taken
        // from the parameter.
        int rest = uri.indexOf("rest/");
        if (rest >= 0) {
            // A path that ends right after "rest/" yields [""], so bean is the empty string and
            // cmd starts as null.
            String[] parts = uri.substring(rest + 5).split("/");
            bean = parts.length > 0 ? parts[0] : null;
            cmd = parts.length > 1 ? parts[1] : null;
        }
        else if (uri.endsWith(".action")) {
            bean = uri.substring(uri.lastIndexOf('/') + 1, uri.length() - ".action".length());
        }
        // When the path gives no method name, the cmd parameter is used. This also applies to rest
        // paths that contain only a bean segment.
        if (cmd == null || cmd.isEmpty()) {
            cmd = getRequestParameterStr(req, "cmd");
        }
        return new String[] {bean, cmd };
    }

    public static boolean isAjax(HttpServletRequest req)
    {
        return "XMLHttpRequest".equalsIgnoreCase(req.getHeader("X-Requested-With"));
    }

    /** 页面框架的 action/cmd 调用：带 isCommondto=true 或提交了 commonDto */
    public static boolean isDtoRequest(HttpServletRequest req)
    {
        // isCommondto matches "true" in any letter case. commonDto only has to be present, even if
        // it is empty.
        return "true".equalsIgnoreCase(getRequestParameterStr(req, "isCommondto"))
                || getRequestParameterStr(req, "commonDto") != null;
    }

    /** 以页面后缀结尾的地址（不计查询串） */
    public static boolean isPageRequest(String uri)
    {
        if (uri == null) {
            return false;
        }
        String path = uri.indexOf('?') >= 0 ? uri.substring(0, uri.indexOf('?')) : uri;
        String suffix = ConfigUtil.getPageSuffix();
        // An empty configured suffix turns the check off, so no address counts as a page.
        return !suffix.isEmpty() && path.endsWith(suffix);
    }

    /** 客户端 IP，优先取代理头 */
    public static String getClientIP(HttpServletRequest req)
    {
        for (String header : IP_HEADERS) {
            String v = req.getHeader(header);
            if (v != null && !v.isEmpty() && !"unknown".equalsIgnoreCase(v)) {
                // For example, a forwarded list "client, proxy1, proxy2" yields "client". Without
                // any usable header, the socket's remote address is returned.
                return v.split(",")[0].trim();
            }
        }
        return req.getRemoteAddr();
    }

    public static String getCookie(HttpServletRequest req, String name)
    {
        if (req.getCookies() != null) {
            for (Cookie c : req.getCookies()) {
                // The first cookie with a matching name wins. A request without cookies gives
                // null.
                if (c.getName().equals(name)) {
                    return c.getValue();
                }
            }
        }
        return null;
    }

    public static void addCookie(HttpServletResponse res, String name, String value, int maxAge)
    {
        if (res == null) {
            return;
        }
        Cookie cookie = new Cookie(name, value);
        cookie.setMaxAge(maxAge);
        HttpServletRequest req = getRequest();
        String ctx = req == null ? "" : req.getContextPath();
        // The cookie path is the context path, or "/" for the root context or when called outside
        // a request. The browser then sends the cookie back only for this application's paths.
        cookie.setPath(ctx == null || ctx.isEmpty() ? "/" : ctx);
        res.addCookie(cookie);
    }

    // ---------- 上传与下载 ----------

    /** multipart 请求包装为 MultipartRequest（同一请求只解析一次），否则原样返回 */
    public static HttpServletRequest getMultipartRequest(HttpServletRequest req)
    {
        // Requests that are already wrapped, or were parsed before, are returned as they are. The
        // body can be read only once, so it is parsed at most once per request.
        if (req instanceof MultipartRequest) {
            return req;
        }
        Object parsed = req.getAttribute(MULTIPART_ATTR);
        if (parsed instanceof MultipartRequest) {
            return (MultipartRequest) parsed;
        }
        if (!ServletFileUpload.isMultipartContent(req)) {
            return req;
        }
        MultipartRequest multipart = new MultipartRequest(req);
        // Storing the wrapper on the original request lets params() and later calls here find it.
        req.setAttribute(MULTIPART_ATTR, multipart);
        return multipart;
    }

    public static void respose(HttpServletResponse res, Object content, String fileName, String contentType,
            boolean compress)
    {
        // Convenience form with no request, extra headers, file-name filtering or status code.
        respose(null, res, content, fileName, contentType, compress, null, null, null);
    }

    /**
     * 输出内容（byte[]、InputStream、String 或 File）。给出文件名时作为附件下载（文件名先去掉 specialChar 中的字符再 URL 编码）；
     * compress 时 gzip；headers 最后写入（可覆盖前面的头）；statusCode 非空时设置状态码
     */
    public static void respose(HttpServletRequest req, HttpServletResponse res, Object content, String name,
            String contentType, boolean compress, Map<String, String> headers, String specialChar, Integer statusCode)
    {
        if (content instanceof String) {
            // Only String content sets a UTF-8 response charset, which matches the UTF-8 bytes
            // written for it below.
            res.setCharacterEncoding("UTF-8");
        }
        res.setContentType(contentType == null || contentType.isEmpty() ? "application/octet-stream" : contentType);
        if (name != null && !name.isEmpty()) {
            String fileName = name;
            if (specialChar != null) {
                for (char c : specialChar.toCharArray()) {
                    // Each character of specialChar is removed wherever it appears in the name.
                    // For example, ":*" turns "a:b*.txt" into "ab.txt".
                    fileName = fileName.replace(String.valueOf(c), "");
                }
            }
            // URLEncoder writes spaces as '+', so they are replaced with %20, the percent form
            // filename* expects. The same encoded name is used for both filename and filename*.
            String encoded = URLEncoder.encode(fileName, StandardCharsets.UTF_8).replace("+", "%20");
            res.setHeader("Content-Disposition", "attachment; filename=\"" + encoded + "\"; filename*=UTF-8''" + encoded);
        }
        if (compress) {
            // Headers are all set here, before any body bytes are written, because a committed
            // response no longer accepts header changes.
            res.setHeader("Content-Encoding", "gzip");
        }
        if (headers != null) {
            for (Map.Entry<String, String> h : headers.entrySet()) {
                // These headers are written after the defaults, so a caller can replace values
                // such as Content-Type or Content-Disposition.
                res.setHeader(h.getKey(), h.getValue());
            }
        }
        if (statusCode != null) {
            res.setStatus(statusCode);
        }
        // With null content, only headers and status are set and no body is written.
        if (content == null) {
            return;
        }
        try {
            OutputStream out = res.getOutputStream();
            if (compress) {
                out = new GZIPOutputStream(out);
            }
            if (content instanceof byte[]) {
                out.write((byte[]) content);
            }
            else if (content instanceof InputStream) {
                // An InputStream argument is closed here after copying. Byte arrays, files and the
                // servlet output stream are not closed by this method.
                try (InputStream in = (InputStream) content) {
                    in.transferTo(out);
                }
            }
            else if (content instanceof File) {
                Files.copy(((File) content).toPath(), out);
            }
            else {
                // Any other object, including a String, is written as its toString() in UTF-8.
                out.write(content.toString().getBytes(StandardCharsets.UTF_8));
            }
            // finish() writes the gzip trailer without closing the servlet stream. Without it, the
            // client would receive a truncated gzip body.
            if (out instanceof GZIPOutputStream) {
                ((GZIPOutputStream) out).finish();
            }
            out.flush();
        }
        catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
