/*
 * Backs the management view of one process instance. pageLoad reads the instance, the activity
 * instance and the mode from the request and sets the flags that the page and the action methods
 * read. Three lazily built grids list, in memory, the instance's work items, its activities of
 * type 30, and the pending items of the chosen activity instance; the third follows a type-90
 * activity into its sub-process. The action methods (terminate, re-activate, activate, delete,
 * forward) act on the instance and activity instance that pageLoad loaded, so pageLoad must run
 * first in the same request.
 */
package com.quaralia.workflow.controller.manage;

import com.quaralia.basic.controller.authorize.IAuthorize;
import com.quaralia.basic.controller.authorize.ReplayAttackDefense;
import com.quaralia.core.dto.RequestContext;
import com.quaralia.core.dto.model.DataGridModel;
import com.quaralia.core.utils.date.EpointDateUtil;
import com.quaralia.core.utils.memory.MemoryUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.workflow.controller.execute.WorkflowBaseController;
import com.quaralia.workflow.service.common.custom.ProcessVersionInstance;
import com.quaralia.workflow.service.common.entity.config.WorkflowActivity;
import com.quaralia.workflow.service.common.entity.config.WorkflowActivityOperation;
import com.quaralia.workflow.service.common.entity.execute.WorkflowActivityInstance;
import com.quaralia.workflow.service.common.entity.execute.WorkflowPvi;
import com.quaralia.workflow.service.common.entity.execute.WorkflowWorkItem;
import com.quaralia.workflow.service.common.util.WorkflowKeyNames9;
import com.quaralia.workflow.service.core.api.IWFDefineAPI9;
import com.quaralia.workflow.service.core.api.IWFInitPageAPI9;
import com.quaralia.workflow.service.core.api.IWFInstanceAPI9;
import com.quaralia.workflow.service.core.api.IWFManageAPI9;
import com.quaralia.workflow.service.organ.api.IWFOrganAPI9;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

/**
 * 业务管理曹操作类，包括子流程
 *
 */
@RestController("processoa9manageaction")
@Scope("request")
public class ProcessOa9ManageAction extends WorkflowBaseController {

    @Autowired
    private IWFInstanceAPI9 wfInstanceAPI9;

    @Autowired
    private IWFDefineAPI9 wfDefineAPI9;

    @Autowired
    private IWFManageAPI9 wfManageAPI9;

    @Autowired
    private IWFOrganAPI9 wfOrganAPI9;

    @Autowired
    private IWFInitPageAPI9 wfInitPageAPI9;

    /**
     * Each grid model is created on its first getter call and reused for the rest of the request,
     * so its fetchData closure reads pvi and the other fields as they stand when a fetch happens.
     */
    private DataGridModel<WorkflowWorkItem> resultListModel;
    private DataGridModel<WorkflowActivity> resultListModel1;
    private DataGridModel<WorkflowWorkItem> resultListModel2;

    /**
     * Loaded in pageLoad from the processVersionInstanceGuid parameter; every grid and every
     * action passes it to the workflow APIs.
     */
    private ProcessVersionInstance pvi = null;

    private String activityInstanceGuid = null;

    /**
     * The flags manage, active, reactive and unactive all start false and are set only in
     * pageLoad. Because the bean is request scoped, they are rebuilt on every request.
     */
    private boolean manage = false;

    private boolean active = false;

    private boolean reactive = false;

    private boolean unactive = false;

    private String mode = null;

    /**
     * Starts as an empty instance and is replaced only when an activityInstanceGuid is given, so
     * terminate and the sub-process check read the empty object when no guid was passed.
     */
    private WorkflowActivityInstance wa = new WorkflowActivityInstance();

    private String activityGuid;

