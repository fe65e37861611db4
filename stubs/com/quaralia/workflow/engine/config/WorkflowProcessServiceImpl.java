// Stand-in for the workflow engine product (outside product): process definition service on database rows.
package com.quaralia.workflow.engine.config;

import com.quaralia.core.dao.CommonDao;
import com.quaralia.workflow.service.common.entity.config.WorkflowProcess;
import com.quaralia.workflow.service.config.api.IWorkflowProcessService;

import org.springframework.stereotype.Service;

/**
 * 流程定义服务
 */
@Service
public class WorkflowProcessServiceImpl implements IWorkflowProcessService
{
    @Override
    public WorkflowProcess getByProcessGuid(String processGuid)
    {
        return CommonDao.getInstance().find(WorkflowProcess.class, processGuid);
    }
}
