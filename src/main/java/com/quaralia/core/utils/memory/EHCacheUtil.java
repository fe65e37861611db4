/*
 * A process-wide cache in one static map shared by all threads. A null value removes the key,
 * because ConcurrentHashMap rejects nulls, so get then returns null.
 */
package com.quaralia.core.utils.memory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 进程内缓存：值按引用保存（取出后修改即生效）
 */
public class EHCacheUtil
{
    private static final Map<String, Object> CACHE = new ConcurrentHashMap<>();

    private EHCacheUtil()
    {
    }

    public static Object get(String key)
    {
        return CACHE.get(key);
    }

    public static void put(String key, Object value)
    {
        if (value == null) {
            CACHE.remove(key);
        }
        else {
            CACHE.put(key, value);
        }
    }
}
