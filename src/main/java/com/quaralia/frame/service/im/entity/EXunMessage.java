/*
 * Maps one row of exun_message, keyed by messageguid, through BaseEntity's string-keyed get and
 * set calls. One send creates a row for each recipient with the same sender, content and sendtime.
 * Between sibling rows, only the recipient fields differ, and readtime tracks each recipient
 * separately.
 */
package com.quaralia.frame.service.im.entity;

import com.quaralia.core.BaseEntity;
import com.quaralia.core.annotation.Entity;

import java.util.Date;

/**
 * 消息，每个接收人一行
 */
@Entity(table = "exun_message", id = {"messageguid"})
public class EXunMessage extends BaseEntity
{
    private static final long serialVersionUID = 1L;

    public String getMessageguid()
    {
        return getStr("messageguid");
    }

    public void setMessageguid(String messageguid)
    {
        set("messageguid", messageguid);
    }

    // Links the row to an exun_session row; every query in the message service filters on this
    // column.
    public String getSessionid()
    {
        return getStr("sessionid");
    }

    public void setSessionid(String sessionid)
    {
        set("sessionid", sessionid);
    }

    public String getFromUserGuid()
    {
        return getStr("fromuserguid");
    }

    public void setFromUserGuid(String fromUserGuid)
    {
        set("fromuserguid", fromUserGuid);
    }

    public String getFromDisplayName()
    {
        return getStr("fromdisplayname");
    }

    public void setFromDisplayName(String fromDisplayName)
    {
        set("fromdisplayname", fromDisplayName);
    }

    // This is the recipient of this copy; the unread-session count and the mark-as-read update
    // both match on it.
    public String getToUserGuid()
    {
        return getStr("touserguid");
    }

    public void setToUserGuid(String toUserGuid)
    {
        set("touserguid", toUserGuid);
    }

    public String getToDisplayName()
    {
        return getStr("todisplayname");
    }

    public void setToDisplayName(String toDisplayName)
    {
        set("todisplayname", toDisplayName);
    }

    public String getContent()
    {
        return getStr("content");
    }

    public void setContent(String content)
    {
        set("content", content);
    }

    public String getType()
    {
        return getStr("type");
    }

    public void setType(String type)
    {
        set("type", type);
    }

    public String getAttachguid()
    {
        return getStr("attachguid");
    }

    public void setAttachguid(String attachguid)
    {
        set("attachguid", attachguid);
    }

    public Long getFilesize()
    {
        return getLong("filesize");
    }

    public void setFilesize(Long filesize)
    {
        set("filesize", filesize);
    }

    // Every row of one send shares this value. Together with the sender and the smallest
    // messageguid, it picks the single row the sender sees.
    public Date getSendTime()
    {
        return getDate("sendtime");
    }

    public void setSendTime(Date sendTime)
    {
        set("sendtime", sendTime);
    }

    // Stays null until the recipient's unread rows are marked read; unread counts look for null
    // here.
    public Date getReadTime()
    {
        return getDate("readtime");
    }

    public void setReadTime(Date readTime)
    {
        set("readtime", readTime);
    }
}
