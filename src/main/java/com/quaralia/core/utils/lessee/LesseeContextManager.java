/*
 * Keeps the current tenant system name for the running thread and, during a web request, also in
 * the session under lesseeSysName. getlesseeSysName prefers the thread value and falls back to the
 * session only when one already exists. The two stores are cleared separately: clearLesseeSysName
 * touches only the session and clearThreadLocal only the thread. A value set on a pooled thread
 * stays for the next task run on that thread until clearThreadLocal is called.
 */
package com.quaralia.core.utils.lessee;

import javax.servlet.http.HttpServletRequest;

import com.quaralia.core.utils.container.ContainerFactory;

/**
 * 当前租户（lessee）上下文：线程内保存，并在登录时写入会话对象（键 lesseeSysName）
 */
public class LesseeContextManager
{
    private static final String KEY = "lesseeSysName";

    private static final ThreadLocal<String> CURRENT = new ThreadLocal<>();

    private LesseeContextManager()
    {
    }

    /** 设置当前线程与 Web 会话的租户 */
    public static void initContext(String lesseeSysName)
    {
        CURRENT.set(lesseeSysName);
        // Outside a request there is no session to write, so only the thread holds the value.
        if (ContainerFactory.getContainInfo().getCurrentRequest() != null) {
            ContainerFactory.getContainInfo().getSessionObj(true).put(KEY, lesseeSysName);
        }
    }

    /** 只设置当前线程的租户 */
    public static void initContextWithoutWeb(String lesseeSysName)
    {
        CURRENT.set(lesseeSysName);
    }

    /** 当前租户：线程内的，否则会话中的；都没有为 null */
    public static String getlesseeSysName()
    {
        // A thread value wins even when the session holds a different tenant.
        String name = CURRENT.get();
        if (name == null) {
            HttpServletRequest req = ContainerFactory.getContainInfo().getCurrentRequest();
            // getSession(false) returns null when the request has no session, so reading never
            // starts a session just to find the tenant missing.
            if (req != null && req.getSession(false) != null) {
                name = (String) ContainerFactory.getContainInfo().getSessionObj(true).get(KEY);
            }
        }
        return name;
    }

    /** 清除会话中的租户 */
    public static void clearLesseeSysName()
    {
        HttpServletRequest req = ContainerFactory.getContainInfo().getCurrentRequest();
        if (req != null && req.getSession(false) != null) {
            ContainerFactory.getContainInfo().getSessionObj(true).remove(KEY);
        }
    }

    /** 清除当前线程的租户 */
    public static void clearThreadLocal()
    {
        CURRENT.remove();
    }
}
