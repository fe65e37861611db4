/*
 * Builds OAuth2 endpoint addresses under the configured server base, and the parameter sets for
 * the authorize, token, check-token and logout calls. OAuthParams collects non-null parameters in
 * insertion order and renders them as an encoded query or a full URI. The authorize step creates a
 * random state and stores it in the HTTP session, and the token step computes its redirect URL the
 * same way as the authorize step.
 */
package com.quaralia.authenticator.params;

import com.quaralia.authenticator.asutils.SSOConfigEnvironment;
import com.quaralia.authenticator.asutils.SSOWebUtils;
import com.quaralia.authenticator.handler.checktoken.CheckTokenType;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.shiro.web.util.WebUtils;

/**
 * OAuth2服务端各端点地址及本客户端每一步的请求参数
 */
public class OAuth2ParamsHandler
{
    /**
     * 一次OAuth请求：端点地址和参数
     */
    public static class OAuthParams
    {
        private final String endpoint;

        /**
         * LinkedHashMap keeps parameters in the order they were added, so the query lists them in
         * that order.
         */
        private final Map<String, String> params = new LinkedHashMap<>();

        public OAuthParams(String endpoint)
        {
            this.endpoint = endpoint;
        }

        public OAuthParams param(String name, String value)
        {
            // Null values are skipped, so an unset setting such as an empty CLIENT_SECRET config
            // simply omits that parameter; adding a name again replaces its value in its first
            // position.
            if (value != null) {
                params.put(name, value);
            }
            return this;
        }

        public String getEndpoint()
        {
            return endpoint;
        }

        /**
         * 表单编码的参数
         */
        public String getQuery()
        {
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, String> e : params.entrySet()) {
                if (sb.length() > 0) {
                    sb.append('&');
                }
                // Each key and value goes through SSOWebUtils.encode, e.g.
                // param("a","1").param("b","2") gives "a=1&b=2".
                sb.append(SSOWebUtils.encode(e.getKey())).append('=').append(SSOWebUtils.encode(e.getValue()));
            }
            return sb.toString();
        }

        /**
         * 带参数的完整地址
         */
        public String getLocationUri()
        {
            String query = getQuery();
            if (query.isEmpty()) {
                // With no parameters the endpoint is returned without a trailing "?".
                return endpoint;
            }
            // An endpoint that already has a query gets "&", e.g. "logout?x=1" plus "a=1" gives
            // "logout?x=1&a=1".
            return endpoint + (endpoint.indexOf('?') >= 0 ? "&" : "?") + query;
        }
    }

    private String serverPath(ServletRequest request, String endpoint)
    {
        String base = SSOConfigEnvironment.OAUTH_SERVER_URL;
        // Strips every trailing slash so the join adds exactly one, e.g. a base ending "oauth//"
        // yields "oauth/token".
        while (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        String path = base + "/" + endpoint;
        if (request instanceof HttpServletRequest) {
            // Only HTTP requests are passed to getRequestCompleteUrl; other requests get the
            // joined path as is.
            path = SSOWebUtils.getRequestCompleteUrl((HttpServletRequest) request, path);
        }
        return path;
    }

    public String resolveAuthorizePath(ServletRequest request)
    {
        return serverPath(request, "authorize");
    }

    public String resolveTokenPath(ServletRequest request)
    {
        return serverPath(request, "token");
    }

    public String resolveCheckTokenPath(ServletRequest request)
    {
        return serverPath(request, "checktoken");
    }

    public String resolveLogoutPath(HttpServletRequest request)
    {
        return serverPath(request, "logout");
    }

    /**
     * 授权码回调地址
     */
    public String resolveRedirectUrl(ServletRequest request)
    {
        String url = SSOConfigEnvironment.REDIRECT_URL;
        if (url == null || url.isEmpty()) {
            // An unset or empty REDIRECT_URL falls back to "/".
            url = "/";
        }
        return request instanceof HttpServletRequest
                ? SSOWebUtils.getRequestCompleteUrl((HttpServletRequest) request, url) : url;
    }

    /**
     * 授权请求参数；state 同时存入会话，回调时由 SSOWebUtils.validateStateAndClear 比对
     */
    public OAuthParams buildCodeParams(ServletRequest request)
    {
        // A random UUID without its four dashes, leaving 32 hex characters.
        String state = UUID.randomUUID().toString().replace("-", "");
        // getSession() creates a session when none exists, so the state is kept until the
        // callback.
        HttpSession session = WebUtils.toHttp(request).getSession();
        // A second authorize request in the same session replaces the earlier state.
        session.setAttribute(SSOWebUtils.STATE_SESSION_KEY, state);
        // No endpoint is given here; the parameters are response_type, client_id, redirect_uri and
        // state, in that order.
        return new OAuthParams(null).param("response_type", "code").param("client_id", SSOConfigEnvironment.CLIENT_ID)
                .param("redirect_uri", resolveRedirectUrl(request)).param("state", state);
    }

    /**
     * 授权码换令牌的参数
     */
    public OAuthParams buildTokenParams(ServletRequest request, String code)
    {
        // redirect_uri is computed exactly as in the authorize request, since OAuth2 requires the
        // token request to repeat the same value.
        return new OAuthParams(resolveTokenPath(request)).param("grant_type", "authorization_code").param("code", code)
                .param("client_id", SSOConfigEnvironment.CLIENT_ID)
                .param("client_secret", SSOConfigEnvironment.CLIENT_SECRET)
                .param("redirect_uri", resolveRedirectUrl(request));
    }

    /**
     * 登出请求；第一个参数为 "登出后回到的完整地址,CLIENT_ID"
     */
    public OAuthParams buildLogoutParams(String redirectUrlCommaClientId, String logoutPath)
    {
        String redirect = redirectUrlCommaClientId;
        String clientId = SSOConfigEnvironment.CLIENT_ID;
        // The last comma splits the string, so commas in the URL stay with it, e.g.
        // "/home?x=a,b,app1" gives redirect "/home?x=a,b" and client id "app1"; with no comma the
        // whole string is the redirect and the configured CLIENT_ID is used.
        int comma = redirectUrlCommaClientId.lastIndexOf(',');
        if (comma >= 0) {
            redirect = redirectUrlCommaClientId.substring(0, comma);
            clientId = redirectUrlCommaClientId.substring(comma + 1);
        }
        return new OAuthParams(logoutPath).param("redirect_uri", redirect).param("client_id", clientId);
    }

    /**
     * 令牌校验请求
     */
    public OAuthParams buildCheckTokenParams(String requestUrl, String token, String checkTokenPath,
            CheckTokenType type)
    {
        // check_type carries the enum constant's name, and a null requestUrl leaves request_url
        // out.
        return new OAuthParams(checkTokenPath).param("token", token).param("client_id", SSOConfigEnvironment.CLIENT_ID)
                .param("client_secret", SSOConfigEnvironment.CLIENT_SECRET).param("check_type", type.name())
                .param("request_url", requestUrl);
    }
}
