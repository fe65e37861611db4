// Stand-in for the workflow engine product (outside product): result of an engine operation.
package com.quaralia.workflow.service.common.runtime;

import com.alibaba.fastjson.JSONObject;
import com.quaralia.workflow.service.common.custom.ActivityInstance;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 操作结果：status.code 为 "1" 表示成功，custom 为附带数据；childContext[0].nextActIstanceList 为到达的活动实例
 */
public class WorkflowResult9 implements Serializable
{
    private static final long serialVersionUID = 1L;

    private JSONObject status = new JSONObject();

    private JSONObject custom = new JSONObject();

    private List<WorkflowResult9> childContext = new ArrayList<>();

    private List<ActivityInstance> nextActIstanceList = new ArrayList<>();

    public WorkflowResult9()
    {
        status.put("code", "1");
        status.put("text", "");
    }

    public JSONObject getStatus()
    {
        return status;
    }

    public JSONObject getCustom()
    {
        return custom;
    }

    public List<WorkflowResult9> getChildContext()
    {
        return childContext;
    }

    public List<ActivityInstance> getNextActIstanceList()
    {
        return nextActIstanceList;
    }
}
