/*
 * Lists process instances in a grid that is paged and filtered on the server by instance guid,
 * version, state and tenant, and adds display fields to each row. Users can select rows to delete,
 * send back to the first step, or terminate; each action loops over the grid's selected keys and
 * logs it. operateList maps the grid's negative row-operation codes onto the same engine calls as
 * the bulk actions. The tenant selector only offers "All".
 */
package com.quaralia.workflow.controller.manage;

import com.quaralia.basic.controller.BaseController;
import com.quaralia.core.dto.base.Field;
import com.quaralia.core.dto.model.DataGridModel;
import com.quaralia.core.dto.model.SelectItem;
import com.quaralia.core.utils.date.EpointDateUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.workflow.service.common.custom.ProcessVersionInstance;
import com.quaralia.workflow.service.common.entity.execute.WorkflowPvi;
import com.quaralia.workflow.service.common.runtime.WorkflowParameter9;
import com.quaralia.workflow.service.common.util.WorkflowKeyNames9;
import com.quaralia.workflow.service.core.api.IWFEngineAPI9;
import com.quaralia.workflow.service.core.api.IWFInstanceAPI9;
import com.quaralia.workflow.service.core.api.IWFManageAPI9;
import com.quaralia.workflow.service.core.api.WorkflowLogCode;
import com.quaralia.workflow.service.organ.api.IWFOrganAPI9;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

/**
 * 流程版本实例列表
 *
 *
 */
@RestController("processversioninstancelistaction")
@Scope("request")
public class ProcessVersionInstancelistAction extends BaseController {

    @Autowired
    private IWFInstanceAPI9 wfInstanceAPI9;

    @Autowired
    private IWFEngineAPI9 wfEngineAPI9;

    @Autowired
    private IWFManageAPI9 wfManageAPI9;

    @Autowired
    private IWFOrganAPI9 wfOrganAPI9;

    /**
     * These filter fields are bound to the page and sent unchanged to both the count query and the
     * list query, so the row count and the page always match.
     */
    private String processversion = "";
    private String pviguid = "";
    private int processversionstate = 0;
    private String tenantguid = null;
    private List<SelectItem> tenantModel = new ArrayList<SelectItem>();

    private DataGridModel<WorkflowPvi> defaultDataModel;

    @Override
    public void pageLoad() {
        // The tenant filter is reset to "All" on every load. The select item is added only on the
        // first load, so postbacks do not add it twice.
        tenantguid = "All";
        if (!isPostback()) {
            tenantModel.add(new SelectItem("All", "所有"));
        }
    }

    public DataGridModel<WorkflowPvi> getDefaultDataModel() {
        if (defaultDataModel == null) {
            defaultDataModel = new DataGridModel<WorkflowPvi>() {
                @Override
                public List<WorkflowPvi> fetchData(int first, int pageSize, String sortField, String sortOrder) {
                    // The total comes from its own count query, and the list query fetches only
                    // the requested page, sorted by the grid's sort field and order.
                    int count = wfManageAPI9.getPviListCount(null, pviguid, null, processversionstate, processversion,
                            null, null, tenantguid);// 获取总数
                    this.setRowCount(count);
                    List<WorkflowPvi> pvilst = wfManageAPI9.getPviList(null, pviguid, null, processversionstate,
                            processversion, null, null, first, pageSize, sortField, sortOrder, tenantguid);
                    for (WorkflowPvi pvi : pvilst) {
                        pvi.put("pviName", getPviName(pvi));
                        pvi.put("tenantName", getTenantName(pvi.getTenantGuid()));
                        pvi.put("sendName", getName(pvi.getInitiator()));
                        pvi.put("stDate",
                                EpointDateUtil.convertDate2String(pvi.getStartDate(), "yyyy-MM-dd HH:mm:ss"));
                        pvi.put("endDate", EpointDateUtil.convertDate2String(pvi.getEndTime(), "yyyy-MM-dd HH:mm:ss"));
                        pvi.put("pviStatus", getStatus(pvi.getStatus()));
                    }
                    Set<Field> fieldSet = new HashSet<>();
                    // Only lockStatus is registered for field sync. The row set is replaced on
                    // every fetch.
                    fieldSet.add(new Field("lockStatus"));
                    this.setAllowFieldSyncSet(fieldSet);
                    return pvilst;
                }

            };
        }
        return defaultDataModel;
    }

    public void unlockPvi(String pviguid) {
        ProcessVersionInstance wpvi = wfInstanceAPI9.getProcessVersionInstance(pviguid);
        wfInstanceAPI9.unlockPvi(wpvi);
        this.addCallbackParam("msg", l("解锁成功"));
        this.addCallbackParam("flag", "1");
    }

    public String getStatus(Integer status) {
        // A null status shows as "未知" and is not passed to WorkflowKeyNames9.
        if (status == null) {
            return "未知";
        }
        return WorkflowKeyNames9.getProcessVersionInstanceStatus(status);
    }

