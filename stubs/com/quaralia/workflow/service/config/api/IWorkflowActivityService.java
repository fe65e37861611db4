// Stand-in for the workflow engine product (outside product): activity definition service.
package com.quaralia.workflow.service.config.api;

import com.quaralia.workflow.service.common.entity.execute.WorkflowPvi;

/**
 * 活动定义服务
 */
public interface IWorkflowActivityService
{
    /** 实例行，无则 null */
    WorkflowPvi getByProcessVersionInstanceGuid(String processVersionInstanceGuid);

    /** 数据库表中是否有该列 */
    boolean isExitDataBaseOfColum(String tableName, String columnName);
}
