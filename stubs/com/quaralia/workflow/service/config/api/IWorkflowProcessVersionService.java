// Stand-in for the workflow engine product (outside product): process version service.
package com.quaralia.workflow.service.config.api;

import com.quaralia.workflow.service.common.entity.config.WorkflowProcessVersion;

/**
 * 流程版本服务
 */
public interface IWorkflowProcessVersionService
{
    WorkflowProcessVersion getDetail(String processVersionGuid);
}
