package com.quaralia.core.utils;

import java.util.regex.Pattern;

/**
 * 拼进 SQL 的表名校验：只允许普通标识符（可带 schema. 前缀）
 */
public class DbKit
{
    /**
     * Allows at most one schema prefix: dbo.users passes, while a.b.c and names with spaces or
     * quotes fail.
     */
    private static final Pattern TABLE = Pattern.compile("([A-Za-z_][A-Za-z0-9_]*\\.)?[A-Za-z_][A-Za-z0-9_]*");

    private static final Pattern COLUMN = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");

    private DbKit() {
    }

    public static String checkTableName(String tableName) {
        // Throws instead of returning false, and returns the name so it can be used inline.
        if (tableName == null || !TABLE.matcher(tableName).matches()) {
            throw new IllegalArgumentException("illegal table name: " + tableName);
        }
        return tableName;
    }

    /** 是否为可拼进 SQL 的普通列名（字母、数字、下划线，不以数字开头） */
    public static boolean isColumnName(String name) {
        return name != null && COLUMN.matcher(name).matches();
    }
}
