// Stand-in for the workflow engine product (outside product): transition definition service on database rows.
package com.quaralia.workflow.engine.config;

import com.quaralia.core.dao.CommonDao;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.workflow.service.common.entity.config.WorkflowTransition;
import com.quaralia.workflow.service.config.api.IWorkflowTransitionService;

import org.springframework.stereotype.Service;

/**
 * 变迁定义服务
 */
@Service
public class WorkflowTransitionServiceImpl implements IWorkflowTransitionService
{
    @Override
    public WorkflowTransition getDetail(String transitionGuid)
    {
        return StringUtil.isBlank(transitionGuid) ? null
                : CommonDao.getInstance().find(WorkflowTransition.class, transitionGuid);
    }
}
