// Stand-in for the workflow engine product (outside product): participator definition service.
package com.quaralia.workflow.service.config.api;

import com.quaralia.workflow.service.common.entity.config.WorkflowParticipator;

import java.util.List;

/**
 * 参与者定义服务
 */
public interface IWorkflowParticipatorService
{
    /** ownerGuid（活动、变迁或操作）上某类型的参与者；pageSize 0 为不分页 */
    List<WorkflowParticipator> select(String ownerGuid, int first, int pageSize, int type);
}
