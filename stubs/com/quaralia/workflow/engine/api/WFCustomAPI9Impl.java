// Stand-in for the workflow engine product (outside product): per-instance changes of the flow on database rows.
package com.quaralia.workflow.engine.api;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.quaralia.workflow.engine.bizlogic.execute.WorkflowRuntime;
import com.quaralia.workflow.service.common.custom.ProcessVersionInstance;
import com.quaralia.workflow.service.common.entity.config.WorkflowActivity;
import com.quaralia.workflow.service.common.entity.config.WorkflowParticipator;
import com.quaralia.workflow.service.common.entity.config.WorkflowTransition;
import com.quaralia.workflow.service.common.entity.execute.WorkflowPvi;
import com.quaralia.workflow.service.common.entity.execute.WorkflowWorkItem;
import com.quaralia.workflow.service.core.api.IWFCustomAPI9;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 单个实例的流程调整：加入的步骤与变迁带实例 guid，只对该实例有效，发送时优先于版本中的去向
 */
@Service
public class WFCustomAPI9Impl implements IWFCustomAPI9
{
    @Autowired
    private WorkflowRuntime runtime;

    /** 在工作项所在步骤之后串行加入每位处理人的审核步骤，最后接回原来的去向 */
    @Override
    public void addActivityList(ProcessVersionInstance pvi, WorkflowWorkItem workItem, String json)
    {
        if (workItem == null) {
            throw WorkflowRuntime.error("没有当前工作项，不能加入步骤", WorkflowRuntime.pviGuid(pvi));
        }
        JSONArray handlers = JSONObject.parseObject(json).getJSONArray("handlerlist");
        if (handlers == null || handlers.isEmpty()) {
            return;
        }
        WorkflowPvi row = runtime.pvi(workItem.getProcessVersionInstanceGuid());
        String pviGuid = row.getProcessVersionInstanceGuid();
        WorkflowActivity current = runtime.activity(workItem.getActivityGuid());
        List<WorkflowTransition> onward = runtime.transitionsFrom(pviGuid, current.getActivityGuid());
        runtime.dao().execute("delete from workflow_transition where fromactivityguid = ? and processversioninstanceguid = ?",
                current.getActivityGuid(), pviGuid);
        String from = current.getActivityGuid();
        for (int i = 0; i < handlers.size(); i++) {
            JSONObject handler = handlers.getJSONObject(i);
            WorkflowActivity activity = new WorkflowActivity();
            activity.setActivityGuid(WorkflowRuntime.uuid());
            activity.setProcessVersionGuid(row.getProcessVersionGuid());
            activity.setProcessVersionInstanceGuid(pviGuid);
            activity.setActivityName(handler.getString("activityname"));
            activity.setActivityDispName(handler.getString("activityname"));
            activity.setActivityType(20);
            activity.setHandleUrl(current.getHandleUrl());
            activity.setMobileHandleUrl(current.getMobileHandleUrl());
            activity.set("ordernumber", current.getInt("ordernumber"));
            runtime.dao().insert(activity);
            WorkflowParticipator participator = new WorkflowParticipator();
            participator.setRowGuid(WorkflowRuntime.uuid());
            participator.setOwnerGuid(activity.getActivityGuid());
            participator.setType(10);
            participator.setDataId(handler.getString("handlerguid"));
            runtime.dao().insert(participator);
            addTransition(row, from, activity.getActivityGuid());
            from = activity.getActivityGuid();
        }
        for (WorkflowTransition transition : onward) {
            addTransition(row, from, transition.getToActivityGuid());
        }
    }

    private void addTransition(WorkflowPvi row, String from, String to)
    {
        WorkflowTransition transition = new WorkflowTransition();
        transition.setTransitionGuid(WorkflowRuntime.uuid());
        transition.setProcessVersionGuid(row.getProcessVersionGuid());
        transition.setProcessVersionInstanceGuid(row.getProcessVersionInstanceGuid());
        transition.setFromActivityGuid(from);
        transition.setToActivityGuid(to);
        transition.setTargetActivityTransactorSource(10);
        runtime.dao().insert(transition);
    }

    @Override
    public String getXml(ProcessVersionInstance pvi, boolean withInstance)
    {
        WorkflowPvi row = runtime.pvi(pvi);
        String pviGuid = withInstance ? row.getProcessVersionInstanceGuid() : null;
        StringBuilder xml = new StringBuilder("<process processversionguid=\"")
                .append(attr(row.getProcessVersionGuid())).append("\" processversioninstanceguid=\"")
                .append(attr(pviGuid)).append("\">");
        for (WorkflowActivity activity : runtime.activities(row.getProcessVersionGuid(), pviGuid, "")) {
            xml.append("<activity activityguid=\"").append(attr(activity.getActivityGuid())).append("\" activityname=\"")
                    .append(attr(activity.getActivityName())).append("\" activitytype=\"")
                    .append(activity.getActivityType()).append("\"/>");
        }
        for (WorkflowTransition transition : runtime.transitions(row.getProcessVersionGuid(), pviGuid)) {
            xml.append("<transition transitionguid=\"").append(attr(transition.getTransitionGuid()))
                    .append("\" fromactivityguid=\"").append(attr(transition.getFromActivityGuid()))
                    .append("\" toactivityguid=\"").append(attr(transition.getToActivityGuid())).append("\"/>");
        }
        return xml.append("</process>").toString();
    }

    private static String attr(String value)
    {
        return value == null ? "" : value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;");
    }
}
