// Stand-in for the workflow engine product (outside product): read access to the definition an instance runs on.
package com.quaralia.workflow.service.core.api;

import com.quaralia.core.grammar.Record;
import com.quaralia.workflow.service.common.custom.ProcessVersionInstance;
import com.quaralia.workflow.service.common.entity.config.WorkflowActivity;
import com.quaralia.workflow.service.common.entity.config.WorkflowActivityMaterial;
import com.quaralia.workflow.service.common.entity.config.WorkflowActivityOperation;
import com.quaralia.workflow.service.common.entity.config.WorkflowPvMaterial;

import java.util.List;

/**
 * 流程定义接口：每个方法取实例所用版本的定义
 */
public interface IWFDefineAPI9
{
    /** 载入实例的定义；本引擎每次从表中读取，无需预先载入 */
    void WorkflowDefine(ProcessVersionInstance pvi);

    List<WorkflowActivity> getActListByActType(ProcessVersionInstance pvi, int activityType);

    /** guid 为空时给出空的操作对象；找不到时为 null */
    WorkflowActivityOperation getActOperation(ProcessVersionInstance pvi, String operationGuid);

    WorkflowActivity getActivity(ProcessVersionInstance pvi, String activityGuid);

    /** 活动上配置的表单材料 */
    List<WorkflowActivityMaterial> getActivityMaterialForm(ProcessVersionInstance pvi, String activityGuid);

    List<WorkflowPvMaterial> getAllEnablePvMaterialList(ProcessVersionInstance pvi);

    /** 附件材料（键 materialGuid）；onlyConfigured 时只取活动上配置的；pageSize 0 为不分页 */
    List<Record> getOnePageActMaterial(ProcessVersionInstance pvi, int first, int pageSize, String activityGuid,
            boolean onlyConfigured);

    WorkflowPvMaterial getPvMaterial(ProcessVersionInstance pvi, String materialGuid);
}
