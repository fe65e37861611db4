// Stand-in for the workflow engine product (outside product): administrator operations on database rows.
package com.quaralia.workflow.engine.api;

import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.workflow.engine.bizlogic.execute.WorkflowRuntime;
import com.quaralia.workflow.service.common.custom.ProcessVersionInstance;
import com.quaralia.workflow.service.common.entity.execute.WorkflowActivityInstance;
import com.quaralia.workflow.service.common.entity.execute.WorkflowPvi;
import com.quaralia.workflow.service.common.entity.execute.WorkflowWorkItem;
import com.quaralia.workflow.service.common.entity.organization.WorkflowUser;
import com.quaralia.workflow.service.core.api.IWFManageAPI9;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 流程管理接口
 */
@Service
public class WFManageAPI9Impl implements IWFManageAPI9
{
    private static final Set<String> PVI_COLUMNS = Set.of("processversioninstanceguid", "processversionguid",
            "processguid", "processversioninstancename", "initiator", "startdate", "endtime", "status", "tenantguid",
            "lockstatus");

    @Autowired
    private WorkflowRuntime runtime;

    private WorkflowPvi running(ProcessVersionInstance pvi)
    {
        WorkflowPvi row = runtime.pvi(pvi);
        if (row == null) {
            throw WorkflowRuntime.error("流程实例不存在", WorkflowRuntime.pviGuid(pvi));
        }
        if (row.getStatus() != WorkflowRuntime.PVI_RUNNING) {
            runtime.setPviStatus(row, WorkflowRuntime.PVI_RUNNING);
        }
        return row;
    }

    /** 启动一个尚未到达的活动，由其配置的处理人处理 */
    @Override
    public void activeAI(ProcessVersionInstance pvi, String processVersionGuid, String activityGuid)
    {
        WorkflowPvi row = running(pvi);
        List<WorkflowUser> handlers = runtime.handlers(activityGuid);
        if (handlers.isEmpty()) {
            throw WorkflowRuntime.error("该步骤没有配置处理人", activityGuid);
        }
        WorkflowActivityInstance ai = runtime.startActivityInstance(row.getProcessVersionInstanceGuid(), activityGuid);
        for (WorkflowUser user : handlers) {
            runtime.addWorkItem(row, ai, null, user.getUserGuid(), user.getDisplayName(), user.getOuGuid(), null, null,
                    true);
        }
    }

    @Override
    public void addWorkItem(ProcessVersionInstance pvi, String activityInstanceGuid, String senderGuid,
            String senderName, String transactorGuid, String transactorName, boolean sendMessage)
    {
        WorkflowActivityInstance ai = activityInstance(activityInstanceGuid);
        runtime.addWorkItem(running(WorkflowRuntime.wrap(runtime.pvi(ai.getProcessVersionInstanceGuid()))), ai, null,
                transactorGuid, transactorName, null, senderGuid, null, sendMessage);
    }

    @Override
    public void copyWorkItem(ProcessVersionInstance pvi, String sourceWorkItemGuid, String transactorGuid,
            String transactorName, boolean sendMessage)
    {
        WorkflowWorkItem source = runtime.dao().find(WorkflowWorkItem.class, sourceWorkItemGuid);
        if (source == null) {
            throw WorkflowRuntime.error("工作项不存在", sourceWorkItemGuid);
        }
        WorkflowActivityInstance ai = activityInstance(source.getActivityInstanceGuid());
        runtime.addWorkItem(running(WorkflowRuntime.wrap(runtime.pvi(source.getProcessVersionInstanceGuid()))), ai,
                null, transactorGuid, transactorName, null, source.getSenderGuid(), source.getWorkItemType(),
                sendMessage);
    }

    /** 找到活动实例并使之处于进行中 */
    private WorkflowActivityInstance activityInstance(String activityInstanceGuid)
    {
        WorkflowActivityInstance ai = runtime.dao().find(WorkflowActivityInstance.class, activityInstanceGuid);
        if (ai == null) {
            throw WorkflowRuntime.error("活动实例不存在", activityInstanceGuid);
        }
        if (ai.getStatus() != WorkflowRuntime.AI_RUNNING) {
            ai.setStatus(WorkflowRuntime.AI_RUNNING);
            ai.setEndDate(null);
            runtime.dao().update(ai);
        }
        return ai;
    }

    @Override
    public void deletePVI(String processVersionInstanceGuid, String userGuid)
    {
        for (WorkflowWorkItem item : runtime.workItems("processversioninstanceguid = ?", processVersionInstanceGuid)) {
            runtime.removeToDo(item);
        }
        runtime.dao().execute("delete from workflow_participator where ownerguid in (select activityguid from"
                + " workflow_activity where processversioninstanceguid = ?)", processVersionInstanceGuid);
        for (String table : List.of("workflow_workitem", "workflow_transition_instance", "workflow_activity_instance",
                "workflow_pvi_material", "workflow_pvi_context", "workflow_transition", "workflow_activity",
                "workflow_pvi")) {
            runtime.dao().execute("delete from " + table + " where processversioninstanceguid = ?",
                    processVersionInstanceGuid);
        }
    }

