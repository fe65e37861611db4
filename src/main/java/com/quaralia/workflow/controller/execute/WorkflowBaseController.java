/*
 * Serves the shared back end for workflow handling pages: it checks whether the current user may
 * act on a process instance or work item, and it builds JSON requests for the page-initialisation
 * API (handle controls, attachments, opinions, history, diagrams). authorize runs before a command
 * and returns an empty string to allow it or a message to deny it. It chooses between
 * service-right checks for a named action component and work-item ownership checks that use job
 * membership and commission rules. The other methods read the instance and work-item GUIDs from
 * request parameters or arguments, resolve the instance through the instance API and pass results
 * back as return values or callback parameters.
 */
package com.quaralia.workflow.controller.execute;

import com.alibaba.fastjson.JSONObject;
import com.quaralia.basic.authentication.UserSession;
import com.quaralia.basic.controller.BaseController;
import com.quaralia.basic.controller.authorize.ServiceRightDefense;
import com.quaralia.core.utils.config.ConfigUtil;
import com.quaralia.core.utils.container.ContainerFactory;
import com.quaralia.core.utils.log.LogUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.frame.service.message.commission.api.ICommisssionSetService;
import com.quaralia.frame.service.metadata.opinion.api.IOpinionService;
import com.quaralia.frame.service.metadata.opinion.entity.FrameOpinion;
import com.quaralia.frame.service.ui.frameservcie.api.IServiceServiceInternal;
import com.quaralia.frame.service.ui.uiset.module.api.IModuleServiceInternal;
import com.quaralia.workflow.service.common.custom.ProcessVersionInstance;
import com.quaralia.workflow.service.common.entity.config.WorkflowActivity;
import com.quaralia.workflow.service.common.entity.config.WorkflowProcess;
import com.quaralia.workflow.service.common.entity.config.WorkflowProcessVersion;
import com.quaralia.workflow.service.common.entity.execute.WorkflowPvi;
import com.quaralia.workflow.service.common.entity.execute.WorkflowWorkItem;
import com.quaralia.workflow.service.common.entity.organization.WorkflowUser;
import com.quaralia.workflow.service.config.api.IWorkflowActivityService;
import com.quaralia.workflow.service.config.api.IWorkflowProcessService;
import com.quaralia.workflow.service.config.api.IWorkflowProcessVersionService;
import com.quaralia.workflow.service.core.api.IWFDefineAPI9;
import com.quaralia.workflow.service.core.api.IWFInitPageAPI9;
import com.quaralia.workflow.service.core.api.IWFInstanceAPI9;
import com.quaralia.workflow.service.organ.api.IWFOrganAPI9;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

public class WorkflowBaseController extends BaseController
{

    /**
     * Messages from this class are logged under BaseController's category, not
     * WorkflowBaseController's.
     */
    private static transient Logger log = LogUtil.getSLF4JLog(BaseController.class);
    /**
     * 流程实例API
     */
    @Autowired
    private IWFInstanceAPI9 wfInstanceAPI9;
    /**
     * 流程页面初始化接口
     */
    @Autowired
    private IWFInitPageAPI9 wfInitPageAPI9;
    /**
     * 流程定义API
     */
    @Autowired
    private IWFDefineAPI9 wfDefineAPI9;
    /**
     * 意见服务类
     */
    @Autowired
    private IOpinionService opinionService;
    /**
     * 流程环节类
     */
    @Autowired
    private IWorkflowActivityService workflowActivityService;
    /**
     * 流程版本服务类
     */
    @Autowired
    private IWorkflowProcessVersionService workflowProcessVersionService;
    /**
     * 流程服务类
     */
    @Autowired
    private IWorkflowProcessService workflowProcessService;
    /**
     * 流程组织
     */
    @Autowired
    private IWFOrganAPI9 wforganapi9;

    /**
     * Value written to the callback flags in getCustomType when an option is switched on.
     */
    public static final String STR_OPEN = "1";

