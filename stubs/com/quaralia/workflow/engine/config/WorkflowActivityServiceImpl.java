// Stand-in for the workflow engine product (outside product): activity definition service on database rows.
package com.quaralia.workflow.engine.config;

import com.quaralia.core.dao.CommonDao;
import com.quaralia.workflow.service.common.entity.execute.WorkflowPvi;
import com.quaralia.workflow.service.config.api.IWorkflowActivityService;

import org.springframework.stereotype.Service;

/**
 * 活动定义服务
 */
@Service
public class WorkflowActivityServiceImpl implements IWorkflowActivityService
{
    @Override
    public WorkflowPvi getByProcessVersionInstanceGuid(String processVersionInstanceGuid)
    {
        return CommonDao.getInstance().find(WorkflowPvi.class, processVersionInstanceGuid);
    }

    @Override
    public boolean isExitDataBaseOfColum(String tableName, String columnName)
    {
        return CommonDao.getInstance().queryInt("select count(*) from information_schema.columns where"
                + " lower(table_name) = lower(?) and lower(column_name) = lower(?)", tableName, columnName) > 0;
    }
}
