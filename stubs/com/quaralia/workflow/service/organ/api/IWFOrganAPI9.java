// Stand-in for the workflow engine product (outside product): the engine's view of the organisation.
package com.quaralia.workflow.service.organ.api;

import com.quaralia.workflow.service.common.entity.organization.WorkflowOu;
import com.quaralia.workflow.service.common.entity.organization.WorkflowUser;

import java.util.List;

/**
 * 工作流组织接口；实现类也可由配置 workflow_organ_service 按类名创建
 */
public interface IWFOrganAPI9
{
    /** 无则 null */
    WorkflowOu getOuByOuGuid(String ouGuid);

    /** 无则空串 */
    String getRoleNameByRoleGuid(String roleGuid);

    /** 按列（如 userguid、loginid）查人员，无则 null */
    WorkflowUser getUserByUserField(String fieldName, String value);

    /** 无此人员时为空的 WorkflowUser */
    WorkflowUser getUserByUserGuid(String userGuid);

    List<WorkflowUser> getUserListByOuGuid(String ouGuid);

    /** 人员所任岗位的 guid */
    List<String> listJobGuid(String userGuid);
}
