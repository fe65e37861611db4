/*
 * Maps one frame_deskpersonalmodule row, keyed by rowguid: a user's entry for a desk module, with
 * its desk, position, install flag and optional folder.
 */
package com.quaralia.frame.service.ui.desk.entity;

import com.quaralia.core.BaseEntity;
import com.quaralia.core.annotation.Entity;

/**
 * 个人桌面模块
 */
@Entity(table = "frame_deskpersonalmodule", id = {"rowguid"})
public class FrameDeskPersonalModule extends BaseEntity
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

    public String getUserGuid()
    {
        return getStr("userguid");
    }

    public void setUserGuid(String userGuid)
    {
        set("userguid", userGuid);
    }

    public String getBelongDeskGuid()
    {
        return getStr("belongdeskguid");
    }

    public void setBelongDeskGuid(String belongDeskGuid)
    {
        set("belongdeskguid", belongDeskGuid);
    }

    public String getDeskModuleGuid()
    {
        return getStr("deskmoduleguid");
    }

    public void setDeskModuleGuid(String deskModuleGuid)
    {
        set("deskmoduleguid", deskModuleGuid);
    }

    public Integer getIsInstalled()
    {
        return getInt("isinstalled");
    }

    public void setIsInstalled(Integer isInstalled)
    {
        set("isinstalled", isInstalled);
    }

    public Integer getOrderNumber()
    {
        return getInt("ordernumber");
    }

    public void setOrderNumber(Integer orderNumber)
    {
        set("ordernumber", orderNumber);
    }

    // Rows that share a parentguid form one folder; a null value means no folder, which is why
    // getParentGuidByDesk filters nulls out.
    public String getParentGuid()
    {
        return getStr("parentguid");
    }

    public void setParentGuid(String parentGuid)
    {
        set("parentguid", parentGuid);
    }

    // The folder name is stored on every member row, so a rename goes through updateParentInfo,
    // which rewrites all of them.
    public String getParentName()
    {
        return getStr("parentname");
    }

    public void setParentName(String parentName)
    {
        set("parentname", parentName);
    }
}
