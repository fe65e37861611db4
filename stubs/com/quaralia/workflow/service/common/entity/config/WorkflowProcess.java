// Stand-in for the workflow engine product (outside product): entity WorkflowProcess over its own table.
package com.quaralia.workflow.service.common.entity.config;

import com.quaralia.core.BaseEntity;
import com.quaralia.core.annotation.Entity;

/**
 * 流程（各版本共有）：isNewVersion 10 为新版流程，customType 为套打类型
 */
@Entity(table = "workflow_process", id = {"processguid"})
public class WorkflowProcess extends BaseEntity
{
    private static final long serialVersionUID = 1L;

    public String getProcessGuid()
    {
        return getStr("processguid");
    }

    public String getProcessName()
    {
        return getStr("processname");
    }

    public Integer getIsNewVersion()
    {
        return getInt("isnewversion");
    }

    public String getCustomType()
    {
        return getStr("customtype");
    }

    public String getCurrentVersionGuid()
    {
        return getStr("currentversionguid");
    }
}