    @Override
    public void pageLoad() {

        String processVersionInstanceGuid = this.getRequestParameter("processVersionInstanceGuid");

        pvi = wfInstanceAPI9.getProcessVersionInstance(processVersionInstanceGuid);

        activityInstanceGuid = this.getRequestParameter("activityInstanceGuid");
        activityGuid = this.getRequestParameter("activityGuid");
        mode = this.getRequestParameter("mode");
        // A postback may come without the mode parameter, so the mode stored in view data on the
        // first load is used instead.
        if (StringUtil.isBlank(mode)) {
            mode = this.getViewData("manage");
        }
        this.addCallbackParam("mode", mode);

        // Any mode other than "manage" or "unactive" leaves both flags false; the comparison
        // ignores case.
        if ("manage".equalsIgnoreCase(mode)) {
            manage = true;
        }
        else if ("unactive".equalsIgnoreCase(mode)) {
            unactive = true;
        }

        if (StringUtil.isNotBlank(activityInstanceGuid)) {
            wa = wfInstanceAPI9.getActivityInstance(pvi, activityInstanceGuid);

            // active and reactive are tested separately: status 20 sets active, and status 80 or
            // 90 sets reactive. With no activity instance guid, both stay false.
            if (wa.getStatus() == 20) {
                active = true;
            }

            if (wa.getStatus() == 80 || wa.getStatus() == 90) {
                reactive = true;
            }
        }
        this.addCallbackParam("reactive", reactive);
        this.addCallbackParam("active", active);

        // View data is written only on the first load, so a mode parameter sent on a postback does
        // not replace the stored mode.
        if (!isPostback()) {
            addViewData("manage", mode);
        }
    }

    @Override
    public String defense(IAuthorize handler, RequestContext requestContext, String pageUrl) {
        String result = null;

        // Only a ReplayAttackDefense handler gets a non-null result; every other handler gets
        // null.
        if (handler instanceof ReplayAttackDefense) {
            result += "epoint_personalized_epoint";
        }

        return result;

    }

    /*
     * 同步点单独统计
     */
    public DataGridModel<WorkflowActivity> getResultListModel1() {
        // Counts the activities of type 30 in the process version. The whole list is fetched on
        // each call; setRowCount gets the full size before MemoryUtil.memoryPage cuts out the
        // requested page.
        if (resultListModel1 == null) {
            resultListModel1 = new DataGridModel<WorkflowActivity>() {
                @Override
                public List<WorkflowActivity> fetchData(int first, int pageSize, String sortField, String sortOrder) {
                    List<WorkflowActivity> aoList = wfDefineAPI9.getActListByActType(pvi, 30);

                    setRowCount(aoList.size());
                    aoList = MemoryUtil.memoryPage(aoList, first, pageSize);
                    return aoList;
                }
            };
        }
        return resultListModel1;
    }

    /*
     * 列表显示，显示该关联所有提交事项
     */
    public DataGridModel<WorkflowWorkItem> getResultListModel() {
        if (resultListModel == null) {
            resultListModel = new DataGridModel<WorkflowWorkItem>() {

                @Override
                public List<WorkflowWorkItem> fetchData(int first, int pageSize, String sortField, String sortOrder) {

                    // Loads every work item of the instance and excludes status 95 through the
                    // extra SQL condition. The -1 and the two nulls are passed on unchanged to the
                    // instance API.
                    List<WorkflowWorkItem> aoList = wfInstanceAPI9.selectByProcessVersionInstanceGuid(pvi, -1, null,
                            null, " and status!=95");

                    // The total is taken before paging so that the grid pager sees the full count.
                    // The display fields are filled for every item, not only those on the page.
                    setRowCount(aoList.size());

                    if (!aoList.isEmpty()) {

                        for (WorkflowWorkItem item : aoList) {
                            // 处理人
                            String username = getUserName(item);
                            item.put("username", username);

                            // 动作
                            String operationname = getOperationName(item);
                            item.put("operationname", operationname);

                            // 处理意见
                            String handleopinion = getHandleOpinion(item.getOpinion());
                            item.put("handleopinion", handleopinion);

                            // 发送人
                            String sendusername = getSendUserName(item.getSenderGuid());
                            item.put("sendusername", sendusername);

                            // 收到日期
                            item.put("reDate",
                                    EpointDateUtil.convertDate2String(item.getCreateDate(), "yyyy-MM-dd HH:mm:ss"));

                            // 处理日期
                            item.put("opDate",
                                    EpointDateUtil.convertDate2String(item.getEndDate(), "yyyy-MM-dd HH:mm:ss"));
                        }
                    }

                    // 内存分页
                    aoList = MemoryUtil.memoryPage(aoList, first, pageSize);

                    return aoList;
                }
            };
        }
        return resultListModel;
    }

