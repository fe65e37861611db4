/*
 * Gives the OAuth assertion for the current request from one of two places: the cookies set for
 * the client, or the attribute stored in the HTTP session. It also maps an HttpSession back to its
 * Shiro session. Both assertion lookups go through Authenticator for the current request or
 * session, and they return null rather than throwing when nothing is there.
 */
package com.quaralia.authenticator.utils;

import com.quaralia.authenticator.identity.Authenticator;
import com.quaralia.authenticator.module.OAuthContext;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.shiro.session.Session;
import org.apache.shiro.subject.Subject;
import org.apache.shiro.util.ThreadContext;
import org.apache.shiro.web.servlet.ShiroHttpSession;

/**
 * OAuth断言与Shiro会话的访问
 */
public class SubjectUtils
{
    public static final String ASSERTION_SESSION_KEY = "authorizationcontext";

    private SubjectUtils()
    {
    }

    /**
     * 由 Cookie access_token / access_token_expiresin / refresh_token 还原的断言（用户待令牌校验后确定）；无令牌时为null
     */
    public static OAuthContext.Assertion getAssertionFromCookie()
    {
        HttpServletRequest request = Authenticator.getRequest();
        if (request == null || request.getCookies() == null) {
            return null;
        }
        String token = null;
        String refresh = null;
        int expiresIn = 0;
        // If a cookie name repeats, the last one wins. An expiry value that is not an integer
        // becomes 0, and a missing refresh_token stays null.
        for (Cookie cookie : request.getCookies()) {
            if ("access_token".equals(cookie.getName())) {
                token = cookie.getValue();
            }
            else if ("refresh_token".equals(cookie.getName())) {
                refresh = cookie.getValue();
            }
            else if ("access_token_expiresin".equals(cookie.getName())) {
                try {
                    expiresIn = Integer.parseInt(cookie.getValue());
                }
                catch (NumberFormatException e) {
                    expiresIn = 0;
                }
            }
        }
        if (token == null || token.isEmpty()) {
            return null;
        }
        return OAuthContext.Assertion.AssertionBuilder.assertion()
                .setAccessToken(new OAuthContext.AccessTokenInfo(token, expiresIn, refresh)).build();
    }

    /**
     * 当前会话中的断言；非OAuth登录时为null
     */
    public static OAuthContext.Assertion getAssertion()
    {
        // Passes false so that a lookup never creates a session.
        HttpSession session = Authenticator.getSession(false);
        if (session == null) {
            return null;
        }
        Object assertion = session.getAttribute(ASSERTION_SESSION_KEY);
        // An attribute of any other type is treated as absent.
        return assertion instanceof OAuthContext.Assertion ? (OAuthContext.Assertion) assertion : null;
    }

    /**
     * HttpSession 背后的Shiro会话（集群模式下为 SSoDelegatingSession）
     */
    public static Session getDelegatingSession(HttpSession session)
    {
        // A ShiroHttpSession is unwrapped directly. Any other session, or null, falls back to the
        // Shiro subject bound to the current thread, and getSession(false) returns null rather
        // than creating a session.
        if (session instanceof ShiroHttpSession) {
            return ((ShiroHttpSession) session).getSession();
        }
        Subject subject = ThreadContext.getSubject();
        return subject == null ? null : subject.getSession(false);
    }
}
