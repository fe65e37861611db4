// Stand-in for the workflow engine product (outside product): JSON services of the generic handling pages.
package com.quaralia.workflow.engine.api;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.frame.service.attach.api.IAttachService;
import com.quaralia.frame.service.attach.entity.FrameAttachInfo;
import com.quaralia.frame.service.metadata.opinion.api.IOpinionService;
import com.quaralia.frame.service.metadata.opinion.entity.FrameOpinion;
import com.quaralia.workflow.engine.bizlogic.execute.WorkflowRuntime;
import com.quaralia.workflow.service.common.custom.ProcessVersionInstance;
import com.quaralia.workflow.service.common.entity.config.WorkflowActivity;
import com.quaralia.workflow.service.common.entity.config.WorkflowActivityOperation;
import com.quaralia.workflow.service.common.entity.config.WorkflowTransition;
import com.quaralia.workflow.service.common.entity.execute.WorkflowPvi;
import com.quaralia.workflow.service.common.entity.execute.WorkflowPviMaterial;
import com.quaralia.workflow.service.common.entity.execute.WorkflowWorkItem;
import com.quaralia.workflow.service.common.entity.organization.WorkflowUser;
import com.quaralia.workflow.service.core.api.IWFInitPageAPI9;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 公共页面服务：答复为 {"status":{"code":"1","text":""},"custom":...}
 */
@Service
public class WFInitPageAPI9Impl implements IWFInitPageAPI9
{
    private static final String HANDLE_PAGE = "frame/pages/epointworkflow/client/commonoperationhandle";

    @Autowired
    private WorkflowRuntime runtime;

    @Autowired
    private ObjectProvider<IOpinionService> opinionService;

    @Autowired
    private ObjectProvider<IAttachService> attachService;

    private static String answer(Object custom)
    {
        JSONObject status = new JSONObject();
        status.put("code", "1");
        status.put("text", "");
        JSONObject out = new JSONObject();
        out.put("status", status);
        out.put("custom", custom);
        return out.toJSONString();
    }

    private WorkflowWorkItem item(JSONObject in)
    {
        String guid = in.getString("workitemguid");
        return StringUtil.isBlank(guid) ? null : runtime.dao().find(WorkflowWorkItem.class, guid);
    }

    private static String pviGuid(JSONObject in, WorkflowWorkItem item)
    {
        if (item != null) {
            return item.getProcessVersionInstanceGuid();
        }
        return StringUtil.isNotBlank(in.getString("pviguid")) ? in.getString("pviguid")
                : in.getString("processversioninstanceguid");
    }

    private static String date(Date date)
    {
        return date == null ? "" : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
    }

    /** 控制栏：当前工作项的按钮；处理人打开时锁定工作项，他人锁定时不给按钮 */
    @Override
    public String init_getHandleControlInfo(String json)
    {
        JSONObject in = JSONObject.parseObject(json);
        WorkflowWorkItem item = item(in);
        JSONObject custom = new JSONObject();
        custom.put("pviguid", pviGuid(in, item));
        JSONArray operations = new JSONArray();
        if (item == null) {
            custom.put("processversionguid", in.getString("processversionguid"));
            custom.put("handletype", in.getString("handletype"));
        }
        else {
            String user = in.getString("userguid");
            String transactor = item.getTransactor();
            boolean canHandle = item.getStatus() == WorkflowRuntime.ITEM_WAITING && StringUtil.isNotBlank(user)
                    && (StringUtil.isBlank(transactor) || "[#=EveryOne#]".equals(transactor) || user.equals(transactor));
            String locker = item.getLockerUserGuid();
            if (canHandle && StringUtil.isBlank(locker)) {
                runtime.dao().execute("update workflow_workitem set lockeruserguid = ?, locktime = ? where workitemguid = ?",
                        user, new Date(), item.getWorkItemGuid());
                locker = user;
            }
            custom.put("workitemguid", item.getWorkItemGuid());
            custom.put("activityguid", item.getActivityGuid());
            custom.put("activityname", item.getActivityName());
            custom.put("status", item.getStatus());
            custom.put("canhandle", canHandle);
            custom.put("islocked", StringUtil.isNotBlank(locker) && !locker.equals(user));
            custom.put("lockusername", runtime.userName(locker));
            if (canHandle && user.equals(locker)) {
                for (WorkflowActivityOperation operation : runtime.dao().findList("select * from workflow_activity_operation"
                        + " where activityguid = ? order by ordernumber", WorkflowActivityOperation.class,
                        item.getActivityGuid())) {
                    JSONObject one = new JSONObject();
                    one.put("operationguid", operation.getOperationGuid());
                    one.put("operationname", operation.getOperationName());
                    one.put("operationtype", operation.getOperationType());
                    operations.add(one);
                }
            }
        }
        custom.put("operations", operations);
        return answer(custom);
    }

