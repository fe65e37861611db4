/*
 * Creates a process instance for the request's ProcessGuid, with the session user as sender, and
 * redirects to the handle page of its first work item. When frame config UseProduceCreatePVI is
 * "1", it generates the instance and work item GUIDs itself, calls createPVI, and reloads the work
 * item by those GUIDs. Otherwise it runs engine operation type 9 and takes the first added work
 * item from the first child result. In both paths, dealUrlParam appends the current request
 * parameters, minus the excluded names, before the redirect.
 */
package com.quaralia.workflow.controller.execute;

import com.quaralia.basic.controller.BaseController;
import com.quaralia.core.utils.code.EncodeUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.workflow.service.common.custom.ActivityInstance;
import com.quaralia.workflow.service.common.custom.ProcessVersionInstance;
import com.quaralia.workflow.service.common.entity.execute.WorkflowWorkItem;
import com.quaralia.workflow.service.common.runtime.WorkflowParameter9;
import com.quaralia.workflow.service.common.runtime.WorkflowResult9;
import com.quaralia.workflow.service.core.api.IWFEngineAPI9;
import com.quaralia.workflow.service.core.api.IWFInstanceAPI9;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

@RestController("processcreateinstanceaction")
@Scope("request")
public class ProcessCreateInstanceAction extends BaseController
{
    @Autowired
    private IWFEngineAPI9 wfEngineAPI9;

    @Autowired
    private IWFInstanceAPI9 wfInstanceAPI9;

    @Override
    public void pageLoad() {
        String processGuid = this.getRequestParameter("ProcessGuid");
        WorkflowParameter9 param = new WorkflowParameter9();
        param.setProcessGuid(processGuid);
        param.setSendGuid(this.userSession.getUserGuid());
        param.setOperateType(9);

        String useProduceCreatePVI = configService.getFrameConfigValue("UseProduceCreatePVI");
        if (StringUtil.isNotBlank(useProduceCreatePVI) && "1".equals(useProduceCreatePVI)) {
            param.setSendName(this.userSession.getDisplayName());
            // The GUIDs are generated here so that the new instance and work item can be read back
            // right after createPVI using the same values.
            param.setWorkItemGuid(UUID.randomUUID().toString());
            param.setProcessVersionInstanceGuid(UUID.randomUUID().toString());
            wfEngineAPI9.createPVI(param, userSession.getOuGuid());
            //判断应该跳转到对应待办的处理页
            ProcessVersionInstance pvi = wfInstanceAPI9.getProcessVersionInstance(param.getProcessVersionInstanceGuid());
            WorkflowWorkItem wi = wfInstanceAPI9.getWorkItem(pvi, param.getWorkItemGuid());
            // If the work item cannot be found, no redirect is issued.
            if(wi != null) {
                String url = getRequestContextPath() + "/" + wi.getHandleUrl();
                // ProcessGuid and the command-related parameters are not forwarded to the handle
                // page; every other request parameter is.
                List<String> exclude = new ArrayList<String>();
                exclude.add("ProcessGuid");
                exclude.add("commonDto");
                exclude.add("cmd");
                exclude.add("cmdParams");
                exclude.add("isCommondto");
                url = dealUrlParam(url, false, exclude);
                this.redirect(url);
            }
        } else {
            WorkflowResult9 result = this.wfEngineAPI9.operate(param.ConvertToJson());
            // Each list is null-checked before use. The first activity with a non-empty added work
            // item list wins, and the method returns right after its redirect, so later activities
            // are ignored.
            if (result.getChildContext() != null && !result.getChildContext().isEmpty()) {
                List<ActivityInstance> list = ((WorkflowResult9) result.getChildContext().get(0))
                        .getNextActIstanceList();
                if (list != null && !list.isEmpty()) {
                    Iterator<ActivityInstance> iterator = list.iterator();
                    while (iterator.hasNext()) {
                        ActivityInstance item = iterator.next();
                        List<WorkflowWorkItem> wlist = item.getAddWorkItemList();
                        if (wlist != null && !wlist.isEmpty()) {
                            String url = getRequestContextPath() + "/" + wlist.get(0).getHandleUrl();
                            List<String> exclude = new ArrayList<String>();
                            exclude.add("ProcessGuid");
                            exclude.add("commonDto");
                            exclude.add("cmd");
                            exclude.add("cmdParams");
                            exclude.add("isCommondto");
                            url = dealUrlParam(url, false, exclude);
                            this.redirect(url);
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Appends every non-excluded request parameter, with the value encoded by EncodeUtil and the
     * name left unencoded. "?" starts the query unless ignoreAsk is set or the URL already has
     * one. Example: "h/p?id=1" with k=v gives "h/p?id=1&k=v".
     */
    public String dealUrlParam(String url, boolean ignoreAsk, List<String> exclude) {
        Map<String, String> Params = this.getRequestParametersMap();
        Set<String> names = Params.keySet();
        StringBuilder urls = new StringBuilder(url);
        for (String Param : names) {
            if (exclude != null && exclude.contains(Param)) {
                continue;
            }
            if (ignoreAsk || urls.indexOf("?") != -1) {
                urls = urls.append("&").append(Param).append("=").append(EncodeUtil.encode(Params.get(Param)));
            }
            else {
                urls = urls.append("?").append(Param).append("=").append(EncodeUtil.encode(Params.get(Param)));
            }
        }
        return urls.toString();
    }

}
