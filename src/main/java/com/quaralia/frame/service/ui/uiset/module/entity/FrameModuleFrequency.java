/*
 * Maps one frame_modulefrequency row counting how often a user opened a module. ModuleServiceImpl
 * lists a user's rows by count in descending order, finds one row by module and user guid, and
 * overwrites the count by rowguid.
 */
package com.quaralia.frame.service.ui.uiset.module.entity;

import com.quaralia.core.BaseEntity;
import com.quaralia.core.annotation.Entity;

/**
 * 个人模块使用次数
 */
@Entity(table = "frame_modulefrequency", id = {"rowguid"})
public class FrameModuleFrequency extends BaseEntity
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

    public String getModuleGuid()
    {
        return getStr("moduleguid");
    }

    public void setModuleGuid(String moduleGuid)
    {
        set("moduleguid", moduleGuid);
    }

    // Stored as given; nothing in this class increments it.
    public Integer getCount()
    {
        return getInt("count");
    }

    public void setCount(Integer count)
    {
        set("count", count);
    }
}
