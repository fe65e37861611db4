/*
 * Row type for handled or deleted to-do items. It reuses every column accessor of MessagesCenter
 * and adds the done date, the two operator guids and a deleted flag.
 */
package com.quaralia.frame.service.message.entity;

import com.quaralia.core.annotation.Entity;

import java.util.Date;

/**
 * 已办/已删除的待办：列与待办相同，另有办结时间、办理人与删除标记
 */
@Entity(table = "messages_center_histroy", id = {"messageitemguid"})
public class MessagesCenterHistroy extends MessagesCenter
{
    private static final long serialVersionUID = 1L;

    // Non-null marks a handled item. deleteMessage moves rows here with a null value, and only
    // those rows can be restored to messages_center.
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

    // 1 shows the row in the 回收站 list; in the 已办 list a null counts as 0.
    public Integer getIsDeleted()
    {
        return getInt("isdeleted");
    }

    public void setIsDeleted(Integer isDeleted)
    {
        set("isdeleted", isDeleted);
    }
}
