/*
 * Extends the common component state with the table's paging, sort, selection, posted rows and
 * visible columns, all read once in the constructor. Missing numbers fall back to page 0 and size
 * 10, and a missing id field falls back to rowguid. selectKeys, data or columns that are not lists
 * become empty lists. validate adds checks for the sort field, the id field and the sort
 * direction.
 */
package com.quaralia.core.dto.query;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 表格提交的状态：页码、页大小、排序、选中行主键、行数据、列
 */
public class Q_DataGrid extends CommonQuery
{
    private final int pageIndex;

    private final int pageSize;

    private final String sortField;

    private final String sortOrder;

    private final List<String> selectKeys = new ArrayList<>();

    private final List<Map<String, Object>> data = new ArrayList<>();

    private final List<String> columns = new ArrayList<>();

    private final String idField;

    @SuppressWarnings("unchecked")
    public Q_DataGrid(Map<String, Object> json)
    {
        super(json);
        // Blank or absent numbers use the default, but a non-numeric value throws
        // NumberFormatException from Integer.parseInt.
        pageIndex = toInt(json.get("pageIndex"), 0);
        pageSize = toInt(json.get("pageSize"), 10);
        sortField = str(json.get("sortField"));
        sortOrder = str(json.get("sortOrder"));
        // An explicit idField is used as given, even when empty.
        idField = json.get("idField") == null ? "rowguid" : json.get("idField").toString();
        if (json.get("selectKeys") instanceof List) {
            for (Object key : (List<Object>) json.get("selectKeys")) {
                // Keys are stored through str, so numeric keys become strings and null stays null.
                selectKeys.add(str(key));
            }
        }
        if (json.get("data") instanceof List) {
            for (Object row : (List<Object>) json.get("data")) {
                data.add((Map<String, Object>) row);
            }
        }
        if (json.get("columns") instanceof List) {
            for (Object column : (List<Object>) json.get("columns")) {
                columns.add(str(column));
            }
        }
    }

    private static int toInt(Object value, int defaultValue)
    {
        if (value == null || value.toString().trim().isEmpty()) {
            return defaultValue;
        }
        return Integer.parseInt(value.toString().trim());
    }

    @Override
    public void validate()
    {
        super.validate();
        check("sortField", sortField);
        check("idField", idField);
        // Any non-empty order other than asc or desc, in any letter case, is rejected by passing
        // "?", which the name pattern refuses, so the exception names sortOrder.
        if (sortOrder != null && !sortOrder.isEmpty() && !"asc".equalsIgnoreCase(sortOrder)
                && !"desc".equalsIgnoreCase(sortOrder)) {
            check("sortOrder", "?");
        }
    }

    public int getPageIndex()
    {
        return pageIndex;
    }

    public int getPageSize()
    {
        return pageSize;
    }

    public String getSortField()
    {
        return sortField;
    }

    public String getSortOrder()
    {
        return sortOrder;
    }

    public List<String> getSelectKeys()
    {
        return selectKeys;
    }

    public List<Map<String, Object>> getData()
    {
        return data;
    }

    /** 页面表格的列字段；为空时行数据全部输出 */
    public List<String> getColumns()
    {
        return columns;
    }

    /** 行主键字段，默认 rowguid */
    public String getIdField()
    {
        return idField;
    }
}
