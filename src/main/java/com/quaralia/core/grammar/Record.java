/*
 * Map of column values that ignores the case of keys, keeping the first spelling used for each key
 * and the insertion order of LinkedHashMap. A side map from lowercased key to stored key is
 * consulted by every lookup and write, so both maps must change together. The overridden put,
 * putAll, remove and clear keep them in step. The typed getters convert stored values loosely and
 * return null for missing values. Equality and hash use object identity.
 */
package com.quaralia.core.grammar;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 一行数据：键不区分大小写、保持插入顺序的 Map；equals/hashCode 为对象本身
 */
public class Record extends LinkedHashMap<String, Object> implements Cloneable
{
    private static final long serialVersionUID = 1L;

    /** 小写键 -> 实际存放的键 */
    private Map<String, String> keys = new HashMap<>();

    private static String lower(Object key) {
        return key == null ? null : key.toString().toLowerCase();
    }

    private String realKey(Object key) {
        String real = keys.get(lower(key));
        // For an unknown key, the key's own string form is used, so the lookup in the backing map
        // simply misses.
        return real == null ? (key == null ? null : key.toString()) : real;
    }

    @Override
    public Object get(Object key) {
        return super.get(realKey(key));
    }

    @Override
    public Object getOrDefault(Object key, Object defaultValue) {
        // Checks through containsKey, so a key stored with a null value returns null rather than
        // the default.
        return containsKey(key) ? get(key) : defaultValue;
    }

    @Override
    public boolean containsKey(Object key) {
        // Answers from the side map, so 'ID' and 'id' both match a key stored as 'Id'.
        return keys.containsKey(lower(key));
    }

    @Override
    public Object put(String key, Object value) {
        // The first spelling of a key is kept: put("Id",1) followed by put("ID",2) leaves one
        // entry under "Id" with value 2.
        String real = keys.get(lower(key));
        if (real == null) {
            keys.put(lower(key), key);
            real = key;
        }
        return super.put(real, value);
    }

    @Override
    public void putAll(Map<? extends String, ?> m) {
        // Goes through put so that each entry is registered in the side map.
        for (Map.Entry<? extends String, ?> e : m.entrySet()) {
            put(e.getKey(), e.getValue());
        }
    }

    @Override
    public Object remove(Object key) {
        // Removes the side-map entry first. A key that was never added returns null without
        // touching the backing map.
        String real = keys.remove(lower(key));
        return real == null ? null : super.remove(real);
    }

    @Override
    public void clear() {
        keys.clear();
        super.clear();
    }

    public void set(String key, Object value) {
        put(key, value);
    }

    public String getStr(String key) {
        Object v = get(key);
        return v == null ? null : v.toString();
    }

    /**
     * Other number types are truncated, and text is trimmed and parsed. Blank text gives null, and
     * non-numeric text throws NumberFormatException; getLong and getDouble follow the same steps.
     */
    public Integer getInt(String key) {
        Object v = get(key);
        if (v == null || v instanceof Integer) {
            return (Integer) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue();
        }
        String s = v.toString().trim();
        return s.isEmpty() ? null : Integer.valueOf(s);
    }

    public Long getLong(String key) {
        Object v = get(key);
        if (v == null || v instanceof Long) {
            return (Long) v;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        String s = v.toString().trim();
        return s.isEmpty() ? null : Long.valueOf(s);
    }

    public Double getDouble(String key) {
        Object v = get(key);
        if (v == null || v instanceof Double) {
            return (Double) v;
        }
        if (v instanceof Number) {
            return ((Number) v).doubleValue();
        }
        String s = v.toString().trim();
        return s.isEmpty() ? null : Double.valueOf(s);
    }

    public BigDecimal getBigDecimal(String key) {
        Object v = get(key);
        if (v == null || v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        // Any value that is not a BigDecimal, numbers included, is converted through its string
        // form.
        String s = v.toString().trim();
        return s.isEmpty() ? null : new BigDecimal(s);
    }

    public Date getDate(String key) {
        Object v = get(key);
        // Only Date values, java.time local values and epoch-millisecond numbers convert; strings
        // and any other types give null.
        if (v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof java.time.LocalDateTime) {
            return java.sql.Timestamp.valueOf((java.time.LocalDateTime) v);
        }
        if (v instanceof java.time.LocalDate) {
            return java.sql.Date.valueOf((java.time.LocalDate) v);
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        return null;
    }

    /** 对应的表名，自由记录为空 */
    public String getSql_TableName() {
        return "";
    }

    @Override
    public Record clone() {
        try {
            // The copy is made with the runtime class's no-arg constructor, so subclasses need
            // one. Values are shared rather than deep-copied.
            Record copy = getClass().getDeclaredConstructor().newInstance();
            copy.putAll(this);
            return copy;
        }
        catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        // Identity equality departs from the usual map contract: two records with the same entries
        // are not equal.
        return this == o;
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(this);
    }
}
