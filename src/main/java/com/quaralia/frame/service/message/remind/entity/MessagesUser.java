/*
 * Holds one user's address on one channel as a messages_user row keyed by rowguid, with the
 * channel, the user's id and name, the address data and two timestamps. The dispatcher reads these
 * rows to decide which of a type's channels can reach a user and what receiver string to pass to
 * each channel.
 */
package com.quaralia.frame.service.message.remind.entity;

import com.quaralia.core.BaseEntity;
import com.quaralia.core.annotation.Entity;

import java.util.Date;

/**
 * 用户在某渠道上的地址
 */
@Entity(table = "messages_user", id = {"rowguid"})
public class MessagesUser extends BaseEntity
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

    // The dispatcher matches its single user string against either this column or username, so a
    // row can be found by id or by name.
    public String getUserID()
    {
        return getStr("userid");
    }

    public void setUserID(String userID)
    {
        set("userid", userID);
    }

    public String getUserName()
    {
        return getStr("username");
    }

    public void setUserName(String userName)
    {
        set("username", userName);
    }

    // This holds the channel's channelid, not its rowguid. The dispatcher compares it with
    // MessagesChannel.getChannelID when it looks up an address.
    public String getChannelID()
    {
        return getStr("channelid");
    }

    public void setChannelID(String channelID)
    {
        set("channelid", channelID);
    }

    // This becomes the receiver that is handed to the channel on send. When it is null, the
    // dispatcher passes an empty string.
    public String getUserChannelData()
    {
        return getStr("userchanneldata");
    }

    public void setUserChannelData(String userChannelData)
    {
        set("userchanneldata", userChannelData);
    }

    public Date getAddDateTime()
    {
        return getDate("adddatetime");
    }

    public void setAddDateTime(Date addDateTime)
    {
        set("adddatetime", addDateTime);
    }

    public Date getLastUpdateTime()
    {
        return getDate("lastupdatetime");
    }

    public void setLastUpdateTime(Date lastUpdateTime)
    {
        set("lastupdatetime", lastUpdateTime);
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
