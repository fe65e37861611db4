// Stand-in for the workflow engine product (outside product): try/confirm/cancel variant of operate.
package com.quaralia.workflow.service.tcc.api;

import com.quaralia.workflow.service.common.runtime.WorkflowResult9;

/**
 * 事务型的执行入口，与 IWFEngineAPI9.operate 相同
 */
public interface IWFRMSAPI
{
    WorkflowResult9 operateTCC(String json);
}
