/*
 * Maps one administrator-placed frame_deskmodule row, keyed by rowguid, on the desk given by
 * belongdeskguid. listAllDeskModuleOfDesk returns these rows per desk sorted by ordernumber, a
 * column with no accessor here.
 */
package com.quaralia.frame.service.ui.desk.entity;

import com.quaralia.core.BaseEntity;
import com.quaralia.core.annotation.Entity;

/**
 * 管理员放在桌面上的模块
 */
@Entity(table = "frame_deskmodule", id = {"rowguid"})
public class FrameDeskModule extends BaseEntity
{
    private static final long serialVersionUID = 1L;

    public String getRowGuid()
    {
        return getStr("rowguid");
    }

    public void setRowGuid(String rowGuid)
    {
        set("rowguid", rowGuid);
    }

    public String getBelongDeskGuid()
    {
        return getStr("belongdeskguid");
    }

    public void setBelongDeskGuid(String belongDeskGuid)
    {
        set("belongdeskguid", belongDeskGuid);
    }

    public String getSourceGuid()
    {
        return getStr("sourceguid");
    }

    public void setSourceGuid(String sourceGuid)
    {
        set("sourceguid", sourceGuid);
    }

    // The column is spelled costomparam, and the accessor must use that exact name to match it.
    public String getCostomParam()
    {
        return getStr("costomparam");
    }

    public void setCostomParam(String costomParam)
    {
        set("costomparam", costomParam);
    }

    public String getOpenType()
    {
        return getStr("opentype");
    }

    public void setOpenType(String openType)
    {
        set("opentype", openType);
    }
}
