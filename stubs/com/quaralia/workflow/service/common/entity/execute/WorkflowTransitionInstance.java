// Stand-in for the workflow engine product (outside product): entity WorkflowTransitionInstance over its own table.
package com.quaralia.workflow.service.common.entity.execute;

import com.quaralia.core.BaseEntity;
import com.quaralia.core.annotation.Entity;

/**
 * 实例中走过的变迁
 */
@Entity(table = "workflow_transition_instance", id = {"transitioninstanceguid"})
public class WorkflowTransitionInstance extends BaseEntity
{
    private static final long serialVersionUID = 1L;

    public String getTransitionInstanceGuid()
    {
        return getStr("transitioninstanceguid");
    }

    public void setTransitionInstanceGuid(String value)
    {
        set("transitioninstanceguid", value);
    }

    public String getProcessVersionInstanceGuid()
    {
        return getStr("processversioninstanceguid");
    }

    public void setProcessVersionInstanceGuid(String value)
    {
        set("processversioninstanceguid", value);
    }

    public String getTransitionGuid()
    {
        return getStr("transitionguid");
    }

    public void setTransitionGuid(String value)
    {
        set("transitionguid", value);
    }

    public String getSrcActInstGuid()
    {
        return getStr("srcactinstguid");
    }

    public void setSrcActInstGuid(String value)
    {
        set("srcactinstguid", value);
    }

    public String getTgtActInstGuid()
    {
        return getStr("tgtactinstguid");
    }

    public void setTgtActInstGuid(String value)
    {
        set("tgtactinstguid", value);
    }

    public String getTargetActivityGuid()
    {
        return getStr("targetactivityguid");
    }

    public void setTargetActivityGuid(String value)
    {
        set("targetactivityguid", value);
    }
}
