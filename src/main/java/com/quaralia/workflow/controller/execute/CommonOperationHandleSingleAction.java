/*
 * Serves the single-operation handle page. initPage sends the work item, instance, operation and
 * transition GUIDs from the request, plus session identifiers, to the init-page service with
 * isshowstepinfo set, and returns the answer as the "custom" callback. btnsubmit decodes the
 * posted JSON, stamps it with the session user GUID and sends it back as the message callback.
 */
package com.quaralia.workflow.controller.execute;

import com.alibaba.fastjson.JSONObject;
import com.quaralia.core.utils.code.EncodeUtil;
import com.quaralia.workflow.service.core.api.IWFInitPageAPI9;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

@RestController("commonoperationhandlesingleaction")
@Scope("request")
public class CommonOperationHandleSingleAction extends WorkflowBaseController {
    @Autowired
    private IWFInitPageAPI9 wfInitPageAPI9;

    @Override
    public void pageLoad() {
        String returnobj = initPage();
        this.addCallbackParam("custom", returnobj);
    }

    public String initPage() {
        JSONObject jsonobject = new JSONObject();

        jsonobject.put("workitemguid", this.getRequestParameter("workItemGuid"));
        jsonobject.put("pviguid", this.getRequestParameter("processVersionInstanceGuid"));
        jsonobject.put("operationguid", this.getRequestParameter("operationGuid"));
        jsonobject.put("showsubwebflowou", this.getRequestParameter("showsubwebflowou"));
        jsonobject.put("transitionguid", this.getRequestParameter("transitionGuid"));
        jsonobject.put("userguid", this.userSession.getUserGuid());
        jsonobject.put("baseouguid", this.userSession.getBaseOUGuid());

        // Always sent as true; no display flags are read from the request here.
        jsonobject.put("isshowstepinfo", true);

        return wfInitPageAPI9.init_getOperationHandlePageInfo(jsonobject.toString());
    }

    public void btnsubmit(String jsonString) {
        // The posted text is decoded before parsing, and userguid then replaces any value the
        // client sent.
        jsonString = EncodeUtil.decode(jsonString);
        JSONObject jsonobject = JSONObject.parseObject(jsonString);
        jsonobject.put("userguid", this.userSession.getUserGuid());
        this.addCallbackParamEncode("message", jsonobject.toString());
    }
}
