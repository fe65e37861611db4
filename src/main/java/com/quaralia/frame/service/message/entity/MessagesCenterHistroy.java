package com.quaralia.frame.service.message.entity;

import com.quaralia.core.BaseEntity;
import com.quaralia.core.annotation.Entity;

import java.util.Date;

/**
 * 已办/已删除的待办
 */
@Entity(table = "messages_center_histroy", id = {"messageitemguid"})
public class MessagesCenterHistroy extends BaseEntity
{
    private static final long serialVersionUID = 1L;

    public String getMessageItemGuid()
    {
        return getStr("messageitemguid");
    }

    public void setMessageItemGuid(String messageItemGuid)
    {
        set("messageitemguid", messageItemGuid);
    }

    public String getUserGuid()
    {
        return getStr("userguid");
    }

    public void setUserGuid(String userGuid)
    {
        set("userguid", userGuid);
    }

    public String getOuGuid()
    {
        return getStr("ouguid");
    }

    public void setOuGuid(String ouGuid)
    {
        set("ouguid", ouGuid);
    }

    public String getMessageType()
    {
        return getStr("messagetype");
    }

    public void setMessageType(String messageType)
    {
        set("messagetype", messageType);
    }

    public String getTitle()
    {
        return getStr("title");
    }

    public void setTitle(String title)
    {
        set("title", title);
    }

    public String getHandleUrl()
    {
        return getStr("handleurl");
    }

    public void setHandleUrl(String handleUrl)
    {
        set("handleurl", handleUrl);
    }

    public String getMobileHandleUrl()
    {
        return getStr("mobilehandleurl");
    }

    public void setMobileHandleUrl(String mobileHandleUrl)
    {
        set("mobilehandleurl", mobileHandleUrl);
    }

    public String getAppKey()
    {
        return getStr("appkey");
    }

    public void setAppKey(String appKey)
    {
        set("appkey", appKey);
    }

    public String getClientIdentifier()
    {
        return getStr("clientidentifier");
    }

    public void setClientIdentifier(String clientIdentifier)
    {
        set("clientidentifier", clientIdentifier);
    }

    public String getFromDispName()
    {
        return getStr("fromdispname");
    }

    public void setFromDispName(String fromDispName)
    {
        set("fromdispname", fromDispName);
    }

    public Date getGenerateDate()
    {
        return getDate("generatedate");
    }

    public void setGenerateDate(Date generateDate)
    {
        set("generatedate", generateDate);
    }

    public Integer getIsTop()
    {
        return getInt("istop");
    }

    public void setIsTop(Integer isTop)
    {
        set("istop", isTop);
    }

    public Date getDoneDate()
    {
        return getDate("donedate");
    }

    public void setDoneDate(Date doneDate)
    {
        set("donedate", doneDate);
    }

    public String getOperatorGuid()
    {
        return getStr("operatorguid");
    }

    public void setOperatorGuid(String operatorGuid)
    {
        set("operatorguid", operatorGuid);
    }

    public String getOperatorForDisplayGuid()
    {
        return getStr("operatorfordisplayguid");
    }

    public void setOperatorForDisplayGuid(String operatorForDisplayGuid)
    {
        set("operatorfordisplayguid", operatorForDisplayGuid);
    }

    public Integer getIsDeleted()
    {
        return getInt("isdeleted");
    }

    public void setIsDeleted(Integer isDeleted)
    {
        set("isdeleted", isDeleted);
    }
}
