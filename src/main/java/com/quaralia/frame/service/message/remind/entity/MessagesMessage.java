/*
 * Maps one messages_message row, keyed by messageguid, holding one message for one receiver.
 * Besides title, content and link it records the sender and the receiver as ID and name pairs. It
 * also stores the type guid, send time, status, urgency, a remind flag, an app key and a client
 * identifier.
 */
package com.quaralia.frame.service.message.remind.entity;

import com.quaralia.core.BaseEntity;
import com.quaralia.core.annotation.Entity;

import java.util.Date;

/**
 * 消息中心的一条消息（一个接收人一行）
 */
@Entity(table = "messages_message", id = {"messageguid"})
public class MessagesMessage extends BaseEntity
{
    private static final long serialVersionUID = 1L;

    public String getMessageGuid()
    {
        return getStr("messageguid");
    }

    public void setMessageGuid(String messageGuid)
    {
        set("messageguid", messageGuid);
    }

    public String getTypeGuid()
    {
        return getStr("typeguid");
    }

    public void setTypeGuid(String typeGuid)
    {
        set("typeguid", typeGuid);
    }

    public String getTitle()
    {
        return getStr("title");
    }

    public void setTitle(String title)
    {
        set("title", title);
    }

    public String getMessageContent()
    {
        return getStr("messagecontent");
    }

    public void setMessageContent(String messageContent)
    {
        set("messagecontent", messageContent);
    }

    public String getLinkUrl()
    {
        return getStr("linkurl");
    }

    public void setLinkUrl(String linkUrl)
    {
        set("linkurl", linkUrl);
    }

    public String getAPPKey()
    {
        return getStr("appkey");
    }

    public void setAPPKey(String aPPKey)
    {
        set("appkey", aPPKey);
    }

    // RemindChannelInnerService copies this value into the popup row's user guid, so it holds the
    // receiver's user guid despite the ID in the accessor name.
    public String getTargetUserID()
    {
        return getStr("targetuserid");
    }

    public void setTargetUserID(String targetUserID)
    {
        set("targetuserid", targetUserID);
    }

    public String getTargetUserName()
    {
        return getStr("targetusername");
    }

    public void setTargetUserName(String targetUserName)
    {
        set("targetusername", targetUserName);
    }

    public String getFromUserID()
    {
        return getStr("fromuserid");
    }

    public void setFromUserID(String fromUserID)
    {
        set("fromuserid", fromUserID);
    }

    public String getFromUserName()
    {
        return getStr("fromusername");
    }

    public void setFromUserName(String fromUserName)
    {
        set("fromusername", fromUserName);
    }

    public Date getSendTime()
    {
        return getDate("sendtime");
    }

    public void setSendTime(Date sendTime)
    {
        set("sendtime", sendTime);
    }

    // Holds one of the MessagesRemindKeyNames statuses, 0, 1 or 9, and both updateMessage
    // overloads write this column from their int status argument.
    public Integer getStatus()
    {
        return getInt("status");
    }

    public void setStatus(Integer status)
    {
        set("status", status);
    }

    // Stored as an Integer, though sendMessage receives urgency as text and the message queries
    // filter on it as text.
    public Integer getUrgencyLevel()
    {
        return getInt("urgencylevel");
    }

    public void setUrgencyLevel(Integer urgencyLevel)
    {
        set("urgencylevel", urgencyLevel);
    }

    // Zero, MessagesRemindKeyNames.MESSAGES_NEED_REMIND, marks a message that needs a reminder;
    // the longer paginatorMessage overload filters on this column.
    public Integer getIsNoNeedRemind()
    {
        return getInt("isnoneedremind");
    }

    public void setIsNoNeedRemind(Integer isNoNeedRemind)
    {
        set("isnoneedremind", isNoNeedRemind);
    }

    // One of the conditions the twelve-argument updateMessage matches when it sets status.
    public String getClientIdentifier()
    {
        return getStr("clientidentifier");
    }

    public void setClientIdentifier(String clientIdentifier)
    {
        set("clientidentifier", clientIdentifier);
    }
}