    @Override
    public void deleteWorkItem(ProcessVersionInstance pvi, String workItemGuid)
    {
        WorkflowWorkItem item = runtime.dao().find(WorkflowWorkItem.class, workItemGuid);
        if (item != null) {
            runtime.removeToDo(item);
            runtime.dao().delete(item);
            runtime.finishActivityInstanceIfDone(item.getActivityInstanceGuid());
        }
    }

    private String where(String processGuid, String pviGuid, String pviName, int status, String processVersion,
            Date startDate, Date endDate, String tenantGuid, List<Object> params)
    {
        Map<String, Object> conditions = new LinkedHashMap<>();
        conditions.put(" and processguid = ?", processGuid);
        conditions.put(" and processversioninstanceguid = ?", pviGuid);
        conditions.put(" and processversioninstancename like ?", StringUtil.isBlank(pviName) ? null : "%" + pviName + "%");
        conditions.put(" and status = ?", status == 0 ? null : status);
        conditions.put(" and processversionguid in (select processversionguid from workflow_processversion"
                + " where version = ?)", StringUtil.isBlank(processVersion) || !processVersion.trim().matches("\\d+")
                        ? null : Integer.valueOf(processVersion.trim()));
        conditions.put(" and startdate >= ?", startDate);
        conditions.put(" and startdate <= ?", endDate);
        conditions.put(" and tenantguid = ?", StringUtil.isBlank(tenantGuid) || "All".equals(tenantGuid) ? null
                : tenantGuid);
        StringBuilder sql = new StringBuilder("select * from workflow_pvi where 1 = 1");
        conditions.forEach((condition, value) -> {
            if (StringUtil.isNotBlank(value)) {
                sql.append(condition);
                params.add(value);
            }
        });
        return sql.toString();
    }

    @Override
    public List<WorkflowPvi> getPviList(String processGuid, String processVersionInstanceGuid,
            String processVersionInstanceName, int status, String processVersion, Date startDate, Date endDate,
            int first, int pageSize, String sortField, String sortOrder, String tenantGuid)
    {
        List<Object> params = new ArrayList<>();
        String sql = where(processGuid, processVersionInstanceGuid, processVersionInstanceName, status,
                processVersion, startDate, endDate, tenantGuid, params);
        boolean column = sortField != null && PVI_COLUMNS.contains(sortField.toLowerCase());
        return runtime.dao().findPageList(sql, WorkflowPvi.class, first, pageSize, column ? sortField : "startdate",
                column ? sortOrder : "desc", params.toArray());
    }

    @Override
    public int getPviListCount(String processGuid, String processVersionInstanceGuid,
            String processVersionInstanceName, int status, String processVersion, Date startDate, Date endDate,
            String tenantGuid)
    {
        List<Object> params = new ArrayList<>();
        String sql = where(processGuid, processVersionInstanceGuid, processVersionInstanceName, status,
                processVersion, startDate, endDate, tenantGuid, params);
        return runtime.dao().queryInt("select count(*) from (" + sql + ") t", params.toArray());
    }

    /** 重新激活已结束的活动实例：其已处理的每位处理人各得一个新的待处理工作项 */
    @Override
    public void reActiveAI(ProcessVersionInstance pvi, String activityInstanceGuid)
    {
        WorkflowActivityInstance ai = activityInstance(activityInstanceGuid);
        WorkflowPvi row = running(WorkflowRuntime.wrap(runtime.pvi(ai.getProcessVersionInstanceGuid())));
        Map<String, WorkflowWorkItem> handled = new LinkedHashMap<>();
        for (WorkflowWorkItem item : runtime.workItems("activityinstanceguid = ? and status = ?", activityInstanceGuid,
                WorkflowRuntime.ITEM_HANDLED)) {
            handled.putIfAbsent(item.getTransactor(), item);
        }
        for (WorkflowWorkItem item : handled.values()) {
            runtime.addWorkItem(row, ai, null, item.getTransactor(), item.getTransactorName(), null,
                    item.getSenderGuid(), item.getWorkItemType(), true);
        }
    }

    @Override
    public void terminateAI(ProcessVersionInstance pvi, String activityInstanceGuid)
    {
        for (WorkflowWorkItem item : runtime.workItems("activityinstanceguid = ? and status = ?", activityInstanceGuid,
                WorkflowRuntime.ITEM_WAITING)) {
            runtime.cancelWorkItem(item);
        }
        runtime.dao().execute("update workflow_activity_instance set status = ?, enddate = ? where activityinstanceguid = ?",
                WorkflowRuntime.AI_TERMINATED, new Date(), activityInstanceGuid);
    }
}
