/*
 * Static concurrent map from a logout mapping id to an HttpSession, drained by mapping id when the
 * OAuth server logs a user out and by session when the session ends.
 */
package com.quaralia.authenticator.session;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpSession;

/**
 * OAuth服务端后台登出用：登出标识（访问令牌）到本地会话的映射，OAuth登录成功时登记
 */
public class SSoBackedSessionMappingStorage
{
    private static final Map<String, HttpSession> SESSIONS = new ConcurrentHashMap<>();

    private SSoBackedSessionMappingStorage()
    {
    }

    public static void addSessionById(String mappingId, HttpSession session)
    {
        if (mappingId != null && session != null) {
            // Nulls are skipped because ConcurrentHashMap rejects them; reusing an id replaces the
            // earlier session.
            SESSIONS.put(mappingId, session);
        }
    }

    /**
     * 移除并返回映射的会话；没有时为null
     */
    public static HttpSession removeSessionByMappingId(String mappingId)
    {
        return mappingId == null ? null : SESSIONS.remove(mappingId);
    }

    /**
     * 会话结束时移除其映射
     */
    public static void removeSession(HttpSession session)
    {
        // Scans every entry and removes all mappings to the session, matched by reference or by
        // equal id, so the cost grows with the number of mappings.
        SESSIONS.values().removeIf(s -> s == session || s.getId().equals(session.getId()));
    }
}