    /**
     * 返回信息页来源，来自流程就为workflow
     * 
     * @return
     */
    public String getOrigin() {
        // authorize runs its workflow checks only when this returns "workflow", so a subclass that
        // overrides it to return anything else keeps just the base authorization.
        return "workflow";
    }

    /**
     * Left empty so workflow pages do no extra loading of their own.
     */
    @Override
    public void pageLoad() {

    }

    /**
     * 获取请求参数actionName的class
     * 
     * @param actionName
     * @return
     */
    private Class<?> getActionNameClass(String actionName) {
        // Resolves the container component registered under actionName to its real class; stays
        // null when no component is found or lookup fails, and authorize then falls through to the
        // work-item checks.
        Class<?> objClass = null;
        Object obj = null;
        try {
            obj = ContainerFactory.getContainInfo().getComponent(actionName);
            if (obj != null) {
                String className = obj.getClass().getName();
                String javassistMarker = "_$$_javassist_seam_";
                // A proxied component's class name has the marker plus a suffix appended, and
                // security checks need the declared class rather than the proxy.
                if (className.contains(javassistMarker)) {
                    // Assumes exactly two characters follow the marker: the marker is 19
                    // characters long, so 21 are cut from the end, e.g. a name ending in the
                    // marker and "12" is reduced to the text before the marker.
                    className = className.substring(0, className.length() - javassistMarker.length() - 2);
                    objClass = Class.forName(className);
                }
                else {
                    objClass = obj.getClass();
                }
            }
        }
        catch (Exception e) {
            // Exceptions are only printed, so a failed lookup returns null instead of blocking the
            // request.
            e.printStackTrace();
        }
        return objClass;
    }