    /**
     * 该视图只显示该环节的待办
     *
     * @return
     */
    public DataGridModel<WorkflowWorkItem> getResultListModel2() {
        if (resultListModel2 == null) {
            resultListModel2 = new DataGridModel<WorkflowWorkItem>() {

                @Override
                public List<WorkflowWorkItem> fetchData(int first, int pageSize, String sortField, String sortOrder) {
                    List<WorkflowWorkItem> aoList = new ArrayList<WorkflowWorkItem>();
                    // With no activity instance guid, the grid stays empty.
                    if (StringUtil.isNotBlank(activityInstanceGuid)) {

                        // 判断是否为子流程，如果是，则显示子流程
                        WorkflowActivity actvity = wfDefineAPI9.getActivity(pvi, wa.getActivityGuid());
                        // Type 90 is the sub-process case: the grid then shows items from the
                        // first child instance returned by getSubPviList instead of this activity
                        // instance's own items.
                        if (actvity.getActivityType() == 90) {// 子流程环节实例

                            // 根据父流程版本实例获取子流程
                            List<WorkflowPvi> list = wfInstanceAPI9.getSubPviList(pvi, activityInstanceGuid);
                            if (list != null && !list.isEmpty()) {

                                // 状态
                                List<Integer> statusItem = new ArrayList<Integer>();
                                statusItem.add(20);
                                statusItem.add(22);
                                statusItem.add(80);
                                statusItem.add(82);
                                statusItem.add(10);
                                statusItem.add(85);
                                statusItem.add(30);
                                statusItem.add(40);
                                // The child WorkflowPvi is wrapped in a new ProcessVersionInstance
                                // because the work item API takes the wrapper type.
                                ProcessVersionInstance subPVI = new ProcessVersionInstance();
                                subPVI.setPvi(list.get(0));
                                aoList = wfInstanceAPI9.getWorkItemListByPVIGuidAndStatus(subPVI, statusItem);
                            }
                        }
                        else {

                            // 状态
                            List<Integer> statusItem = new ArrayList<Integer>();
                            statusItem.add(20);
                            statusItem.add(22);
                            statusItem.add(80);
                            statusItem.add(82);
                            statusItem.add(10);
                            statusItem.add(85);
                            statusItem.add(30);
                            statusItem.add(40);
                            aoList = wfInstanceAPI9.getWorkItemListByAIGuidAndStatus(pvi, activityInstanceGuid,
                                    statusItem);
                        }

                        setRowCount(aoList.size());
                        // 有数据时全部显示在一页
                        if (getRowCount() != 0) {
                            setPageSize(getRowCount());
                        }

                        if (!aoList.isEmpty()) {

                            for (WorkflowWorkItem item : aoList) {
                                // 处理人
                                String username = getUserName(item);
                                item.put("username", username);

                                // 动作
                                String operationname = getOperationName(item);
                                item.put("operationname", operationname);

                                // 处理意见
                                String handleopinion = getHandleOpinion(item.getOpinion());
                                item.put("handleopinion", handleopinion);

                                // 发送人
                                String sendusername = getSendUserName(item.getSenderGuid());
                                item.put("sendusername", sendusername);

                                // 收到日期
                                item.put("reDate", EpointDateUtil.convertDate2String(item.getCreateDate(),
                                        "yyyy-MM-dd HH:mm:ss"));

                                // 处理日期
                                item.put("opDate",
                                        EpointDateUtil.convertDate2String(item.getEndDate(), "yyyy-MM-dd HH:mm:ss"));
                            }
                            return aoList;
                        }
                    }
                    return aoList;
                }
            };
        }
        return resultListModel2;
    }

    /**
     * 获取人员姓名
     *
     * @param wfwi
     * @return
     */
    public String getUserName(WorkflowWorkItem wfwi) {
        return wfInstanceAPI9.getWorkItemOperatorName(wfwi);
    }

    /**
     * A blank opinion is replaced with gray HTML text, so the grid column must render HTML.
     */
    public String getHandleOpinion(String opinion) {
        if (StringUtil.isBlank(opinion)) {
            opinion = "<font color='gray'>[未签署]</font>";
        }
        return opinion;
    }

    // 获取发送人
    public String getSendUserName(String senderGuid) {
        // A work item with no sender is shown as sent by the current session user.
        if (StringUtil.isBlank(senderGuid)) {
            senderGuid = this.userSession.getUserGuid();
        }
        return wfOrganAPI9.getUserByUserGuid(senderGuid).getDisplayName();
    }

