/*
 * Maps a frame_portalcolumn row keyed by rowguid; a column belongs to an element and may sit under
 * a parent column, and its show-number flag is stored as an integer.
 */
package com.quaralia.frame.service.ui.portal.entity;

import com.quaralia.core.BaseEntity;
import com.quaralia.core.annotation.Entity;

/**
 * 门户元素栏目
 */
@Entity(table = "frame_portalcolumn", id = {"rowguid"})
public class FramePortalColumn extends BaseEntity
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

    public String getElementGuid()
    {
        return getStr("elementguid");
    }

    public void setElementGuid(String elementGuid)
    {
        set("elementguid", elementGuid);
    }

    public String getParentGuid()
    {
        return getStr("parentguid");
    }

    public void setParentGuid(String parentGuid)
    {
        set("parentguid", parentGuid);
    }

    public String getColumnName()
    {
        return getStr("columnname");
    }

    public void setColumnName(String columnName)
    {
        set("columnname", columnName);
    }

    public String getColumnValue()
    {
        return getStr("columnvalue");
    }

    public void setColumnValue(String columnValue)
    {
        set("columnvalue", columnValue);
    }

    // Any non-zero stored value reads true and a null column reads false, so the result is never
    // null.
    public Boolean getIsShowNum()
    {
        Integer v = getInt("isshownum");
        return v != null && v != 0;
    }

    // Stores 1 or 0, or null to clear the column.
    public void setIsShowNum(Boolean isShowNum)
    {
        set("isshownum", isShowNum == null ? null : (isShowNum ? 1 : 0));
    }
}
