/*
 * Record for frame_tenant rows as tree nodes, keyed by rowguid. It exposes the name and status
 * that TenantServiceImpl filters and sorts on.
 */
package com.quaralia.frame.service.metadata.saas.tenant.entity;

import com.quaralia.core.BaseEntity;
import com.quaralia.core.annotation.Entity;

/**
 * 租户（树节点用）
 */
@Entity(table = "frame_tenant", id = {"rowguid"})
public class FrameTenant extends BaseEntity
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

    public String getTenantname()
    {
        return getStr("tenantname");
    }

    public void setTenantname(String tenantname)
    {
        set("tenantname", tenantname);
    }

    // TenantServiceImpl compares this with a status passed in as text.
    public Integer getStatus()
    {
        return getInt("status");
    }

    public void setStatus(Integer status)
    {
        set("status", status);
    }
}
