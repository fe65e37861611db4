// Stand-in for the workflow engine product (outside product): an activity instance reached by an operation.
package com.quaralia.workflow.service.common.custom;

import com.quaralia.workflow.service.common.entity.execute.WorkflowActivityInstance;
import com.quaralia.workflow.service.common.entity.execute.WorkflowWorkItem;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 一次操作到达的活动实例及这次加入其中的工作项
 */
public class ActivityInstance implements Serializable
{
    private static final long serialVersionUID = 1L;

    private WorkflowActivityInstance activityInstance;

    private List<WorkflowWorkItem> addWorkItemList = new ArrayList<>();

    public ActivityInstance(WorkflowActivityInstance activityInstance)
    {
        this.activityInstance = activityInstance;
    }

    public WorkflowActivityInstance getActivityInstance()
    {
        return activityInstance;
    }

    public List<WorkflowWorkItem> getAddWorkItemList()
    {
        return addWorkItemList;
    }
}
