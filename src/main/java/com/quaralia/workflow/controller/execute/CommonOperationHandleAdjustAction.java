/*
 * Lets a user add handlers to the next steps that follow a work item. initPage loads the work item
 * named by workItemGuid and stores its process version instance GUID in the pvi field. It then
 * lists each outgoing transition whose target has status 20 as a selectable step. btnsubmit reads
 * the chosen steps and handlers, and for each known user it either copies the step's first
 * existing work item or adds a new work item from the session user. Both methods pass the pvi
 * field to the services, and only initPage fills it.
 */
package com.quaralia.workflow.controller.execute;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.quaralia.basic.controller.BaseController;
import com.quaralia.core.utils.code.EncodeUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.workflow.service.common.custom.ProcessVersionInstance;
import com.quaralia.workflow.service.common.entity.config.WorkflowActivityOperation;
import com.quaralia.workflow.service.common.entity.execute.WorkflowActivityInstance;
import com.quaralia.workflow.service.common.entity.execute.WorkflowPvi;
import com.quaralia.workflow.service.common.entity.execute.WorkflowTransitionInstance;
import com.quaralia.workflow.service.common.entity.execute.WorkflowWorkItem;
import com.quaralia.workflow.service.common.entity.organization.WorkflowUser;
import com.quaralia.workflow.service.core.api.IWFDefineAPI9;
import com.quaralia.workflow.service.core.api.IWFInstanceAPI9;
import com.quaralia.workflow.service.core.api.IWFManageAPI9;
import com.quaralia.workflow.service.organ.api.IWFOrganAPI9;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

@RestController("commonoperationhandleadjustaction")
@Scope("request")
public class CommonOperationHandleAdjustAction extends BaseController {

    @Autowired
    private IWFInstanceAPI9 wFInstanceAPI9;

    @Autowired
    private IWFDefineAPI9 wFDefineAPI9;
    @Autowired
    private IWFOrganAPI9 wFOrganAPI9;

    @Autowired
    private IWFManageAPI9 wFManageAPI9;
    /**
     * Holds only a process version instance GUID, set in initPage. Because the controller is
     * request scoped, each request starts with a fresh, empty object.
     */
    private ProcessVersionInstance pvi = new ProcessVersionInstance();

    @Override
    public void pageLoad() {
        String returnobj = initPage();
        this.addCallbackParam("custom", returnobj);
    }