    @Override
    public String authorize(String cmd) {
        // A non-blank result from the base check is a denial and is returned unchanged; only an
        // empty result goes on to the workflow checks.
        String result = super.authorize(cmd);
        // 用户鉴权
        if (StringUtil.isBlank(result) && "workflow".equals(getOrigin())) {
            String securityParam = ConfigUtil.getFrameConfigPropertiesPrior("workflow_security_param");
            // The checks run when the configuration value is missing or equals "1"; any other
            // value switches them off and the base result is returned.
            if (StringUtil.isBlank(securityParam) || "1".equals(securityParam)) {
                String workitemGuid = getRequestParameter("WorkItemGuid");
                String processVersionInstanceGuid = getRequestParameter("ProcessVersionInstanceGuid");
                String actionName = getRequestParameter("actionName");
                // "undefined" is what the client sends for an unset value, so it is treated as no
                // action name.
                Class<?> actionClass = StringUtil.isNotBlank(actionName) && !"undefined".equals(actionName)
                        ? getActionNameClass(actionName) : null;
                if (actionClass != null) {
                    IModuleServiceInternal moduleService = (IModuleServiceInternal) ContainerFactory
                            .getContainInfo().getComponent(IModuleServiceInternal.class);
                    IServiceServiceInternal serviceService = (IServiceServiceInternal) ContainerFactory
                            .getContainInfo().getComponent(IServiceServiceInternal.class);
                    String isSub = getRequestParameter("isSub");
                    if ("undefined".equals(isSub)) {
                        isSub = "";
                    }
                    StringBuffer defenseMsgBuilder = new StringBuffer(200);
                    // With a resolved action class the check is left entirely to
                    // ServiceRightDefense, and the work-item branches below are skipped.
                    result = new ServiceRightDefense().serviceRightDefense(actionClass, null, requestContext,
                            userSession, moduleService, serviceService, this, isSub, true, defenseMsgBuilder);
                    // The defense returns "true" when access is allowed; this is mapped to "" so
                    // callers see the usual empty-means-allowed result.
                    if ("true".equals(result)) {
                        result = "";
                    }
                    return result;
                }
                else if (StringUtil.isNotBlank(processVersionInstanceGuid) && StringUtil.isNotBlank(workitemGuid)) {
                    // 开始节点不需要鉴权
                    ProcessVersionInstance pvi = wfInstanceAPI9.getProcessVersionInstance(processVersionInstanceGuid);
                    WorkflowWorkItem workflowWorkItem = wfInstanceAPI9.getWorkItem(pvi, workitemGuid);
                    if ("FirstWorkItem".equals(workflowWorkItem.getWorkItemType())) {
                        return "";
                    }
                    // Access is denied only when a check below clears this flag; an exception
                    // returns a general failure message instead.
                    boolean hasRight = true;// 默认是有权限的
                    String showMsg = "错误！您不是本待办事项的处理者！";
                    try {

                        String userGuid = userSession.getUserGuid();
                        List<String> joblist = wforganapi9.listJobGuid(userGuid);
                        ICommisssionSetService commisssionSetService = (ICommisssionSetService) ContainerFactory
                                .getContainInfo().getComponent(ICommisssionSetService.class);

                        // 不是有参与者需要人工进行鉴权，唯一异常的是岗位如果没参与登录人员时就需要岗位鉴权，岗位比人先分配到待办时判断
                        if (StringUtil.isNotBlank(workflowWorkItem.getTransactor())
                                && !"[#=EveryOne#]".equals(workflowWorkItem.getTransactor())
                                && !userGuid.equals(workflowWorkItem.getTransactor())
                                && !userGuid.equals(workflowWorkItem.getOperatorGuid())) {
                            // 岗位
                            if (StringUtil.isNotBlank(workflowWorkItem.getJobGuid())) {
                                // When the work item is assigned to a job, access depends only on
                                // whether that job is among the user's jobs; commissions are not
                                // consulted.
                                boolean tag = true;
                                if (joblist.contains(workflowWorkItem.getJobGuid())) {
                                    tag = false;
                                }
                                if (tag) {
                                    hasRight = false;
                                }
                                // 人员
                            }
                            else {
                                // Without a job, the user may still act if a commission lets them
                                // handle the transactor's items in general.
                                boolean cancheck = commisssionSetService.checkCanDeal(userGuid,
                                        workflowWorkItem.getTransactor());
                                // 判断委托-补充鉴权需要根据委托环节进行鉴权,如果允许处理者的优先级高
                                if (!cancheck) {
                                    // Otherwise the commission tied to this specific pending item
                                    // decides; a null answer leaves cancheck false, so access is
                                    // denied.
                                    Boolean flag = commisssionSetService.checkHandleDeal(userGuid,
                                            workflowWorkItem.getWaitHandleGuid());
                                    // 如果是null就改为false，不替换
                                    if (flag != null) {
                                        cancheck = flag;
                                    }
                                    if (!cancheck) {
                                        hasRight = false;
                                    }
                                }
                            }
                        }
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                        // Any failure during the checks denies the request with a general message
                        // instead of letting it through.
                        return "当前工作流鉴权失败，无法继续操作，请联系管理员查看后台日志！";
                    }

                    if (!hasRight) {
                        result = showMsg;
                    }
                }
                else if (StringUtil.isNotBlank(processVersionInstanceGuid)
                        && !"undefined".equals(processVersionInstanceGuid)) {
                    boolean hasRight = true;// 默认是有权限的
                    String showMsg = "错误！您不是本待办事项的处理者！";
                    try {
                        String userGuid = userSession.getUserGuid();
                        List<String> joblist = wforganapi9.listJobGuid(userGuid);
                        ICommisssionSetService commisssionSetService = (ICommisssionSetService) ContainerFactory
                                .getContainInfo().getComponent(ICommisssionSetService.class);

                        ProcessVersionInstance pvi = wfInstanceAPI9.getProcessVersionInstance(processVersionInstanceGuid);
                        // A null status fetches the work items of the instance without a status
                        // filter; if the list is empty the loop never runs and hasRight stays
                        // true.
                        List<WorkflowWorkItem> itemList = wfInstanceAPI9.getWorkItemListByPVIGuidAndStatus(pvi, null);

                        for (WorkflowWorkItem workflowWorkItem : itemList) {
                            // 对于发布到所有人进行放行
                            if ("[#=EveryOne#]".equals(workflowWorkItem.getTransactor())) {
                                hasRight = true;
                            }
                            else {
                                // 不是有发布给某些人的需要人工进行鉴权，唯一异常的是岗位如果没参与登录人员时就需要岗位鉴权，岗位比人先分配到待办时判断
                                if (!userGuid.equals(workflowWorkItem.getTransactor())) {
                                    // Reset for each item so that a denial from an earlier item
                                    // does not carry over.
                                    hasRight = true;
                                    // 岗位
                                    if (StringUtil.isNotBlank(workflowWorkItem.getJobGuid())) {
                                        boolean tag = true;
                                        if (joblist.contains(workflowWorkItem.getJobGuid())) {
                                            tag = false;
                                        }
                                        if (tag) {
                                            hasRight = false;
                                        }
                                        // 人员
                                    }
                                    else {
                                        boolean cancheck = commisssionSetService.checkCanDeal(userGuid,
                                                workflowWorkItem.getTransactor());
                                        // 判断委托-补充鉴权需要根据委托环节进行鉴权,如果允许处理者的优先级高
                                        if (!cancheck) {
                                            Boolean flag = commisssionSetService.checkHandleDeal(userGuid,
                                                    workflowWorkItem.getWaitHandleGuid());
                                            // 如果是null就改为false，不替换
                                            if (flag != null) {
                                                cancheck = flag;
                                            }
                                            if (!cancheck) {
                                                hasRight = false;
                                            }
                                        }
                                    }
                                }
                                else {
                                    hasRight = true;
                                }
                            }
                            // 只要有校验成功的就不进行鉴权直接通过
                            if (hasRight) {
                                break;
                            }
                        }

                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                        return "当前工作流鉴权失败，无法继续操作，请联系管理员查看后台日志！";
                    }

                    if (!hasRight) {
                        result = showMsg;
                    }
                }
            }
        }
        // Empty when every check passed or the checks were skipped; otherwise the message to show.
        return result;
    }

