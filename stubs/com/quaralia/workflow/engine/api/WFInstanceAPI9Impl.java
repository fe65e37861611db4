// Stand-in for the workflow engine product (outside product): instance reads and small writes on database rows.
package com.quaralia.workflow.engine.api;

import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.workflow.engine.bizlogic.execute.WorkflowRuntime;
import com.quaralia.workflow.service.common.custom.ProcessVersionInstance;
import com.quaralia.workflow.service.common.entity.config.WorkflowTransition;
import com.quaralia.workflow.service.common.entity.execute.WorkflowActivityInstance;
import com.quaralia.workflow.service.common.entity.execute.WorkflowPvi;
import com.quaralia.workflow.service.common.entity.execute.WorkflowPviMaterial;
import com.quaralia.workflow.service.common.entity.execute.WorkflowTransitionInstance;
import com.quaralia.workflow.service.common.entity.execute.WorkflowWorkItem;
import com.quaralia.workflow.service.common.entity.organization.WorkflowUser;
import com.quaralia.workflow.service.common.runtime.WorkflowParticatorMessage;
import com.quaralia.workflow.service.core.api.IWFInstanceAPI9;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 流程实例接口
 */
@Service
public class WFInstanceAPI9Impl implements IWFInstanceAPI9
{
    private static final String OTHER_ATTACH = "其他附件";

    @Autowired
    private WorkflowRuntime runtime;

    @Override
    public void firstRead(ProcessVersionInstance pvi, WorkflowWorkItem workItem)
    {
        if (workItem != null) {
            runtime.dao().execute("update workflow_workitem set firstreaddate = ? where workitemguid = ?"
                    + " and firstreaddate is null", new Date(), workItem.getWorkItemGuid());
        }
    }

    @Override
    public WorkflowActivityInstance getActivityInstance(ProcessVersionInstance pvi, String activityInstanceGuid)
    {
        return runtime.dao().find(WorkflowActivityInstance.class, activityInstanceGuid);
    }

    /** 实例中该活动（guid 为活动 guid）最近的活动实例；guid 也可为活动实例 guid */
    @Override
    public WorkflowActivityInstance workflowActivityInstanceDetail(ProcessVersionInstance pvi, String guid)
    {
        WorkflowActivityInstance ai = runtime.dao().find("select * from workflow_activity_instance where"
                + " processversioninstanceguid = ? and activityguid = ? order by createdate desc",
                WorkflowActivityInstance.class, WorkflowRuntime.pviGuid(pvi), guid);
        return ai != null ? ai : getActivityInstance(pvi, guid);
    }

    @Override
    public String getContextItemValue(ProcessVersionInstance pvi, String itemName)
    {
        return runtime.dao().queryString("select itemvalue from workflow_pvi_context where processversioninstanceguid = ?"
                + " and itemname = ?", WorkflowRuntime.pviGuid(pvi), itemName);
    }

    @Override
    public List<WorkflowPviMaterial> getFormPviMaterialByActGuidAndPVIGuid(ProcessVersionInstance pvi,
            String workItemGuid, boolean browser)
    {
        String pviGuid = WorkflowRuntime.pviGuid(pvi);
        WorkflowWorkItem item = StringUtil.isBlank(workItemGuid) ? null : getWorkItem(pvi, workItemGuid);
        if (browser || item == null) {
            return runtime.dao().findList("select * from workflow_pvi_material where processversioninstanceguid = ?"
                    + " and materialguid in (select materialguid from workflow_pv_material where type = 10)",
                    WorkflowPviMaterial.class, pviGuid);
        }
        return runtime.dao().findList("select * from workflow_pvi_material where processversioninstanceguid = ?"
                + " and materialguid in (select materialguid from workflow_activity_material where activityguid = ?"
                + " and type = 10)", WorkflowPviMaterial.class, pviGuid, item.getActivityGuid());
    }

    @Override
    public WorkflowPviMaterial getOtherPviMaterial(ProcessVersionInstance pvi, String workItemGuid, String userGuid)
    {
        if (StringUtil.isBlank(workItemGuid)) {
            return null;
        }
        String pviGuid = WorkflowRuntime.pviGuid(pvi);
        WorkflowPviMaterial material = runtime.dao().find("select * from workflow_pvi_material where"
                + " processversioninstanceguid = ? and clienttag = ? and addinworkitemguid = ? and adduserguid = ?",
                WorkflowPviMaterial.class, pviGuid, OTHER_ATTACH, workItemGuid, userGuid);
        if (material == null) {
            material = new WorkflowPviMaterial();
            material.setMaterialInstanceGuid(WorkflowRuntime.uuid());
            material.setProcessVersionInstanceGuid(pviGuid);
            material.setMaterialName(OTHER_ATTACH);
            material.setClientTag(OTHER_ATTACH);
            material.setStatus(10);
            material.setAddInWorkItemGuid(workItemGuid);
            material.setAddUserGuid(userGuid);
            runtime.dao().insert(material);
        }
        return material;
    }

    @Override
    public WorkflowParticatorMessage getParticatorMessage(ProcessVersionInstance pvi, String workItemGuid,
            String transitionGuid, String userGuid)
    {
        return getParticatorMessage(pvi, workItemGuid, transitionGuid, userGuid, null);
    }

