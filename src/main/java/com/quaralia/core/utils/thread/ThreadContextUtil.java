/*
 * Gives each thread its own lazily created map of named objects. getObj reads from the current
 * thread's map and returns null for unknown keys.
 */
package com.quaralia.core.utils.thread;

import java.util.HashMap;
import java.util.Map;

/**
 * 线程绑定的对象表（无 Web 请求时的会话对象等）
 */
public class ThreadContextUtil
{
    private static final ThreadLocal<Map<String, Object>> CONTEXT = ThreadLocal.withInitial(HashMap::new);

    private ThreadContextUtil()
    {
    }

    public static Object getObj(String key)
    {
        return CONTEXT.get().get(key);
    }
}
