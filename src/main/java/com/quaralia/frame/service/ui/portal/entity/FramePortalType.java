/*
 * Maps a frame_portaltype row keyed by rowguid, carrying only the type's name.
 */
package com.quaralia.frame.service.ui.portal.entity;

import com.quaralia.core.BaseEntity;
import com.quaralia.core.annotation.Entity;

/**
 * 门户分类
 */
@Entity(table = "frame_portaltype", id = {"rowguid"})
public class FramePortalType extends BaseEntity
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

    public String getTypeName()
    {
        return getStr("typename");
    }

    public void setTypeName(String typeName)
    {
        set("typename", typeName);
    }
}
