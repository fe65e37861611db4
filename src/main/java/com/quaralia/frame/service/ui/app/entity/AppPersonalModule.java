/*
 * Maps one app_personalmodule row, keyed by rowguid, that places a module (moduleguid) on one desk
 * (mydeskguid) of one user's view of one interface (uiguid, userguid).
 * AppPersonalModuleServiceImpl creates these rows in initAllAppOfMyself and rewrites their desk,
 * order and uninstall flag in its move and update methods.
 */
package com.quaralia.frame.service.ui.app.entity;

import com.quaralia.core.BaseEntity;
import com.quaralia.core.annotation.Entity;

/**
 * 个人桌面上的应用模块
 */
@Entity(table = "app_personalmodule", id = {"rowguid"})
public class AppPersonalModule extends BaseEntity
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

    public String getUiGuid()
    {
        return getStr("uiguid");
    }

    public void setUiGuid(String uiGuid)
    {
        set("uiguid", uiGuid);
    }

    public String getUserGuid()
    {
        return getStr("userguid");
    }

    public void setUserGuid(String userGuid)
    {
        set("userguid", userGuid);
    }

    public String getModuleGuid()
    {
        return getStr("moduleguid");
    }

    public void setModuleGuid(String moduleGuid)
    {
        set("moduleguid", moduleGuid);
    }

    public String getMyDeskGuid()
    {
        return getStr("mydeskguid");
    }

    public void setMyDeskGuid(String myDeskGuid)
    {
        set("mydeskguid", myDeskGuid);
    }

    // Position within a desk; initAllAppOfMyself numbers new rows from the current maximum plus
    // one, and updateAppPos renumbers from 0.
    public Integer getOrderNumber()
    {
        return getInt("ordernumber");
    }

    public void setOrderNumber(Integer orderNumber)
    {
        set("ordernumber", orderNumber);
    }

    // The service writes 0 or 1 here; listAppOfMyself reads a null as 0.
    public Integer getIsUninstall()
    {
        return getInt("isuninstall");
    }

    public void setIsUninstall(Integer isUninstall)
    {
        set("isuninstall", isUninstall);
    }
}
