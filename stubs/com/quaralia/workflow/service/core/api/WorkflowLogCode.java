// Stand-in for the workflow engine product (outside product): log code table of the workflow subsystem.
package com.quaralia.workflow.service.core.api;

import com.quaralia.core.utils.log.AbstractLogCodeUtil;

/**
 * 工作流子系统的日志代码
 */
public class WorkflowLogCode extends AbstractLogCodeUtil
{
    private static class ClassHolder
    {
        private static final WorkflowLogCode INSTANCE = new WorkflowLogCode();
    }

    public static WorkflowLogCode getInstance()
    {
        return ClassHolder.INSTANCE;
    }

    @Override
    public String getFlagName()
    {
        return "epoint-workflow-log";
    }

    @Override
    public String getSubSystemType()
    {
        return "工作流";
    }
}
