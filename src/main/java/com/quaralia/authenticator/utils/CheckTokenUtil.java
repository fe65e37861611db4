/*
 * Resolves which user a request acts for and returns the result as an OAuthCheckTokenInfo. A
 * logged-in browser session takes precedence: the identity and the session's "__client_id__"
 * attribute are used, and no token is looked at. Otherwise getAccessToken pulls a bearer token
 * from the header or the access_token parameter, and CheckTokenHandler checks it on the server
 * side. The outcome is cached as a request attribute, so later calls in the same request skip the
 * check. getClientId is a thin view over the same lookup.
 */
package com.quaralia.authenticator.utils;

import com.quaralia.authenticator.api.domain.request.OAuthRpcRequest;
import com.quaralia.authenticator.api.domain.response.OAuthRpcResponse;
import com.quaralia.authenticator.handler.checktoken.CheckTokenHandler;
import com.quaralia.authenticator.handler.checktoken.CheckTokenType;
import com.quaralia.authenticator.identity.Authenticator;
import com.quaralia.authenticator.module.OAuthCheckTokenInfo;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * 判断请求所属用户：浏览器会话登录取Shiro主体，访问令牌请求取令牌所属用户
 */
public class CheckTokenUtil
{
    /**
     * Name of the request attribute that holds the token check result; the class-name prefix keeps
     * it apart from other attributes.
     */
    private static final String REQUEST_KEY = CheckTokenUtil.class.getName() + ".info";

    private CheckTokenUtil()
    {
    }

    /**
     * 从不为null；无人登录时登录名为空
     */
    public static OAuthCheckTokenInfo getCheckTokenInfo(HttpServletRequest request)
    {
        if (request == null) {
            return new OAuthCheckTokenInfo();
        }
        OAuthCheckTokenInfo info = new OAuthCheckTokenInfo();
        // The session path is not cached and asks Authenticator again on every call;
        // getSession(false) avoids creating a session just to read the client id.
        if (Authenticator.isAuthenticated(request)) {
            String loginId = Authenticator.getCurrentIdentity(request);
            info.setLoginid(loginId == null ? "" : loginId);
            HttpSession session = request.getSession(false);
            Object clientId = session == null ? null : session.getAttribute("__client_id__");
            info.setClientId(clientId == null ? "" : clientId.toString());
            return info;
        }
        String token = getAccessToken(request);
        if (token == null) {
            return info;
        }
        // 令牌校验结果在本次请求内复用
        Object cached = request.getAttribute(REQUEST_KEY);
        if (cached instanceof OAuthCheckTokenInfo) {
            return (OAuthCheckTokenInfo) cached;
        }
        OAuthRpcResponse rpc = new CheckTokenHandler().doHandlerInternal(
                OAuthRpcRequest.checkTokenRequest().token(token).checkType(CheckTokenType.SERVER).buildRequest());
        // On a failed check the fields stay as the new object has them, but the object is still
        // cached below, so a bad token is checked once per request rather than once per call.
        if (rpc.success()) {
            info.setLoginid(rpc.getLoginId());
            info.setClientId(rpc.getClientId() == null ? "" : rpc.getClientId());
            info.setLesseeSysName(rpc.getLesseeSysName() == null ? "" : rpc.getLesseeSysName());
            info.setConversationalCohesion(false);
        }
        request.setAttribute(REQUEST_KEY, info);
        return info;
    }

    /**
     * 请求所带令牌的客户端标识；无令牌时为空
     */
    public static String getClientId(HttpServletRequest request)
    {
        return getCheckTokenInfo(request).getClientId();
    }

    /**
     * 请求头 Authorization: Bearer 或参数 access_token 中的令牌
     */
    private static String getAccessToken(HttpServletRequest request)
    {
        String header = request.getHeader("Authorization");
        // Matches the 7 characters "Bearer " without regard to case, so "bearer abc " gives "abc".
        // A Bearer header with nothing after it returns null and does not fall back to the
        // parameter; any other Authorization scheme does fall back.
        if (header != null && header.regionMatches(true, 0, "Bearer ", 0, 7)) {
            String token = header.substring(7).trim();
            return token.isEmpty() ? null : token;
        }
        String token = request.getParameter("access_token");
        return token == null || token.trim().isEmpty() ? null : token.trim();
    }
}
