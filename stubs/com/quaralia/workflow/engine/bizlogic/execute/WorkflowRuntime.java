// Stand-in for the workflow engine product (outside product): the run-time rules shared by the engine's APIs.
package com.quaralia.workflow.engine.bizlogic.execute;

import com.quaralia.core.dao.CommonDao;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.frame.service.message.api.IMessagesCenterService;
import com.quaralia.frame.service.message.entity.MessagesCenter;
import com.quaralia.workflow.service.common.custom.ActivityInstance;
import com.quaralia.workflow.service.common.custom.ProcessVersionInstance;
import com.quaralia.workflow.service.common.entity.config.WorkflowActivity;
import com.quaralia.workflow.service.common.entity.config.WorkflowParticipator;
import com.quaralia.workflow.service.common.entity.config.WorkflowPvMaterial;
import com.quaralia.workflow.service.common.entity.config.WorkflowTransition;
import com.quaralia.workflow.service.common.entity.execute.WorkflowActivityInstance;
import com.quaralia.workflow.service.common.entity.execute.WorkflowPvi;
import com.quaralia.workflow.service.common.entity.execute.WorkflowPviMaterial;
import com.quaralia.workflow.service.common.entity.execute.WorkflowWorkItem;
import com.quaralia.workflow.service.common.entity.organization.WorkflowUser;
import com.quaralia.workflow.service.organ.api.IWFOrganAPI9;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 引擎的运行规则：实例、活动实例、工作项及其待办（消息中心“办理”类待办，guid 即工作项的 waitHandleGuid）
 */
@Component
public class WorkflowRuntime
{
    public static final int PVI_RUNNING = 10;

    public static final int PVI_FINISHED = 80;

    public static final int PVI_TERMINATED = 90;

    public static final int AI_RUNNING = 20;

    public static final int AI_FINISHED = 80;

    public static final int AI_TERMINATED = 90;

    public static final int ITEM_WAITING = 20;

    public static final int ITEM_HANDLED = 80;

    public static final int ITEM_CANCELLED = 95;

    public static final int ACT_START = 10;

    public static final int ACT_END = 40;

    public static final String HANDLER_SPLIT = "_gtigepoint_";

    @Autowired
    private IWFOrganAPI9 organApi;

    @Autowired
    private IMessagesCenterService messagesCenterService;

    public CommonDao dao()
    {
        return CommonDao.getInstance();
    }

    public static String uuid()
    {
        return UUID.randomUUID().toString();
    }

    /** 引擎的业务错误，消息形如 "工作流：提示：详情" */
    public static RuntimeException error(String text, String detail)
    {
        return new IllegalStateException("工作流：" + text + "：" + (detail == null ? "" : detail));
    }

    public static String pviGuid(ProcessVersionInstance pvi)
    {
        return pvi == null || pvi.getPvi() == null ? null : pvi.getPvi().getProcessVersionInstanceGuid();
    }

    public WorkflowPvi pvi(String pviGuid)
    {
        return StringUtil.isBlank(pviGuid) ? null : dao().find(WorkflowPvi.class, pviGuid);
    }

    /** 句柄可能只有 guid，这里总是重读实例行 */
    public WorkflowPvi pvi(ProcessVersionInstance pvi)
    {
        return pvi(pviGuid(pvi));
    }

    public static ProcessVersionInstance wrap(WorkflowPvi row)
    {
        if (row == null) {
            return null;
        }
        ProcessVersionInstance pvi = new ProcessVersionInstance();
        pvi.setPvi(row);
        return pvi;
    }

    public WorkflowActivity activity(String activityGuid)
    {
        return StringUtil.isBlank(activityGuid) ? null : dao().find(WorkflowActivity.class, activityGuid);
    }

    /** 版本的活动，加上该实例临时加入的活动 */
    public List<WorkflowActivity> activities(String processVersionGuid, String pviGuid, String extra,
            Object... params)
    {
        List<Object> all = new ArrayList<>(List.of(processVersionGuid, pviGuid == null ? "" : pviGuid));
        all.addAll(List.of(params));
        return dao().findList("select * from workflow_activity where processversionguid = ? and"
                + " (processversioninstanceguid is null or processversioninstanceguid = ?)" + extra
                + " order by ordernumber", WorkflowActivity.class, all.toArray());
    }