    /**
     * Collects the current user, instance and work item into a JSON request for the handle-control
     * info; dataOptions is not read.
     */
    public String handleCtrl(Map<String, String> dataOptions) {
        String workitemGuid = getRequestParameter("WorkItemGuid");
        String processVersionInstanceGuid = getRequestParameter("ProcessVersionInstanceGuid");
        ProcessVersionInstance pvi = wfInstanceAPI9.getProcessVersionInstance(processVersionInstanceGuid);
        JSONObject jsonobject = new JSONObject();
        String handleType = getRequestParameter("handleType");
        // With no work item but an instance, the request carries the process version GUID so that
        // controls come from the definition rather than a specific work item.
        if (StringUtil.isBlank(workitemGuid) && StringUtil.isNotBlank(processVersionInstanceGuid)) {
            jsonobject.put("processversionguid", pvi.getPvi().getProcessVersionGuid());
        }
        else {
            jsonobject.put("workitemguid", workitemGuid);
        }
        jsonobject.put("userguid", userSession.getUserGuid());
        jsonobject.put("username", userSession.getDisplayName());
        jsonobject.put("pviguid", processVersionInstanceGuid);
        // The handle type is sent only in that same instance-only case; with a work item it is
        // dropped.
        if (StringUtil.isBlank(workitemGuid) && StringUtil.isNotBlank(processVersionInstanceGuid)
                && StringUtil.isNotBlank(handleType)) {
            jsonobject.put("handletype", handleType);
        }
        // 首次读取
        if (StringUtil.isNotBlank(workitemGuid)) {
            WorkflowWorkItem workflowWorkItem = wfInstanceAPI9.getWorkItem(pvi, workitemGuid);
            // Marks the work item as read by the current user before the control info is fetched.
            wfInstanceAPI9.firstRead(pvi, workflowWorkItem);
        }
        return wfInitPageAPI9.init_getHandleControlInfo(jsonobject.toString());
    }

