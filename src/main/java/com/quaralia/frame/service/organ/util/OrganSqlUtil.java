package com.quaralia.frame.service.organ.util;

import java.util.Locale;
import java.util.regex.Pattern;

/**
 * 组织架构服务按字段名查询时的列名检查
 */
public class OrganSqlUtil
{
    private static final Pattern COLUMN = Pattern.compile("[a-z_][a-z0-9_]*");

    private OrganSqlUtil()
    {
    }

    /**
     * 小写后的列名；不是简单标识符时为 null
     */
    public static String column(String fieldName)
    {
        String column = fieldName == null ? "" : fieldName.toLowerCase(Locale.ROOT);
        return COLUMN.matcher(column).matches() ? column : null;
    }
}
