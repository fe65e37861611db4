/*
 * Maps one frame_sysmenu row; unlike FramePersonalMenu it has no user column, so one set of rows
 * serves every user. Menu type follows the constants of ISysMenuService, and ordernumber gives the
 * position.
 */
package com.quaralia.frame.service.ui.uiset.quickmenu.sysmenu.entity;

import com.quaralia.core.BaseEntity;
import com.quaralia.core.annotation.Entity;

/**
 * 系统默认常用菜单
 */
@Entity(table = "frame_sysmenu", id = {"rowguid"})
public class FrameSysMenu extends BaseEntity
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

    public String getRelatedGuid()
    {
        return getStr("relatedguid");
    }

    public void setRelatedGuid(String relatedGuid)
    {
        set("relatedguid", relatedGuid);
    }

    // Holds SYSMENU_TYPE_MODULE (1) or SYSMENU_TYPE_QUICKLINK (2).
    public Integer getMenuType()
    {
        return getInt("menutype");
    }

    public void setMenuType(Integer menuType)
    {
        set("menutype", menuType);
    }

    public Integer getOrderNumber()
    {
        return getInt("ordernumber");
    }

    public void setOrderNumber(Integer orderNumber)
    {
        set("ordernumber", orderNumber);
    }
}
