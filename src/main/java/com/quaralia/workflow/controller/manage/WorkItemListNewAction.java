/*
 * Backs a request-scoped page that lists a workflow process instance's work items and lets the
 * user act on one activity instance. pageLoad runs first: it loads pvi and, when
 * activityInstanceGuid is given, the activity instance wa, then derives the manage, unactive,
 * active and reactive flags and reports them to the page. Three lazily built grid models read that
 * shared state. Action methods (terminate, reActive, unactive, deleteItem, fireSearch) call the
 * manage API with the same pvi and guids, so they rely on pageLoad having run in the same request.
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
import com.quaralia.workflow.service.core.api.IWFInstanceAPI9;
import com.quaralia.workflow.service.core.api.IWFManageAPI9;
import com.quaralia.workflow.service.organ.api.IWFOrganAPI9;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

/**
 * 办件列表new
 */
@RestController("workitemlistnewaction")
@Scope("request")
public class WorkItemListNewAction extends WorkflowBaseController
{

    /**
     * Injected workflow APIs; the instance API reads runtime data, the define API reads configured
     * activities and operations, the manage API changes state, and the organ API resolves user
     * names.
     */
    @Autowired
    private IWFInstanceAPI9 wfInstanceAPI9;

    @Autowired
    private IWFDefineAPI9 wfDefineAPI9;

    @Autowired
    private IWFManageAPI9 wfManageAPI9;

    @Autowired
    private IWFOrganAPI9 wfOrganAPI9;

    /**
     * Grid models are built on first getter call and cached in these fields; because the bean is
     * request-scoped, the cache lasts one request only.
     */
    private DataGridModel<WorkflowWorkItem> resultListModel;

    private DataGridModel<WorkflowActivity> resultListModel1;

    private DataGridModel<WorkflowWorkItem> resultListModel2;

    /**
     * Shared by every fetchData and action method; it stays null until pageLoad assigns it.
     */
    private ProcessVersionInstance pvi = null;

    private String activityInstanceGuid = null;

    private boolean manage = false;

    private boolean active = false;

    private boolean reactive = false;

    private boolean unactive = false;

    private String mode = null;

    /**
     * Starts as an empty instance rather than null, so calls such as wa.getActivityInstanceGuid()
     * in terminate or fireSearch do not dereference null when no activityInstanceGuid was
     * supplied.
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
        // A postback may arrive without the mode parameter; the value stored in view data on the
        // first load (see below) is read back instead.
        if (StringUtil.isBlank(mode)) {
            mode = this.getViewData("manage");
        }
        addCallbackParam("mode", mode);
        // 处于他人办阶段
        if ("manage".equalsIgnoreCase(mode)) {
            manage = true;
        }
        else if ("unactive".equalsIgnoreCase(mode)) {
            // 未启动
            unactive = true;
        }
        // 办理过程中或已归档
        if (StringUtil.isNotBlank(activityInstanceGuid)) {
            // Only the status codes 20, 80 and 90 set a flag; any other status leaves both active
            // and reactive false.
            wa = wfInstanceAPI9.getActivityInstance(pvi, activityInstanceGuid);
            // 办理过程中
            if (wa.getStatus() == 20) {
                active = true;
            }
            // 已归档
            if (wa.getStatus() == 80 || wa.getStatus() == 90) {
                reactive = true;
            }
        }
        addCallbackParam("reactive", reactive);
        addCallbackParam("active", active);
        // Saving mode only on the first load keeps the original value in view data for every later
        // postback of the page.
        if (!isPostback()) {
            addViewData("manage", mode);
        }
    }

    /**
     * 防止重复的相同提交
     * 
     * @return
     */
    @Override
    public String defense(IAuthorize handler, RequestContext requestContext, String pageUrl) {
        // Returns null for any handler that is not a ReplayAttackDefense; for that handler a
        // non-null string is built by concatenating onto the null-initialised result.
        String result = null;
        if (handler instanceof ReplayAttackDefense) {
            result = result + "epoint_personalized_epoint";
        }
        return result;
    }