    public WorkflowActivity startActivity(String processVersionGuid)
    {
        List<WorkflowActivity> list = activities(processVersionGuid, null, " and activitytype = ?", ACT_START);
        if (list.isEmpty()) {
            throw error("流程版本没有开始步骤", processVersionGuid);
        }
        return list.get(0);
    }

    public static boolean isEnd(WorkflowActivity activity)
    {
        return Integer.valueOf(ACT_END).equals(activity.getActivityType());
    }

    public WorkflowTransition transition(String transitionGuid)
    {
        return StringUtil.isBlank(transitionGuid) ? null : dao().find(WorkflowTransition.class, transitionGuid);
    }

    /** 活动的出向变迁；实例临时加入的变迁优先（取代版本中的） */
    public List<WorkflowTransition> transitionsFrom(String pviGuid, String activityGuid)
    {
        List<WorkflowTransition> own = dao().findList("select * from workflow_transition where fromactivityguid = ?"
                + " and processversioninstanceguid = ? order by transitionguid", WorkflowTransition.class,
                activityGuid, pviGuid);
        if (!own.isEmpty()) {
            return own;
        }
        return dao().findList("select * from workflow_transition where fromactivityguid = ?"
                + " and processversioninstanceguid is null order by transitionguid", WorkflowTransition.class,
                activityGuid);
    }

    /** 实例实际走的全部变迁（pviGuid 为空时为版本的） */
    public List<WorkflowTransition> transitions(String processVersionGuid, String pviGuid)
    {
        List<WorkflowTransition> list = new ArrayList<>();
        for (WorkflowActivity activity : activities(processVersionGuid, pviGuid, "")) {
            list.addAll(transitionsFrom(pviGuid, activity.getActivityGuid()));
        }
        return list;
    }

    /** 变迁目标的处理人配在哪里：20 变迁上，其余目标活动上 */
    public static String handlerOwner(WorkflowTransition transition)
    {
        Integer source = transition.getTargetActivityTransactorSource();
        return source != null && source == 20 ? transition.getTransitionGuid() : transition.getToActivityGuid();
    }

    /** 所有者上配置的人员（10）与部门人员（20）；岗位角色（25）由页面另行列出 */
    public List<WorkflowUser> handlers(String ownerGuid)
    {
        Map<String, WorkflowUser> users = new LinkedHashMap<>();
        for (WorkflowParticipator p : dao().findList("select * from workflow_participator where ownerguid = ?"
                + " order by ordernumber", WorkflowParticipator.class, ownerGuid)) {
            Integer type = p.getType();
            if (type != null && type == 10) {
                WorkflowUser user = organApi.getUserByUserGuid(p.getDataId());
                if (StringUtil.isNotBlank(user.getUserGuid())) {
                    users.putIfAbsent(user.getUserGuid(), user);
                }
            }
            else if (type != null && type == 20) {
                for (WorkflowUser user : organApi.getUserListByOuGuid(p.getDataId())) {
                    users.putIfAbsent(user.getUserGuid(), user);
                }
            }
        }
        return new ArrayList<>(users.values());
    }

    public WorkflowUser user(String userGuid)
    {
        return organApi.getUserByUserGuid(userGuid);
    }

    public String userName(String userGuid)
    {
        String name = StringUtil.isBlank(userGuid) ? null : user(userGuid).getDisplayName();
        return name == null ? "" : name;
    }

    public WorkflowActivityInstance startActivityInstance(String pviGuid, String activityGuid)
    {
        WorkflowActivityInstance ai = new WorkflowActivityInstance();
        ai.setActivityInstanceGuid(uuid());
        ai.setProcessVersionInstanceGuid(pviGuid);
        ai.setActivityGuid(activityGuid);
        ai.setStatus(AI_RUNNING);
        ai.setCreateDate(new Date());
        dao().insert(ai);
        return ai;
    }

