/*
 * Record for frame_tenant rows as used at login, keyed by rowguid. It maps the same table as
 * FrameTenant but exposes the system name instead of the tenant name.
 */
package com.quaralia.frame.service.metadata.saas.lessee.entity;

import com.quaralia.core.BaseEntity;
import com.quaralia.core.annotation.Entity;

/**
 * 租户（登录用：系统名、状态，10 为启用）
 */
@Entity(table = "frame_tenant", id = {"rowguid"})
public class FrameLessee extends BaseEntity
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

    public String getLesseesysname()
    {
        return getStr("lesseesysname");
    }

    public void setLesseesysname(String lesseesysname)
    {
        set("lesseesysname", lesseesysname);
    }

    // The class comment says 10 means enabled; LesseeServiceImpl does not filter on this value.
    public Integer getStatus()
    {
        return getInt("status");
    }

    public void setStatus(Integer status)
    {
        set("status", status);
    }
}
