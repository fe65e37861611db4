/*
 * Maps one messages_channel row onto BaseEntity's field store, reading and writing each column by
 * its lowercase name. A channel has a text channelid, a display name, an API URL and the name of
 * the class that does the delivery. The remaining columns hold extra settings, user-table hints
 * and three integer settings.
 */
package com.quaralia.frame.service.message.remind.entity;

import com.quaralia.core.BaseEntity;
import com.quaralia.core.annotation.Entity;

/**
 * 消息渠道
 */
@Entity(table = "messages_channel", id = {"rowguid"})
public class MessagesChannel extends BaseEntity
{
    private static final long serialVersionUID = 1L;

    // rowguid is the key column named in the @Entity annotation, so it identifies the row for
    // keyed reads and deletes.
    public String getRowGuid()
    {
        return getStr("rowguid");
    }

    public void setRowGuid(String rowGuid)
    {
        set("rowguid", rowGuid);
    }

    // channelid is the text ID that getChanneByChannelID and isExistChannelID match on, such as
    // the fixed names in MessagesRemindEnum.ChannelID.
    public String getChannelID()
    {
        return getStr("channelid");
    }

    public void setChannelID(String channelID)
    {
        set("channelid", channelID);
    }

    public String getChannelName()
    {
        return getStr("channelname");
    }

    public void setChannelName(String channelName)
    {
        set("channelname", channelName);
    }

    public String getChannelAPIUrl()
    {
        return getStr("channelapiurl");
    }

    public void setChannelAPIUrl(String channelAPIUrl)
    {
        set("channelapiurl", channelAPIUrl);
    }

    // Names the IRemindChannel implementation that delivers over this channel, for example
    // RemindChannelInnerService for in-system popups.
    public String getChannelImpClass()
    {
        return getStr("channelimpclass");
    }

    public void setChannelImpClass(String channelImpClass)
    {
        set("channelimpclass", channelImpClass);
    }

    public String getExtendAttr()
    {
        return getStr("extendattr");
    }

    public void setExtendAttr(String extendAttr)
    {
        set("extendattr", extendAttr);
    }

    public String getExtendConfigPage()
    {
        return getStr("extendconfigpage");
    }

    public void setExtendConfigPage(String extendConfigPage)
    {
        set("extendconfigpage", extendConfigPage);
    }

    public String getInitUserTable()
    {
        return getStr("initusertable");
    }

    public void setInitUserTable(String initUserTable)
    {
        set("initusertable", initUserTable);
    }

    public String getInitUserField()
    {
        return getStr("inituserfield");
    }

    public void setInitUserField(String initUserField)
    {
        set("inituserfield", initUserField);
    }

    // Returned as Integer rather than int, so assigning it to an int unboxes it and throws if the
    // column holds null.
    public Integer getIsEnableTableBack()
    {
        return getInt("isenabletableback");
    }

    public void setIsEnableTableBack(Integer isEnableTableBack)
    {
        set("isenabletableback", isEnableTableBack);
    }

    public Integer getOrderNumber()
    {
        return getInt("ordernumber");
    }

    public void setOrderNumber(Integer orderNumber)
    {
        set("ordernumber", orderNumber);
    }

    // Also an Integer, so the same null unboxing rule applies to callers that treat it as a
    // number.
    public Integer getConcurrency()
    {
        return getInt("concurrency");
    }

    public void setConcurrency(Integer concurrency)
    {
        set("concurrency", concurrency);
    }
}
