// Stand-in for the workflow engine product (outside product): entity WorkflowTransition over its own table.
package com.quaralia.workflow.service.common.entity.config;

import com.quaralia.core.BaseEntity;
import com.quaralia.core.annotation.Entity;

/**
 * 变迁：targetActivityTransactorSource 10 处理人配在目标活动上，20 配在变迁上；processVersionInstanceGuid 非空时为某个实例临时加入
 */
@Entity(table = "workflow_transition", id = {"transitionguid"})
public class WorkflowTransition extends BaseEntity
{
    private static final long serialVersionUID = 1L;

    public String getTransitionGuid()
    {
        return getStr("transitionguid");
    }

    public void setTransitionGuid(String value)
    {
        set("transitionguid", value);
    }

    public String getProcessVersionGuid()
    {
        return getStr("processversionguid");
    }

    public void setProcessVersionGuid(String value)
    {
        set("processversionguid", value);
    }

    public String getProcessVersionInstanceGuid()
    {
        return getStr("processversioninstanceguid");
    }

    public void setProcessVersionInstanceGuid(String value)
    {
        set("processversioninstanceguid", value);
    }

    public String getFromActivityGuid()
    {
        return getStr("fromactivityguid");
    }

    public void setFromActivityGuid(String value)
    {
        set("fromactivityguid", value);
    }

    public String getToActivityGuid()
    {
        return getStr("toactivityguid");
    }

    public void setToActivityGuid(String value)
    {
        set("toactivityguid", value);
    }

    public Integer getTargetActivityTransactorSource()
    {
        return getInt("targetactivitytransactorsource");
    }

    public void setTargetActivityTransactorSource(Integer value)
    {
        set("targetactivitytransactorsource", value);
    }
}
