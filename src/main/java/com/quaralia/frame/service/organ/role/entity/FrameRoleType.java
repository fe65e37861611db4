/*
 * Entity mapped to Frame_RoleType and keyed by roletypeguid, with accessors for guid and name.
 */
package com.quaralia.frame.service.organ.role.entity;

import com.quaralia.core.BaseEntity;
import com.quaralia.core.annotation.Entity;

/**
 * 角色分类
 */
@Entity(table = "Frame_RoleType", id = {"roletypeguid"})
public class FrameRoleType extends BaseEntity
{
    private static final long serialVersionUID = 1L;

    public String getRoleTypeGuid()
    {
        return getStr("roletypeguid");
    }

    public void setRoleTypeGuid(String value)
    {
        set("roletypeguid", value);
    }

    public String getRoleTypeName()
    {
        return getStr("roletypename");
    }

    public void setRoleTypeName(String value)
    {
        set("roletypename", value);
    }

    public FrameRoleType()
    {
    }

    // Sets the four columns directly; a null or empty baseOuGuid makes the category appear for
    // every base organisation in the filtered category listing.
    public FrameRoleType(String roleTypeGuid, String roleTypeName, int orderNumber, String baseOuGuid)
    {
        set("roletypeguid", roleTypeGuid);
        set("roletypename", roleTypeName);
        set("ordernumber", orderNumber);
        set("baseouguid", baseOuGuid);
    }
}
