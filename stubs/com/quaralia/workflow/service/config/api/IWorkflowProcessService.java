// Stand-in for the workflow engine product (outside product): process definition service.
package com.quaralia.workflow.service.config.api;

import com.quaralia.workflow.service.common.entity.config.WorkflowProcess;

/**
 * 流程定义服务
 */
public interface IWorkflowProcessService
{
    WorkflowProcess getByProcessGuid(String processGuid);
}
