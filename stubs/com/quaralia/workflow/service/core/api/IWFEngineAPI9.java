// Stand-in for the workflow engine product (outside product): the entry that moves a flow.
package com.quaralia.workflow.service.core.api;

import com.quaralia.workflow.service.common.runtime.WorkflowParameter9;
import com.quaralia.workflow.service.common.runtime.WorkflowResult9;

/**
 * 运行引擎接口
 */
public interface IWFEngineAPI9
{
    /** 以 param 中预设的实例 guid 与工作项 guid 新建实例 */
    void createPVI(WorkflowParameter9 param, String ouGuid);

    /**
     * 执行一个操作（operatetype 9 新建，10 通过/发送，2 返回第一步，3 收回，45 终止，或 operationguid 指定的按钮）；
     * 业务错误抛出 "工作流：提示：详情" 形式的异常
     */
    WorkflowResult9 operate(String json);
}
