/*
 * Entity mapped to the excel_import_history table, with rowguid as its id. Each accessor reads or
 * writes one column by its string key through BaseEntity's getStr, getDate and set, so each key
 * must match its column name exactly.
 */
package com.quaralia.basic.faces.dataimport.domain;

import com.quaralia.core.BaseEntity;
import com.quaralia.core.annotation.Entity;

import java.util.Date;

/**
 * Excel 导入历史
 */
@Entity(table = "excel_import_history", id = {"rowguid"})
public class ExcelImportHistory extends BaseEntity
{
    // Kept fixed so serialized instances stay compatible when fields change.
    private static final long serialVersionUID = 1L;

    // rowguid is the id column named in @Entity.
    public String getRowguid()
    {
        return getStr("rowguid");
    }

    public void setRowguid(String rowguid)
    {
        set("rowguid", rowguid);
    }

    // Links the history row to the imported file's attachment.
    public String getAttachguid()
    {
        return getStr("attachguid");
    }

    public void setAttachguid(String attachguid)
    {
        set("attachguid", attachguid);
    }

    // Kept as a string next to attachguid.
    public String getAttachmd5()
    {
        return getStr("attachmd5");
    }

    public void setAttachmd5(String attachmd5)
    {
        set("attachmd5", attachmd5);
    }

    public String getImportresult()
    {
        return getStr("importresult");
    }

    public void setImportresult(String importresult)
    {
        set("importresult", importresult);
    }

    public String getImportdetail()
    {
        return getStr("importdetail");
    }

    public void setImportdetail(String importdetail)
    {
        set("importdetail", importdetail);
    }

    // The importing user's guid is stored separately from the operator's display name below.
    public String getImportuserguid()
    {
        return getStr("importuserguid");
    }

    public void setImportuserguid(String importuserguid)
    {
        set("importuserguid", importuserguid);
    }

    public String getOperateusername()
    {
        return getStr("operateusername");
    }

    public void setOperateusername(String operateusername)
    {
        set("operateusername", operateusername);
    }

    // The only column read as a Date; every other accessor here uses strings.
    public Date getOperatedate()
    {
        return getDate("operatedate");
    }

    public void setOperatedate(Date operatedate)
    {
        set("operatedate", operatedate);
    }
}
