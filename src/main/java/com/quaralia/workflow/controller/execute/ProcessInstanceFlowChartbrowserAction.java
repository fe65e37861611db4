/*
 * Backs a flow-chart page that shows either a process version definition or a running instance of
 * it. pageLoad stores processVersionGuid and, only when that is missing, loads the instance named
 * by processVersionInstanceGuid and builds its title. readJson then returns the instance chart
 * JSON if an instance was loaded, and otherwise the version chart JSON. The request-scoped fields
 * carry this state from pageLoad to the later calls.
 */
package com.quaralia.workflow.controller.execute;

import com.quaralia.basic.controller.BaseController;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.workflow.service.common.custom.ProcessVersionInstance;
import com.quaralia.workflow.service.core.api.IWFInitPageAPI9;
import com.quaralia.workflow.service.core.api.IWFInstanceAPI9;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

@RestController("processinstanceflowchartbrowseraction")
@Scope("request")
public class ProcessInstanceFlowChartbrowserAction extends BaseController
{

    private String processVersionInstanceGuid = null;

    private ProcessVersionInstance pvi = null;

    private String strProcessName;

    private String subActivityInstanceGuid = null;

    private String processVersionGuid;

    @Autowired
    private IWFInstanceAPI9 wfInstanceAPI9;

    @Autowired
    private IWFInitPageAPI9 wfInitPageAPI9;

    @Override
    public void pageLoad() {
        this.processVersionGuid = this.getRequestParameter("processVersionGuid");

        // The literal string "undefined", in any case, counts as missing, like a blank value.
        if (StringUtil.isBlank(processVersionGuid) || "undefined".equalsIgnoreCase(processVersionGuid)) {
            processVersionInstanceGuid = this.getRequestParameter("processVersionInstanceGuid");

            if (StringUtil.isNotBlank(processVersionInstanceGuid)) {
                pvi = wfInstanceAPI9.getProcessVersionInstance(processVersionInstanceGuid);

                strProcessName = pvi.getPvi().getProcessVersionInstanceName();
                // The suffix is added only to a non-blank instance name; "Leave" becomes
                // "Leave-流程追踪".
                if (StringUtil.isNotBlank(strProcessName)) {
                    strProcessName += "-流程追踪";
                }
            }
        }

    }

    /**
     * Depends on pvi set by pageLoad. The JSON is sent both as callback "msg" and as the return
     * value.
     */
    public String readJson() {

        String json = null;

        if (pvi != null) {
            json = wfInitPageAPI9.init_getVmlInstanceJson(pvi);
        }
        else {
            json = wfInitPageAPI9.init_getVmlJson(this.processVersionGuid);
        }

        addCallbackParam("msg", json);
        return json;
    }

    public String getProcessVersionInstanceGuid() {
        return processVersionInstanceGuid;
    }

    public void setProcessVersionInstanceGuid(String processVersionInstanceGuid) {
        this.processVersionInstanceGuid = processVersionInstanceGuid;
    }

    /**
     * Relative URL of the instance info page, built from the GUID read in pageLoad or set through
     * the setter.
     */
    public String BodyUrl() {
        return "processvesrioninstanceinfobrowser?processVersionInstanceGuid="
                + processVersionInstanceGuid;
    }

    /**
     * subActivityInstanceGuid is set only through its setter, never by pageLoad.
     */
    public String subBodyUrl() {
        return "subprocessvesrioninstancebrowser?subActivityInstanceGuid="
                + subActivityInstanceGuid;
    }

    public String getStrProcessName() {
        return strProcessName;
    }

    public void setStrProcessName(String strProcessName) {
        this.strProcessName = strProcessName;
    }

    public String getSubActivityInstanceGuid() {
        return subActivityInstanceGuid;
    }

    public void setSubActivityInstanceGuid(String subActivityInstanceGuid) {
        this.subActivityInstanceGuid = subActivityInstanceGuid;
    }
}
