// Stand-in for the workflow engine product (outside product): handle of one process instance.
package com.quaralia.workflow.service.common.custom;

import com.quaralia.workflow.service.common.entity.execute.WorkflowPvi;

import java.io.Serializable;

/**
 * 流程实例句柄；接口只依赖其中实例行的 guid，其余由引擎自行读取
 */
public class ProcessVersionInstance implements Serializable
{
    private static final long serialVersionUID = 1L;

    private WorkflowPvi pvi;

    public WorkflowPvi getPvi()
    {
        return pvi;
    }

    public void setPvi(WorkflowPvi pvi)
    {
        this.pvi = pvi;
    }
}
