/*
 * Maps one row of the messages_type table, keyed by rowguid, onto typed getters and setters that
 * read and write named columns through the inherited BaseEntity store. Other services refer to a
 * type by its rowguid, which messages, rules and personal rules hold as typeguid. The message
 * service can also look a type up by its typeid.
 */
package com.quaralia.frame.service.message.remind.entity;

import com.quaralia.core.BaseEntity;
import com.quaralia.core.annotation.Entity;

/**
 * 消息类型
 */
@Entity(table = "messages_type", id = {"rowguid"})
public class MessagesType extends BaseEntity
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

    // typeid is the lookup key for getMessagesTypeByTypeID. The rowguid, not this value, is what
    // messages_message stores in typeguid.
    public String getTypeID()
    {
        return getStr("typeid");
    }

    public void setTypeID(String typeID)
    {
        set("typeid", typeID);
    }

    public String getTypeName()
    {
        return getStr("typename");
    }

    public void setTypeName(String typeName)
    {
        set("typename", typeName);
    }

    public String getOpenType()
    {
        return getStr("opentype");
    }

    public void setOpenType(String openType)
    {
        set("opentype", openType);
    }

    public String getUpdateMode()
    {
        return getStr("updatemode");
    }

    public void setUpdateMode(String updateMode)
    {
        set("updatemode", updateMode);
    }

    public String getIconBgColor()
    {
        return getStr("iconbgcolor");
    }

    public void setIconBgColor(String iconBgColor)
    {
        set("iconbgcolor", iconBgColor);
    }

    public String getSmallIcon()
    {
        return getStr("smallicon");
    }

    public void setSmallIcon(String smallIcon)
    {
        set("smallicon", smallIcon);
    }

    public String getBigIcon()
    {
        return getStr("bigicon");
    }

    public void setBigIcon(String bigIcon)
    {
        set("bigicon", bigIcon);
    }

    // The message service lists types in ascending ordernumber, both when it returns the types in
    // use and when it builds a user's settings JSON.
    public Integer getOrderNumber()
    {
        return getInt("ordernumber");
    }

    public void setOrderNumber(Integer orderNumber)
    {
        set("ordernumber", orderNumber);
    }
}
