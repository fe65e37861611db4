// Stand-in for the workflow engine product (outside product): entity WorkflowWorkItem over its own table.
package com.quaralia.workflow.service.common.entity.execute;

import com.quaralia.core.BaseEntity;
import com.quaralia.core.annotation.Entity;
import java.util.Date;

/**
 * 工作项：一位处理人在一个活动实例中的待办。状态 20 待处理，80 已处理，95 已撤销
 */
@Entity(table = "workflow_workitem", id = {"workitemguid"})
public class WorkflowWorkItem extends BaseEntity
{
    private static final long serialVersionUID = 1L;

    public String getWorkItemGuid()
    {
        return getStr("workitemguid");
    }

    public void setWorkItemGuid(String value)
    {
        set("workitemguid", value);
    }

    public String getProcessVersionInstanceGuid()
    {
        return getStr("processversioninstanceguid");
    }

    public void setProcessVersionInstanceGuid(String value)
    {
        set("processversioninstanceguid", value);
    }

    public String getActivityInstanceGuid()
    {
        return getStr("activityinstanceguid");
    }

    public void setActivityInstanceGuid(String value)
    {
        set("activityinstanceguid", value);
    }

    public String getActivityGuid()
    {
        return getStr("activityguid");
    }

    public void setActivityGuid(String value)
    {
        set("activityguid", value);
    }

    public String getActivityName()
    {
        return getStr("activityname");
    }

    public void setActivityName(String value)
    {
        set("activityname", value);
    }

    public String getWorkItemType()
    {
        return getStr("workitemtype");
    }

    public void setWorkItemType(String value)
    {
        set("workitemtype", value);
    }

    public Integer getStatus()
    {
        return getInt("status");
    }

    public void setStatus(Integer value)
    {
        set("status", value);
    }

    public String getTransactor()
    {
        return getStr("transactor");
    }

    public void setTransactor(String value)
    {
        set("transactor", value);
    }

    public String getTransactorName()
    {
        return getStr("transactorname");
    }

    public void setTransactorName(String value)
    {
        set("transactorname", value);
    }

    public String getJobGuid()
    {
        return getStr("jobguid");
    }

    public String getOperatorGuid()
    {
        return getStr("operatorguid");
    }

    public void setOperatorGuid(String value)
    {
        set("operatorguid", value);
    }

    public String getSenderGuid()
    {
        return getStr("senderguid");
    }

    public void setSenderGuid(String value)
    {
        set("senderguid", value);
    }

    public String getWaitHandleGuid()
    {
        return getStr("waithandleguid");
    }

    public void setWaitHandleGuid(String value)
    {
        set("waithandleguid", value);
    }

    public String getLockerUserGuid()
    {
        return getStr("lockeruserguid");
    }

    public String getHandleUrl()
    {
        return getStr("handleurl");
    }

    public void setHandleUrl(String value)
    {
        set("handleurl", value);
    }

    public String getMobileHandleUrl()
    {
        return getStr("mobilehandleurl");
    }

    public void setMobileHandleUrl(String value)
    {
        set("mobilehandleurl", value);
    }

    public String getOpinion()
    {
        return getStr("opinion");
    }

    public void setOpinion(String value)
    {
        set("opinion", value);
    }

    public String getOperationGuid()
    {
        return getStr("operationguid");
    }

    public void setOperationGuid(String value)
    {
        set("operationguid", value);
    }

    public String getOperationType()
    {
        return getStr("operationtype");
    }

    public void setOperationType(String value)
    {
        set("operationtype", value);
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
