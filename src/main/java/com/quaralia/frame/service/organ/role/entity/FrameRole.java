/*
 * Entity mapped to Frame_Role and keyed by roleguid; accessors read and write named columns,
 * several of which the role service filters on directly in SQL.
 */
package com.quaralia.frame.service.organ.role.entity;

import com.quaralia.core.BaseEntity;
import com.quaralia.core.annotation.Entity;

/**
 * 角色；roleType 为角色分类 guid，isJobFlag 为 “Y” 表示岗位角色
 */
@Entity(table = "Frame_Role", id = {"roleguid"})
public class FrameRole extends BaseEntity
{
    private static final long serialVersionUID = 1L;

    public String getRoleGuid()
    {
        return getStr("roleguid");
    }

    public void setRoleGuid(String value)
    {
        set("roleguid", value);
    }

    public String getRoleName()
    {
        return getStr("rolename");
    }

    public void setRoleName(String value)
    {
        set("rolename", value);
    }

    // Category guid; null or empty counts as uncategorised in the role service's category query.
    public String getRoleType()
    {
        return getStr("roletype");
    }

    public void setRoleType(String value)
    {
        set("roletype", value);
    }

    // Only the exact value "Y" counts as a job role in the role filters; null or any other value
    // does not.
    public String getIsJobFlag()
    {
        return getStr("isjobflag");
    }

    public void setIsJobFlag(String value)
    {
        set("isjobflag", value);
    }

    // Null or empty marks a role shared by every base organisation in listings filtered by base.
    public String getBelongOuGuid()
    {
        return getStr("belongouguid");
    }

    public String getAppGuid()
    {
        return getStr("appguid");
    }

    public Integer getOrderNumber()
    {
        return getInt("ordernumber");
    }
}