    /**
     * 工作流解锁流程
     */
    public void workItem_Unlock(String pviguid, String workitemguid, String tag) {

        // Each blank argument falls back to the request parameter of the same lowercase name, so
        // the method works both when called directly and from a client request.
        if (StringUtil.isBlank(pviguid)) {
            pviguid = getRequestParameter("pviguid");
        }
        if (StringUtil.isBlank(workitemguid)) {
            workitemguid = getRequestParameter("workitemguid");
        }
        if (StringUtil.isBlank(tag)) {
            tag = getRequestParameter("tag");
        }

        String msg = "";
        ProcessVersionInstance pvi = wfInstanceAPI9.getProcessVersionInstance(pviguid);
        if (pvi != null) {
            // Without a tag the unlock is conditional: only the user who holds the lock may
            // release it.
            if (StringUtil.isBlank(tag)) {
                WorkflowWorkItem wi = wfInstanceAPI9.getWorkItem(pvi, workitemguid);
                if (StringUtil.isBlank(userSession.getUserGuid())) {
                    log.error("未获取到当前用户信息，工作项" + workitemguid + "解锁失败！");
                    // Returns without setting the callback message, so the client receives no
                    // "message" value in this case.
                    return;
                }
                if (wi != null && userSession.getUserGuid().equals(wi.getLockerUserGuid())) {
                    wfInstanceAPI9.workItemUnlock(pvi, workitemguid);
                }
            }
            else if (StringUtil.isNotBlank(tag)) {
                // With any tag the lock is released whoever holds it; the tag "norm", in any case,
                // also tells the client to refresh.
                wfInstanceAPI9.workItemUnlock(pvi, workitemguid);
                if ("norm".equalsIgnoreCase(tag)) {
                    msg = "refresh";
                }
            }
        }

        // An empty message means no refresh; it is also empty when the instance cannot be
        // resolved.
        addCallbackParam("message", msg);

    }

    /**
     * 刷新工作项锁
     */
    public void workItem_LockFresh(String pviguid, String workitemguid) {

        // Does nothing unless both GUIDs are given.
        if (StringUtil.isNotBlank(pviguid) && StringUtil.isNotBlank(workitemguid)) {
            ProcessVersionInstance pvi = wfInstanceAPI9.getProcessVersionInstance(pviguid);
            WorkflowWorkItem wi = wfInstanceAPI9.getWorkItem(pvi, workitemguid);
            WorkflowUser user = null;
            // The lock is refreshed with the current user only when that user already holds it;
            // otherwise a null user is passed to workItemLockFresh.
            if (UserSession.getInstance().getUserGuid().equals(wi.getLockerUserGuid())) {
                user = wforganapi9.getUserByUserField("userguid", UserSession.getInstance().getUserGuid());
            }
            wfInstanceAPI9.workItemLockFresh(pvi, workitemguid, user);

        }
    }

    /**
     * 办件处理链接
     * 
     * @param pviGuid
     *            实例ID
     */
    public void processClient(String pviGuid, String pageType, String actionName, String params) {
        // Builds the client processing URL, e.g. pviGuid "abc" and pageType "2" give
        // "...?processVersionInstanceGuid=abc&pageType=2"; the values are appended as given.
        String url = "";
        if (StringUtil.isNotBlank(pviGuid)) {
            url = "frame/pages/epointworkflow/client/processoa9browser?processVersionInstanceGuid=" + pviGuid;
        }
        if (StringUtil.isNotBlank(pageType)) {
            url += "&pageType=" + pageType;
        }
        if (StringUtil.isNotBlank(actionName)) {
            url += "&actionName=" + actionName;
        }
        if (StringUtil.isNotBlank(params)) {
            url += "&params=" + params;
        }
        addCallbackParam("url", url);
    }

