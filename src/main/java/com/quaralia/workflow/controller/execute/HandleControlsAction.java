/*
 * Serves a workflow handling page: it builds the control-info request for a work item or process
 * instance, unlocks and re-locks work items, and composes client page URLs. handleCtrl reads
 * WorkItemGuid, ProcessVersionInstanceGuid and handleType from the request and assembles a JSON
 * object. When a work item is given, it marks that item as first read, then passes the JSON to the
 * init-page API. The lock methods load the process version instance by GUID and then the work item
 * inside it before acting. Apart from handleCtrl, the methods return their results through
 * callback parameters ("message", "url") rather than return values.
 */
package com.quaralia.workflow.controller.execute;

import com.alibaba.fastjson.JSONObject;
import com.quaralia.basic.authentication.UserSession;
import com.quaralia.basic.controller.BaseController;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.workflow.service.common.custom.ProcessVersionInstance;
import com.quaralia.workflow.service.common.entity.execute.WorkflowWorkItem;
import com.quaralia.workflow.service.common.entity.organization.WorkflowUser;
import com.quaralia.workflow.service.core.api.IWFInitPageAPI9;
import com.quaralia.workflow.service.core.api.IWFInstanceAPI9;
import com.quaralia.workflow.service.organ.api.IWFOrganAPI9;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

@RestController("handlecontrolsaction")
@Scope("request")
public class HandleControlsAction extends BaseController
{
    @Autowired
    private IWFInstanceAPI9 wfInstanceAPI9;

    @Autowired
    private IWFInitPageAPI9 wfInitPageAPI9;

    @Autowired
    private IWFOrganAPI9 wforganapi9;

    @Override
    public void pageLoad() {
    }

    /**
     * Reads all of its input from request parameters and the user session, not from dataOptions.
     */
    public String handleCtrl(Map<String, String> dataOptions) {
        // 获取页面参数
        String workitemGuid = getRequestParameter("WorkItemGuid");
        String processVersionInstanceGuid = getRequestParameter("ProcessVersionInstanceGuid");
        ProcessVersionInstance pvi = wfInstanceAPI9.getProcessVersionInstance(processVersionInstanceGuid);

        JSONObject jsonobject = new JSONObject();
        String handleType = getRequestParameter("handleType");
        // With no work item but a known instance, the target is identified by the instance's
        // process version GUID. In every other case workitemguid is sent as read, even when it is
        // blank.
        if (StringUtil.isBlank(workitemGuid) && StringUtil.isNotBlank(processVersionInstanceGuid)) {
            jsonobject.put("processversionguid", pvi.getPvi().getProcessVersionGuid());
        }
        else {
            jsonobject.put("workitemguid", workitemGuid);
        }
        jsonobject.put("userguid", userSession.getUserGuid());
        jsonobject.put("username", userSession.getDisplayName());
        jsonobject.put("pviguid", processVersionInstanceGuid);
        // handletype is sent only in the same instance-without-work-item case, and only when it is
        // non-blank.
        if (StringUtil.isBlank(workitemGuid) && StringUtil.isNotBlank(processVersionInstanceGuid)
                && StringUtil.isNotBlank(handleType)) {
            jsonobject.put("handletype", handleType);
        }
        // The work item is looked up inside the loaded instance and passed to firstRead before the
        // control info is requested.
        if (StringUtil.isNotBlank(workitemGuid)) {
            WorkflowWorkItem workflowWorkItem = wfInstanceAPI9.getWorkItem(pvi, workitemGuid);
            wfInstanceAPI9.firstRead(pvi, workflowWorkItem);
        }
        return wfInitPageAPI9.init_getHandleControlInfo(jsonobject.toString());
    }

    /**
     * 待办事项解锁
     */
    public void workItem_Unlock(String pviguid, String workitemguid, String tag) {
        // msg stays empty unless a tag of "norm" (any case) led to the unlock, in which case it
        // becomes "refresh". It is returned as "message" in every case, including when the
        // instance is not found.
        String msg = "";
        ProcessVersionInstance pvi = wfInstanceAPI9.getProcessVersionInstance(pviguid);
        if (pvi != null) {
            // 未指定tag时仅解锁当前用户锁定的待办
            if (StringUtil.isBlank(tag)) {
                WorkflowWorkItem wi = wfInstanceAPI9.getWorkItem(pvi, workitemguid);
                if (wi != null && userSession.getUserGuid().equals(wi.getLockerUserGuid())) {
                    wfInstanceAPI9.workItemUnlock(pvi, workitemguid);
                }
            }
            // 指定tag时直接解锁
            else {
                wfInstanceAPI9.workItemUnlock(pvi, workitemguid);
                if ("norm".equalsIgnoreCase(tag)) {
                    msg = "refresh";
                }
            }
        }
        addCallbackParam("message", msg);
    }

    public void workItem_LockFresh(String pviguid, String workitemguid) {
        // Nothing happens unless both GUIDs are non-blank and the work item is found.
        if (StringUtil.isNotBlank(pviguid) && StringUtil.isNotBlank(workitemguid)) {
            // 重新锁定
            ProcessVersionInstance pvi = wfInstanceAPI9.getProcessVersionInstance(pviguid);
            WorkflowWorkItem wi = pvi == null ? null : wfInstanceAPI9.getWorkItem(pvi, workitemguid);
            if (wi == null) {
                return;
            }
            // user is filled only when the session user holds the lock. Otherwise null is passed
            // to workItemLockFresh.
            WorkflowUser user = null;
            if (UserSession.getInstance().getUserGuid().equals(wi.getLockerUserGuid())) {
                user = wforganapi9.getUserByUserField("userguid",
                        UserSession.getInstance().getUserGuid());
            }
            wfInstanceAPI9.workItemLockFresh(pvi, workitemguid, user);
        }
    }

    /**
     * Builds the OA9 browser URL, appending pageType, actionName and params as given, without
     * encoding. Example: pviGuid "p1" and pageType "edit" give
     * "...processoa9browser?processVersionInstanceGuid=p1&pageType=edit".
     */
    public void processClient(String pviGuid, String pageType, String actionName, String params) {
        String url = "";
        if (StringUtil.isNotBlank(pviGuid)) {
            url = "frame/pages/epointworkflow/client/processoa9browser?processVersionInstanceGuid="
                    + pviGuid;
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

    public void processBrowserClient(String pviGuid) {
        // A blank pviGuid leaves url empty.
        String url = "";
        if (StringUtil.isNotBlank(pviGuid)) {
            url = "frame/pages/epointworkflow/client/browser/browserenter?ProcessVersionInstanceGuid="
                    + pviGuid;
        }
        addCallbackParam("url", url);
    }

}
