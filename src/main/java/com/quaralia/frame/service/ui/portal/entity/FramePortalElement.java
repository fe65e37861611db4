/*
 * Maps a frame_portalelement row keyed by rowguid, with name, URL, a show-title flag stored as an
 * integer, and sizey.
 */
package com.quaralia.frame.service.ui.portal.entity;

import com.quaralia.core.BaseEntity;
import com.quaralia.core.annotation.Entity;

/**
 * 门户元素
 */
@Entity(table = "frame_portalelement", id = {"rowguid"})
public class FramePortalElement extends BaseEntity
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

    public String getElementName()
    {
        return getStr("elementname");
    }

    public void setElementName(String elementName)
    {
        set("elementname", elementName);
    }

    public String getElementUrl()
    {
        return getStr("elementurl");
    }

    public void setElementUrl(String elementUrl)
    {
        set("elementurl", elementUrl);
    }

    // Any non-zero stored value reads true and a null column reads false, so the result is never
    // null.
    public Boolean getIsShowTitle()
    {
        Integer v = getInt("isshowtitle");
        return v != null && v != 0;
    }

    // Stores 1 or 0, or null to clear the column.
    public void setIsShowTitle(Boolean isShowTitle)
    {
        set("isshowtitle", isShowTitle == null ? null : (isShowTitle ? 1 : 0));
    }

    public Integer getSizey()
    {
        return getInt("sizey");
    }

    public void setSizey(Integer sizey)
    {
        set("sizey", sizey);
    }
}