    /** 按钮直接执行（isdefoperation），或先打开选择下一步与处理人的发送页 */
    @Override
    public String init_getPageUrlOfOperate(String json)
    {
        JSONObject in = JSONObject.parseObject(json);
        WorkflowWorkItem item = item(in);
        String operationGuid = in.getString("operationguid");
        WorkflowActivityOperation operation = StringUtil.isBlank(operationGuid) ? null
                : runtime.dao().find(WorkflowActivityOperation.class, operationGuid);
        boolean direct = operation != null && operation.getOperationType() != null && operation.getOperationType() != 10;
        if (!direct && item != null) {
            JSONArray steps = steps(item, transitionGuid(in, operation));
            direct = !steps.isEmpty() && steps.stream().allMatch(s -> ((JSONObject) s).getBooleanValue("isend"));
        }
        JSONObject custom = new JSONObject();
        custom.put("isdefoperation", direct);
        if (!direct) {
            StringBuilder url = new StringBuilder(HANDLE_PAGE).append("?WorkItemGuid=")
                    .append(item == null ? "" : item.getWorkItemGuid()).append("&ProcessVersionInstanceGuid=")
                    .append(pviGuid(in, item) == null ? "" : pviGuid(in, item)).append("&OperationGuid=").append(operationGuid == null ? "" : operationGuid);
            if (StringUtil.isNotBlank(in.getString("transitionguid"))) {
                url.append("&TransitionGuid=").append(in.getString("transitionguid"));
            }
            if (StringUtil.isNotBlank(in.getString("otherurlparam"))) {
                url.append('&').append(in.getString("otherurlparam"));
            }
            custom.put("pageurl", url.toString());
        }
        JSONObject out = JSONObject.parseObject(answer(custom));
        out.putAll(custom);
        return out.toJSONString();
    }

    private static String transitionGuid(JSONObject in, WorkflowActivityOperation operation)
    {
        if (StringUtil.isNotBlank(in.getString("transitionguid"))) {
            return in.getString("transitionguid");
        }
        return operation == null ? null : operation.getTransitionGuid();
    }

    /** 下一步：给定的变迁，否则当前步骤的全部去向，各带候选处理人 */
    private JSONArray steps(WorkflowWorkItem item, String transitionGuid)
    {
        List<WorkflowTransition> transitions = StringUtil.isNotBlank(transitionGuid)
                && runtime.transition(transitionGuid) != null ? List.of(runtime.transition(transitionGuid))
                        : runtime.transitionsFrom(item.getProcessVersionInstanceGuid(), item.getActivityGuid());
        JSONArray steps = new JSONArray();
        for (WorkflowTransition transition : transitions) {
            JSONObject step = step(transition);
            step.put("checked", steps.isEmpty());
            steps.add(step);
        }
        return steps;
    }

