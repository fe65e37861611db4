// Stand-in for the workflow engine product (outside product): participator definition service on database rows.
package com.quaralia.workflow.engine.config;

import com.quaralia.core.dao.CommonDao;
import com.quaralia.workflow.service.common.entity.config.WorkflowParticipator;
import com.quaralia.workflow.service.config.api.IWorkflowParticipatorService;

import java.util.List;

import org.springframework.stereotype.Service;

/**
 * 参与者定义服务
 */
@Service
public class WorkflowParticipatorServiceImpl implements IWorkflowParticipatorService
{
    @Override
    public List<WorkflowParticipator> select(String ownerGuid, int first, int pageSize, int type)
    {
        return CommonDao.getInstance().findPageList("select * from workflow_participator where ownerguid = ? and type = ?",
                WorkflowParticipator.class, first, pageSize, "ordernumber", "asc", ownerGuid, type);
    }
}
