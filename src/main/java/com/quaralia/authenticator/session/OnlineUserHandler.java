/*
 * Tracks online users in a static session-id to login-id map, filled by online and cleared on
 * servlet session destruction and on Shiro session stop or expiry. Servlet session destruction
 * also drops that session from the OAuth logout mapping and from CasIdentityBuilderWrapper.
 */
package com.quaralia.authenticator.session;

import com.quaralia.basic.shiro.login.cas.CasIdentityBuilderWrapper;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

import org.apache.shiro.session.Session;
import org.apache.shiro.session.SessionListenerAdapter;

/**
 * 在线用户：登录成功时登记会话，登出或会话结束时移除（web.xml 中登记为会话监听器）
 */
public class OnlineUserHandler extends SessionListenerAdapter implements HttpSessionListener
{
    /**
     * Static and concurrent, so the servlet listener and Shiro listener instances share one map
     * across request threads.
     */
    private static final Map<String, String> SESSIONS = new ConcurrentHashMap<>();

    /**
     * 当前在线用户的登录名（去重），从不为null
     */
    public static List<String> getOnlineUser()
    {
        // A fresh snapshot with duplicate login ids removed, e.g. s1→alice, s2→bob, s3→alice gives
        // alice and bob; order follows the map's iteration, which is not defined.
        return new ArrayList<>(new LinkedHashSet<>(SESSIONS.values()));
    }

    public static void online(String sessionId, String loginId)
    {
        // Nulls are skipped because ConcurrentHashMap rejects null keys and values; a session id
        // seen again replaces its login id.
        if (sessionId != null && loginId != null) {
            SESSIONS.put(sessionId, loginId);
        }
    }

    public static void offline(String sessionId)
    {
        if (sessionId != null) {
            SESSIONS.remove(sessionId);
        }
    }

    @Override
    public void sessionCreated(HttpSessionEvent se)
    {
    }

    @Override
    public void sessionDestroyed(HttpSessionEvent se)
    {
        offline(se.getSession().getId());
        SSoBackedSessionMappingStorage.removeSession(se.getSession());
        CasIdentityBuilderWrapper.removeSession(se.getSession());
    }

    @Override
    public void onStop(Session session)
    {
        // Shiro session ids are objects, so they are turned into strings; removal only works when
        // online was called with the same string form.
        offline(String.valueOf(session.getId()));
    }

    @Override
    public void onExpiration(Session session)
    {
        offline(String.valueOf(session.getId()));
    }
}
