/*
 * Maps one grant row of frame_attachrightinfo, tied to its rule through configguid. The grant
 * service selects grants by configguid and allowtype and, when a right type is given, by
 * righttype; a grant whose allowtype is "All" marks the rule as open to everyone.
 */
package com.quaralia.frame.service.attach.entity;

import com.quaralia.core.BaseEntity;
import com.quaralia.core.annotation.Entity;

/**
 * 附件下载权限规则下的授权
 */
@Entity(table = "frame_attachrightinfo", id = {"rowguid"})
public class FrameAttachrightinfo extends BaseEntity
{
    private static final long serialVersionUID = 1L;

    public String getRowguid()
    {
        return getStr("rowguid");
    }

    public void setRowguid(String rowguid)
    {
        set("rowguid", rowguid);
    }

    public String getConfigguid()
    {
        return getStr("configguid");
    }

    public void setConfigguid(String configguid)
    {
        set("configguid", configguid);
    }

    public String getAllowtype()
    {
        return getStr("allowtype");
    }

    public void setAllowtype(String allowtype)
    {
        set("allowtype", allowtype);
    }

    public String getAllowto()
    {
        return getStr("allowto");
    }

    public void setAllowto(String allowto)
    {
        set("allowto", allowto);
    }

    // When the caller passes a null or empty right type, this column is not filtered, so grants of
    // every right type count.
    public String getRighttype()
    {
        return getStr("righttype");
    }

    public void setRighttype(String righttype)
    {
        set("righttype", righttype);
    }
}
