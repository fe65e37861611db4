/*
 * Row type for a pop-up reminder sent to one user, keyed by messageguid in
 * messages_onlinemessageinfo; each accessor reads or writes its column by name through the base
 * entity.
 */
package com.quaralia.frame.service.message.entity;

import com.quaralia.core.BaseEntity;
import com.quaralia.core.annotation.Entity;

import java.util.Date;

/**
 * 系统弹出提醒
 */
@Entity(table = "messages_onlinemessageinfo", id = {"messageguid"})
public class OnlineMessageInfo extends BaseEntity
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

    // The recipient; the count and paging methods of IOnlineMessageInfoService take this user.
    public String getUserGuid()
    {
        return getStr("userguid");
    }

    public void setUserGuid(String userGuid)
    {
        set("userguid", userGuid);
    }

    public String getContent()
    {
        return getStr("content");
    }

    public void setContent(String content)
    {
        set("content", content);
    }

    public Date getSendTime()
    {
        return getDate("sendtime");
    }

    public void setSendTime(Date sendTime)
    {
        set("sendtime", sendTime);
    }

    // Written through updateMessageReadTime in IOnlineMessageInfoService.
    public Date getReadTime()
    {
        return getDate("readtime");
    }

    public void setReadTime(Date readTime)
    {
        set("readtime", readTime);
    }
}
