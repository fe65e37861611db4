// Stand-in for the workflow engine product (outside product): entity WorkflowActivityOperation over its own table.
package com.quaralia.workflow.service.common.entity.config;

import com.quaralia.core.BaseEntity;
import com.quaralia.core.annotation.Entity;

/**
 * 活动上的操作按钮：类型即 operate 的操作类型（10 通过，2 返回第一步，3 收回，45 终止）；transitionGuid 为固定的去向
 */
@Entity(table = "workflow_activity_operation", id = {"operationguid"})
public class WorkflowActivityOperation extends BaseEntity
{
    private static final long serialVersionUID = 1L;

    public String getOperationGuid()
    {
        return getStr("operationguid");
    }

    public String getActivityGuid()
    {
        return getStr("activityguid");
    }

    public String getOperationName()
    {
        return getStr("operationname");
    }

    public Integer getOperationType()
    {
        return getInt("operationtype");
    }

    public void setOperationType(Integer value)
    {
        set("operationtype", value);
    }

    public String getTransitionGuid()
    {
        return getStr("transitionguid");
    }
}
