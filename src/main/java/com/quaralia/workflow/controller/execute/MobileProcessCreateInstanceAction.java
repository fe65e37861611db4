/*
 * On page load, it asks the engine to run operation type 9 for the request's ProcessGuid, with the
 * session user as sender. From the first child result, it walks the next activity instances until
 * one has added work items. The first such work item's mobile handle URL gets its MessageItemGuid,
 * then the remaining request parameters via dealUrlParam. The URL is sent back as callback "url",
 * relative to the web context. If no activity has work items, no URL is set.
 */
package com.quaralia.workflow.controller.execute;

import com.quaralia.basic.controller.BaseController;
import com.quaralia.core.utils.classpath.ClassPathUtil;
import com.quaralia.core.utils.code.EncodeUtil;
import com.quaralia.workflow.service.common.custom.ActivityInstance;
import com.quaralia.workflow.service.common.entity.execute.WorkflowWorkItem;
import com.quaralia.workflow.service.common.runtime.WorkflowParameter9;
import com.quaralia.workflow.service.common.runtime.WorkflowResult9;
import com.quaralia.workflow.service.core.api.IWFEngineAPI9;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

@RestController("mobileprocesscreateinstanceaction")
@Scope("request")
public class MobileProcessCreateInstanceAction extends BaseController
{
    @Autowired
    private IWFEngineAPI9 wfEngineAPI9;

    @Override
    public void pageLoad() {
        String processGuid = this.getRequestParameter("ProcessGuid");
        WorkflowParameter9 param = new WorkflowParameter9();
        param.setProcessGuid(processGuid);
        param.setSendGuid(this.userSession.getUserGuid());
        param.setOperateType(9);

        WorkflowResult9 result = this.wfEngineAPI9.operate(param.ConvertToJson());
        // Only the first child result is examined, and the loop returns after the first activity
        // whose added work item list is non-empty.
        if (!result.getChildContext().isEmpty()) {
            List<ActivityInstance> list = ((WorkflowResult9)result.getChildContext().get(0))
                    .getNextActIstanceList();
            if (!list.isEmpty()) {
                Iterator<ActivityInstance> iterator = list.iterator();
                while (iterator.hasNext()) {
                    ActivityInstance item = iterator.next();
                    List<WorkflowWorkItem> wlist = item.getAddWorkItemList();
                    if (!wlist.isEmpty()) {
                        String url = getRequestContextPath() + "/" + wlist.get(0).getMobileHandleUrl() + "&MessageItemGuid="
                                + wlist.get(0).getWaitHandleGuid();
                        // These request parameters are not copied onto the handle URL.
                        // List.contains compares names exactly, so only a parameter spelled
                        // exactly "messageitemguid" is dropped by that entry.
                        List<String> exclude = new ArrayList<String>();
                        exclude.add("ProcessGuid");
                        exclude.add("commonDto");
                        exclude.add("cmd");
                        exclude.add("cmdParams");
                        exclude.add("isCommondto");
                        exclude.add("messageitemguid");
                        url = dealUrlParam(url, false, exclude);
                        // 去掉应用上下文前缀,返回相对路径
                        if (url.startsWith("/" + ClassPathUtil.getWebContext() + "/")) {
                            url = url.replace("/" + ClassPathUtil.getWebContext() + "/", "/");
                            url = url.substring(1, url.length());
                        }
                        this.addCallbackParam("url", url);
                        return;
                    }
                }
            }
        }
    }

    /**
     * Appends each non-excluded request parameter as name=value, with the value passed through
     * EncodeUtil.encode and the name left as is. The first separator is "?" unless ignoreAsk is
     * true or the URL already holds "?". Example: "a/b" with x=1 and y=2 gives "a/b?x=1&y=2", in
     * the key order of the parameter map.
     */
    public String dealUrlParam(String url, boolean ignoreAsk, List<String> exclude) {
        Map<String, String> params = this.getRequestParametersMap();
        Set<String> names = params.keySet();
        StringBuilder urls = new StringBuilder(url);
        for (String Param : names) {
            if (exclude != null && exclude.contains(Param)) {
                continue;
            }
            if (ignoreAsk || urls.indexOf("?") != -1) {
                urls = urls.append("&").append(Param).append("=").append(EncodeUtil.encode(params.get(Param)));
                continue;
            }
            urls = urls.append("?").append(Param).append("=").append(EncodeUtil.encode(params.get(Param)));
        }
        return urls.toString();
    }

}
