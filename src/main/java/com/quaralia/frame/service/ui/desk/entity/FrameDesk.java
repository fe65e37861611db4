/*
 * Maps one frame_desk row, keyed by rowguid, for one screen of an interface (uiguid); the services
 * sort desks by ordernumber and seed personal modules onto the first one.
 */
package com.quaralia.frame.service.ui.desk.entity;

import com.quaralia.core.BaseEntity;
import com.quaralia.core.annotation.Entity;

/**
 * 界面的一屏桌面
 */
@Entity(table = "frame_desk", id = {"rowguid"})
public class FrameDesk extends BaseEntity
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

    public String getDeskName()
    {
        return getStr("deskname");
    }

    public void setDeskName(String deskName)
    {
        set("deskname", deskName);
    }

    // Ordering key used by listAllDeskOfUI and initAllAppOfMyself.
    public Integer getOrderNumber()
    {
        return getInt("ordernumber");
    }

    public void setOrderNumber(Integer orderNumber)
    {
        set("ordernumber", orderNumber);
    }
}
