/*
 * Maps one frame_quicklink row keyed by linkguid: a named link with its address, icon, blank flag
 * and position. Every accessor passes its value through BaseEntity unchanged.
 */
package com.quaralia.frame.service.ui.uiset.quickmenu.quicklink.entity;

import com.quaralia.core.BaseEntity;
import com.quaralia.core.annotation.Entity;

/**
 * 快捷链接
 */
@Entity(table = "frame_quicklink", id = {"linkguid"})
public class FrameQuickLink extends BaseEntity
{
    private static final long serialVersionUID = 1L;

    public String getLinkGuid()
    {
        return getStr("linkguid");
    }

    public void setLinkGuid(String linkGuid)
    {
        set("linkguid", linkGuid);
    }

    public String getLinkName()
    {
        return getStr("linkname");
    }

    public void setLinkName(String linkName)
    {
        set("linkname", linkName);
    }

    public String getLinkUrl()
    {
        return getStr("linkurl");
    }

    public void setLinkUrl(String linkUrl)
    {
        set("linkurl", linkUrl);
    }

    public String getIconAddress()
    {
        return getStr("iconaddress");
    }

    public void setIconAddress(String iconAddress)
    {
        set("iconaddress", iconAddress);
    }

    // Kept as a raw Integer, unlike FrameModule.getIsBlank, which turns a column of the same name
    // into a Boolean.
    public Integer getIsBlank()
    {
        return getInt("isblank");
    }

    public void setIsBlank(Integer isBlank)
    {
        set("isblank", isBlank);
    }

    // getFrameQuickLinkAll pages the links in ascending order of this value.
    public Integer getOrderNumber()
    {
        return getInt("ordernumber");
    }

    public void setOrderNumber(Integer orderNumber)
    {
        set("ordernumber", orderNumber);
    }
}
