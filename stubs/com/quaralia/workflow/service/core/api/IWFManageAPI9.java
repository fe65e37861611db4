// Stand-in for the workflow engine product (outside product): administrator operations on instances.
package com.quaralia.workflow.service.core.api;

import com.quaralia.workflow.service.common.custom.ProcessVersionInstance;
import com.quaralia.workflow.service.common.entity.execute.WorkflowPvi;

import java.util.Date;
import java.util.List;

/**
 * 流程管理接口
 */
public interface IWFManageAPI9
{
    /** 启动一个尚未到达的活动 */
    void activeAI(ProcessVersionInstance pvi, String processVersionGuid, String activityGuid);

    void addWorkItem(ProcessVersionInstance pvi, String activityInstanceGuid, String senderGuid, String senderName,
            String transactorGuid, String transactorName, boolean sendMessage);

    /** 复制工作项给另一处理人（转发） */
    void copyWorkItem(ProcessVersionInstance pvi, String sourceWorkItemGuid, String transactorGuid,
            String transactorName, boolean sendMessage);

    void deletePVI(String processVersionInstanceGuid, String userGuid);

    void deleteWorkItem(ProcessVersionInstance pvi, String workItemGuid);

    /** status 0 为不限，tenantGuid "All" 或空为不限 */
    List<WorkflowPvi> getPviList(String processGuid, String processVersionInstanceGuid,
            String processVersionInstanceName, int status, String processVersion, Date startDate, Date endDate,
            int first, int pageSize, String sortField, String sortOrder, String tenantGuid);

    int getPviListCount(String processGuid, String processVersionInstanceGuid, String processVersionInstanceName,
            int status, String processVersion, Date startDate, Date endDate, String tenantGuid);

    void reActiveAI(ProcessVersionInstance pvi, String activityInstanceGuid);

    void terminateAI(ProcessVersionInstance pvi, String activityInstanceGuid);
}
