// Stand-in for the workflow engine product (outside product): entity WorkflowProcessVersion over its own table.
package com.quaralia.workflow.service.common.entity.config;

import com.quaralia.core.BaseEntity;
import com.quaralia.core.annotation.Entity;

/**
 * 流程版本
 */
@Entity(table = "workflow_processversion", id = {"processversionguid"})
public class WorkflowProcessVersion extends BaseEntity
{
    private static final long serialVersionUID = 1L;

    public String getProcessVersionGuid()
    {
        return getStr("processversionguid");
    }

    public String getProcessGuid()
    {
        return getStr("processguid");
    }

    public Integer getVersion()
    {
        return getInt("version");
    }
}
