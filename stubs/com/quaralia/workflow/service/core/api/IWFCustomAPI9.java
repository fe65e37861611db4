// Stand-in for the workflow engine product (outside product): ad-hoc change of one instance's flow.
package com.quaralia.workflow.service.core.api;

import com.quaralia.workflow.service.common.custom.ProcessVersionInstance;
import com.quaralia.workflow.service.common.entity.execute.WorkflowWorkItem;

/**
 * 单个实例的流程调整
 */
public interface IWFCustomAPI9
{
    /**
     * 在工作项所在活动之后依次加入步骤：{"handlerlist":[{"handlerguid","type":30,"activityname"}],"activitylistaddtype":10}
     */
    void addActivityList(ProcessVersionInstance pvi, WorkflowWorkItem workItem, String json);

    /** 实例所用的定义（withInstance 时含实例临时加入的步骤），XML 文本 */
    String getXml(ProcessVersionInstance pvi, boolean withInstance);
}