    // 获取操作按钮名称
    public String getOperationName(WorkflowWorkItem wfwi) {
        String strReturn = "";
        // The operation guid takes priority: its configured operation name is used, and a guid
        // with no matching operation gives "". Only when no guid exists is the operation type
        // parsed as an int and mapped through WorkflowKeyNames9, so a non-numeric type throws
        // NumberFormatException.
        if (StringUtil.isNotBlank(wfwi.getOperationGuid())) {// 操作按钮guid
            WorkflowActivityOperation ao = wfDefineAPI9.getActOperation(pvi, wfwi.getOperationGuid());
            if (ao != null) {
                strReturn = ao.getOperationName();
            }
        }
        else if (StringUtil.isNotBlank(wfwi.getOperationType())) {// 操作按钮类型
            strReturn = WorkflowKeyNames9.getOperationName(Integer.parseInt(wfwi.getOperationType()));
        }
        return strReturn;
    }

    public String getActivityName(String activityName, String workItemType) {

        // 有workItemType且不是FirstWorkItem时，返回workItemType
        if (StringUtil.isNotBlank(workItemType) && !"FirstWorkItem".equalsIgnoreCase(workItemType)) {
            return workItemType;
        }
        return activityName;
    }

    public String terminate() {
        // Uses the guid of the activity instance loaded in pageLoad; when none was loaded, wa is
        // the empty default.
        wfManageAPI9.terminateAI(pvi, wa.getActivityInstanceGuid());
        return "终止成功";
    }

    public String reActive() {
        // Unlike terminate, this passes the request's activityInstanceGuid field directly.
        wfManageAPI9.reActiveAI(pvi, activityInstanceGuid);
        return "激活成功";
    }

    public void unactive() {
        // Activates the activity named by the activityGuid parameter within the instance's own
        // process version.
        wfManageAPI9.activeAI(pvi, pvi.getPvi().getProcessVersionGuid(), activityGuid);
    }

    public void deleteItem(String itemguid) {
        wfManageAPI9.deleteWorkItem(pvi, itemguid);
    }

    /**
     * 转发用户
     *
     * @param data
     */
    public void fireSearch(String data) {
        // data has the form "guids_SPLIT_names", each side joined by "-=-". For example,
        // "g1-=-g2_SPLIT_Ann-=-Bob" gives two passes: (g1, Ann) and (g2, Bob). The loop runs once
        // per guid, so the names side needs at least as many entries, and a string without
        // "_SPLIT_" fails at userGuid[1].
        String[] userGuid = data.split("_SPLIT_");
        String guidlist = userGuid[0];
        String userlist = userGuid[1];
        String[] guids = guidlist.split("-=-");
        String[] users = userlist.split("-=-");
        int i = guids.length;
        for (int n = 0; n < i; n++) {
            List<WorkflowWorkItem> lwork = wfInstanceAPI9.getWorkItemListByAIGuidAndStatus(pvi, activityInstanceGuid,
                    null);
            // If the activity instance already has work items, the first one is copied to the
            // target user. Otherwise a new item is added, with the session user as sender.
            if (lwork != null && !lwork.isEmpty()) {
                wfManageAPI9.copyWorkItem(pvi, lwork.get(0).getWorkItemGuid(), guids[n], users[n], true);
            }
            else {
                wfManageAPI9.addWorkItem(pvi, wa.getActivityInstanceGuid(), this.userSession.getUserGuid(),
                        this.userSession.getDisplayName(), guids[n], users[n], true);
            }
        }
    }

    /*
     * 加载入口时需要先加载vml配置资源转成json
     */
    @Override
    public String readJson() {
        String vmlJson = null;
        String processVersionGuid = this.getRequestParameter("processVersionGuid");
        // When pageLoad found an instance, the diagram JSON comes from that instance. Otherwise it
        // is built from the processVersionGuid request parameter.
        if (pvi != null) {
            vmlJson = wfInitPageAPI9.init_getVmlInstanceJson(pvi);
        }
        else {
            vmlJson = wfInitPageAPI9.init_getVmlJson(processVersionGuid);
        }
        this.addCallbackParam("msg", vmlJson);
        return vmlJson;
    }

    public String getActivityInstanceGuid() {
        return activityInstanceGuid;
    }

    public void setActivityInstanceGuid(String activityInstanceGuid) {
        this.activityInstanceGuid = activityInstanceGuid;
    }

    public boolean isManage() {
        return manage;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isReactive() {
        return reactive;
    }

    public void setReactive(boolean reactive) {
        this.reactive = reactive;
    }

    public boolean isUnactive() {
        return unactive;
    }

    public void setUnactive(boolean unactive) {
        this.unactive = unactive;
    }

    public String getActivityGuid() {
        return activityGuid;
    }

    public void setActivityGuid(String activityGuid) {
        this.activityGuid = activityGuid;
    }
}
