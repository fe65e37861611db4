/*
 * Gives static access to the current request, session and login state, for code both inside and
 * outside Shiro's filter. The request comes from the subject Shiro bound to the thread, with
 * Spring's request holder as fallback. Login state comes from the bound subject; when none is
 * bound, it is read directly from the authentication attributes Shiro keeps in the servlet
 * session.
 */
package com.quaralia.authenticator.identity;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.UnavailableSecurityManagerException;
import org.apache.shiro.subject.PrincipalCollection;
import org.apache.shiro.subject.Subject;
import org.apache.shiro.subject.support.DefaultSubjectContext;
import org.apache.shiro.util.ThreadContext;
import org.apache.shiro.web.subject.WebSubject;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * 当前登录主体、请求和会话的统一入口
 */
public class Authenticator
{
    private Authenticator()
    {
    }

    /**
     * 当前请求：优先取Shiro过滤器绑定的请求，其次取Spring绑定的请求；无请求时为null
     */
    public static HttpServletRequest getRequest()
    {
        // The Shiro subject is checked first because, inside the filter, it wraps the request
        // Shiro is currently working on.
        Subject subject = ThreadContext.getSubject();
        if (subject instanceof WebSubject) {
            ServletRequest request = ((WebSubject) subject).getServletRequest();
            if (request instanceof HttpServletRequest) {
                return (HttpServletRequest) request;
            }
        }
        // Outside the filter, Spring's RequestContextHolder supplies the request if one is bound
        // to the thread.
        RequestAttributes attrs = RequestContextHolder.getRequestAttributes();
        if (attrs instanceof ServletRequestAttributes) {
            return ((ServletRequestAttributes) attrs).getRequest();
        }
        return null;
    }

    /**
     * 当前会话（不存在时创建）；无请求时为null
     */
    public static HttpSession getSession()
    {
        return getSession(true);
    }

    public static HttpSession getSession(boolean create)
    {
        HttpServletRequest request = getRequest();
        // With create false, an absent session stays null; LoginListenerDispatcher relies on this
        // so that no session is created.
        return request == null ? null : request.getSession(create);
    }

    /**
     * 当前主体是否已认证。线程上没有绑定主体时，从所给请求（或当前请求）的会话中读取认证标记。
     */
    public static boolean isAuthenticated(HttpServletRequest... requests)
    {
        Subject subject = ThreadContext.getSubject();
        if (subject != null) {
            // A bound subject decides on its own; the session is not consulted even when the
            // subject is not authenticated.
            return subject.isAuthenticated() && subject.getPrincipal() != null;
        }
        return getSessionPrincipals(pick(requests)) != null;
    }

    /**
     * 当前主体的登录名；未登录时为null。线程上没有绑定主体时，从所给请求（或当前请求）的会话中读取。
     */
    public static String getCurrentIdentity(HttpServletRequest... requests)
    {
        Subject subject = ThreadContext.getSubject();
        if (subject != null) {
            // An unauthenticated subject yields null even when it has a principal.
            Object principal = subject.isAuthenticated() ? subject.getPrincipal() : null;
            return principal == null ? null : principal.toString();
        }
        PrincipalCollection principals = getSessionPrincipals(pick(requests));
        return principals == null ? null : String.valueOf(principals.getPrimaryPrincipal());
    }

    private static HttpServletRequest pick(HttpServletRequest... requests)
    {
        // Only the first argument is used; no arguments, or a null first one, fall back to the
        // current request.
        return requests != null && requests.length > 0 && requests[0] != null ? requests[0] : getRequest();
    }

    /**
     * 登出当前主体
     */
    public static void logout()
    {
        Subject subject = ThreadContext.getSubject();
        if (subject == null) {
            try {
                // Without a bound subject, SecurityUtils builds one; if no security manager is
                // set, there is nothing to log out.
                subject = SecurityUtils.getSubject();
            }
            catch (UnavailableSecurityManagerException e) {
                return;
            }
        }
        subject.logout();
    }

    /**
     * 单机会话（Servlet容器会话）中Shiro保存的已认证身份
     */
    private static PrincipalCollection getSessionPrincipals(HttpServletRequest request)
    {
        HttpSession session = request == null ? null : request.getSession(false);
        if (session == null) {
            return null;
        }
        // getAttribute on an invalidated session throws IllegalStateException, which is treated as
        // not authenticated.
        try {
            Object authenticated = session.getAttribute(DefaultSubjectContext.AUTHENTICATED_SESSION_KEY);
            Object principals = session.getAttribute(DefaultSubjectContext.PRINCIPALS_SESSION_KEY);
            // Both the authenticated flag and a non-empty principal collection are required for
            // the session to count as logged in.
            if (Boolean.TRUE.equals(authenticated) && principals instanceof PrincipalCollection
                    && !((PrincipalCollection) principals).isEmpty()) {
                return (PrincipalCollection) principals;
            }
        }
        catch (IllegalStateException e) {
            // 会话已失效
        }
        return null;
    }
}