    /**
     * 获取智能浏览器的地址
     * 
     * @param pviGuid
     */
    public void processBrowserClient(String pviGuid) {
        String url = "";
        if (StringUtil.isNotBlank(pviGuid)) {
            // The URL stays empty when no instance GUID is given, and the client receives it
            // through the "url" callback parameter.
            url = "frame/pages/epointworkflow/client/browser/browserenter?ProcessVersionInstanceGuid=" + pviGuid;
        }
        addCallbackParam("url", url);
    }

    /**
     * 获取流程是否使用新套打控件
     */
    public void getCustomType(String processVersionInstanceGuid) {
        // Both flags stay empty unless the instance, its version and its process are all found and
        // the process passes the new-version check.
        String flag = "";
        String newCustomProcess = "";
        WorkflowPvi pvi = new WorkflowPvi();
        if (StringUtil.isNotBlank(processVersionInstanceGuid)) {
            // Instance details are read through the activity service; a null result leaves both
            // flags empty.
            pvi = workflowActivityService.getByProcessVersionInstanceGuid(processVersionInstanceGuid);
            if (pvi != null) {
                // 查询流程版本
                WorkflowProcessVersion processVersion = workflowProcessVersionService
                        .getDetail(pvi.getProcessVersionGuid());
                // 查询流程
                WorkflowProcess process = workflowProcessService.getByProcessGuid(processVersion.getProcessGuid());
                if (StringUtil.isNotBlank(process.getIsNewVersion()) && process.getIsNewVersion().equals(10)) {
                    // 是新版
                    flag = STR_OPEN;
                    // newCustomProcess is set only for a new-version process that has no custom
                    // print type configured.
                    if (StringUtil.isBlank(process.getCustomType())) {
                        // 未设置套打类型
                        newCustomProcess = STR_OPEN;
                    }
                }
            }
        }
        addCallbackParam("flag", flag);
        addCallbackParam("newCustomProcess", newCustomProcess);
    }

    /**
     * 附件
     * 
     * @return
     */
    public String attachCtrl(Map<String, String> dataOptions) {
        // Builds the request for the instance's attachment list; dataOptions is not read.
        JSONObject jsonobject = new JSONObject();
        String workitemGuid = getRequestParameter("WorkItemGuid");
        String activityGuid = getRequestParameter("activityGuid");
        String processVersionInstanceGuid = getRequestParameter("ProcessVersionInstanceGuid");
        ProcessVersionInstance pvi = wfInstanceAPI9.getProcessVersionInstance(processVersionInstanceGuid);
        // When only an activity is given, a workitemguid is sent only if the activity type is 100
        // and the instance has work items; in that case the last work item in the returned list is
        // used.
        if (StringUtil.isBlank(workitemGuid) && StringUtil.isNotBlank(activityGuid)) {
            WorkflowActivity wa = wfDefineAPI9.getActivity(pvi, activityGuid);
            if (wa.getActivityType().intValue() == 100) {
                List<WorkflowWorkItem> lswi = wfInstanceAPI9.getWorkItemListByPVIGuidAndStatus(pvi, null);
                if (!lswi.isEmpty()) {
                    WorkflowWorkItem item = lswi.get(lswi.size() - 1);
                    workitemGuid = item.getWorkItemGuid();
                    jsonobject.put("workitemguid", workitemGuid);
                }
            }
        }
        else {
            // Any other combination sends the work-item GUID as received, which may be blank.
            jsonobject.put("workitemguid", workitemGuid);
        }
        jsonobject.put("userguid", userSession.getUserGuid());
        jsonobject.put("pviguid", processVersionInstanceGuid);
        return wfInitPageAPI9.init_getAttachList(jsonobject.toString());
    }

