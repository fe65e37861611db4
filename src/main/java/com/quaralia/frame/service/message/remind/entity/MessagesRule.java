/*
 * Maps one messages_rule row tying a type guid to a channel guid with an isenable flag, a message
 * template and a mobileitem value. The typename and channelname columns are read and written like
 * the others, so a rule carries display names beside its guids.
 */
package com.quaralia.frame.service.message.remind.entity;

import com.quaralia.core.BaseEntity;
import com.quaralia.core.annotation.Entity;

/**
 * 消息规则：某类型在某渠道是否发送及模板
 */
@Entity(table = "messages_rule", id = {"rowguid"})
public class MessagesRule extends BaseEntity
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

    public String getTypeGuid()
    {
        return getStr("typeguid");
    }

    public void setTypeGuid(String typeGuid)
    {
        set("typeguid", typeGuid);
    }

    public String getChannelGuid()
    {
        return getStr("channelguid");
    }

    public void setChannelGuid(String channelGuid)
    {
        set("channelguid", channelGuid);
    }

    // An Integer flag with values 0, 1 and 2, and unboxing it throws when the column is null.
    public Integer getIsEnable()
    {
        return getInt("isenable");
    }

    public void setIsEnable(Integer isEnable)
    {
        set("isenable", isEnable);
    }

    // The template from which the reminder text that a channel's send receives as content is
    // filled.
    public String getMessageTemplate()
    {
        return getStr("messagetemplate");
    }

    public void setMessageTemplate(String messageTemplate)
    {
        set("messagetemplate", messageTemplate);
    }

    public String getMobileItem()
    {
        return getStr("mobileitem");
    }

    public void setMobileItem(String mobileItem)
    {
        set("mobileitem", mobileItem);
    }

    public String getTypeName()
    {
        return getStr("typename");
    }

    public void setTypeName(String typeName)
    {
        set("typename", typeName);
    }

    public String getChannelName()
    {
        return getStr("channelname");
    }

    public void setChannelName(String channelName)
    {
        set("channelname", channelName);
    }
}
