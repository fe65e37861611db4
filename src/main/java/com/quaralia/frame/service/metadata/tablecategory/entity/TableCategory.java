/*
 * Maps table_category rows, keyed by the integer categoryid. categorynum is the hierarchical code
 * from which CategoryServiceImpl derives levels by prefix.
 */
package com.quaralia.frame.service.metadata.tablecategory.entity;

import com.quaralia.core.BaseEntity;
import com.quaralia.core.annotation.Entity;

/**
 * 业务表分类，categorynum 为层级编码
 */
@Entity(table = "table_category", id = {"categoryid"})
public class TableCategory extends BaseEntity
{
    private static final long serialVersionUID = 1L;

    public Integer getCategoryID()
    {
        return getInt("categoryid");
    }

    public void setCategoryID(Integer categoryID)
    {
        set("categoryid", categoryID);
    }

    public String getCategoryName()
    {
        return getStr("categoryname");
    }

    public void setCategoryName(String categoryName)
    {
        set("categoryname", categoryName);
    }

    // A child's code starts with its parent's code; for example, a child of "01" could be "0101".
    public String getCategoryNum()
    {
        return getStr("categorynum");
    }

    public void setCategoryNum(String categoryNum)
    {
        set("categorynum", categoryNum);
    }
}