    private JSONObject step(WorkflowTransition transition)
    {
        WorkflowActivity activity = runtime.activity(transition.getToActivityGuid());
        JSONObject step = new JSONObject();
        step.put("stepguid", transition.getTransitionGuid());
        step.put("stepname", activity.getActivityName());
        step.put("activityguid", activity.getActivityGuid());
        step.put("isend", WorkflowRuntime.isEnd(activity));
        JSONArray handlers = new JSONArray();
        if (!WorkflowRuntime.isEnd(activity)) {
            for (WorkflowUser user : runtime.handlers(WorkflowRuntime.handlerOwner(transition))) {
                JSONObject handler = new JSONObject();
                handler.put("handlerguid", user.getUserGuid() + WorkflowRuntime.HANDLER_SPLIT + user.getOuGuid());
                handler.put("handlername", user.getDisplayName());
                handlers.add(handler);
            }
        }
        step.put("handlerlist", handlers);
        return step;
    }

    /** 发送页：下一步与处理人，按开关附带意见模板与办理过程 */
    @Override
    public String init_getOperationHandlePageInfo(String json)
    {
        JSONObject in = JSONObject.parseObject(json);
        WorkflowWorkItem item = item(in);
        JSONObject custom = new JSONObject();
        String operationGuid = in.getString("operationguid");
        WorkflowActivityOperation operation = StringUtil.isBlank(operationGuid) ? null
                : runtime.dao().find(WorkflowActivityOperation.class, operationGuid);
        custom.put("nextsteplist", item == null ? new JSONArray() : steps(item, transitionGuid(in, operation)));
        if (in.getBooleanValue("isshowopiniontemplete")) {
            custom.put("opiniontemplate", opinionTemplates(in.getString("userguid")));
        }
        if (in.getBooleanValue("isshowworkitemlist")) {
            custom.put("workitemlist", workItems(pviGuid(in, item), false));
        }
        return answer(custom);
    }

    @Override
    public String init_getStepInfo(String json)
    {
        JSONObject in = JSONObject.parseObject(json);
        WorkflowTransition transition = runtime.transition(in.getString("stepguid"));
        return answer(transition == null ? new JSONObject() : step(transition));
    }

    @Override
    public String init_getOpinionList(String json)
    {
        JSONObject custom = new JSONObject();
        custom.put("opinionlist", workItems(pviGuid(JSONObject.parseObject(json), null), true));
        return answer(custom);
    }

    @Override
    public String init_getOpinionTemplate(String json)
    {
        JSONObject custom = new JSONObject();
        custom.put("opiniontemplate", opinionTemplates(JSONObject.parseObject(json).getString("userguid")));
        return answer(custom);
    }

    private JSONArray opinionTemplates(String userGuid)
    {
        JSONArray list = new JSONArray();
        IOpinionService service = opinionService.getIfAvailable();
        if (service != null && StringUtil.isNotBlank(userGuid)) {
            for (FrameOpinion opinion : service.selectOpinionByUserGuid(userGuid)) {
                JSONObject one = new JSONObject();
                one.put("opinionguid", opinion.getOpinionGuid());
                one.put("opiniontext", opinion.getOpinionText());
                list.add(one);
            }
        }
        return list;
    }

    /** 办理过程（不含已撤销的），onlyOpinion 时只取签有意见的已处理工作项 */
    private JSONArray workItems(String pviGuid, boolean onlyOpinion)
    {
        JSONArray list = new JSONArray();
        for (WorkflowWorkItem item : runtime.workItems("processversioninstanceguid = ? and status <> ?", pviGuid,
                WorkflowRuntime.ITEM_CANCELLED)) {
            if (onlyOpinion && (item.getStatus() != WorkflowRuntime.ITEM_HANDLED || StringUtil.isBlank(item.getOpinion()))) {
                continue;
            }
            JSONObject one = new JSONObject();
            one.put("workitemguid", item.getWorkItemGuid());
            one.put("activityname", item.getActivityName());
            one.put("transactorname", item.getTransactorName());
            one.put("operatorname", StringUtil.isBlank(item.getOperatorGuid()) ? ""
                    : runtime.userName(item.getOperatorGuid()));
            one.put("sendername", runtime.userName(item.getSenderGuid()));
            one.put("status", item.getStatus());
            one.put("opinion", item.getOpinion());
            one.put("createdate", date(item.getCreateDate()));
            one.put("enddate", date(item.getEndDate()));
            list.add(one);
        }
        return list;
    }

