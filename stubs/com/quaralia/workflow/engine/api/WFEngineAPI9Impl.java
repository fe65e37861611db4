// Stand-in for the workflow engine product (outside product): the engine's operate entry on database rows.
package com.quaralia.workflow.engine.api;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.workflow.engine.bizlogic.execute.WorkflowRuntime;
import com.quaralia.workflow.service.common.custom.ActivityInstance;
import com.quaralia.workflow.service.common.entity.config.WorkflowActivity;
import com.quaralia.workflow.service.common.entity.config.WorkflowActivityOperation;
import com.quaralia.workflow.service.common.entity.config.WorkflowTransition;
import com.quaralia.workflow.service.common.entity.execute.WorkflowActivityInstance;
import com.quaralia.workflow.service.common.entity.execute.WorkflowPvi;
import com.quaralia.workflow.service.common.entity.execute.WorkflowTransitionInstance;
import com.quaralia.workflow.service.common.entity.execute.WorkflowWorkItem;
import com.quaralia.workflow.service.common.entity.organization.WorkflowUser;
import com.quaralia.workflow.service.common.runtime.WorkflowParameter9;
import com.quaralia.workflow.service.common.runtime.WorkflowResult9;
import com.quaralia.workflow.service.core.api.IWFEngineAPI9;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 运行引擎：新建（9）、通过/发送（10）、返回第一步（2）、收回（3）、终止（45）
 */
@Service
public class WFEngineAPI9Impl implements IWFEngineAPI9
{
    @Autowired
    private WorkflowRuntime runtime;

    /** 一个下一步：变迁（可为空）、目标活动与处理人（userGuid, ouGuid） */
    private static class Step
    {
        private WorkflowTransition transition;

        private WorkflowActivity activity;

        private final List<String[]> handlers = new ArrayList<>();
    }

    @Override
    public void createPVI(WorkflowParameter9 param, String ouGuid)
    {
        runtime.createInstance(version(param.getProcessGuid(), param.getProcessVersionGuid()),
                param.getProcessVersionInstanceGuid(), param.getWorkItemGuid(), param.getSendGuid(),
                param.getSendName(), ouGuid);
    }

    @Override
    public WorkflowResult9 operate(String json)
    {
        JSONObject in = JSONObject.parseObject(json);
        String user = StringUtil.isNotBlank(in.getString("userguid")) ? in.getString("userguid")
                : in.getString("sendguid");
        String operationGuid = in.getString("operationguid");
        WorkflowActivityOperation operation = StringUtil.isBlank(operationGuid) ? null
                : runtime.dao().find(WorkflowActivityOperation.class, operationGuid);
        String type = in.getString("operatetype");
        if (StringUtil.isBlank(type) && operation != null && operation.getOperationType() != null) {
            type = String.valueOf(operation.getOperationType());
        }
        WorkflowResult9 result = new WorkflowResult9();
        WorkflowResult9 child = new WorkflowResult9();
        result.getChildContext().add(child);
        List<ActivityInstance> reached = child.getNextActIstanceList();
        String pviGuid = in.getString("processversioninstanceguid");
        switch (StringUtil.isBlank(type) ? "" : type) {
            case "9":
                ActivityInstance first = runtime.createInstance(
                        version(in.getString("processguid"), in.getString("processversionguid")), pviGuid,
                        in.getString("workitemguid"), user, in.getString("sendname"), null);
                reached.add(first);
                pviGuid = first.getActivityInstance().getProcessVersionInstanceGuid();
                result.getCustom().put("workitemguid", first.getAddWorkItemList().get(0).getWorkItemGuid());
                break;
            case "10":
                pviGuid = send(in, user, operation, reached);
                break;
            case "2":
                pviGuid = handleOwnItem(in, user, pviGuid, "2");
                reached.add(backToStart(runningPvi(pviGuid, false), user));
                break;
            case "3":
                pviGuid = takeBack(in.getString("workitemguid"));
                break;
            case "45":
                pviGuid = handleOwnItem(in, user, pviGuid, "45");
                WorkflowPvi pvi = runningPvi(pviGuid, true);
                runtime.closeOpen(pviGuid, WorkflowRuntime.AI_TERMINATED);
                runtime.setPviStatus(pvi, WorkflowRuntime.PVI_TERMINATED);
                break;
            default:
                throw WorkflowRuntime.error("不支持的操作类型", type);
        }
        result.getCustom().put("processversioninstanceguid", pviGuid);
        return result;
    }