    public String initPage() {
        // No pvi is passed for this lookup. The work item must exist, since its getters are called
        // without a null check.
        WorkflowWorkItem workflowWorkItem = wFInstanceAPI9.getWorkItem(null, this.getRequestParameter("workItemGuid"));
        JSONObject jsonobject = new JSONObject();
        try {
            jsonobject.put("workitemguid", this.getRequestParameter("workItemGuid"));
            jsonobject.put("operationguid", this.getRequestParameter("operationGuid"));
            jsonobject.put("transitionguid", this.getRequestParameter("transitionGuid"));
            jsonobject.put("userguid", this.userSession.getUserGuid());
            jsonobject.put("baseouguid", this.userSession.getBaseOUGuid());
            jsonobject.put("processversioninstanceguid", workflowWorkItem.getProcessVersionInstanceGuid());
            jsonobject.put("activityinstanceguid", workflowWorkItem.getActivityInstanceGuid());
            jsonobject.put("activityname", workflowWorkItem.getActivityName());
            // A bare WorkflowPvi carrying just the GUID is wrapped into pvi for every service call
            // that follows.
            WorkflowPvi wpvi = new WorkflowPvi();
            wpvi.setProcessVersionInstanceGuid(workflowWorkItem.getProcessVersionInstanceGuid());
            pvi.setPvi(wpvi);
            // operationname is added only when an operation GUID is given.
            if (StringUtil.isNotBlank(this.getRequestParameter("operationGuid"))) {
                WorkflowActivityOperation workflowActivityOperation = wFDefineAPI9.getActOperation(pvi,
                        this.getRequestParameter("operationGuid"));
                jsonobject.put("operationname", workflowActivityOperation.getOperationName());
            }

            JSONObject nextstepMap = new JSONObject();
            JSONArray nextsteplist = new JSONArray();
            List<WorkflowTransitionInstance> tranInslst = wFInstanceAPI9.selectBySrcActInstGuid(pvi,
                    workflowWorkItem.getActivityInstanceGuid());
            int index = 0;
            for (int i = 0; i < tranInslst.size(); i++) {
                // Transitions with no target activity instance GUID are skipped.
                if (!StringUtil.isBlank(tranInslst.get(i).getTgtActInstGuid())) {
                    WorkflowActivityInstance ai = wFInstanceAPI9.workflowActivityInstanceDetail(pvi,
                            tranInslst.get(i).getTargetActivityGuid());
                    // Only targets whose activity instance detail has status 20 are offered as
                    // steps.
                    if (ai != null && ai.getStatus() == 20) {
                        JSONObject stepitem = new JSONObject();
                        // index counts only accepted steps, so just the first listed step starts
                        // checked. For example, if transitions 0 and 2 qualify, transition 0 is
                        // checked and transition 2 is not.
                        stepitem.put("checked", index == 0);
                        stepitem.put("ischeckuser", true);
                        // stepguid is the target activity instance GUID, which btnsubmit later
                        // reads back as aiguid.
                        stepitem.put("stepguid", tranInslst.get(i).getTgtActInstGuid());
                        stepitem.put("stepname", wFDefineAPI9.getActivity(pvi, tranInslst.get(i).getTargetActivityGuid())
                                .getActivityName());
                        index++;
                        nextsteplist.add(stepitem);
                    }
                }

            }

            nextstepMap.put("data", nextsteplist);
            // false lets the client select several steps at once.
            nextstepMap.put("issinglecheck", false);
            jsonobject.put("nextsteplist", nextstepMap);
            return jsonobject.toString();
        }
        catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Expects encoded JSON of the form {nextsteplist:[{stepguid, handlerlist:[{handlerguid}]}]}. A
     * missing or empty nextsteplist still answers "Success" and changes nothing.
     */
    public void btnsubmit(String jsonString) {
        jsonString = EncodeUtil.decode(jsonString);
        JSONObject jsonobject = new JSONObject();
        try {
            jsonobject = JSONObject.parseObject(jsonString);
            if (jsonobject == null || !jsonobject.containsKey("nextsteplist")) {
                this.addCallbackParamEncode("message", "Success");
                return;
            }
            JSONArray array = jsonobject.getJSONArray("nextsteplist");
            if (array == null || array.isEmpty()) {
                this.addCallbackParamEncode("message", "Success");
                return;
            }
            for (int i = 0; i < array.size(); i++) {
                // Steps without a handlerlist key are skipped.
                if (!array.getJSONObject(i).containsKey("handlerlist")) {
                    continue;
                }
                String aiguid = array.getJSONObject(i).getString("stepguid");
                // Fetched once per step and reused for every handler of that step.
                List<WorkflowWorkItem> itemlst = wFInstanceAPI9.getWorkItemListByAIGuidAndStatus(pvi, aiguid, null);
                JSONArray handlearray = array.getJSONObject(i).getJSONArray("handlerlist");
                for (int index = 0; index < handlearray.size(); index++) {
                    String handlerguid = handlearray.getJSONObject(index).get("handlerguid").toString();
                    if (StringUtil.isNotBlank(handlerguid)) {
                        // Only the text before the first separator is used as the user GUID; a
                        // handler GUID without the separator is used whole.
                        String userguid = handlerguid.split("_gtigepoint_")[0];
                        WorkflowUser user = wFOrganAPI9.getUserByUserField("userguid", userguid);
                        // Handlers that resolve to no user are skipped without a message.
                        if (user != null) {
                            if (itemlst != null && !itemlst.isEmpty()) {
                                // When the step already has work items, the first one is copied to
                                // the new user. Otherwise a new item is added for the step, with
                                // the session user's GUID and name passed before the handler's.
                                wFManageAPI9.copyWorkItem(pvi, itemlst.get(0).getWorkItemGuid(), userguid,
                                        user.getDisplayName(), true);
                            }
                            else {
                                wFManageAPI9.addWorkItem(pvi, aiguid, this.userSession.getUserGuid(),
                                        this.userSession.getDisplayName(), userguid, user.getDisplayName(), true);
                            }
                        }
                    }
                }
            }
        }
        catch (JSONException e) {
            throw new RuntimeException(e);
        }
        // Reached once every step has been processed; JSON errors are rethrown as unchecked
        // exceptions instead.
        this.addCallbackParamEncode("message", "Success");
    }

}
