/*
 * Maps a frame_portal row keyed by rowguid, with typed accessors over BaseEntity's column values
 * for type, name, URL, open type and owning base OU.
 */
package com.quaralia.frame.service.ui.portal.entity;

import com.quaralia.core.BaseEntity;
import com.quaralia.core.annotation.Entity;

/**
 * 门户
 */
@Entity(table = "frame_portal", id = {"rowguid"})
public class FramePortal extends BaseEntity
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

    public String getTypeGuid()
    {
        return getStr("typeguid");
    }

    public void setTypeGuid(String typeGuid)
    {
        set("typeguid", typeGuid);
    }

    public String getPortalName()
    {
        return getStr("portalname");
    }

    public void setPortalName(String portalName)
    {
        set("portalname", portalName);
    }

    public String getPortalUrl()
    {
        return getStr("portalurl");
    }

    public void setPortalUrl(String portalUrl)
    {
        set("portalurl", portalUrl);
    }

    public String getOpenType()
    {
        return getStr("opentype");
    }

    public void setOpenType(String openType)
    {
        set("opentype", openType);
    }

    // A null or empty value means the portal is shared; otherwise FramePortalServiceImpl lists it
    // only for that base OU.
    public String getBaseOuGuid()
    {
        return getStr("baseouguid");
    }

    public void setBaseOuGuid(String baseOuGuid)
    {
        set("baseouguid", baseOuGuid);
    }
}