    /** processVersionGuid，否则流程的当前版本，再否则最新版本 */
    private String version(String processGuid, String processVersionGuid)
    {
        if (StringUtil.isNotBlank(processVersionGuid)) {
            return processVersionGuid;
        }
        String version = runtime.dao().queryString("select currentversionguid from workflow_process where processguid = ?",
                processGuid);
        if (StringUtil.isBlank(version)) {
            version = runtime.dao().queryString("select processversionguid from workflow_processversion"
                    + " where processguid = ? order by version desc", processGuid);
        }
        if (StringUtil.isBlank(version)) {
            throw WorkflowRuntime.error("流程不存在或没有版本", processGuid);
        }
        return version;
    }

    private WorkflowPvi runningPvi(String pviGuid, boolean mustRun)
    {
        WorkflowPvi pvi = runtime.pvi(pviGuid);
        if (pvi == null) {
            throw WorkflowRuntime.error("流程实例不存在", pviGuid);
        }
        if (mustRun && pvi.getStatus() != WorkflowRuntime.PVI_RUNNING) {
            throw WorkflowRuntime.error("流程已结束", pvi.getProcessVersionInstanceName());
        }
        return pvi;
    }

    private WorkflowWorkItem waitingItem(String workItemGuid, String text)
    {
        WorkflowWorkItem item = runtime.dao().find(WorkflowWorkItem.class, workItemGuid);
        if (item == null || item.getStatus() != WorkflowRuntime.ITEM_WAITING) {
            throw WorkflowRuntime.error(text, workItemGuid);
        }
        return item;
    }

    /** 处理调用人的工作项，并按 nextsteplist（无则按配置的去向与处理人）送往下一步 */
    private String send(JSONObject in, String user, WorkflowActivityOperation operation, List<ActivityInstance> reached)
    {
        WorkflowWorkItem item = waitingItem(in.getString("workitemguid"), "该待办已处理或不存在，不能发送");
        WorkflowPvi pvi = runningPvi(item.getProcessVersionInstanceGuid(), true);
        List<Step> steps = steps(in, item, operation);
        for (Step step : steps) {
            if (!WorkflowRuntime.isEnd(step.activity) && step.handlers.isEmpty()) {
                throw WorkflowRuntime.error("请选择下一步的处理人", step.activity.getActivityName());
            }
        }
        runtime.handleWorkItem(item, user, in.getString("opinion"), operation == null ? null
                : operation.getOperationGuid(), "10");
        runtime.finishActivityInstanceIfDone(item.getActivityInstanceGuid());
        for (Step step : steps) {
            WorkflowTransitionInstance ti = new WorkflowTransitionInstance();
            ti.setTransitionInstanceGuid(WorkflowRuntime.uuid());
            ti.setProcessVersionInstanceGuid(pvi.getProcessVersionInstanceGuid());
            ti.setTransitionGuid(step.transition == null ? null : step.transition.getTransitionGuid());
            ti.setSrcActInstGuid(item.getActivityInstanceGuid());
            ti.setTargetActivityGuid(step.activity.getActivityGuid());
            if (WorkflowRuntime.isEnd(step.activity)) {
                runtime.dao().insert(ti);
                runtime.closeOpen(pvi.getProcessVersionInstanceGuid(), WorkflowRuntime.AI_FINISHED);
                runtime.setPviStatus(pvi, WorkflowRuntime.PVI_FINISHED);
                continue;
            }
            WorkflowActivityInstance ai = runtime.startActivityInstance(pvi.getProcessVersionInstanceGuid(),
                    step.activity.getActivityGuid());
            ti.setTgtActInstGuid(ai.getActivityInstanceGuid());
            runtime.dao().insert(ti);
            ActivityInstance target = new ActivityInstance(ai);
            for (String[] handler : step.handlers) {
                target.getAddWorkItemList().add(runtime.addWorkItem(pvi, ai, null, handler[0], null, handler[1], user,
                        null, true));
            }
            reached.add(target);
        }
        return pvi.getProcessVersionInstanceGuid();
    }