    /** 操作上配置的处理人；否则变迁（或其目标活动）上的；transitionGuid 也可为活动 guid */
    @Override
    public WorkflowParticatorMessage getParticatorMessage(ProcessVersionInstance pvi, String workItemGuid,
            String transitionGuid, String userGuid, String operationGuid)
    {
        String owner = operationGuid;
        if (StringUtil.isBlank(owner)) {
            WorkflowTransition transition = runtime.transition(transitionGuid);
            owner = transition == null ? transitionGuid : WorkflowRuntime.handlerOwner(transition);
        }
        WorkflowParticatorMessage message = new WorkflowParticatorMessage();
        List<WorkflowUser> users = StringUtil.isBlank(owner) ? new ArrayList<>() : runtime.handlers(owner);
        if (!users.isEmpty()) {
            String[] ids = users.stream().map(u -> u.getUserGuid() + WorkflowRuntime.HANDLER_SPLIT + u.getOuGuid())
                    .toArray(String[]::new);
            message.setGuids(ids);
            message.setFilterGuids(ids.clone());
        }
        return message;
    }

    @Override
    public ProcessVersionInstance getProcessVersionInstance(String processVersionInstanceGuid)
    {
        return WorkflowRuntime.wrap(runtime.pvi(processVersionInstanceGuid));
    }

    @Override
    public List<WorkflowPviMaterial> getPviMatListByMatGuid(ProcessVersionInstance pvi, String materialGuid)
    {
        return runtime.dao().findList("select * from workflow_pvi_material where processversioninstanceguid = ?"
                + " and materialguid = ?", WorkflowPviMaterial.class, WorkflowRuntime.pviGuid(pvi), materialGuid);
    }

    @Override
    public WorkflowPviMaterial getPviMaterial(ProcessVersionInstance pvi, String materialInstanceGuid)
    {
        return StringUtil.isBlank(materialInstanceGuid) ? null
                : runtime.dao().find(WorkflowPviMaterial.class, materialInstanceGuid);
    }

    @Override
    public void updatePviMaterial(WorkflowPviMaterial material)
    {
        runtime.dao().update(material);
    }

    @Override
    public List<WorkflowPvi> getSubPviList(ProcessVersionInstance pvi, String activityInstanceGuid)
    {
        return runtime.dao().findList("select * from workflow_pvi where parentactivityinstanceguid = ?"
                + " order by startdate", WorkflowPvi.class, activityInstanceGuid);
    }

    @Override
    public WorkflowWorkItem getWorkItem(ProcessVersionInstance pvi, String workItemGuid)
    {
        return StringUtil.isBlank(workItemGuid) ? null : runtime.dao().find(WorkflowWorkItem.class, workItemGuid);
    }

    @Override
    public List<WorkflowWorkItem> getWorkItemListByAIGuidAndStatus(ProcessVersionInstance pvi,
            String activityInstanceGuid, List<Integer> statusList)
    {
        List<Object> params = new ArrayList<>(List.of(activityInstanceGuid));
        return runtime.workItems("activityinstanceguid = ?" + statusIn(statusList, params), params.toArray());
    }

    @Override
    public List<WorkflowWorkItem> getWorkItemListByPVIGuidAndStatus(ProcessVersionInstance pvi,
            List<Integer> statusList)
    {
        List<Object> params = new ArrayList<>(List.of(WorkflowRuntime.pviGuid(pvi)));
        return runtime.workItems("processversioninstanceguid = ?" + statusIn(statusList, params), params.toArray());
    }

    private static String statusIn(List<Integer> statusList, List<Object> params)
    {
        if (statusList == null || statusList.isEmpty()) {
            return "";
        }
        params.addAll(statusList);
        return " and status in (" + String.join(", ", Collections.nCopies(statusList.size(), "?")) + ")";
    }

    @Override
    public String getWorkItemOperatorName(WorkflowWorkItem workItem)
    {
        if (StringUtil.isNotBlank(workItem.getOperatorGuid())) {
            return runtime.userName(workItem.getOperatorGuid());
        }
        return workItem.getTransactorName() == null ? "" : workItem.getTransactorName();
    }

    @Override
    public List<WorkflowWorkItem> selectByProcessVersionInstanceGuid(ProcessVersionInstance pvi, int status,
            String sortField, String sortOrder, String extraCondition)
    {
        List<Object> params = new ArrayList<>(List.of(WorkflowRuntime.pviGuid(pvi)));
        String sql = "select * from workflow_workitem where processversioninstanceguid = ?";
        if (status != -1) {
            sql += " and status = ?";
            params.add(status);
        }
        if (StringUtil.isNotBlank(extraCondition)) {
            sql += extraCondition;
        }
        return runtime.dao().findPageList(sql, WorkflowWorkItem.class, 0, 0,
                StringUtil.isBlank(sortField) ? "createdate" : sortField, sortOrder, params.toArray());
    }

    @Override
    public List<WorkflowTransitionInstance> selectBySrcActInstGuid(ProcessVersionInstance pvi,
            String srcActivityInstanceGuid)
    {
        return runtime.dao().findList("select * from workflow_transition_instance where srcactinstguid = ?",
                WorkflowTransitionInstance.class, srcActivityInstanceGuid);
    }

    @Override
    public void unlockPvi(ProcessVersionInstance pvi)
    {
        runtime.dao().execute("update workflow_pvi set lockstatus = 0 where processversioninstanceguid = ?",
                WorkflowRuntime.pviGuid(pvi));
    }

    @Override
    public void workItemLockFresh(ProcessVersionInstance pvi, String workItemGuid, WorkflowUser user)
    {
        if (user != null) {
            runtime.dao().execute("update workflow_workitem set lockeruserguid = ?, locktime = ? where workitemguid = ?",
                    user.getUserGuid(), new Date(), workItemGuid);
        }
    }

    @Override
    public boolean workItemUnlock(ProcessVersionInstance pvi, String workItemGuid)
    {
        return runtime.dao().execute("update workflow_workitem set lockeruserguid = null, locktime = null"
                + " where workitemguid = ? and lockeruserguid is not null", workItemGuid) > 0;
    }
}
