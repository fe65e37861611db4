/*
 * Maps Frame_MyAddressGroup rows, keyed by groupguid, with a parent link for nesting, owner and
 * organization scope, a sort number and a filter flag. It also holds a transient currentType that
 * stays outside the column map.
 */
package com.quaralia.frame.service.organ.addressbook.entity;

import com.quaralia.core.BaseEntity;
import com.quaralia.core.annotation.Entity;

/**
 * 地址簿分组；ownerUserGuid 为用户 guid（个人分组）或 “public”（公共分组）
 */
@Entity(table = "Frame_MyAddressGroup", id = {"groupguid"})
public class FrameMyAddressGroup extends BaseEntity
{
    private static final long serialVersionUID = 1L;

    // Transient and not a column, so it is neither stored nor serialized.
    private transient String currentType;

    public String getGroupGuid()
    {
        return getStr("groupguid");
    }

    public void setGroupGuid(String value)
    {
        set("groupguid", value);
    }

    public String getGroupName()
    {
        return getStr("groupname");
    }

    public void setGroupName(String value)
    {
        set("groupname", value);
    }

    // owneruserguid, belongbaseouguid, appguid and isfilter have no setters; the group service
    // writes them through set with the column name.
    public String getOwnerUserGuid()
    {
        return getStr("owneruserguid");
    }

    public String getBelongBaseOuGuid()
    {
        return getStr("belongbaseouguid");
    }

    // Blank means a top-level group in the service's queries.
    public String getParentGroupGuid()
    {
        return getStr("parentgroupguid");
    }

    public void setParentGroupGuid(String value)
    {
        set("parentgroupguid", value);
    }

    public Integer getOrderNumber()
    {
        return getInt("ordernumber");
    }

    public void setOrderNumber(Integer value)
    {
        set("ordernumber", value);
    }

    // Stored and returned as a string, not a boolean.
    public String getIsFilter()
    {
        return getStr("isfilter");
    }

    /**
     * 树上的分组类别标记（非列）
     */
    public String getCurrentType()
    {
        return currentType;
    }

    public void setCurrentType(String currentType)
    {
        this.currentType = currentType;
    }
}