    private List<Step> steps(JSONObject in, WorkflowWorkItem item, WorkflowActivityOperation operation)
    {
        Object raw = in.get("nextsteplist");
        JSONArray chosen = raw instanceof JSONObject ? ((JSONObject) raw).getJSONArray("data")
                : raw instanceof JSONArray ? (JSONArray) raw : null;
        List<Step> steps = new ArrayList<>();
        if (chosen != null && !chosen.isEmpty()) {
            for (int i = 0; i < chosen.size(); i++) {
                JSONObject one = chosen.getJSONObject(i);
                Step step = step(item, one.getString("stepguid"));
                JSONArray handlers = one.getJSONArray("handlerlist");
                for (int j = 0; handlers != null && j < handlers.size(); j++) {
                    String[] ids = handlers.getJSONObject(j).getString("handlerguid").split(WorkflowRuntime.HANDLER_SPLIT);
                    step.handlers.add(new String[] {ids[0], ids.length > 1 ? ids[1] : null });
                }
                steps.add(step);
            }
            return steps;
        }
        String transitionGuid = StringUtil.isNotBlank(in.getString("transitionguid")) ? in.getString("transitionguid")
                : operation == null ? null : operation.getTransitionGuid();
        List<WorkflowTransition> transitions = StringUtil.isNotBlank(transitionGuid)
                ? List.of(runtime.transition(transitionGuid))
                : runtime.transitionsFrom(item.getProcessVersionInstanceGuid(), item.getActivityGuid());
        for (WorkflowTransition transition : transitions) {
            Step step = step(item, transition.getTransitionGuid());
            for (WorkflowUser user : runtime.handlers(WorkflowRuntime.handlerOwner(transition))) {
                step.handlers.add(new String[] {user.getUserGuid(), user.getOuGuid() });
            }
            steps.add(step);
        }
        if (steps.isEmpty()) {
            throw WorkflowRuntime.error("当前步骤没有下一步", item.getActivityName());
        }
        return steps;
    }

    /** stepGuid 为变迁 guid，或目标活动 guid */
    private Step step(WorkflowWorkItem item, String stepGuid)
    {
        Step step = new Step();
        step.transition = runtime.transition(stepGuid);
        if (step.transition == null) {
            step.transition = runtime.transitionsFrom(item.getProcessVersionInstanceGuid(), item.getActivityGuid())
                    .stream().filter(t -> t.getToActivityGuid().equals(stepGuid)).findFirst().orElse(null);
        }
        step.activity = runtime.activity(step.transition == null ? stepGuid : step.transition.getToActivityGuid());
        if (step.activity == null) {
            throw WorkflowRuntime.error("下一步不存在", stepGuid);
        }
        return step;
    }

    /** 从处理页的按钮执行时，先把调用人的工作项记为已处理；给出实例 guid */
    private String handleOwnItem(JSONObject in, String user, String pviGuid, String operationType)
    {
        WorkflowWorkItem item = StringUtil.isBlank(in.getString("workitemguid")) ? null
                : runtime.dao().find(WorkflowWorkItem.class, in.getString("workitemguid"));
        if (item == null) {
            return pviGuid;
        }
        if (item.getStatus() == WorkflowRuntime.ITEM_WAITING) {
            runtime.handleWorkItem(item, user, in.getString("opinion"), in.getString("operationguid"), operationType);
        }
        return item.getProcessVersionInstanceGuid();
    }

    /** 撤销全部待处理工作项，重新打开开始步骤，由发起人处理 */
    private ActivityInstance backToStart(WorkflowPvi pvi, String user)
    {
        runtime.closeOpen(pvi.getProcessVersionInstanceGuid(), WorkflowRuntime.AI_FINISHED);
        if (pvi.getStatus() != WorkflowRuntime.PVI_RUNNING) {
            runtime.setPviStatus(pvi, WorkflowRuntime.PVI_RUNNING);
        }
        WorkflowActivityInstance ai = runtime.startActivityInstance(pvi.getProcessVersionInstanceGuid(),
                runtime.startActivity(pvi.getProcessVersionGuid()).getActivityGuid());
        ActivityInstance reached = new ActivityInstance(ai);
        reached.getAddWorkItemList()
                .add(runtime.addWorkItem(pvi, ai, null, pvi.getInitiator(), null, null, user, null, true));
        return reached;
    }

    /** 收回一个尚未处理的工作项 */
    private String takeBack(String workItemGuid)
    {
        WorkflowWorkItem item = waitingItem(workItemGuid, "只能收回尚未处理的待办");
        runtime.cancelWorkItem(item);
        return item.getProcessVersionInstanceGuid();
    }
}
