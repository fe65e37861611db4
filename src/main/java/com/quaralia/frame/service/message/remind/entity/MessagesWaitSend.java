/*
 * Holds one pending send as a messages_waitsend row. The row is either a whole message still
 * awaiting dispatch, or one failed channel send awaiting retry. The dispatcher writes these rows
 * in queue, and resend either updates or deletes them.
 */
package com.quaralia.frame.service.message.remind.entity;

import com.quaralia.core.BaseEntity;
import com.quaralia.core.annotation.Entity;

import java.util.Date;

/**
 * 待发送/待重发队列
 */
@Entity(table = "messages_waitsend", id = {"rowguid"})
public class MessagesWaitSend extends BaseEntity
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

    public String getMessagesMessageGuid()
    {
        return getStr("messagesmessageguid");
    }

    public void setMessagesMessageGuid(String messagesMessageGuid)
    {
        set("messagesmessageguid", messagesMessageGuid);
    }

    // A null or blank value marks a row for a full dispatch of the message. Otherwise only this
    // channel is retried.
    public String getChannelGuid()
    {
        return getStr("channelguid");
    }

    public void setChannelGuid(String channelGuid)
    {
        set("channelguid", channelGuid);
    }

    // This holds the JSON object written by queue. It always has title and channelguid, and for
    // channel rows it also has receiver and content, which resend reuses.
    public String getJsonData()
    {
        return getStr("jsondata");
    }

    public void setJsonData(String jsonData)
    {
        set("jsondata", jsonData);
    }

    // queue starts this at 0. resend adds one on each failed retry.
    public Integer getRetryCount()
    {
        return getInt("retrycount");
    }

    public void setRetryCount(Integer retryCount)
    {
        set("retrycount", retryCount);
    }

    // This is the time at which the row becomes due. queue sets it to now when it has no time, and
    // failures set it to now plus RETRY_DELAY_MILLIS.
    public Date getWaitSendTime()
    {
        return getDate("waitsendtime");
    }

    public void setWaitSendTime(Date waitSendTime)
    {
        set("waitsendtime", waitSendTime);
    }

    public String getTitle()
    {
        return getStr("title");
    }

    public void setTitle(String title)
    {
        set("title", title);
    }
}
