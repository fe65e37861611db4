// Stand-in for the workflow engine product (outside product): transition definition service.
package com.quaralia.workflow.service.config.api;

import com.quaralia.workflow.service.common.entity.config.WorkflowTransition;

/**
 * 变迁定义服务
 */
public interface IWorkflowTransitionService
{
    /** 不是变迁的 guid 时为 null */
    WorkflowTransition getDetail(String transitionGuid);
}
