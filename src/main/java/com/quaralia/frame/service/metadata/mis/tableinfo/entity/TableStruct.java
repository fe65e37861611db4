/*
 * Record for one field row of table_struct, keyed by fieldid and tied to its table by tableid.
 * Plain accessors map each column to a getter and setter. Two columns get special handling:
 * todispingrid is stored as a 1/0 integer but exposed as a Boolean, and displayflag is a bit mask
 * that TableStructServiceImpl tests to choose fields.
 */
package com.quaralia.frame.service.metadata.mis.tableinfo.entity;

import com.quaralia.core.BaseEntity;
import com.quaralia.core.annotation.Entity;

/**
 * 业务表字段
 */
@Entity(table = "table_struct", id = {"fieldid"})
public class TableStruct extends BaseEntity
{
    private static final long serialVersionUID = 1L;

    public Integer getFieldid()
    {
        return getInt("fieldid");
    }

    public void setFieldid(Integer fieldid)
    {
        set("fieldid", fieldid);
    }

    // Links the field to its table_basicinfo row; TableStructServiceImpl lists fields by this
    // value.
    public Integer getTableid()
    {
        return getInt("tableid");
    }

    public void setTableid(Integer tableid)
    {
        set("tableid", tableid);
    }

    public String getFieldname()
    {
        return getStr("fieldname");
    }

    public void setFieldname(String fieldname)
    {
        set("fieldname", fieldname);
    }

    public String getFieldchinesename()
    {
        return getStr("fieldchinesename");
    }

    public void setFieldchinesename(String fieldchinesename)
    {
        set("fieldchinesename", fieldchinesename);
    }

    public String getFieldtype()
    {
        return getStr("fieldtype");
    }

    public void setFieldtype(String fieldtype)
    {
        set("fieldtype", fieldtype);
    }

    public String getFielddisplaytype()
    {
        return getStr("fielddisplaytype");
    }

    public void setFielddisplaytype(String fielddisplaytype)
    {
        set("fielddisplaytype", fielddisplaytype);
    }

    public String getDatasourceCodename()
    {
        return getStr("datasourcecodename");
    }

    public void setDatasourceCodename(String datasourceCodename)
    {
        set("datasourcecodename", datasourceCodename);
    }

    // Null or 0 reads as false and any other number as true, so this Boolean getter never returns
    // null.
    public Boolean getTodispingrid()
    {
        Integer v = getInt("todispingrid");
        return v != null && v != 0;
    }

    // Writes true as 1 and false as 0 and keeps null; a stored null then reads back as false.
    public void setTodispingrid(Boolean todispingrid)
    {
        set("todispingrid", todispingrid == null ? null : (todispingrid ? 1 : 0));
    }

    // Bit mask tested with a bitwise AND in listTableStruct(tableId, flag); a null mask counts as
    // 0.
    public Integer getDisplayflag()
    {
        return getInt("displayflag");
    }

    public void setDisplayflag(Integer displayflag)
    {
        set("displayflag", displayflag);
    }
}
