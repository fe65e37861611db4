/*
 * Record for one row of table_basicinfo, keyed by tableid. Each accessor reads or writes one
 * lower-case column through BaseEntity's getInt/getStr/set.
 */
package com.quaralia.frame.service.metadata.mis.tableinfo.entity;

import com.quaralia.core.BaseEntity;
import com.quaralia.core.annotation.Entity;

/**
 * 业务表
 */
@Entity(table = "table_basicinfo", id = {"tableid"})
public class TableBasicInfo extends BaseEntity
{
    private static final long serialVersionUID = 1L;

    public Integer getTableID()
    {
        return getInt("tableid");
    }

    public void setTableID(Integer tableID)
    {
        set("tableid", tableID);
    }

    public String getTableName()
    {
        return getStr("tablename");
    }

    public void setTableName(String tableName)
    {
        set("tablename", tableName);
    }

    public String getSqlTableName()
    {
        return getStr("sqltablename");
    }

    public void setSqlTableName(String sqlTableName)
    {
        set("sqltablename", sqlTableName);
    }

    // Category code that TableBasicInfoServiceImpl filters on when it lists and counts tables.
    public String getCategoryNum()
    {
        return getStr("categorynum");
    }

    public void setCategoryNum(String categoryNum)
    {
        set("categorynum", categoryNum);
    }
}
