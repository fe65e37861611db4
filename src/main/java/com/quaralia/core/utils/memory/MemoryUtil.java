/*
 * A static in-process store whose entries may carry an expiry. Expired entries are dropped lazily
 * when read, and the whole store is swept on every 1000th write. Separately, it keeps named groups
 * of string pairs in insertion order, and it has a helper that cuts one page out of a list.
 */
package com.quaralia.core.utils.memory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 进程内键值存储：键可带过期时间（秒）；另有按组存放的字符串 Map
 */
public class MemoryUtil
{
    private static final class Entry
    {
        final Object value;

        /** 过期时刻（毫秒），0 为不过期 */
        final long expireAt;

        Entry(Object value, long expireAt)
        {
            this.value = value;
            this.expireAt = expireAt;
        }

        boolean expired()
        {
            // An expireAt of 0 never expires; otherwise the entry counts as expired from that
            // exact millisecond on.
            return expireAt > 0 && System.currentTimeMillis() >= expireAt;
        }
    }

    private static final Map<String, Entry> STORE = new ConcurrentHashMap<>();

    private static final Map<String, Map<String, String>> GROUPS = new ConcurrentHashMap<>();

    /** 每写入这么多次清一次过期键 */
    private static final int SWEEP_EVERY = 1000;

    private static final AtomicInteger WRITES = new AtomicInteger();

    private MemoryUtil()
    {
    }

    private static Entry entry(String key)
    {
        Entry e = STORE.get(key);
        if (e != null && e.expired()) {
            // The two-argument remove deletes only if the entry is still this expired one, so a
            // fresh value written meanwhile by another thread is kept.
            STORE.remove(key, e);
            return null;
        }
        return e;
    }

    public static Object getFromMemory(String key)
    {
        Entry e = entry(key);
        return e == null ? null : e.value;
    }

    public static <T> T getFromMemory(String key, Class<T> cls)
    {
        Object v = getFromMemory(key);
        return cls.isInstance(v) ? cls.cast(v) : null;
    }

    public static void insertToMemory(String key, Object value)
    {
        put(key, value, 0);
    }

    public static void insertToMemoryWithExpireTime(String key, Object value, int expireSeconds)
    {
        // Multiplying by 1000L keeps the sum in long; for example, 30 seconds gives now + 30000
        // ms. Zero or negative seconds mean no expiry.
        put(key, value, expireSeconds > 0 ? System.currentTimeMillis() + expireSeconds * 1000L : 0);
    }

    /** 替换值，保留原有的过期时间 */
    public static void updateFromMemoryNoChange(String key, Object value)
    {
        Entry e = entry(key);
        // A missing or already expired key is stored without expiry.
        put(key, value, e == null ? 0 : e.expireAt);
    }

    private static void put(String key, Object value, long expireAt)
    {
        // A null value deletes the key, yet it still counts as a write toward the sweep.
        if (value == null) {
            STORE.remove(key);
        }
        else {
            STORE.put(key, new Entry(value, expireAt));
        }
        // The counter is shared by all threads, so exactly one write in each 1000 pays for
        // scanning the whole store. Expired keys that are never read stay in memory until then.
        if (WRITES.incrementAndGet() % SWEEP_EVERY == 0) {
            STORE.values().removeIf(Entry::expired);
        }
    }

    public static boolean isExist(String key)
    {
        return entry(key) != null;
    }

    public static void deleteFromMemory(String key)
    {
        // Deleting does not advance the write counter.
        STORE.remove(key);
    }

    public static void insertToMemoryByGroup(String group, String key, String value)
    {
        // The group map is created on its first insert. Writing an existing key replaces its value
        // but keeps its original position.
        GROUPS.computeIfAbsent(group, g -> Collections.synchronizedMap(new LinkedHashMap<>())).put(key, value);
    }

    /** 组内键值的副本（按插入顺序）；未知组返回 null */
    public static Map<String, String> getMemoryByGroup(String group)
    {
        Map<String, String> map = GROUPS.get(group);
        if (map == null) {
            return null;
        }
        // Collections.synchronizedMap requires holding the map's lock while iterating, and copying
        // iterates.
        synchronized (map) {
            return new LinkedHashMap<>(map);
        }
    }

    public static void remoryMemoryByGroup(String group, String key)
    {
        Map<String, String> map = GROUPS.get(group);
        if (map != null) {
            // Removing the last key leaves an empty group in place, so getMemoryByGroup then
            // returns an empty map rather than null.
            map.remove(key);
        }
    }

    /** 内存分页：first 起 pageSize 条，越界时截断 */
    public static <T> List<T> memoryPage(List<T> list, int first, int pageSize)
    {
        if (list == null) {
            return new ArrayList<>();
        }
        // from is clamped to 0..size. For example, with 25 items, first 20 and pageSize 10: from =
        // 20 and to = min(30, 25) = 25, giving 5 items; first 40 gives from = 25 and an empty
        // page.
        int from = Math.min(Math.max(first, 0), list.size());
        // A pageSize of 0 or less returns everything from 'from' to the end; the long sum avoids
        // int overflow for very large page sizes.
        int to = pageSize <= 0 ? list.size() : (int) Math.min((long) from + pageSize, list.size());
        // subList is only a view of the source list, so it is copied into a new list that is
        // detached from the source.
        return new ArrayList<>(list.subList(from, to));
    }
}