    /**
     * 处于他人办阶段的已办件
     * 
     * @return
     */
    public DataGridModel<WorkflowActivity> getResultListModel1() {
        if (resultListModel1 == null) {
            resultListModel1 = new DataGridModel<WorkflowActivity>() {

                @Override
                public List<WorkflowActivity> fetchData(int first, int pageSize, String sortField, String sortOrder) {
                    // Only the row count and the in-memory slice depend on first and pageSize; the
                    // full list for activity type 30 is fetched on every call, and sortField and
                    // sortOrder are ignored.
                    List<WorkflowActivity> aoList = wfDefineAPI9.getActListByActType(pvi, 30);
                    this.setRowCount(aoList.size());
                    aoList = MemoryUtil.memoryPage(aoList, first, pageSize);
                    return aoList;
                }
            };
        }
        return resultListModel1;
    }

    /**
     * 流程流转过程
     * 
     * @return
     */
    public DataGridModel<WorkflowWorkItem> getResultListModel() {
        if (this.resultListModel == null) {
            this.resultListModel = new DataGridModel<WorkflowWorkItem>() {

                @Override
                public List<WorkflowWorkItem> fetchData(int first, int pageSize, String sortField, String sortOrder) {
                    // All work items of the instance are read, with status 95 excluded through the
                    // extra SQL condition, and the -1 and null arguments passed as given.
                    List<WorkflowWorkItem> aoList = wfInstanceAPI9.selectByProcessVersionInstanceGuid(pvi, -1, null, null, " and status!=95");
                    // The total is recorded before memoryPage narrows the list, so the grid pager
                    // sees the full count (e.g. 25 items) even though only one page is returned.
                    this.setRowCount(aoList.size()); // 记录条数
                    if (!aoList.isEmpty()) {
                        // Every item in the full list is decorated before paging, so each fetch
                        // costs one name, operation and sender lookup per work item, not per
                        // displayed row.
                        for (WorkflowWorkItem item : aoList) {
                            String username = getUserName(item);
                            item.put("username", username);
                            String operationname = getOperationName(item);
                            item.put("operationname", operationname);
                            String handleopinion = getHandleOpinion(item.getOpinion());
                            item.put("handleopinion", handleopinion);
                            String sendusername = getSendUserName(item.getSenderGuid());
                            item.put("sendusername", sendusername);
                            // Dates are put as formatted strings under reDate and opDate so the
                            // grid shows them without client-side formatting.
                            item.put("reDate", EpointDateUtil.convertDate2String(item.getCreateDate(), "yyyy-MM-dd HH:mm:ss"));
                            item.put("opDate", EpointDateUtil.convertDate2String(item.getEndDate(), "yyyy-MM-dd HH:mm:ss"));
                        }
                    }
                    aoList = MemoryUtil.memoryPage(aoList, first, pageSize);
                    return aoList;
                }
            };
        }
        return this.resultListModel;
    }

