/*
 * Builds SQL text for generic list pages. getSearchSql turns filled-in search controls into " and
 * ..." conditions and appends their bind values to the caller's list. The two generateSql
 * overloads wrap that text in a select or a count over the same table. The caller passes the same
 * conditionArgs with either statement.
 */
package com.quaralia.frame.service.metadata.mis.util;

import com.quaralia.core.dto.Component;
import com.quaralia.core.utils.DbKit;

import java.util.List;

/**
 * 通用列表页的 SQL
 */
public class ListGenerator
{

    private ListGenerator()
    {
    }

    /**
     * 查询控件（绑定 + 非空值）拼成 " and col like ?" / " and col = ?"，绑定值按顺序加入 conditionArgs。
     * 文本框模糊匹配，其余精确匹配；表格、树、隐藏域等不参与。
     */
    public static String getSearchSql(List<Component> components, List<Object> conditionArgs)
    {
        StringBuilder sql = new StringBuilder();
        // A null components list adds nothing to conditionArgs.
        if (components == null) {
            return "";
        }
        for (Component component : components) {
            String type = component.getType();
            String bind = component.getBind();
            Object value = component.getValue();
            // Skips controls with no bind, a null or blank value, or a type that isSearchType
            // rejects.
            if (bind == null || value == null || value.toString().trim().isEmpty() || !isSearchType(type)) {
                continue;
            }
            // The column is the part of the bind after its last dot, lower-cased. For example,
            // "Frame_User.UserName" gives "username", and a bind with no dot is used whole.
            String column = bind.substring(bind.lastIndexOf('.') + 1).toLowerCase();
            // When DbKit.isColumnName rejects the column, neither SQL nor an argument is added, so
            // placeholders and args stay paired.
            if (!DbKit.isColumnName(column)) {
                continue;
            }
            if ("textbox".equals(type) || "textarea".equals(type)) {
                sql.append(" and ").append(column).append(" like ?");
                // The value is trimmed and wrapped in % for a contains match, so " ab " binds
                // "%ab%".
                conditionArgs.add("%" + value.toString().trim() + "%");
            }
            else {
                sql.append(" and ").append(column).append(" = ?");
                conditionArgs.add(value.toString().trim());
            }
        }
        return sql.toString();
    }

    /**
     * select * from 表 where 1=1 条件 [order by 排序字段 方向]；排序字段须为标识符，方向为 asc/desc
     */
    public static String generateSql(String tableName, String conditionSql, String sortField, String sortOrder)
    {
        // With "where 1=1", conditionSql, which starts with " and", can be appended as is, and an
        // empty or null condition still gives valid SQL.
        String sql = "select * from " + tableName + " where 1=1" + (conditionSql == null ? "" : conditionSql);
        // A sort clause is added only when DbKit.isColumnName accepts sortField. Any sortOrder
        // other than "desc" (case ignored), null included, gives asc.
        if (DbKit.isColumnName(sortField)) {
            sql += " order by " + sortField + ("desc".equalsIgnoreCase(sortOrder) ? " desc" : " asc");
        }
        return sql;
    }

    /**
     * 同条件的 select count(*)
     */
    public static String generateSql(String tableName, String conditionSql)
    {
        // Uses the same where text as the select overload, so the count and the rows share one
        // filter and one argument list.
        return "select count(*) from " + tableName + " where 1=1" + (conditionSql == null ? "" : conditionSql);
    }

    private static boolean isSearchType(String type)
    {
        return "textbox".equals(type) || "textarea".equals(type) || "combobox".equals(type)
                || "radiobuttonlist".equals(type) || "listbox".equals(type);
    }
}