    /** 新建一个待处理工作项；sendMessage 时在消息中心生成待办 */
    public WorkflowWorkItem addWorkItem(WorkflowPvi pvi, WorkflowActivityInstance ai, String workItemGuid,
            String transactor, String transactorName, String ouGuid, String senderGuid, String workItemType,
            boolean sendMessage)
    {
        WorkflowActivity activity = activity(ai.getActivityGuid());
        WorkflowWorkItem item = new WorkflowWorkItem();
        item.setWorkItemGuid(StringUtil.isBlank(workItemGuid) ? uuid() : workItemGuid);
        item.setProcessVersionInstanceGuid(pvi.getProcessVersionInstanceGuid());
        item.setActivityInstanceGuid(ai.getActivityInstanceGuid());
        item.setActivityGuid(activity.getActivityGuid());
        item.setActivityName(activity.getActivityName());
        item.setWorkItemType(workItemType);
        item.setStatus(ITEM_WAITING);
        item.setTransactor(transactor);
        item.setTransactorName(StringUtil.isBlank(transactorName) ? userName(transactor) : transactorName);
        item.setSenderGuid(senderGuid);
        String query = "ProcessVersionInstanceGuid=" + pvi.getProcessVersionInstanceGuid() + "&WorkItemGuid="
                + item.getWorkItemGuid();
        item.setHandleUrl(withQuery(activity.getHandleUrl(), query));
        item.setMobileHandleUrl(withQuery(StringUtil.isBlank(activity.getMobileHandleUrl()) ? activity.getHandleUrl()
                : activity.getMobileHandleUrl(), query));
        item.setCreateDate(new Date());
        if (sendMessage) {
            item.setWaitHandleGuid(uuid());
        }
        dao().insert(item);
        if (sendMessage) {
            MessagesCenter center = new MessagesCenter();
            center.setMessageItemGuid(item.getWaitHandleGuid());
            center.setUserGuid(transactor);
            center.setOuGuid(StringUtil.isBlank(ouGuid) ? user(transactor).getOuGuid() : ouGuid);
            center.setMessageType("办理");
            center.setTitle(title(pvi));
            center.setHandleUrl(item.getHandleUrl());
            center.setMobileHandleUrl(item.getMobileHandleUrl());
            center.setClientIdentifier(pvi.getProcessVersionInstanceGuid());
            center.setFromDispName(userName(senderGuid));
            center.setGenerateDate(item.getCreateDate());
            center.setIsTop(0);
            dao().insert(center);
        }
        return item;
    }

    private static String withQuery(String url, String query)
    {
        String base = url == null ? "" : url;
        return base + (base.contains("?") ? "&" : "?") + query;
    }

    /** 待办标题：实例上下文 WaitHandleTitle，否则实例名称 */
    public String title(WorkflowPvi pvi)
    {
        String title = dao().queryString("select itemvalue from workflow_pvi_context where processversioninstanceguid = ?"
                + " and itemname = ?", pvi.getProcessVersionInstanceGuid(), "WaitHandleTitle");
        return StringUtil.isNotBlank(title) ? title : pvi.getProcessVersionInstanceName();
    }

    /** 处理完工作项，其待办转为已办 */
    public void handleWorkItem(WorkflowWorkItem item, String operatorGuid, String opinion, String operationGuid,
            String operationType)
    {
        item.setStatus(ITEM_HANDLED);
        item.setOperatorGuid(operatorGuid);
        item.setOpinion(opinion);
        item.setOperationGuid(operationGuid);
        item.setOperationType(operationType);
        item.setEndDate(new Date());
        dao().update(item);
        if (StringUtil.isNotBlank(item.getWaitHandleGuid())) {
            messagesCenterService.updateMessageHandled(item.getWaitHandleGuid(), item.getEndDate(), null,
                    operatorGuid, operatorGuid);
        }
    }

    /** 撤销工作项（95），其待办删除 */
    public void cancelWorkItem(WorkflowWorkItem item)
    {
        item.setStatus(ITEM_CANCELLED);
        item.setEndDate(new Date());
        dao().update(item);
        removeToDo(item);
    }

