// Stand-in for the workflow engine product (outside product): typed form of an engine request.
package com.quaralia.workflow.service.common.runtime;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;

/**
 * 引擎请求；ConvertToJson 给出 IWFEngineAPI9.operate 接受的小写键 JSON。operateType：9 新建，2 返回第一步，3 收回，45 终止
 */
public class WorkflowParameter9 implements Serializable
{
    private static final long serialVersionUID = 1L;

    private String processGuid;

    private String processVersionGuid;

    private String processVersionInstanceGuid;

    private String workItemGuid;

    private String sendGuid;

    private String sendName;

    private Integer operateType;

    public String ConvertToJson()
    {
        JSONObject json = new JSONObject();
        json.put("processguid", processGuid);
        json.put("processversionguid", processVersionGuid);
        json.put("processversioninstanceguid", processVersionInstanceGuid);
        json.put("workitemguid", workItemGuid);
        json.put("sendguid", sendGuid);
        json.put("sendname", sendName);
        json.put("operatetype", operateType);
        return json.toJSONString();
    }

    public String getProcessGuid()
    {
        return processGuid;
    }

    public void setProcessGuid(String processGuid)
    {
        this.processGuid = processGuid;
    }

    public String getProcessVersionGuid()
    {
        return processVersionGuid;
    }

    public void setProcessVersionGuid(String processVersionGuid)
    {
        this.processVersionGuid = processVersionGuid;
    }

    public String getProcessVersionInstanceGuid()
    {
        return processVersionInstanceGuid;
    }

    public void setProcessVersionInstanceGuid(String processVersionInstanceGuid)
    {
        this.processVersionInstanceGuid = processVersionInstanceGuid;
    }

    public String getWorkItemGuid()
    {
        return workItemGuid;
    }

    public void setWorkItemGuid(String workItemGuid)
    {
        this.workItemGuid = workItemGuid;
    }

    public String getSendGuid()
    {
        return sendGuid;
    }

    public void setSendGuid(String sendGuid)
    {
        this.sendGuid = sendGuid;
    }

    public String getSendName()
    {
        return sendName;
    }

    public void setSendName(String sendName)
    {
        this.sendName = sendName;
    }

    public Integer getOperateType()
    {
        return operateType;
    }

    public void setOperateType(Integer operateType)
    {
        this.operateType = operateType;
    }
}
