/*
 * Row type for a delegation, in which a leader lets another user handle the leader's to-do items,
 * either for a period of time or for chosen items. Each value is kept by column name in the base
 * entity. The type and the show flags are read back as Integer and may be null, and the services
 * test them against exact numbers.
 */
package com.quaralia.frame.service.message.commission.entity;

import com.quaralia.core.BaseEntity;
import com.quaralia.core.annotation.Entity;

import java.util.Date;

/**
 * 委托设置
 */
@Entity(table = "frame_commissionset", id = {"commissionguid"})
public class FrameCommissionSet extends BaseEntity
{
    private static final long serialVersionUID = 1L;

    public String getCommissionGuid()
    {
        return getStr("commissionguid");
    }

    public void setCommissionGuid(String commissionGuid)
    {
        set("commissionguid", commissionGuid);
    }

    public String getLeadUserGuid()
    {
        return getStr("leaduserguid");
    }

    public void setLeadUserGuid(String leadUserGuid)
    {
        set("leaduserguid", leadUserGuid);
    }

    public String getLeadUserName()
    {
        return getStr("leadusername");
    }

    public void setLeadUserName(String leadUserName)
    {
        set("leadusername", leadUserName);
    }

    // When this is set, a time delegation adds only the leader's items in this ouGuid to the to-do
    // query; when it is blank, the leader's items in every unit are added.
    public String getLeaderOuGuid()
    {
        return getStr("leaderouguid");
    }

    public void setLeaderOuGuid(String leaderOuGuid)
    {
        set("leaderouguid", leaderOuGuid);
    }

    public String getCommissionUserGuid()
    {
        return getStr("commissionuserguid");
    }

    public void setCommissionUserGuid(String commissionUserGuid)
    {
        set("commissionuserguid", commissionUserGuid);
    }

    public String getCommissionUserName()
    {
        return getStr("commissionusername");
    }

    public void setCommissionUserName(String commissionUserName)
    {
        set("commissionusername", commissionUserName);
    }

    // The services treat 20 as time-based and 30 as item-based; in the ACTIVE filter of
    // CommisssionSetServiceImpl, non-null values other than 20 skip the date check.
    public Integer getCommissionType()
    {
        return getInt("commissiontype");
    }

    public void setCommissionType(Integer commissionType)
    {
        set("commissiontype", commissionType);
    }

    // A null start or end leaves that side open. A time delegation is active while now lies
    // between the two, ends included, so a start equal to now already counts.
    public Date getCommissionFromDate()
    {
        return getDate("commissionfromdate");
    }

    public void setCommissionFromDate(Date commissionFromDate)
    {
        set("commissionfromdate", commissionFromDate);
    }

    public Date getCommissionToDate()
    {
        return getDate("commissiontodate");
    }

    public void setCommissionToDate(Date commissionToDate)
    {
        set("commissiontodate", commissionToDate);
    }

    // Only the value 1 adds the leader's pending items to the delegate's list; null or any other
    // value hides them.
    public Integer getCanShowInWaitHandle()
    {
        return getInt("canshowinwaithandle");
    }

    public void setCanShowInWaitHandle(Integer canShowInWaitHandle)
    {
        set("canshowinwaithandle", canShowInWaitHandle);
    }

    // The same rule applies to the 已办 list, whose rows come from the history table.
    public Integer getCanShowInWaitHandleDone()
    {
        return getInt("canshowinwaithandledone");
    }

    public void setCanShowInWaitHandleDone(Integer canShowInWaitHandleDone)
    {
        set("canshowinwaithandledone", canShowInWaitHandleDone);
    }

    public Integer getCanUpdateWorkItemUser()
    {
        return getInt("canupdateworkitemuser");
    }

    public void setCanUpdateWorkItemUser(Integer canUpdateWorkItemUser)
    {
        set("canupdateworkitemuser", canUpdateWorkItemUser);
    }

    public String getCreateUserGuid()
    {
        return getStr("createuserguid");
    }

    public void setCreateUserGuid(String createUserGuid)
    {
        set("createuserguid", createUserGuid);
    }

    // The listing queries sort by this column.
    public Date getCreatedate()
    {
        return getDate("createdate");
    }

    public void setCreatedate(Date createdate)
    {
        set("createdate", createdate);
    }
}
