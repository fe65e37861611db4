/*
 * Carries a spreadsheet export between the page and Exporter: two comma-separated strings whose
 * entries pair by position, plus the rows to write, each row a map from column key to value.
 */
package com.quaralia.basic.faces.export;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 表格导出的描述：逗号分隔的列键与对应的列名（按位置配对），以及页面回传的行
 */
public class ExportModel implements Serializable
{
    private static final long serialVersionUID = 1L;

    private String columnKeys;

    private String columnNames;

    /**
     * Starts empty, so a model built by either constructor exports only the header row until rows
     * are added or set.
     */
    private List<Map<String, Object>> data = new ArrayList<>();

    public ExportModel()
    {
    }

    /**
     * Both strings must be non-null before export, because Exporter splits them directly.
     */
    public ExportModel(String columnKeys, String columnNames)
    {
        this.columnKeys = columnKeys;
        this.columnNames = columnNames;
    }

    public String getColumnKeys()
    {
        return columnKeys;
    }

    public void setColumnKeys(String columnKeys)
    {
        this.columnKeys = columnKeys;
    }

    public String getColumnNames()
    {
        return columnNames;
    }

    public void setColumnNames(String columnNames)
    {
        this.columnNames = columnNames;
    }

    public List<Map<String, Object>> getData()
    {
        return data;
    }

    public void setData(List<Map<String, Object>> data)
    {
        this.data = data;
    }
}