    public void removeToDo(WorkflowWorkItem item)
    {
        if (StringUtil.isNotBlank(item.getWaitHandleGuid())) {
            messagesCenterService.deleteMessageForEver(item.getWaitHandleGuid(), null);
        }
    }

    public List<WorkflowWorkItem> workItems(String where, Object... params)
    {
        return dao().findList("select * from workflow_workitem where " + where + " order by createdate, workitemguid",
                WorkflowWorkItem.class, params);
    }

    /** 活动实例中已无待处理工作项时将其完成 */
    public void finishActivityInstanceIfDone(String activityInstanceGuid)
    {
        if (workItems("activityinstanceguid = ? and status = ?", activityInstanceGuid, ITEM_WAITING).isEmpty()) {
            dao().execute("update workflow_activity_instance set status = ?, enddate = ? where activityinstanceguid = ?"
                    + " and status = ?", AI_FINISHED, new Date(), activityInstanceGuid, AI_RUNNING);
        }
    }

    /** 撤销实例中全部待处理工作项，进行中的活动实例置为 aiStatus */
    public void closeOpen(String pviGuid, int aiStatus)
    {
        for (WorkflowWorkItem item : workItems("processversioninstanceguid = ? and status = ?", pviGuid,
                ITEM_WAITING)) {
            cancelWorkItem(item);
        }
        dao().execute("update workflow_activity_instance set status = ?, enddate = ? where processversioninstanceguid = ?"
                + " and status = ?", aiStatus, new Date(), pviGuid, AI_RUNNING);
    }

    public void setPviStatus(WorkflowPvi pvi, int status)
    {
        pvi.setStatus(status);
        pvi.setEndTime(status == PVI_RUNNING ? null : new Date());
        dao().update(pvi);
    }

    /** 新建实例：实例行、材料、开始步骤及发起人的首个工作项（FirstWorkItem） */
    public ActivityInstance createInstance(String processVersionGuid, String pviGuid, String workItemGuid,
            String initiator, String initiatorName, String ouGuid)
    {
        String processGuid = dao().queryString(
                "select processguid from workflow_processversion where processversionguid = ?", processVersionGuid);
        if (processGuid == null) {
            throw error("流程版本不存在", processVersionGuid);
        }
        WorkflowPvi pvi = new WorkflowPvi();
        pvi.setProcessVersionInstanceGuid(StringUtil.isBlank(pviGuid) ? uuid() : pviGuid);
        pvi.setProcessVersionGuid(processVersionGuid);
        pvi.setProcessGuid(processGuid);
        pvi.setProcessVersionInstanceName(dao().queryString(
                "select processname from workflow_process where processguid = ?", processGuid));
        pvi.setInitiator(initiator);
        pvi.setStartDate(new Date());
        pvi.setStatus(PVI_RUNNING);
        pvi.setLockStatus(0);
        dao().insert(pvi);
        for (WorkflowPvMaterial material : dao().findList("select * from workflow_pv_material where processversionguid = ?"
                + " and enabled = 1 order by ordernumber", WorkflowPvMaterial.class, processVersionGuid)) {
            WorkflowPviMaterial pviMaterial = new WorkflowPviMaterial();
            pviMaterial.setMaterialInstanceGuid(uuid());
            pviMaterial.setProcessVersionInstanceGuid(pvi.getProcessVersionInstanceGuid());
            pviMaterial.setMaterialGuid(material.getMaterialGuid());
            pviMaterial.setMaterialName(material.getMaterialName());
            pviMaterial.setStatus(10);
            dao().insert(pviMaterial);
        }
        WorkflowActivityInstance ai = startActivityInstance(pvi.getProcessVersionInstanceGuid(),
                startActivity(processVersionGuid).getActivityGuid());
        ActivityInstance reached = new ActivityInstance(ai);
        reached.getAddWorkItemList()
                .add(addWorkItem(pvi, ai, workItemGuid, initiator, initiatorName, ouGuid, initiator, "FirstWorkItem", true));
        return reached;
    }
}
