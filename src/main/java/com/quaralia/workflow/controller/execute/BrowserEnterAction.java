/*
 * Decides where to send the browser for a process version instance and redirects there. It loads
 * the instance named by the ProcessVersionInstanceGuid request parameter and takes the first
 * activity of type 100 from its definition. It then redirects to that activity's handle URL,
 * adding the activity GUID, handleType=2 and the current request parameters. When there is no such
 * activity, or its URL is blank, it stores a message and does not redirect. The special handle URL
 * [#=FirstMaterialUrl#] is replaced by the read-write page URL of the first type-10 material, and
 * a fixed page is used when none is found.
 */
package com.quaralia.workflow.controller.execute;

import com.quaralia.basic.controller.BaseController;
import com.quaralia.core.utils.code.EncodeUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.workflow.service.common.custom.ProcessVersionInstance;
import com.quaralia.workflow.service.common.entity.config.WorkflowActivity;
import com.quaralia.workflow.service.common.entity.config.WorkflowActivityMaterial;
import com.quaralia.workflow.service.common.entity.config.WorkflowPvMaterial;
import com.quaralia.workflow.service.core.api.IWFDefineAPI9;
import com.quaralia.workflow.service.core.api.IWFInstanceAPI9;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

@RestController("browserenteraction")
@Scope("request")
public class BrowserEnterAction extends BaseController
{
    /**
     * Stays empty when a redirect happens; otherwise it holds the reason there was no redirect,
     * which getMessage exposes.
     */
    private String message;

    @Autowired
    private IWFInstanceAPI9 wfInstanceAPI9;

    @Autowired
    private IWFDefineAPI9 wfDefineAPI9;

    @Override
    public void pageLoad() {

        String processVersionInstanceGuid = this.getRequestParameter("ProcessVersionInstanceGuid");
        ProcessVersionInstance pvi = wfInstanceAPI9.getProcessVersionInstance(processVersionInstanceGuid);

        // Cleared first, so the redirect paths always leave it empty.
        message = "";
        WorkflowActivity ac = null;
        // Only the first activity of type 100 is used; any others in the list are ignored.
        List<WorkflowActivity> alist = wfDefineAPI9.getActListByActType(pvi, 100);
        if (alist != null && !alist.isEmpty()) {
            ac = alist.get(0);
        }
        if (ac == null || ac.isEmpty()) {
            message = "过程定义中没有设置“浏览”活动！提示：应该在流程设计中添加一个浏览活动。";
            return;
        }
        
        if (StringUtil.isBlank(ac.getHandleUrl())) {
            message = "过程定义中设置的“浏览”活动未配置地址！";
            return;
        }
        else {
            String url = "";
            // The match ignores case, so any casing of the placeholder switches to the material
            // lookup.
            if ("[#=FirstMaterialUrl#]".equalsIgnoreCase(ac.getHandleUrl())) {
                // If the activity has its own material list, only that list is searched, even when
                // none of its materials is type 10. The definition-wide list is read only when the
                // activity's list is null or empty.
                List<WorkflowActivityMaterial> acmateriallst = wfDefineAPI9.getActivityMaterialForm(pvi,
                        ac.getActivityGuid());
                if (acmateriallst != null && !acmateriallst.isEmpty()) {
                    for (WorkflowActivityMaterial acmaterial : acmateriallst) {
                        // A material whose definition is not found (null) is skipped; the first
                        // one of type 10 wins.
                        WorkflowPvMaterial pvMat = wfDefineAPI9.getPvMaterial(pvi, acmaterial.getMaterialGuid());
                        if (pvMat != null && pvMat.getType() == 10) {
                            url = pvMat.getPageUrlReadAndWrite();
                            break;
                        }
                    }
                }
                else {
                    List<WorkflowPvMaterial> pvmateriallst = wfDefineAPI9.getAllEnablePvMaterialList(pvi);
                    if (pvmateriallst != null && !pvmateriallst.isEmpty()) {
                        for (WorkflowPvMaterial pvmaterial : pvmateriallst) {
                            if (pvmaterial.getType() == 10) {
                                url = pvmaterial.getPageUrlReadAndWrite();
                                break;
                            }
                        }
                    }
                }

                // Covers both "no type-10 material" and "material with a blank page URL".
                if (StringUtil.isBlank(url)) {
                    url = "frame/pages/epointworkflow/demo/handlemainnomateriallist";
                }
                // indexOf('?') > 0 picks "&" when the URL already has a query, so "a/b?x=1"
                // becomes "<context>/a/b?x=1&activityGuid=...&handleType=2", while "a/b" gets
                // "?activityGuid=...".
                url = appendUrlParams(getRequestContextPath() + "/" + url + (url.indexOf('?') > 0 ? "&" : "?") + "activityGuid=" + ac.getActivityGuid() + "&handleType=2");
            }
            else {
                url = appendUrlParams(getRequestContextPath() + "/" + ac.getHandleUrl() + (ac.getHandleUrl().indexOf('?') > 0 ? "&" : "?") + "activityGuid=" + ac.getActivityGuid() + "&handleType=2");
            }
            redirect(url);
        }
    }
    
    /**
     * Adds each request parameter except cmdParams and commonDto as an encoded key=value pair,
     * unless that exact pair text already appears in the given url. The '?' or '&' joiner is
     * chosen by looking at the given url, not at the text built so far. Non-string values are
     * turned into text with String.valueOf.
     */
    private String appendUrlParams(String url) {
        StringBuffer result = new StringBuffer(url);
        Map<String, Object> params = this.getRequestParameterMap();
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            if ("cmdParams".equals(entry.getKey()) || "commonDto".equals(entry.getKey())) {
                continue;
            }
            String param = EncodeUtil.encode(entry.getKey()) + "=" + EncodeUtil.encode(String.valueOf(entry.getValue()));
            if (!url.contains(param)) {
                if (url.indexOf('?') > 0) {
                    result.append("&" + param);
                }
                else {
                    result.append("?" + param);
                }
            }
        }
        return result.toString();
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

}
