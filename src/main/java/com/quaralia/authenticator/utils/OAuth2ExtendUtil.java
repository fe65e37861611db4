/*
 * Keeps a string map of extra values in the current login session under EXTEND_SESSION_KEY, adding
 * or replacing one entry per call.
 */
package com.quaralia.authenticator.utils;

import com.quaralia.authenticator.identity.Authenticator;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpSession;

/**
 * 移动端登录会话中的扩展值
 */
public class OAuth2ExtendUtil
{
    public static final String EXTEND_SESSION_KEY = "oauth2_extend_session";

    private OAuth2ExtendUtil()
    {
    }

    @SuppressWarnings("unchecked")
    public static void setExtendSession(String key, String value)
    {
        HttpSession session = Authenticator.getSession();
        // With no current session the value is silently dropped.
        if (session == null) {
            return;
        }
        Map<String, String> map = (Map<String, String>) session.getAttribute(EXTEND_SESSION_KEY);
        if (map == null) {
            map = new HashMap<>();
        }
        map.put(key, value);
        // The map is created on first use and always written back through setAttribute, so the
        // change passes through the session's own setter even when the map was already stored.
        session.setAttribute(EXTEND_SESSION_KEY, map);
    }
}
