/*
 * Maps Frame_MyAddressBook rows, keyed by rowguid. Each row places one object, given by objectguid
 * with its name and type, into the group named by groupguid, with ordernumber as its sort key.
 */
package com.quaralia.frame.service.organ.addressbook.entity;

import com.quaralia.core.BaseEntity;
import com.quaralia.core.annotation.Entity;

/**
 * 地址簿分组中的一项（人员、岗位或部门）
 */
@Entity(table = "Frame_MyAddressBook", id = {"rowguid"})
public class FrameMyAddressBook extends BaseEntity
{
    private static final long serialVersionUID = 1L;

    public String getRowguid()
    {
        return getStr("rowguid");
    }

    public void setRowguid(String value)
    {
        set("rowguid", value);
    }

    public String getGroupGuid()
    {
        return getStr("groupguid");
    }

    public void setGroupGuid(String value)
    {
        set("groupguid", value);
    }

    // The mobile filter in the service matches this guid against frame_user.userguid.
    public String getObjectGuid()
    {
        return getStr("objectguid");
    }

    public void setObjectGuid(String value)
    {
        set("objectguid", value);
    }

    public String getObjectName()
    {
        return getStr("objectname");
    }

    public void setObjectName(String value)
    {
        set("objectname", value);
    }

    public String getObjectType()
    {
        return getStr("objecttype");
    }

    public void setObjectType(String value)
    {
        set("objecttype", value);
    }

    // Write-only here; the service sorts entries by this column in descending order, then by
    // objectname.
    public void setOrderNumber(Integer value)
    {
        set("ordernumber", value);
    }
}