    @Override
    public String init_getWorkItemList(String json)
    {
        JSONObject in = JSONObject.parseObject(json);
        JSONObject custom = new JSONObject();
        custom.put("workitemlist", workItems(pviGuid(in, item(in)), false));
        return answer(custom);
    }

    @Override
    public String init_getSDWorkItemList(String json)
    {
        return init_getWorkItemList(json);
    }

    /** 实例的材料及其文件 */
    @Override
    public String init_getAttachList(String json)
    {
        JSONObject in = JSONObject.parseObject(json);
        IAttachService attaches = attachService.getIfAvailable();
        JSONArray materials = new JSONArray();
        for (WorkflowPviMaterial material : runtime.dao().findList("select * from workflow_pvi_material where"
                + " processversioninstanceguid = ?", WorkflowPviMaterial.class, pviGuid(in, item(in)))) {
            JSONObject one = new JSONObject();
            one.put("materialinstanceguid", material.getMaterialInstanceGuid());
            one.put("materialname", material.getMaterialName());
            one.put("clienttag", material.getClientTag());
            one.put("status", material.getStatus());
            JSONArray files = new JSONArray();
            if (attaches != null) {
                for (FrameAttachInfo info : attaches.getAttachInfoListByGuid(material.getMaterialInstanceGuid())) {
                    JSONObject file = new JSONObject();
                    file.put("attachguid", info.getAttachGuid());
                    file.put("attachfilename", info.getAttachFileName());
                    files.add(file);
                }
            }
            one.put("attachlist", files);
            materials.add(one);
        }
        JSONObject custom = new JSONObject();
        custom.put("materiallist", materials);
        return answer(custom);
    }

    @Override
    public String init_getVmlJson(String processVersionGuid)
    {
        return answer(chart(processVersionGuid, null));
    }

    /** 流程图，各活动带其最近一次活动实例的状态（未到达为 0） */
    @Override
    public String init_getVmlInstanceJson(ProcessVersionInstance pvi)
    {
        WorkflowPvi row = runtime.pvi(pvi);
        return answer(chart(row.getProcessVersionGuid(), row.getProcessVersionInstanceGuid()));
    }

    private JSONObject chart(String processVersionGuid, String pviGuid)
    {
        JSONArray activities = new JSONArray();
        for (WorkflowActivity activity : runtime.activities(processVersionGuid, pviGuid, "")) {
            JSONObject one = new JSONObject();
            one.put("activityguid", activity.getActivityGuid());
            one.put("activityname", activity.getActivityName());
            one.put("activitytype", activity.getActivityType());
            if (pviGuid != null) {
                Integer status = runtime.dao().find("select status from workflow_activity_instance where"
                        + " processversioninstanceguid = ? and activityguid = ? order by createdate desc", Integer.class,
                        pviGuid, activity.getActivityGuid());
                one.put("status", status == null ? 0 : status);
            }
            activities.add(one);
        }
        JSONArray transitions = new JSONArray();
        for (WorkflowTransition transition : runtime.transitions(processVersionGuid, pviGuid)) {
            JSONObject one = new JSONObject();
            one.put("transitionguid", transition.getTransitionGuid());
            one.put("fromactivityguid", transition.getFromActivityGuid());
            one.put("toactivityguid", transition.getToActivityGuid());
            transitions.add(one);
        }
        JSONObject chart = new JSONObject();
        chart.put("activities", activities);
        chart.put("transitions", transitions);
        return chart;
    }
}
