// Stand-in for the workflow engine product (outside product): reads and small writes on running instances.
package com.quaralia.workflow.service.core.api;

import com.quaralia.workflow.service.common.custom.ProcessVersionInstance;
import com.quaralia.workflow.service.common.entity.execute.WorkflowActivityInstance;
import com.quaralia.workflow.service.common.entity.execute.WorkflowPvi;
import com.quaralia.workflow.service.common.entity.execute.WorkflowPviMaterial;
import com.quaralia.workflow.service.common.entity.execute.WorkflowTransitionInstance;
import com.quaralia.workflow.service.common.entity.execute.WorkflowWorkItem;
import com.quaralia.workflow.service.common.entity.organization.WorkflowUser;
import com.quaralia.workflow.service.common.runtime.WorkflowParticatorMessage;

import java.util.List;

/**
 * 流程实例接口；pvi 可为只有实例 guid 的句柄，标明处可为 null；statusList 为 null 表示所有状态；列表按创建时间排序
 */
public interface IWFInstanceAPI9
{
    /** 记下首次阅读时间 */
    void firstRead(ProcessVersionInstance pvi, WorkflowWorkItem workItem);

    /** pvi 可为 null */
    WorkflowActivityInstance getActivityInstance(ProcessVersionInstance pvi, String activityInstanceGuid);

    String getContextItemValue(ProcessVersionInstance pvi, String itemName);

    /** 工作项所在活动的表单材料；browser 时为实例的全部表单材料 */
    List<WorkflowPviMaterial> getFormPviMaterialByActGuidAndPVIGuid(ProcessVersionInstance pvi, String workItemGuid,
            boolean browser);

    /** 该用户在该工作项中的“其他附件”材料，没有时建一个 */
    WorkflowPviMaterial getOtherPviMaterial(ProcessVersionInstance pvi, String workItemGuid, String userGuid);

    WorkflowParticatorMessage getParticatorMessage(ProcessVersionInstance pvi, String workItemGuid,
            String transitionGuid, String userGuid);

    WorkflowParticatorMessage getParticatorMessage(ProcessVersionInstance pvi, String workItemGuid,
            String transitionGuid, String userGuid, String operationGuid);

    /** 无此实例时为 null */
    ProcessVersionInstance getProcessVersionInstance(String processVersionInstanceGuid);

    List<WorkflowPviMaterial> getPviMatListByMatGuid(ProcessVersionInstance pvi, String materialGuid);

    WorkflowPviMaterial getPviMaterial(ProcessVersionInstance pvi, String materialInstanceGuid);

    /** 子流程活动实例下的子实例 */
    List<WorkflowPvi> getSubPviList(ProcessVersionInstance pvi, String activityInstanceGuid);

    /** pvi 可为 null */
    WorkflowWorkItem getWorkItem(ProcessVersionInstance pvi, String workItemGuid);

    /** pvi 可为 null */
    List<WorkflowWorkItem> getWorkItemListByAIGuidAndStatus(ProcessVersionInstance pvi, String activityInstanceGuid,
            List<Integer> statusList);

    List<WorkflowWorkItem> getWorkItemListByPVIGuidAndStatus(ProcessVersionInstance pvi, List<Integer> statusList);

    /** 实际处理人（无则处理人）的姓名 */
    String getWorkItemOperatorName(WorkflowWorkItem workItem);

    /** status -1 为不限；extraCondition 为接在条件后的 SQL 片段 */
    List<WorkflowWorkItem> selectByProcessVersionInstanceGuid(ProcessVersionInstance pvi, int status,
            String sortField, String sortOrder, String extraCondition);

    List<WorkflowTransitionInstance> selectBySrcActInstGuid(ProcessVersionInstance pvi,
            String srcActivityInstanceGuid);

    void unlockPvi(ProcessVersionInstance pvi);

    void updatePviMaterial(WorkflowPviMaterial material);

    /** user 非空时由其持有锁并刷新锁时间 */
    void workItemLockFresh(ProcessVersionInstance pvi, String workItemGuid, WorkflowUser user);

    /** 释放了锁时为 true */
    boolean workItemUnlock(ProcessVersionInstance pvi, String workItemGuid);

    /** 实例中该活动最近的活动实例（guid 为活动 guid，也可为活动实例 guid） */
    WorkflowActivityInstance workflowActivityInstanceDetail(ProcessVersionInstance pvi, String guid);
}
