// Stand-in for the workflow engine product (outside product): entity WorkflowActivityInstance over its own table.
package com.quaralia.workflow.service.common.entity.execute;

import com.quaralia.core.BaseEntity;
import com.quaralia.core.annotation.Entity;
import java.util.Date;

/**
 * 活动实例：状态 20 进行中，80 已完成，90 已终止
 */
@Entity(table = "workflow_activity_instance", id = {"activityinstanceguid"})
public class WorkflowActivityInstance extends BaseEntity
{
    private static final long serialVersionUID = 1L;

    public String getActivityInstanceGuid()
    {
        return getStr("activityinstanceguid");
    }

    public void setActivityInstanceGuid(String value)
    {
        set("activityinstanceguid", value);
    }

    public String getProcessVersionInstanceGuid()
    {
        return getStr("processversioninstanceguid");
    }

    public void setProcessVersionInstanceGuid(String value)
    {
        set("processversioninstanceguid", value);
    }

    public String getActivityGuid()
    {
        return getStr("activityguid");
    }

    public void setActivityGuid(String value)
    {
        set("activityguid", value);
    }

    public Integer getStatus()
    {
        return getInt("status");
    }

    public void setStatus(Integer value)
    {
        set("status", value);
    }

    public Date getCreateDate()
    {
        return getDate("createdate");
    }

    public void setCreateDate(Date value)
    {
        set("createdate", value);
    }

    public Date getEndDate()
    {
        return getDate("enddate");
    }

    public void setEndDate(Date value)
    {
        set("enddate", value);
    }
}
