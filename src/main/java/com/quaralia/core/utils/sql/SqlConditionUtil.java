/*
 * Collects column-to-value equality conditions in insertion order through a fluent builder.
 * Calling eq again with the same column replaces its value but keeps the column's original
 * position.
 */
package com.quaralia.core.utils.sql;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 查询条件构造：getMap() 的键为列名，值为该列要等于的值（由 CommonService.findOne 拼成 "列 = ?" 并按参数传值）
 */
public class SqlConditionUtil
{
    private final Map<String, String> map = new LinkedHashMap<String, String>();

    public SqlConditionUtil eq(String field, String value)
    {
        map.put(field, value);
        return this;
    }

    public Map<String, String> getMap()
    {
        return map;
    }
}
