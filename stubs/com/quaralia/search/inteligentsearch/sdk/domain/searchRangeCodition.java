// Stand-in for the full-text search server SDK: one facet (range) condition of a search request.
package com.quaralia.search.inteligentsearch.sdk.domain;

/**
 * 分面条件：字段 fieldname 的值在 startvalue 与 endvalue 之间（按文本比较，空端不限）
 */
public class searchRangeCodition
{
    private String fieldname;

    private String startvalue;

    private String endvalue;

    public String getFieldname()
    {
        return fieldname;
    }

    public void setFieldname(String fieldname)
    {
        this.fieldname = fieldname;
    }

    public String getStartvalue()
    {
        return startvalue;
    }

    public void setStartvalue(String startvalue)
    {
        this.startvalue = startvalue;
    }

    public String getEndvalue()
    {
        return endvalue;
    }

    public void setEndvalue(String endvalue)
    {
        this.endvalue = endvalue;
    }
}
