/*
 * Guards field names that services splice into SQL, returning only those DbKit accepts as column
 * names, lower-cased with Locale.ROOT.
 */
package com.quaralia.frame.service.organ.util;

import com.quaralia.core.utils.DbKit;

import java.util.Locale;

/**
 * 组织架构服务按字段名查询时的列名检查
 */
public class OrganSqlUtil
{
    private OrganSqlUtil()
    {
    }

    /**
     * 小写后的列名；不是简单标识符时为 null
     */
    public static String column(String fieldName)
    {
        return DbKit.isColumnName(fieldName) ? fieldName.toLowerCase(Locale.ROOT) : null;
    }
}