    /**
     * 查询未办件信息
     * 
     * @return
     */
    public DataGridModel<WorkflowWorkItem> getResultListModel2() {
        if (resultListModel2 == null) {
            resultListModel2 = new DataGridModel<WorkflowWorkItem>() {

                @Override
                public List<WorkflowWorkItem> fetchData(int first, int pageSize, String sortField, String sortOrder) {
                    List<WorkflowWorkItem> aoList = new ArrayList<>();
                    // With no activityInstanceGuid the method returns an empty list and never sets
                    // the row count.
                    if (StringUtil.isNotBlank(activityInstanceGuid)) {
                        WorkflowActivity actvity = wfDefineAPI9.getActivity(pvi, wa.getActivityGuid());
                        // For an activity of type 90 the work items come from the sub-process
                        // instances linked to this activity instance; only the first sub-process
                        // in the list is read, and an empty or null list leaves aoList empty.
                        if (actvity.getActivityType() == 90) {
                            List<WorkflowPvi> list = wfInstanceAPI9.getSubPviList(pvi, activityInstanceGuid);
                            if (list != null && !list.isEmpty()) {
                                List<Integer> statusItem = new ArrayList<>();
                                statusItem.add(90);
                                statusItem.add(20);
                                statusItem.add(22);
                                statusItem.add(80);
                                statusItem.add(82);
                                statusItem.add(10);
                                statusItem.add(85);
                                statusItem.add(30);
                                statusItem.add(40);
                                // A fresh ProcessVersionInstance wrapper is filled with the
                                // sub-process record so the instance API can be called with it
                                // like any other pvi.
                                ProcessVersionInstance subPVI = new ProcessVersionInstance();
                                subPVI.setPvi(list.get(0));
                                aoList = wfInstanceAPI9.getWorkItemListByPVIGuidAndStatus(subPVI, statusItem);
                            }
                        } else {
                            List<Integer> statusItem = new ArrayList<>();
                            statusItem.add(90);
                            statusItem.add(20);
                            statusItem.add(22);
                            statusItem.add(80);
                            statusItem.add(82);
                            statusItem.add(10);
                            statusItem.add(85);
                            statusItem.add(30);
                            statusItem.add(40);
                            aoList = wfInstanceAPI9.getWorkItemListByAIGuidAndStatus(pvi, activityInstanceGuid, statusItem);
                        }
                        this.setRowCount(aoList.size());
                        if (getRowCount() != 0) {
                            // The page size is widened to the full row count so the grid can show
                            // all rows on one page; the slice below still uses the pageSize
                            // argument passed into fetchData.
                            this.setPageSize(getRowCount());
                        }
                        if (!aoList.isEmpty()) {
                            // Unlike the full-flow grid, paging happens before decoration here, so
                            // only the returned rows are looked up.
                            aoList = MemoryUtil.memoryPage(aoList, first, pageSize);
                            for (WorkflowWorkItem item : aoList) {
                                String username = getUserName(item);
                                item.put("username", username);
                                String operationname = getOperationName(item);
                                item.put("operationname", operationname);
                                String handleopinion = getHandleOpinion(item.getOpinion());
                                item.put("handleopinion", handleopinion);
                                String sendusername = getSendUserName(item.getSenderGuid());
                                item.put("sendusername", sendusername);
                                item.put("reDate", EpointDateUtil.convertDate2String(item.getCreateDate(), "yyyy-MM-dd HH:mm:ss"));
                                item.put("opDate", EpointDateUtil.convertDate2String(item.getEndDate(), "yyyy-MM-dd HH:mm:ss"));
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
     * 获取办件人姓名
     * 
     * @param wfwi
     * @return
     */
    public String getUserName(WorkflowWorkItem wfwi) {
        // The operator name is resolved by the instance API from the whole work item rather than
        // from a single guid.
        return wfInstanceAPI9.getWorkItemOperatorName(wfwi);
    }

    /**
     * 获取办件批注
     * 
     * @param Opinion
     * @return
     */
    public String getHandleOpinion(String Opinion) {
        // A blank opinion becomes a grey HTML placeholder, so this column is rendered as markup; a
        // non-blank opinion is returned unchanged.
        if (StringUtil.isBlank(Opinion)) {
            Opinion = "<font color='gray'>[未签署]</font>";
        }
        return Opinion;
    }

    /**
     * 获取发送人姓名
     * 
     * @param SenderGuid
     * @return
     */
    public String getSendUserName(String SenderGuid) {
        // A blank sender falls back to the current session user, so such items show the viewer's
        // own name as the sender.
        if (StringUtil.isBlank(SenderGuid)) {
            SenderGuid = this.userSession.getUserGuid();
        }
        return wfOrganAPI9.getUserByUserGuid(SenderGuid).getDisplayName();
    }

    /**
     * 获取步骤名称
     * 
     * @param wfwi
     * @return
     */
    public String getOperationName(WorkflowWorkItem wfwi) {
        // Returns an empty string when neither field is set, or when the operation guid is set but
        // no operation is found for it.
        String strReturn = "";
        // 优先获取OperationGuid对应的步骤名称
        if (StringUtil.isNotBlank(wfwi.getOperationGuid())) {
            WorkflowActivityOperation ao = wfDefineAPI9.getActOperation(pvi, wfwi.getOperationGuid());
            if (ao != null) {
                strReturn = ao.getOperationName();
            }
        }
        else if (StringUtil.isNotBlank(wfwi.getOperationType())) {
            // operationType must be a decimal integer string; any other text makes
            // Integer.parseInt throw NumberFormatException.
            strReturn = WorkflowKeyNames9.getOperationName(Integer.parseInt(wfwi.getOperationType()));
        }
        return strReturn;
    }

    /**
     * 获取步骤名称
     * 
     * @param activityName
     * @param workItemType
     * @return
     */
    public String getActivityName(String activityName, String workItemType) {
        // The comparison ignores case, e.g. ("Approve", "Review") returns "Review", while
        // ("Approve", "firstworkitem") or ("Approve", "") returns "Approve".
        if (StringUtil.isNotBlank(workItemType) && !(workItemType.equalsIgnoreCase("FirstWorkItem"))) {
            return workItemType;
        }
        else {
            return activityName;
        }
    }

    public String terminate() {
        // Uses the guid of the loaded wa, whereas reActive uses the raw request value; both are
        // the same only when pageLoad found the activity instance.
        wfManageAPI9.terminateAI(pvi, wa.getActivityInstanceGuid());
        return "终止成功";
    }

    public String reActive() {
        wfManageAPI9.reActiveAI(pvi, activityInstanceGuid);
        return "激活成功";

    }

    public void unactive() {
        // Starts the activity named by the activityGuid request parameter within pvi's process
        // version; it needs pvi and its inner record to be non-null.
        wfManageAPI9.activeAI(pvi, pvi.getPvi().getProcessVersionGuid(), activityGuid);
    }

    public void deleteItem(String itemguid) {
        wfManageAPI9.deleteWorkItem(pvi, itemguid);
    }

    public void fireSearch(String data) {
        // Expects "guids_SPLIT_names" with each half joined by "-=-", e.g. "g1-=-g2_SPLIT_u1-=-u2"
        // pairs g1 with u1 and g2 with u2; without "_SPLIT_" or with fewer names than guids, the
        // array indexing throws ArrayIndexOutOfBoundsException.
        String[] userGuid = data.split("_SPLIT_");
        String guidlist = userGuid[0];
        String userlist = userGuid[1];
        String[] guids = guidlist.split("-=-");
        String[] users = userlist.split("-=-");
        for (int i = 0, n = guids.length; i < n; i++) {
            // The list is read again on each pass, so a work item added in one iteration can be
            // found and copied in the next one.
            List<WorkflowWorkItem> lwork = wfInstanceAPI9.getWorkItemListByAIGuidAndStatus(pvi, activityInstanceGuid, null);
            if (lwork != null && !lwork.isEmpty()) {
                // When the activity instance already has work items, the first one is copied to
                // the new user.
                wfManageAPI9.copyWorkItem(pvi, lwork.get(0).getWorkItemGuid(), guids[i], users[i], true);
            }
            else {
                // With no existing item, a new one is created with the session user recorded as
                // the sender.
                wfManageAPI9.addWorkItem(pvi, wa.getActivityInstanceGuid(), userSession.getUserGuid(), userSession.getDisplayName(), guids[i],
                        users[i], true);
            }

        }
    }

    /**
     * Accessors expose the state derived in pageLoad to the page binding; setting these values
     * later does not refresh wa or the grid models.
     */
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
