// Stand-in for the workflow engine product (outside product): entity WorkflowPvi over its own table.
package com.quaralia.workflow.service.common.entity.execute;

import com.quaralia.core.BaseEntity;
import com.quaralia.core.annotation.Entity;
import java.util.Date;

/**
 * 流程实例：状态 10 运行中，80 已办结，90 已终止
 */
@Entity(table = "workflow_pvi", id = {"processversioninstanceguid"})
public class WorkflowPvi extends BaseEntity
{
    private static final long serialVersionUID = 1L;

    public String getProcessVersionInstanceGuid()
    {
        return getStr("processversioninstanceguid");
    }

    public void setProcessVersionInstanceGuid(String value)
    {
        set("processversioninstanceguid", value);
    }

    public String getProcessVersionGuid()
    {
        return getStr("processversionguid");
    }

    public void setProcessVersionGuid(String value)
    {
        set("processversionguid", value);
    }

    public String getProcessGuid()
    {
        return getStr("processguid");
    }

    public void setProcessGuid(String value)
    {
        set("processguid", value);
    }

    public String getProcessVersionInstanceName()
    {
        return getStr("processversioninstancename");
    }

    public void setProcessVersionInstanceName(String value)
    {
        set("processversioninstancename", value);
    }

    public String getInitiator()
    {
        return getStr("initiator");
    }

    public void setInitiator(String value)
    {
        set("initiator", value);
    }

    public Date getStartDate()
    {
        return getDate("startdate");
    }

    public void setStartDate(Date value)
    {
        set("startdate", value);
    }

    public Date getEndTime()
    {
        return getDate("endtime");
    }

    public void setEndTime(Date value)
    {
        set("endtime", value);
    }

    public Integer getStatus()
    {
        return getInt("status");
    }

    public void setStatus(Integer value)
    {
        set("status", value);
    }

    public String getTenantGuid()
    {
        return getStr("tenantguid");
    }

    public Integer getLockStatus()
    {
        return getInt("lockstatus");
    }

    public void setLockStatus(Integer value)
    {
        set("lockstatus", value);
    }
}