    /**
     * 意见
     * 
     * @return
     */
    public String opinionCtrl(Map<String, String> dataOptions) {
        // Builds the request for the instance's opinion list from the request parameters and the
        // caller's options.
        JSONObject jsonobject = new JSONObject();
        String processVersionInstanceGuid = getRequestParameter("ProcessVersionInstanceGuid");
        String handletype = getRequestParameter("handleType");
        jsonobject.put("pviguid", processVersionInstanceGuid);
        if (StringUtil.isNotBlank(handletype)) {
            jsonobject.put("handletype", handletype);
        }
        jsonobject.put("userguid", userSession.getUserGuid());
        // Options are copied last, so a key such as "pviguid" or "userguid" in dataOptions
        // replaces the value set above.
        if (dataOptions != null && dataOptions.size() > 0) {
            Set<String> names = dataOptions.keySet();
            for (String name : names) {
                jsonobject.put(name, dataOptions.get(name));
            }
        }
        return wfInitPageAPI9.init_getOpinionList(jsonobject.toString());
    }

    /**
     * 浮动意见
     * 
     * @return
     */
    public String floatOpinionCtrl(Map<String, String> dataOptions) {
        // Same request shape as opinionCtrl, plus the work-item GUID, but it asks for the opinion
        // template.
        JSONObject jsonobject = new JSONObject();
        String workitemGuid = getRequestParameter("WorkItemGuid");
        String handletype = getRequestParameter("handleType");

        jsonobject.put("workitemguid", workitemGuid);

        String processVersionInstanceGuid = getRequestParameter("ProcessVersionInstanceGuid");
        jsonobject.put("pviguid", processVersionInstanceGuid);
        if (StringUtil.isNotBlank(handletype)) {
            jsonobject.put("handletype", handletype);
        }
        jsonobject.put("userguid", userSession.getUserGuid());
        // As in opinionCtrl, option keys override the request-derived values.
        if (dataOptions != null && dataOptions.size() > 0) {
            Set<String> names = dataOptions.keySet();
            for (String name : names) {
                jsonobject.put(name, dataOptions.get(name));
            }
        }

        return wfInitPageAPI9.init_getOpinionTemplate(jsonobject.toString());
    }

    /**
     * 添加个人意见模版
     * 
     * @param txtOpinion
     *            意见内容
     */
    public void addintoopinion(String txtOpinion) {
        // Blank text does nothing and sets no callback message.
        if (StringUtil.isNotBlank(txtOpinion)) {
            // Special characters are restored before the checks, so the quote check and the
            // 50-character limit apply to the restored text.
            txtOpinion = StringUtil.revertWorkFlowSpecialChar(txtOpinion);
            String strScript = "";
            // Text containing a single or double quote is rejected before any length or duplicate
            // check.
            if (txtOpinion.indexOf('\'') < 0 && txtOpinion.indexOf('\"') < 0) {
                if (txtOpinion.length() > 50) {
                    strScript = "意见名称太长，意见名称不能超过50个字符";
                }
                else {
                    // 检测名称是否存在
                    if (opinionService
                            .paginatorPrivateOpinion(userSession.getUserGuid(), txtOpinion, -1, -1)
                            .getList().isEmpty() == false) {
                        strScript = "该意见模版已经存在";
                    }
                    else {
                        // A random UUID becomes the new opinion's GUID and is returned to the
                        // client in the "opinionguid" callback parameter.
                        String opinionGuid = UUID.randomUUID().toString();
                        FrameOpinion opinion = new FrameOpinion();
                        opinion.setOpinionGuid(opinionGuid);
                        opinion.setOpinionText(txtOpinion);
                        opinion.setOrderNumber(0);
                        opinion.setUserGuid(userSession.getUserGuid());
                        opinion.setBaseOuGuid("");
                        opinionService.insertOpinion(opinion);
                        addCallbackParam("opinionguid", opinionGuid);
                        strScript = "添加成功";
                    }
                }
            }
            else {
                strScript = "意见名称有非法字符，请重新填写";
            }
            // Every non-blank input ends with exactly one message: too long, already exists,
            // added, or invalid characters.
            addCallbackParam("message", l(strScript));

        }
    }

