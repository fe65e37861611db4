/*
 * Reads a property of the current user session object by reflection. It loads the UserSession
 * class by name, calls its static getInstance, and then calls the getter built from the property
 * name. A null instance gives null.
 */
package com.quaralia.core.utils.web;

import com.quaralia.core.utils.reflect.ReflectUtil;
import com.quaralia.core.utils.string.StringUtil;

/**
 * 当前用户会话对象（UserSession）的属性值
 */
public class SessionUtil
{
    private static final String USER_SESSION = "com.quaralia.basic.authentication.UserSession";

    private SessionUtil()
    {
    }

    /** 如 "ip" 取 getIp()；不在请求中或类不存在时为 null */
    public static Object getUserSessionValue(String name)
    {
        if (WebUtil.getRequest() == null || !ReflectUtil.exist(USER_SESSION)) {
            return null;
        }
        try {
            Object session = Class.forName(USER_SESSION).getMethod("getInstance").invoke(null);
            return session == null ? null
                    : ReflectUtil.invokeMethodWithObj(session, "get" + StringUtil.firstCharToUpperCase(name));
        }
        catch (ReflectiveOperationException e) {
            // Reflection failures after the existence check are rethrown as an unchecked
            // IllegalStateException.
            throw new IllegalStateException(e);
        }
    }
}
