/*
 * Maps one messages_personalrule row: the user in userid and the type and channel guids of one
 * pair that user has switched off. Its three data fields line up with the three filters of
 * listMessagesPersonalRule.
 */
package com.quaralia.frame.service.message.remind.entity;

import com.quaralia.core.BaseEntity;
import com.quaralia.core.annotation.Entity;

/**
 * 个人关闭的（类型，渠道）
 */
@Entity(table = "messages_personalrule", id = {"rowguid"})
public class MessagesPersonalRule extends BaseEntity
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

    // The column is userid, while IMessagesPersonalRuleService filters and deletes by a parameter
    // named userGuid.
    public String getUserID()
    {
        return getStr("userid");
    }

    public void setUserID(String userID)
    {
        set("userid", userID);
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
}
