/*
 * Maps one messages_log row, the record of one delivery attempt of one message on one channel. It
 * points to the message through messagesmessageguid and keeps the type and channel guids, sender
 * and receiver names and the reminder text. Status, wait-send time and retried count describe the
 * attempt and its place in the retry queue.
 */
package com.quaralia.frame.service.message.remind.entity;

import com.quaralia.core.BaseEntity;
import com.quaralia.core.annotation.Entity;

import java.util.Date;

/**
 * 消息发送日志（每条消息每个渠道一次尝试一行）
 */
@Entity(table = "messages_log", id = {"rowguid"})
public class MessagesLog extends BaseEntity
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

    // Holds the messageguid of the MessagesMessage this attempt belongs to, and
    // IMessagesLogService lists logs by it.
    public String getMessagesMessageGuid()
    {
        return getStr("messagesmessageguid");
    }

    public void setMessagesMessageGuid(String messagesMessageGuid)
    {
        set("messagesmessageguid", messagesMessageGuid);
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

    // A Date column, while the log paging call takes its time range as formatted text.
    public Date getSendTime()
    {
        return getDate("sendtime");
    }

    public void setSendTime(Date sendTime)
    {
        set("sendtime", sendTime);
    }

    public String getFromUserName()
    {
        return getStr("fromusername");
    }

    public void setFromUserName(String fromUserName)
    {
        set("fromusername", fromUserName);
    }

    public String getTargetUserName()
    {
        return getStr("targetusername");
    }

    public void setTargetUserName(String targetUserName)
    {
        set("targetusername", targetUserName);
    }

    public String getRemindContent()
    {
        return getStr("remindcontent");
    }

    public void setRemindContent(String remindContent)
    {
        set("remindcontent", remindContent);
    }

    // Integer status; the log paging filter takes it as the text "0", "1" or "2", the same
    // numbering as IRemindChannel's three status constants.
    public Integer getStatus()
    {
        return getInt("status");
    }

    public void setStatus(Integer status)
    {
        set("status", status);
    }

    public Date getWaitSendTime()
    {
        return getDate("waitsendtime");
    }

    public void setWaitSendTime(Date waitSendTime)
    {
        set("waitsendtime", waitSendTime);
    }

    // Returned as Integer, so unboxing a null count throws.
    public Integer getRetriedCount()
    {
        return getInt("retriedcount");
    }

    public void setRetriedCount(Integer retriedCount)
    {
        set("retriedcount", retriedCount);
    }

    public String getRemark()
    {
        return getStr("remark");
    }

    public void setRemark(String remark)
    {
        set("remark", remark);
    }
}
