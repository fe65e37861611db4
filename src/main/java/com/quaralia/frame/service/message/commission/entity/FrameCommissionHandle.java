/*
 * Row type for one to-do item tied to an item-based delegation. It is keyed by handleguid and
 * linked to its delegation through commissionguid, and each accessor reads or writes its column by
 * name through the base entity.
 */
package com.quaralia.frame.service.message.commission.entity;

import com.quaralia.core.BaseEntity;
import com.quaralia.core.annotation.Entity;

/**
 * 委托办理的待办事项
 */
@Entity(table = "frame_commissionhandle", id = {"handleguid"})
public class FrameCommissionHandle extends BaseEntity
{
    private static final long serialVersionUID = 1L;

    public String getHandleGuid()
    {
        return getStr("handleguid");
    }

    public void setHandleGuid(String handleGuid)
    {
        set("handleguid", handleGuid);
    }

    public String getCommissionGuid()
    {
        return getStr("commissionguid");
    }

    public void setCommissionGuid(String commissionGuid)
    {
        set("commissionguid", commissionGuid);
    }

    // Holds a to-do center messageitemguid; the delegation and to-do queries join on this column.
    public String getMessageItemsGuid()
    {
        return getStr("messageitemsguid");
    }

    public void setMessageItemsGuid(String messageItemsGuid)
    {
        set("messageitemsguid", messageItemsGuid);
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
