// Stand-in for the workflow engine product (outside product): process version service on database rows.
package com.quaralia.workflow.engine.config;

import com.quaralia.core.dao.CommonDao;
import com.quaralia.workflow.service.common.entity.config.WorkflowProcessVersion;
import com.quaralia.workflow.service.config.api.IWorkflowProcessVersionService;

import org.springframework.stereotype.Service;

/**
 * 流程版本服务
 */
@Service
public class WorkflowProcessVersionServiceImpl implements IWorkflowProcessVersionService
{
    @Override
    public WorkflowProcessVersion getDetail(String processVersionGuid)
    {
        return CommonDao.getInstance().find(WorkflowProcessVersion.class, processVersionGuid);
    }
}