    /**
     * 办件处理页面意见的配置控制
     * 
     * @param dataOptions
     *            意见显示模式（showmode）
     * @return
     */
    public String opinionCtrlForOperationPage(String dataOptions) {
        // Wraps the show mode in an options map so the page uses the standard opinion request; a
        // blank mode sends no showmode key.
        Map<String, String> map = new HashMap<String, String>(16);
        if (StringUtil.isNotBlank(dataOptions)) {
            map.put("showmode", dataOptions);
        }
        return opinionCtrl(map);
    }

    /**
     * 历史意见
     * 
     * @return
     */
    public String historyCtrl(Map<String, String> dataOptions) {
        // Uses the same work-item choice as attachCtrl: when only an activity of type 100 is
        // given, the last work item of the instance is used.
        JSONObject jsonobject = new JSONObject();
        String workitemGuid = getRequestParameter("WorkItemGuid");
        String activityGuid = getRequestParameter("activityGuid");
        String processVersionInstanceGuid = getRequestParameter("ProcessVersionInstanceGuid");
        ProcessVersionInstance pvi = wfInstanceAPI9.getProcessVersionInstance(processVersionInstanceGuid);
        if (StringUtil.isBlank(workitemGuid) && StringUtil.isNotBlank(activityGuid)) {
            WorkflowActivity wa = wfDefineAPI9.getActivity(pvi, activityGuid);
            if (wa.getActivityType().intValue() == 100) {
                List<WorkflowWorkItem> lswi = wfInstanceAPI9.getWorkItemListByPVIGuidAndStatus(pvi, null);
                if (!lswi.isEmpty()) {
                    WorkflowWorkItem item = lswi.get(lswi.size() - 1);
                    workitemGuid = item.getWorkItemGuid();
                    jsonobject.put("workitemguid", workitemGuid);
                }
            }
        }
        else {
            jsonobject.put("workitemguid", workitemGuid);
        }
        // Unlike the other requests, no user GUID is sent for the work-item history.
        jsonobject.put("pviguid", processVersionInstanceGuid);
        return wfInitPageAPI9.init_getWorkItemList(jsonobject.toString());
    }

    /**
     * 获取流程图
     * 
     * @return
     */
    public String readJson() {
        // These parameter names start with lowercase, unlike the other methods, which read
        // "ProcessVersionInstanceGuid".
        String vmlJson = null;
        ProcessVersionInstance pvi = null;
        String processVersionGuid = getRequestParameter("processVersionGuid");
        String processVersionInstanceGuid = getRequestParameter("processVersionInstanceGuid");
        // The instance diagram is used only when no usable version GUID is given ("undefined"
        // counts as none) and an instance GUID is present.
        if ((StringUtil.isBlank(processVersionGuid) || "undefined".equalsIgnoreCase(processVersionGuid))
                && StringUtil.isNotBlank(processVersionInstanceGuid)) {
            pvi = wfInstanceAPI9.getProcessVersionInstance(processVersionInstanceGuid);
        }
        if (pvi != null) {
            vmlJson = wfInitPageAPI9.init_getVmlInstanceJson(pvi);
        }
        else {
            // Otherwise the definition diagram for processVersionGuid is returned; this also
            // happens when the instance cannot be resolved.
            vmlJson = wfInitPageAPI9.init_getVmlJson(processVersionGuid);
        }
        // The same JSON is sent both as the "msg" callback parameter and as the return value.
        addCallbackParam("msg", vmlJson);
        return vmlJson;
    }

}