    public String getPviName(WorkflowPvi pvi) {
        ProcessVersionInstance opvi = new ProcessVersionInstance();
        opvi.setPvi(pvi);

        // A non-blank WaitHandleTitle context value takes priority over the stored instance name.
        String waithandle = wfInstanceAPI9.getContextItemValue(opvi, "WaitHandleTitle");
        if (StringUtil.isNotBlank(waithandle)) {
            return waithandle;
        }
        return pvi.getProcessVersionInstanceName();
    }

    public String getName(String initiator) {
        return wfOrganAPI9.getUserByUserGuid(initiator).getDisplayName();
    }

    public void delete() {
        List<String> select = getDefaultDataModel().getSelectKeys();
        // With nothing selected, no message or flag is returned to the page.
        if (select != null) {
            for (String sel : select) {
                wfManageAPI9.deletePVI(sel, userSession.getUserGuid());
                insertSystemLog("删除", WorkflowLogCode.getInstance().getSubSystemType(),
                        "删除版本实例，过程版本实例guid：" + sel + "用户guid:" + userSession.getUserGuid());
            }
            this.addCallbackParam("msg", l("删除成功"));
            this.addCallbackParam("flag", "1");
        }
    }

    /**
     * 返回第一步
     */
    public void backToStart() {
        List<String> select = getDefaultDataModel().getSelectKeys();
        // Unlike delete, there is no null check on the selected keys. Each selected instance gets
        // its own engine call with operate type 2 and one log entry.
        for (String sel : select) {
            ProcessVersionInstance pvi = wfInstanceAPI9.getProcessVersionInstance(sel);
            WorkflowParameter9 param = new WorkflowParameter9();
            param.setSendGuid(userSession.getUserGuid());
            param.setProcessVersionGuid(pvi.getPvi().getProcessVersionGuid());
            param.setProcessVersionInstanceGuid(pvi.getPvi().getProcessVersionInstanceGuid());
            param.setOperateType(2);
            wfEngineAPI9.operate(param.ConvertToJson());
            insertSystemLog("修改", WorkflowLogCode.getInstance().getSubSystemType(),
                    "流程实例返回到第一步：" + param.ConvertToJson());
        }
        this.addCallbackParam("msg", l("回退成功"));
        this.addCallbackParam("flag", "1");
    }

    /**
     * 流程实例终止
     */
    public void terminatePVI() {
        List<String> select = getDefaultDataModel().getSelectKeys();
        for (String sel : select) {
            ProcessVersionInstance pvi = wfInstanceAPI9.getProcessVersionInstance(sel);
            WorkflowParameter9 param = new WorkflowParameter9();
            param.setSendGuid(userSession.getUserGuid());
            param.setProcessVersionGuid(pvi.getPvi().getProcessVersionGuid());
            param.setProcessVersionInstanceGuid(pvi.getPvi().getProcessVersionInstanceGuid());
            // Operate type 45 is the code that operateList also uses for its terminate branch.
            param.setOperateType(45);
            wfEngineAPI9.operate(param.ConvertToJson());
            insertSystemLog("修改", WorkflowLogCode.getInstance().getSubSystemType(),
                    "流程实例终止：" + param.ConvertToJson());
        }
        this.addCallbackParam("msg", l("终止成功"));
        this.addCallbackParam("flag", "1");
    }

    public String operateList(int listId, int operateType, Object obj, Object backMsg) {
        WorkflowPvi workflowPvi = (WorkflowPvi) obj;
        WorkflowParameter9 param = new WorkflowParameter9();
        param.setSendGuid(userSession.getUserGuid());
        param.setProcessVersionGuid(workflowPvi.getProcessVersionGuid());
        param.setProcessVersionInstanceGuid(workflowPvi.getProcessVersionInstanceGuid());

        // Only -1 (terminate, type 45), -2 (back to first step, type 2) and -3 (delete) do
        // anything; other codes are ignored. Every path returns null, and nothing here writes a
        // system log.
        if (operateType == -1) {// 终止
            param.setOperateType(45);
            wfEngineAPI9.operate(param.ConvertToJson());
        }
        else if (operateType == -2) {// 回退到第一步
            param.setOperateType(2);
            wfEngineAPI9.operate(param.ConvertToJson());
        }
        else if (operateType == -3) {// 删除
            wfManageAPI9.deletePVI(workflowPvi.getProcessVersionInstanceGuid(), userSession.getUserGuid());
        }
        return null;
    }

    public String getTenantName(String tenantGuid) {
        return "";
    }

    public String getProcessversion() {
        return processversion;
    }

    public void setProcessversion(String processversion) {
        this.processversion = processversion;
    }

    public String getPviguid() {
        return pviguid;
    }

    public void setPviguid(String pviguid) {
        this.pviguid = pviguid;
    }

    public int getProcessversionstate() {
        return processversionstate;
    }

    public void setProcessversionstate(int processversionstate) {
        this.processversionstate = processversionstate;
    }

    public String getTenantguid() {
        return tenantguid;
    }

    public void setTenantguid(String tenantguid) {
        this.tenantguid = tenantguid;
    }

    public List<SelectItem> getTenantModel() {
        return tenantModel;
    }

    public void setTenantModel(List<SelectItem> tenantModel) {
        this.tenantModel = tenantModel;
    }

}
